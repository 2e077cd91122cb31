package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image (the <code>image</code> tag). The picture named by <code>src</code>
 * (or <code>bgimage</code>) is loaded through the file layer; without a given
 * width or height the element takes the size of the picture.
 */
public final class ImageElement extends UiComponent implements ImageListener {

    // path or URL of the picture
    private String src = null;
    // the picture; null until it is asked for
    private Image image = null;

    public ImageElement() {
        styleFlags &= ~0x10;
    }

    /**
     * Paint the background colour and the picture
     *
     * @param g Graphics to paint on
     * @param dx Blit destination x
     * @param dy Blit destination y
     */
    public final void paintContent(Graphics g, int dx, int dy) {
        paintBackground(g, dx, dy);
        Image img = image;
        // FileUtil.emptyImage counts as no picture, like null; only a real picture is drawn.
        if (img != null && img != FileUtil.emptyImage) {
            g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Size the element to the picture unless a size was given
     */
    public final void onAttributesApplied() {
        Image img = image;
        boolean loaded = img != null && img != FileUtil.emptyImage;
        if (!widthSpecified) {
            // With no picture yet, an unsized side is 0; onMessage calls this again once the
            // picture arrives.
            width = loaded ? img.getWidth() : 0;
        }
        // sizeResolved stands for a given height here; applyCustomAttribute sets it from "h".
        if (!sizeResolved) {
            height = loaded ? img.getHeight() : 0;
        }
    }

    /**
     * A picture has been loaded
     */
    public final void onMessage(byte type, String url, Object data) {
        // Only type 3 for the current src is taken, so a late picture for an earlier src cannot
        // replace the newer one.
        if (type == 3 && url.equals(src)) {
            image = (Image) data;
            onAttributesApplied();
            if (container != null) {
                // This is the same bit PageCanvas.onTick tests on the page to redraw the screen.
                container.styleFlags |= 0x200000;
            }
            dispatchEvent((byte) 121, this);
        }
    }

    /**
     * Images take no keys
     */
    public final boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * Try to handle an alternate attribute
     * @param att The attribute name
     * @param value The value for this attribute
     * @return Whether this was a real attribute or not
     */
    public final boolean applyCustomAttribute(String att, ScriptValue value) {
        if ("src".equals(att) || "bgimage".equals(att)) {
            src = value.toString();
            // The returned value replaces the old picture at once; a picture that arrives later
            // comes through onMessage.
            image = AppController.resources.getImage(src, this);
        } else if ("w".equals(att)) {
            setWidth(value);
            // A negative width counts as not given, so the width of the picture is used.
            widthSpecified = width >= 0;
        } else if ("h".equals(att)) {
            setHeight(value);
            sizeResolved = height >= 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fetch the stored value of a custom attribute
     * @param attName The name of the custom attribute
     * @return The ScriptValue for this attribute, or null if unknown
     */
    public final ScriptValue getCustomAttribute(String attName) {
        if ("src".equals(attName) || "bgimage".equals(attName)) {
            return new ScriptValue(src);
        }
        return null;
    }

    public final String getTypeName() {
        return "Image";
    }
}
