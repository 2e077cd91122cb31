/*
 * An image sprite placed inside its bounds by a nine-position anchor, with position and size
 * getters that return the drawn image box. layout must run after the bounds or image change,
 * because paint uses the left and top it computes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextSprite extends TextStyle {
	protected Image image = null;
	protected Image focusImage = null;

	protected int left = 0;
	protected int top = 0;

	protected int drawWidth = 0;
	protected int drawHeight = 0;

	public TextSprite(Image image2) {
		super();
		this.image = image2;
	}

	public void paint(Graphics g) {
		if(!focusable)
			return;

		g.setFont(getFont());

		// A disabled sprite first fills a rectangle at the canvas origin, not at its own position,
		// in the text colour.
		if(!isEnabled()) {
			g.setColor(getTextColor());
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		g.setColor(isVisible() ? getMode() : getDisabledColor());

		if(image != null && focusable) {
			// While not visible, the focus image is drawn in place of the normal image when one is
			// set.
			if(!isVisible() && focusImage != null) {
				g.drawImage(focusImage, left, top, Graphics.LEFT
					| Graphics.TOP);
				return;
			}
			g.drawImage(image, left, top, Graphics.LEFT
				| Graphics.TOP);
		}
	}

	public void layout() {
		if(image != null) {
			drawWidth = image.getWidth();
			drawHeight = image.getHeight();
		}
		else {
			// Without an image, the drawn box equals the bounds, so left and top reduce to x and
			// y.
			drawWidth = width;
			drawHeight = height;
		}

		// anchor: 0-2 top row, 3-5 middle row, 6-8 bottom row (left, centre, right)
		switch(anchor) {
		case 0:
			left = x;
			top = y;
			break;
		case 1:
			// The centred cases use integer halving; a 110-wide box with an 81-wide image gives
			// left = x + 14.
			left = x + ((width - drawWidth) >> 1);
			top = y;
			break;
		case 2:
			left = x + (width - drawWidth);
			top = y;
			break;
		case 3:
			left = x;
			top = y + ((height - drawHeight) >> 1);
			break;
		default:
			left = x + ((width - drawWidth) >> 1);
			top = y + ((height - drawHeight) >> 1);
			break;
		case 5:
			left = x + (width - drawWidth);
			top = y + ((height - drawHeight) >> 1);
			break;
		case 6:
			left = x;
			top = y + (height - drawHeight);
			break;
		case 7:
			left = x + ((width - drawWidth) >> 1);
			top = y + (height - drawHeight);
			break;
		case 8:
			left = x + (width - drawWidth);
			top = y + (height - drawHeight);
		}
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
}
