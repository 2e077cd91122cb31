/*
 * Shows a labelled choice among several items, each carrying an int value. Collapsed, it draws its
 * caption with the selected item's text indented beneath it, and stepping the selection wraps
 * around and rebuilds that layout. Expanded, it joins every item into one scrolling WrappedTextBox
 * with blank lines between items and an optional title above, and stepping moves a highlight
 * without wrapping. showResults inserts a two-character separator, and both the highlight offsets
 * and the line marks count it, so the three must change together. Call layoutText after changing
 * the expanded flag, fonts, title or arrows, since only layoutText rebuilds the child widgets.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Chooser extends TextLabel
{
	/**
	 * Rebuilt from the selected item on each collapsed layout, and null when there are no items.
	 */
	protected TextLabel selectedItem 				= null;
	protected TextLabel[] items 					= null;
	protected int[] itemValues 						= null;
	protected int selectedIndex 					= 0;
	protected boolean expanded 						= false;
	/**
	 * Bounds reported by the overridden get*Copy methods; in collapsed mode they grow to take in
	 * the selected item drawn below the caption.
	 */
	protected int viewX, viewY, viewWidth, viewHeight = 0;
	protected Font itemFont							= null, titleFont = null;
	protected WrappedTextBox titleLabel 			= null;
	protected WrappedTextBox resultText 			= null;
	protected TextSprite prevArrow 					= null, nextArrow = null;
	protected String caption 						= null;
	protected int margin 							= 0;

	/**
	 * labelValues needs at least as many entries as labels, and value i belongs to label i. The
	 * caption is kept here rather than passed to the superclass, because layoutText shows it only
	 * when collapsed.
	 */
	public Chooser(String caption, String[] labels, int[] labelValues)
	{
		super(null);
		this.caption = caption;
		items        = new TextLabel[labels.length];
		itemValues   = new int[labels.length];

		for (int i = 0; i < labels.length; i++)
		{
			items[i] = new TextLabel(labels[i]);
			itemValues[i] = labelValues[i];
		}
	}

	public void setExpanded(boolean value)
	{
		expanded = value;
	}

	public void setMargin(int value)
	{
		margin = value;
	}

	public void setTitle(String value)
	{
		// A new box replaces any earlier title, and layoutText later resets its anchor to 4 when
		// it places it.
		titleLabel             = new WrappedTextBox(value);
		titleLabel.setWordWrap(true);
		titleLabel.setScrollArrowsVisible(true);
		titleLabel.setAnchor(0);
	}

	public void setItemFont(Font value)
	{
		itemFont = value;
	}

	public void setTitleFont(Font value)
	{
		titleFont = value;
	}

	/**
	 * When expanded, it stops at the last item and needs a laid-out result box; when collapsed, it
	 * wraps to the first item and lays out again so the shown item changes.
	 */
	public void selectNext()
	{
		if (expanded)
		{
			if (resultText != null && selectedIndex >= 0 && selectedIndex < items.length - 1)
			{
				selectedIndex++;
				highlightSelected();
			}
		}
		else
		{
			selectedIndex++;

			if (selectedIndex >= items.length) selectedIndex = 0;

			layoutText();
		}
	}

	/**
	 * Stops at the first item when expanded, and wraps to the last item when collapsed.
	 */
	public void selectPrevious()
	{
		if (expanded)
		{
			if (resultText != null && selectedIndex > 0 && selectedIndex < items.length)
			{
				selectedIndex--;
				highlightSelected();
			}
		}
		else
		{
			selectedIndex--;

			if (selectedIndex < 0) selectedIndex = items.length - 1;

			layoutText();
		}
	}

	@Override
	public void layoutText()
	{
		int yOffset = 0, xOffset = 0;

		// The superclass label shows the caption only when collapsed; super.get*Copy then gives
		// the label's own bounds, because this class's overrides return the view bounds instead.
		super.setText(expanded ? null : caption);
		super.layoutText();

		// Cleared so that a failed showResults leaves no old box behind; the arrows are hidden
		// here, and showText shows them again only if the list is truncated.
		resultText = null;

		if (prevArrow != null)
		{
			prevArrow.setVisible(false);
			prevArrow.layout();
		}

		if (nextArrow != null)
		{
			nextArrow.setVisible(false);
			nextArrow.layout();
		}

		if (expanded)
		{
			yOffset = super.getYCopy();
			xOffset = super.getXCopy() + super.getWidthCopy();

			if (titleLabel != null && titleLabel.getText().length() > 0)
			{
				// titleFont must be set whenever the title has text; the title gets up to three
				// lines of height between the margins.
				titleLabel.setBounds(getX()+margin, yOffset, getWidth()-2*margin, 3 * titleFont.getHeight());
				titleLabel.setFont(titleFont);
				titleLabel.setTextColor(getTextColor());
				titleLabel.setAnchor(4);
				titleLabel.layoutText();
				yOffset += titleLabel.getHeight();
			}

			// The list fills the rest of the widget, starting 5 pixels below the title, or below
			// the top when there is no title.
			showResults(getX(), yOffset+5, getWidth(), getHeight()-yOffset+getY()-5);
			viewX = super.getXCopy();
			viewY = super.getYCopy();
			viewWidth = getWidth();
			viewHeight = getHeight();
			resultText.setMarksEnabled(true);
			resultText.setMarkOffset(getX(), getWidth());

			if (items != null && items.length > 1)
			{
				// Each mark is the offset just past item i in the joined text, where its separator
				// starts; for items "ab", "cde" and "f" the marks are 2 and 7.
				int[]     marks = new int[items.length-1];
				int markOffset = -2;

				for (int i = 0; i < items.length-1; i++)
				{
					marks[i]   = markOffset + items[i].getText().length()+2;
					markOffset += items[i].getText().length()+2;
				}

				resultText.setMarkedLines(marks);
				resultText.ensureSelectionVisible();
			}
		}
		else
		{
			for (int i = 0; i < items.length; i++)
			{
				items[i].setFont(itemFont);
				items[i].setAnchor(2);
				items[i].setTextColor(getDisabledColor());
			}

			viewX = super.getXCopy();
			viewY = super.getYCopy();
			viewWidth = super.getWidthCopy();
			viewHeight = super.getHeightCopy();

			if (items.length > 0)
			{
				if (selectedIndex < 0 || selectedIndex > items.length) selectedIndex = 0;

				// The displayed copy takes the item's colours and font but this widget's enabled
				// state, and sits 10 pixels in, below the caption's height.
				selectedItem = new TextLabel(items[selectedIndex].getText());
				yOffset      = super.getHeightCopy();
				selectedItem.setBounds(getX()+10, getY()+yOffset, getWidth()-10, getHeight()-yOffset);
				selectedItem.setAnchor(2);
				selectedItem.setDisabledColor(items[selectedIndex].getDisabledColor());
				selectedItem.setBackgroundColor(items[selectedIndex].getBackgroundColor());
				selectedItem.setEnabled(isEnabled());
				selectedItem.setTextColor(items[selectedIndex].getTextColor());
				selectedItem.setFont(items[selectedIndex].getFont());
				selectedItem.layoutText();
				// Extends the view to the selected item's right and bottom edges; with the view at
				// x 0 and the item at x 10 with width 50, viewWidth becomes 60.
				viewWidth  = selectedItem.getXCopy()-viewX+selectedItem.getWidthCopy();
				viewHeight = selectedItem.getYCopy()-viewY+selectedItem.getHeightCopy();
			}
			else
			{
				selectedItem = null;
			}
		}
	}

	protected boolean showResults(int x, int y, int width, int height)
	{
		try
		{
			// Items are joined with a blank line between them; highlightSelected and the marks in
			// layoutText both count these two characters.
			String text = "";

			for (int i = 0; i < items.length; i++)
			{
				String val = items[i].getText();
				if (i > 0) val = "\n\n" + val;
				text += val;
			}

			return showText(text, x, y, width, height);
		}
		catch (Throwable e)
		{
			System.out.println("ResultsView.Open: " + e);
			return false;
		}
	}

	protected boolean showText(String text, int x, int y, int width, int height)
	{
		try
		{
			resultText = null;

			if (text != null)
			{
				resultText = new WrappedTextBox(text);
				resultText.setFont(itemFont);
				resultText.setWordWrap(true);
				resultText.setScrollArrowsVisible(true);
				resultText.setTextColor(getTextColor());
				resultText.setDisabledColor(getDisabledColor());
				resultText.setBackgroundColor(getBackgroundColor());
				resultText.setBounds(x+margin, y, width-2*margin, height);
				resultText.setAnchor(1);
				resultText.layoutText();

				// Arrows appear only for text that overflows, and the box is then laid out again;
				// setArrows must have been called before this, otherwise the catch returns false.
				if (resultText.isTruncated())
				{
					nextArrow.setVisible(true);
					nextArrow.layout();
					prevArrow.setVisible(true);
					prevArrow.layout();
					resultText.layoutText();
				}
			}

			highlightSelected();
			return true;
		}
		catch (Throwable e)
		{
			System.out.println("GSetting.Open: " + e);
			return false;
		}
	}

	public void setArrows(TextSprite prevArrow, TextSprite nextArrow)
	{
		this.prevArrow = prevArrow;
		this.nextArrow = nextArrow;
	}

	protected void highlightSelected()
	{
		if (resultText != null && selectedIndex >= 0 && selectedIndex < items.length)
		{
			int offset = 0;

			// Adds each earlier item's length plus its two separator characters; with "ab" and
			// "cde", selecting index 1 highlights offsets 4 to 7.
			for (int i = 0; i < selectedIndex; i++)
			{
				offset += items[i].getText().length()+2;
			}

			resultText.setSelection(offset, offset+items[selectedIndex].getText().length(), getDisabledColor());
			resultText.ensureSelectionVisible();
		}
	}

	@Override
	public void paint(Graphics g)
	{
		if (visible == false) return;

		super.paint(g);

		if (expanded)
		{
			int x, y;

			if (titleLabel != null && titleLabel.getText().length() > 0)
			{
				titleLabel.paint(g);
				y = titleLabel.getYCopy()+titleLabel.getHeightCopy();
				x = titleLabel.getXCopy();
				x = titleLabel.getXCopy()+titleLabel.getWidthCopy();
			}

			if (resultText == null) return;

			resultText.paint(g);

			if (prevArrow != null && prevArrow.isVisible())
			{
				// Each arrow is enabled only when there is an item in its direction.
				prevArrow.setEnabled(selectedIndex > 0);
				prevArrow.layout();
				prevArrow.paint(g);
			}

			if (nextArrow != null && nextArrow.isVisible())
			{
				nextArrow.setEnabled(selectedIndex < items.length-1);
				nextArrow.layout();
				nextArrow.paint(g);
			}
		}
		else if (selectedItem != null)
		{
			selectedItem.paint(g);
		}
	}

	/**
	 * These get*Copy overrides report the last laid-out view rectangle, not the label's own
	 * bounds.
	 */
	@Override
	public int getXCopy()
	{
		return viewX;
	}

	@Override
	public int getYCopy()
	{
		return viewY;
	}

	@Override
	public int getWidthCopy()
	{
		return viewWidth;
	}

	@Override
	public int getHeightCopy()
	{
		return viewHeight;
	}

	/**
	 * Picks the first item with this value; an unknown value keeps the current selection, and
	 * nothing is laid out again until the caller does it.
	 */
	public void selectByValue(int value)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (itemValues[i] == value)
			{
				selectedIndex = i;
				break;
			}
		}
	}

	public int getSelectedValue()
	{
		return itemValues[selectedIndex];
	}
}
