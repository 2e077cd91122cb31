/*
 * A list item that draws a normal image, or a focus image when it is selected, with a text label
 * laid out over it. layout picks the image and font for the selection state, places the image in
 * its bounds by anchor, and then sizes and positions the label from that placement. The position
 * and size getters return the drawn image box rather than the item bounds, so callers see where
 * the image actually lands.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends TextStyle {
	protected TextLabel label = null;
	protected Image image = null;
	protected Image focusImage = null;

	protected int left = 0;
	protected int top = 0;

	protected int drawWidth = 0;
	protected int drawHeight = 0;

	protected boolean selected = false;
	protected int limit;
	protected Font selectedFont = null;
	protected boolean focusEnabled = true;
	protected int offset = 0;

	public TextItem(final String text, final Image image,
		final Image focusImage2) {
		super();
		this.label = new TextLabel(text);

		this.image = image;
		this.focusImage = focusImage2;
	}

	public void setSelectedFont(final Font font) {
		this.selectedFont = font;
	}

	public void paint(Graphics g) {
		if(!focusable)
			return;

		// The focus image is used only when the item is selected, focus is enabled and a focus
		// image exists.
		Image img = selected && focusEnabled && focusImage != null ? focusImage
			: image;

		if(img != null) {
			g.drawImage(img, left, top, Graphics.LEFT | Graphics.TOP);
		}

		if(label != null)
			label.paint(g);
	}

	public void layout() {
		Image img = selected && focusEnabled && focusImage != null ? focusImage
			: image;

		// The selected font is used only while the item is selected and a selected font has been
		// set.
		Font f = selected && selectedFont != null ? selectedFont : getFont();

		int adj = 0;
		int adj2 = 0;
		if(img != null) {
			drawWidth = img.getWidth();
			drawHeight = img.getHeight();

			if(image != null) {
				// When the focus image is larger than the normal one, it is shifted so both share
				// a centre; a 40-wide focus image over a 30-wide normal one gives adj 5, so with
				// anchor 0 it draws 5 pixels left of x.
				adj = (img.getWidth() - image.getWidth()) >> 1;
				adj2 = (img.getHeight() - image.getHeight()) >> 1;
			}
		}
		else {
			// Without an image, the drawn box is the item's own bounds.
			drawWidth = width;
			drawHeight = height;
		}

		// anchor: 0-2 top row, 3-5 middle row, 6-8 bottom row (left, centre, right)
		switch(anchor) {
		case 0:
			left = x - adj;
			top = y - adj2;
			break;
		case 1:
			left = x + ((width - drawWidth) >> 1);
			top = y - adj2;
			break;
		case 2:
			left = x + (width - drawWidth) + adj;
			top = y - adj2;
			break;
		case 3:
			left = x - adj;
			top = y + ((height - drawHeight) >> 1);
			break;
		default:
			left = x + ((width - drawWidth) >> 1);
			top = y + ((height - drawHeight) >> 1);
			break;
		case 5:
			left = x + (width - drawWidth) + adj;
			top = y + ((height - drawHeight) >> 1);
			break;
		case 6:
			left = x - adj;
			top = y + (height - drawHeight) + adj2;
			break;
		case 7:
			left = x + ((width - drawWidth) >> 1);
			top = y + (height - drawHeight) + adj2;
			break;
		case 8:
			left = x + (width - drawWidth) + adj;
			top = y + (height - drawHeight) + adj2;
		}

		if(label != null) {
			label.setTextColor(getTextColor());
			// A selected label uses the item's background colour as its mode.
			label.setMode(selected ? backgroundColor : 
				getMode());
			label.setDisabledColor(getDisabledColor());
			label.setVisible(isVisible());


			label.setFont(f);

			// The label starts at the drawn image's left edge and reaches 10 pixels past each
			// side.
			label.setX((getXCopy() - 10));
			// adj2 is removed again so the label stays put when the larger focus image is shown;
			// offset moves it further down.
			label.setY(getYCopy() - adj2 + 1 + offset);
			label.setWidth((getWidthCopy() + 20));
			label.setHeight(getHeightCopy());

			label.setEnabled(isEnabled());
			label.setAnchor(7);

			label.setTruncate(true);
			label.layoutText();
		}
	}

	public void setOffset(final int of) {
		offset = of;
	}

	public int getWidthCopy() {
		return drawWidth;
	}

	public int getHeightCopy() {
		return drawHeight;
	}

	public int getXCopy() {
		return left;
	}

	public int getYCopy() {
		return top;
	}

	public void setSelected(final boolean sel) {
		selected = sel;
	}

	public void setFocusEnabled(final boolean enable) {
		focusEnabled = enable;
	}

	public void setLimit(final int width) {
		limit = width;
	}

	//! 1 on small screens, 2 on others; both lay out the same here
	public void setLayoutMode(final int mode) {
	}
}
