package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of the labels, buttons and input fields, with its colour.
 * <p>
 * Without a name it is a system font: size 's', 'm' or 'l', style letters 'p' (plain), 'b' (bold),
 * 'i' (italic) and 'u' (underlined). A named font is the image resource "/&lt;name&gt;.png": the
 * characters 32 to 126 side by side in cells of equal width, drawn in the colours of the image.
 * When there is no such resource the system font is used.
 */
public final class Font {

    /** Arabic text is to be shaped (set from the JAD key SupportArabic). */
    public static boolean supportArabic;

    /** The colour of the text. */
    public int color;

    /** The height of a line. */
    public int height;

    private javax.microedition.lcdui.Font systemFont;

    private Image glyphs;

    private int glyphWidth;

    private Font() {
    }

    /**
     * Creates a font; never null.
     * 
     * @param name the name of a font resource, or null for a system font
     * @param size the size letter
     * @param style the style letters
     * @return the font
     */
    public static Font create(String name, char size, char[] style) {
        Font font = new Font();
        if (name != null && name.length() > 0) {
            try {
                font.glyphs = Image.createImage("/" + name + ".png");
                font.glyphWidth = font.glyphs.getWidth() / 95;
                font.height = font.glyphs.getHeight();
            } catch (Exception e) {
                font.glyphs = null;
            }
        }
        if (font.glyphs == null) {
            int styleBits = javax.microedition.lcdui.Font.STYLE_PLAIN;
            for (int i = 0; style != null && i < style.length; i++) {
                if (style[i] == 'b') {
                    styleBits |= javax.microedition.lcdui.Font.STYLE_BOLD;
                } else if (style[i] == 'i') {
                    styleBits |= javax.microedition.lcdui.Font.STYLE_ITALIC;
                } else if (style[i] == 'u') {
                    styleBits |= javax.microedition.lcdui.Font.STYLE_UNDERLINED;
                }
            }
            int sizeCode = size == 'l' ? javax.microedition.lcdui.Font.SIZE_LARGE
                    : size == 'm' ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_SMALL;
            font.systemFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, styleBits, sizeCode);
            font.height = font.systemFont.getHeight();
        }
        return font;
    }

    /**
     * The width of a text in a font.
     */
    public static int measure(String text, Font font) {
        if (font.glyphs != null) {
            return text.length() * font.glyphWidth;
        }
        return font.systemFont.stringWidth(text);
    }

    /**
     * Splits a text into lines: at each '\n', and with <code>wrap</code> also between words
     * so that a line fits the width (a word longer than the width is cut).
     * 
     * @param text the text
     * @param width the width of a line
     * @param font the font
     * @param wrap whether to wrap at the width
     * @return the lines
     */
    public static String[] wrapText(String text, int width, Font font, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            if (wrap && width > 0) {
                wrapParagraph(paragraph, width, font, lines);
            } else {
                lines.addElement(paragraph);
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, int width, Font font, Vector lines) {
        while (measure(text, font) > width) {
            int cut = text.length();
            while (cut > 1 && measure(text.substring(0, cut), font) > width) {
                cut--;
            }
            int space = text.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(text.substring(0, cut));
            text = text.substring(cut).trim();
        }
        lines.addElement(text);
    }

    /**
     * Draws a text in the font's colour.
     * 
     * @param g where to draw
     * @param text the text
     * @param x the x of the anchor point
     * @param y the y of the anchor point
     * @param anchor a Graphics anchor (0 is top left)
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (glyphs == null) {
            g.setFont(systemFont);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        int width = measure(text, this);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c > 32 && c < 127) {
                g.drawRegion(glyphs, (c - 32) * glyphWidth, 0, glyphWidth, height, 0, x + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
