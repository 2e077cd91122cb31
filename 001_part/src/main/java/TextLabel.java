import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//! A text laid out on one line inside its bounds and drawn at its anchor.
//! The base of the text widgets: WrappedTextBox, EditableText, Chooser.
//! As in WrappedTextBox.paint the text is drawn in the mode colour and an
//! underlined label gets a frame of lineSpacing pixels in the highlight
//! colour. A label is drawn only while it is visible, focusable and active
//! (the soft keys share the bounds of the screen, so they never fill them).
public class TextLabel extends TextStyle {

	//! The text
	protected String text = null;
	//! Space between the bounds and the text
	protected int padding = 0;
	//! Draw a shadow one pixel below right of the text
	protected boolean shadowEnabled = false;
	//! Colour of the shadow
	protected int shadowColor = 0;
	//! Size of the laid out text
	protected int textWidth = 0;
	protected int textHeight = 0;
	//! The text did not fit
	protected boolean truncated = false;
	//! Cut a text that does not fit and end it with "..."
	protected boolean truncateEnabled = false;
	//! Drawn and answering keys
	protected boolean active = true;
	//! The laid out line
	protected String line = null;

	//! Constructor
	public TextLabel(String text) {
		super();
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	//! Turn "\r\n" and "\r" into "\n"
	public static String normalizeNewlines(String s) {
		if (s == null)
			return null;
		// Each "\r\n" pair counts as one break, so "a\r\r\nb" becomes "a\n\nb".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\r') {
				sb.append('\n');
				if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
					i++;
			} else
				sb.append(ch);
		}
		return sb.toString();
	}

	//! Lay out the text in the bounds
	public void layoutText() {
		measureText();
	}

	//! Measure the text, cut it when it does not fit
	protected void measureText() {
		// Cleared first, so a null text leaves line null and paint draws only the frame.
		line = null;
		truncated = false;
		textWidth = 0;
		textHeight = 0;
		if (text == null)
			return;
		Font f = getDrawFont();
		line = normalizeNewlines(text);
		int nl = line.indexOf('\n');
		// Only the first line is kept, and it counts as truncated even when it fits.
		if (nl >= 0) {
			line = line.substring(0, nl);
			truncated = true;
		}
		// padding is recomputed on every layout, so it follows the underline state.
		padding = 0;
		if (isUnderlined())
			padding = getLineSpacing() + getScrollOffset();
		int room = width - (padding << 1);
		if (f.stringWidth(line) > room) {
			truncated = true;
			if (truncateEnabled) {
				int n = line.length();
				// Drops one character at a time. If nothing fits, or room is negative, the line
				// becomes "..." even though that overflows.
				while (n > 0 && f.stringWidth(line.substring(0, n) + "...") > room)
					n--;
				line = line.substring(0, n) + "...";
			}
		}
		textWidth = f.stringWidth(line);
		// The sizes are clamped to the bounds, though the line itself may be wider.
		if (textWidth > width)
			textWidth = width;
		textHeight = f.getHeight();
		if (textHeight > height)
			textHeight = height;
	}

	//! The text that paint draws
	protected String getDisplayText() {
		return line;
	}

	//! Keys may change the text
	protected boolean isEditable() {
		return isShown();
	}

	//! Font used to draw, the default one when none is set
	protected Font getDrawFont() {
		return getFont() != null ? getFont() : Font.getDefaultFont();
	}

	//! Draw the label
	public void paint(Graphics g) {
		// A hidden label draws nothing, not even its frame.
		if (!isShown())
			return;
		if (isUnderlined()) {
			// The frame lies outside the bounds, f pixels wide on each side.
			int f = getLineSpacing();
			g.setColor(getHighlightColor());
			g.fillRect(x - f, y - f, width + (f << 1), f);
			g.fillRect(x - f, y + height, width + (f << 1), f);
			g.fillRect(x - f, y, f, height);
			g.fillRect(x + width, y, f, height);
		}
		String s = getDisplayText();
		if (s == null)
			return;
		Font font = getDrawFont();
		g.setFont(font);
		int w = font.stringWidth(s);
		int tx = x + padding;
		int ty = y + padding;
		int room = width - (padding << 1);
		int roomY = height - (padding << 1);
		// anchor: 0-2 top row, 3-5 middle row, 6-8 bottom row (left, centre, right)
		switch (anchor % 3) {
		case 1:
			// This parses as (room - w) >> 1. A text wider than room starts left of tx: room 50
			// and w 60 move it by -5.
			tx += room - w >> 1;
			break;
		case 2:
			tx += room - w;
			break;
		}
		switch (anchor / 3) {
		case 1:
			ty += roomY - font.getHeight() >> 1;
			break;
		case 2:
			ty += roomY - font.getHeight();
			break;
		}
		// The shadow is drawn first, so the text lands over it.
		if (shadowEnabled) {
			g.setColor(getShadowColor());
			g.drawString(s, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(getMode());
		g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	//! Drawn, visible and active: a soft key that answers
	protected boolean isShown() {
		return focusable && visible && active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return isShown();
	}

	public boolean isFocused() {
		return isShown();
	}

	public boolean isSelected() {
		return isShown();
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int color) {
		shadowColor = color;
	}

	public void setShadowEnabled(boolean enabled) {
		shadowEnabled = enabled;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncate(boolean enabled) {
		truncateEnabled = enabled;
	}

	public int getTextHeight() {
		return textHeight;
	}

	//! The text colour is the mode colour
	public void setTextColor(int color) {
		setMode(color);
	}

	public int getTextColor() {
		return getMode();
	}

	//! Fill the bounds with this colour
	public void setFillColor(int color) {
		setBackgroundColor(color);
		setEnabled(false);
	}

	//! The scroll arrows are images of their own colour
	public void setArrowColor(int color) {
	}
}
