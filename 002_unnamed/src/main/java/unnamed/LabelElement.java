package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelElement extends UiComponent implements EventListener2 {

    public char fontSizeCode = 's';

    public char[] fontStyle = new char[] { 'p' };

    public String fontName = null;

    public int wrapWidth = 0;

    public boolean wrap = false;

    public int fixedWidth = -1;

    public int fixedHeight = -1;

    public byte align = 0;

    public String[] lines = new String[] { "" };

    public int lineHeight = 0;

    public LabelElement() {
        text = "";
        styleFlags &= 0xffffffef;
    }

    public synchronized void paintContent(Graphics g, int t1, int l1) {
        paintBackground2(g, t1, l1);
        int i1 = 0;
        int j1 = 0;

        for (int k1 = 0; k1 < lines.length; k1++) {
            int l = k1 * lineHeight;
            int i = 0;
            int j = 0;

            switch (align) {
                case 1 : // '\001'
                    i = width;
                    j = 24;
                    break;

                case 2 : // '\002'
                    i = (0 + (width >> 1));
                    j = 17;
                    break;

                default :
                    i = (0);
                    j = 20;
                    break;
            }

            labelFont.drawString(g, lines[k1], i + t1, l + l1, j);
        }
    }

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
            char[] avc1 = val.toString().toCharArray();

            if (avc1.length > 0)
                fontSizeCode = avc1[0];

            return true;
        }

        if ("font".equals(key)) {
            fontName = val.toString();
            return true;
        }

        if ("align".equals(key)) {
            align = (byte) ("center".equals(val.toString()) ? 2 : "right"
                    .equals(val.toString()) ? 1 : 0);
            return true;
        }

        if ("wrap".equals(key)) {
            wrap = val.toBoolean();
            return true;
        }

        if ("w".equals(key)) {
            setWidth(val);
            fixedWidth = width;
            widthSpecified = true;

            if (fixedWidth < 0)
                widthSpecified = false; 

            return true;
        }
        if ("h".equals(key)) {
            setHeight(val);
            fixedHeight = height;
            sizeResolved = true;

            if (fixedHeight < 0)
                sizeResolved = false; 

            return true;
        }

        return false;
    }

    public void onMessage(byte input, String key, Object sender) {
    }

    public boolean handleKey(int i1) {
        return false;
    }

    public void layoutWidth() {
        if (!widthSpecified)
            width = Font.measure(text, labelFont);
    }

    public void layoutHeight() {
        if (!sizeResolved)
            height = labelFont.height * lines.length;
    }

    public final void wrapLines(Font font) {
        lines = Font.wrapText(text, wrapWidth, font, wrap);
    }

    public void paintBackground2(Graphics g, int l, int t) {
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(l, t, width, height);
        }
    }

    public ScriptValue getCustomAttribute(String s2) {
        if ("text".equals(s2))
            return new ScriptValue(text);

        if ("wrap".equals(s2))
            if (wrap)
                return ScriptValue.TRUE;
            else
                return ScriptValue.FALSE;

        return new ScriptValue();
    }

    public String getTypeName() {
        return "Label";
    }

}
