import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//! The settings editor: a vertical list of choosers (Chooser), each a
//! caption with its value below. Up and down move the focus; left and right
//! change the value of the focused chooser. Editing opens the focused chooser
//! over the whole panel, where up and down pick the value.
public class ListPanel extends TextLabel {

	//! The choosers
	protected Chooser[] items = null;
	//! The focused chooser
	protected int selectedIndex = 0;
	//! The focused chooser is open
	protected boolean editing = false;
	//! Space between two choosers
	protected int spacing = 0;
	//! Drawing stays inside these bounds
	protected int clipX, clipY, clipWidth, clipHeight = 0;
	protected Font titleFont = null;
	protected Font valueFont = null;
	protected Font selectedFont = null;
	protected TextSprite upArrow = null;
	protected TextSprite downArrow = null;

	//! Constructor
	public ListPanel(Chooser[] items) {
		super(null);
		this.items = items;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setClipBounds(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public void setTitleFont(Font font) {
		titleFont = font;
	}

	public void setValueFont(Font font) {
		valueFont = font;
	}

	public void setSelectedFont(Font font) {
		selectedFont = font;
	}

	public void setArrows(TextSprite up, TextSprite down) {
		upArrow = up;
		downArrow = down;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public boolean isEditing() {
		return editing;
	}

	//! Open or close the focused chooser
	public boolean toggleEdit() {
		// Only flips the flag; layoutText must run again for it to take effect.
		editing = !editing;
		return true;
	}

	/**
	 * While editing, up picks the previous value; otherwise the focus stops at the top and false
	 * is returned.
	 */
	public boolean moveUp() {
		if (editing) {
			items[selectedIndex].selectPrevious();
			return true;
		}
		if (selectedIndex <= 0)
			return false;
		selectedIndex--;
		return true;
	}

	public boolean moveDown() {
		if (editing) {
			items[selectedIndex].selectNext();
			return true;
		}
		if (selectedIndex >= items.length - 1)
			return false;
		selectedIndex++;
		return true;
	}

	/**
	 * Changes the value even when not editing; a collapsed chooser wraps around.
	 */
	public boolean moveLeft() {
		items[selectedIndex].selectPrevious();
		return true;
	}

	public boolean moveRight() {
		items[selectedIndex].selectNext();
		return true;
	}

	//! Place the choosers
	public void layoutText() {
		int rowY = y;
		for (int i = 0; i < items.length; i++) {
			Chooser item = items[i];
			boolean focused = i == selectedIndex;
			// While editing, only the focused chooser is shown, opened over the whole panel.
			item.setExpanded(editing && focused);
			item.setVisible(!editing || focused);
			item.setFont(focused ? selectedFont : titleFont);
			item.setTitleFont(titleFont);
			item.setItemFont(valueFont);
			item.setArrows(upArrow, downArrow);
			item.setTextColor(getTextColor());
			item.setDisabledColor(getHighlightColor());
			item.setBackgroundColor(getBackgroundColor());
			item.setHighlightColor(getHighlightColor());
			item.setUnderlined(focused && !editing);
			item.setLineSpacing(1);
			item.setAnchor(0);
			item.setMargin(4);
			if (editing && focused)
				item.setBounds(x, y, width, height);
			else
				item.setBounds(x, rowY, width, item.getFont().getHeight() + 2);
			item.layoutText();
			// Rows advance for every chooser, shown or not: caption 16 + 2 + value 14 + spacing 4
			// gives 36. Needs setValueFont first.
			rowY += item.getFont().getHeight() + 2 + valueFont.getHeight() + spacing;
		}
	}

	//! Draw the choosers
	public void paint(Graphics g) {
		if (!visible)
			return;
		// The caller's clip is saved and restored so later drawing is not cut off.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		for (int i = 0; i < items.length; i++)
			items[i].paint(g);
		g.setClip(cx, cy, cw, ch);
	}
}
