/*
 * Draws a horizontal bar filled to a percentage of its bounds, with an optional frame, using
 * colours and flags inherited from TextStyle.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends TextStyle {
	protected int progress = 0;

	public ProgressBar(int progress) {
		super();
		this.progress = progress;
	}

	public void setProgress(final int progress) {
		this.progress = progress;
	}

	public void paint(Graphics g) {
		// Nothing is drawn while focusable is false.
		if(!focusable)
			return;

		g.setFont(getFont());

		if(!isEnabled()) {
			g.setColor(getTextColor());
			g.fillRect(getXCopy(), getYCopy(), getWidthCopy(),
				getHeightCopy());
		}

		// Underlined bars get a frame one line spacing thick on all four sides.
		if(isUnderlined()) {
			g.setColor(getHighlightColor());
			g.fillRect(getXCopy(), getYCopy(), getWidthCopy(),
				getLineSpacing());
			g.fillRect(getXCopy(), (getYCopy() + getHeightCopy())
				- getLineSpacing(), getWidthCopy(), getLineSpacing());
			g.fillRect(getXCopy(), getYCopy(), getLineSpacing(),
				getHeightCopy());
			g.fillRect((getXCopy() + getWidthCopy()) - getLineSpacing(),
				getYCopy(), getLineSpacing(), getHeightCopy());
		}

		g.setColor(isVisible() ? getMode() : getDisabledColor());

		// With line spacing 2 and scroll offset 1, inset is (2 + 1) << 1 = 6; a 112-wide bar at
		// progress 50 then fills 50 * (112 - 12) / 100 = 50 pixels.
		int inset = (isUnderlined() ? getLineSpacing() + getScrollOffset()
			: 0) << 1;
		g.fillRect((getX() + inset),
			(getY() + inset),
			((progress * (getWidth() - (inset << 1))) / 100),
			(getHeight() - (inset << 1)));
	}

	/**
	 * Nothing needs precomputing; paint reads the bounds directly.
	 */
	public void layout() {
	}
}
