import javax.microedition.lcdui.Graphics;

/**
 * The ItemSelector class manages a number of ButtonItems
 * on screen and keeps exactly one of them selected.
 */
public class ItemSelector {

	/** items in this selector */
	protected ButtonItem items[] = null; 
	/** index of the current selected item */
	protected int selectedIndex = 0;
	/** optional scroll bar */
	protected TextSprite scrollBar = null;

	/** 
	 * Create an item selector with items that are managed by it
	 * 
	 * @param items
	 */
	public ItemSelector(ButtonItem[] items) {
		this.items = items;
	}
	
	/**
	 * paint this screen
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {	
		if( items == null ) {
			return;
		}
		for(int i = 0; i < items.length; i++ ) {
			items[i].paint(g);
		}
		
		if( scrollBar != null ) {
			scrollBar.paint(g);
		}
	}
	
	/**
	 * Set the visibility for all items at once to a given state
	 * @param focused
	 */
	public void setFocused(boolean focused) {
		for(int i = 0; i < items.length; i++ ) {
			items[i].setVisible(focused);
		}
		
		if( scrollBar != null ) {
			scrollBar.setVisible(focused);
		}
	}

	/**
	 * Set the focusable state for all items at once to a given state
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		for(int i = 0; i < items.length; i++ ) {
			items[i].setFocusable(visible);			
		}

		if( scrollBar != null ) {
			scrollBar.setFocusable(visible);			
		}
	}

	/**
	 * Layout the items managed by this selector and place
	 * the scroll bar over the selected item
	 *
	 */
	public void layout() {		
		for(int i = 0; i < items.length; i++ ) {
			items[i].setFocused(i == selectedIndex);
			items[i].layout();
		}
		
		if( scrollBar != null ) {
			if( selectedIndex >= 0 && selectedIndex < items.length ) {
				ButtonItem item = items[selectedIndex];		
				scrollBar.setBounds(item.getXCopy(), item.getYCopy(), item.getWidthCopy(), item.getHeightCopy());
				scrollBar.setAnchor(4);
				scrollBar.setVisible(item.isVisible());
				scrollBar.setFocusable(item.isFocusable());
			} else scrollBar.setFocusable(false);
			scrollBar.layout();
		}
	}

	/**
	 * Select the previous item in the list, wrapping around
	 * to the last item
	 * 
	 * @return false if there are no items to select
	 */	
	
	public boolean selectPrevious() {
		if( items == null || items.length == 0 ) {
			return false;
		}
		if( --selectedIndex < 0 ) {
			selectedIndex = items.length-1;
		}
		return true;
	}
	
	/**
	 * Select the next item in the list, wrapping around
	 * to the first item
	 *
	 * @return false if there are no items to select
	 */
	public boolean selectNext() {
		if( items == null || items.length == 0 ) {
			return false;
		}
		if( ++selectedIndex >= items.length ) {
			selectedIndex = 0;
		}
		return true;
	}

	/**
	 * set the index of the selected item
	 * 
	 * @param index
	 */
	public void setSelectedIndex(int index) {
		if( index < 0 || items == null ) {
			return;
		}

		if( index < items.length ) {		
			selectedIndex = index;
		}
	}

	/**
	 * Get the index of the selected item
	 * 
	 * @return an offset in the item list
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Get the number of items in this list
	 * 
	 * @return number of items
	 */
	public int getCount() {
		return items == null? 0: items.length;
	}
}
