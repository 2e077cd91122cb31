/*
 * A text label component: script attributes set its text, font, alignment, wrapping and fixed
 * sizes, and onAttributesApplied then turns them into wrapped lines and a size. Layout runs in a
 * fixed order: load the font, measure the width, wrap the text to that width, then derive the
 * height from the line count. paintContent fills the optional background and draws each line at
 * its aligned position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelElement extends UiComponent implements ImageListener {

    /**
     * First character of the "fontsize" value, passed to Font.create.
     */
    public char fontSizeCode = 's';

    public char[] fontStyle = new char[] { 'p' };

    public String fontName = null;

    public int wrapWidth = 0;

    public boolean wrap = false;

    /**
     * -1 until "w" is applied; a negative resolved width makes layoutWidth measure the text
     * instead.
     */
    public int fixedWidth = -1;

    public int fixedHeight = -1;

    /**
     * 0 is left, 1 is right, 2 is center, as set by the "align" attribute.
     */
    public byte align = 0;

    /**
     * Output of wrapLines, one entry per drawn line; it starts as a single empty string, so height
     * and painting before layout work with one line.
     */
    public String[] lines = new String[] { "" };

    public int lineHeight = 0;

    public LabelElement() {
        text = "";
        // Clears bit 0x10 of styleFlags, because the mask 0xffffffef keeps every other bit.
        styleFlags &= 0xffffffef;
    }

    public synchronized void paintContent(Graphics g, int x, int y) {
        paintBackground2(g, x, y);

        for (int line = 0; line < lines.length; line++) {
            // Line i is drawn i * lineHeight below y; with lineHeight 12, the third line sits at y
            // + 24.
            int lineY = line * lineHeight;
            int lineX = 0;
            int anchor = 0;

            // lineX is relative to x, and the anchor picks which edge of the string lands there,
            // so right alignment anchors the text's right edge at the full width.
            switch (align) {
                case 1 : // right
                    lineX = width;
                    anchor = Graphics.TOP | Graphics.RIGHT;
                    break;

                case 2 : // center
                    lineX = (0 + (width >> 1));
                    anchor = Graphics.TOP | Graphics.HCENTER;
                    break;

                default :
                    lineX = (0);
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
            }

            labelFont.drawString(g, lines[line], lineX + x, lineY + y, anchor);
        }
    }

    /**
     * The order matters: width needs the font, wrapping uses the width as wrapWidth, and the
     * height needs the wrapped line count.
     */
    public synchronized void onAttributesApplied() {
        loadFont();
        layoutWidth();
        wrapWidth = width;
        wrapLines(labelFont);
        layoutHeight();
    }

    public void loadFont() {
        labelFont = Font.create(fontName, fontSizeCode, fontStyle);
        labelFont.color = labelColor;
        lineHeight = labelFont.height;
    }

    public boolean applyCustomAttribute(String key, ScriptValue val) {

        if ("text".equals(key)) {
            text = val.toString();
            return true;
        }

        if ("fontstyle".equals(key)) {
            fontStyle = val.toString().toCharArray();
            return true;
        }

        if ("fontsize".equals(key)) {
            char[] sizeLetters = val.toString().toCharArray();

            if (sizeLetters.length > 0)
                fontSizeCode = sizeLetters[0];

            return true;
        }

        if ("font".equals(key)) {
            fontName = val.toString();
            return true;
        }

        if ("align".equals(key)) {
            // Any value other than "center" or "right" gives left alignment.
            align = (byte) ("center".equals(val.toString()) ? 2 : "right"
                    .equals(val.toString()) ? 1 : 0);
            return true;
        }

        if ("wrap".equals(key)) {
            wrap = val.toBoolean();
            return true;
        }

        // A negative resolved width clears widthSpecified, so layoutWidth falls back to measuring
        // the text.
        if ("w".equals(key)) {
            setWidth(val);
            fixedWidth = width;
            widthSpecified = true;

            if (fixedWidth < 0)
                widthSpecified = false; 

            return true;
        }
        // Same as "w": a negative resolved height clears sizeResolved, so layoutHeight computes it
        // from the lines.
        if ("h".equals(key)) {
            setHeight(val);
            fixedHeight = height;
            sizeResolved = true;

            if (fixedHeight < 0)
                sizeResolved = false; 

            return true;
        }

        // False means the key is not a label attribute.
        return false;
    }

    public void onMessage(byte type, String url, Object resource) {
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public void layoutWidth() {
        // The text is measured as a single unwrapped line.
        if (!widthSpecified)
            width = Font.measure(text, labelFont);
    }

    public void layoutHeight() {
        // For example, 3 lines with a font height of 10 give a height of 30.
        if (!sizeResolved)
            height = labelFont.height * lines.length;
    }

    public final void wrapLines(Font font) {
        lines = Font.wrapText(text, wrapWidth, font, wrap);
    }

    public void paintBackground2(Graphics g, int x, int y) {
        // A bgColor of -1 means no background is drawn.
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
    }

    public ScriptValue getCustomAttribute(String name) {
        if ("text".equals(name))
            return new ScriptValue(text);

        if ("wrap".equals(name))
            if (wrap)
                return ScriptValue.TRUE;
            else
                return ScriptValue.FALSE;

        // Other names return an empty ScriptValue.
        return new ScriptValue();
    }

    public String getTypeName() {
        return "Label";
    }

}
