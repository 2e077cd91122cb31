package unnamed;

/**
 * Lays out its children as a list or as a grid
 */
public final class ItemList extends ScrollPanel implements EventListener,
        PageHost, ImageListener {
    
    /**
     * True places children in one line; false places them in a grid of columns.
     */
    private boolean isList = true;
    
    private int itemPadding = 2;
    // running position of the next list item
    private int offset = 0;
    
    /**
     * Grid mode divides by this, so it must stay at least 1.
     */
    private int columns = 1;
    
    /**
     * Place the item for the current state of view
     * @param item The UiComponent to be layed out
     */
    private void layoutItem(UiComponent item) {
    
        if (isList) {
            // Flag 0x2000, set by displaymethod "horiz", places items left to right; otherwise top
            // to bottom. offset is the running coordinate.
            if ((styleFlags & 0x2000) == 0) {
                item.y = offset;
                offset += item.height + itemPadding;
            } else {
                item.x = offset;
                offset += item.width + itemPadding;
            }
        } else {
            // Cells are sized from each item's own size, so only items of equal size line up. With
            // 3 columns, padding 2 and 20x10 items, index 4 gives row 1, col 1, x = 2+1*22 = 24, y
            // = 2+1*12 = 14.
            int index = children.indexOf (item);
            
            int row = index/columns;
            int col =  index % columns;
            
            
            item.x = itemPadding+col*(item.width+itemPadding);
            item.y = itemPadding+row*(item.height+itemPadding);
            
        }       
    }
    
    /**
     * Represent the specified attribute in a form acceptable as a script value
     * @param attName The name of the attribute as it appears in the UI descriptor file.
     * @return ScriptValue representing the value of the attribute
     */
    public final ScriptValue getCustomAttribute(String attName) {
        
        if (attName.equals("itempadding"))
            return new ScriptValue(itemPadding);
        
        if (attName.equals("columns"))
            return new ScriptValue(columns);
        
        return super.getCustomAttribute(attName);
    }
    
    /**
     * Attempt to set the given attribute.
     * @param att The attribute to set.
     * @param value The new value of the attribute represented as a ScriptValue.
     * @return True if the component interpreted att and was able to set an internal value, otherwise false.
     */    
    public final boolean applyCustomAttribute(String att, ScriptValue value) {

        boolean result = false;
        boolean relayout = false;
        
        if (att.equals("itempadding")) {
            itemPadding = value.toInt();
            relayout = true;
            result = true;
        } else if (att.equals("columns")) {
            columns = value.toInt();
            relayout = true;
            result = true;
        } else if (att.equals("isList")) {
            // isList and displaymethod do not trigger a relayout here. They take effect on the
            // next computeContentSize.
            isList = value.toBoolean();
            result = true;
        } else if (att.equals("displaymethod")) {

            if ("horiz".equals(value.toString()))
                styleFlags |= 0x2000;
            else
                styleFlags &= ~0x2000;
            result = true;
        } else result = super.applyCustomAttribute(att, value);
        
        if (relayout) {
            
            // offset must restart at 0, or items continue past the end of the previous layout.
            offset = 0;
            // layout children
            for (int i = 0; i < children.size(); i++)
                layoutItem((UiComponent)children.elementAt(i));
            // compute minimum virtual space needed
            computeContentSize();
        }
        
        return result;
    }
    
    /**
     * Lay out the children and compute the content size they cover
     */
    public final void computeContentSize() {
        // place children by type
        contentHeight = 0;
        contentWidth = 0;
    	// Reset for the same reason, since layoutItem advances offset for each list item.
    	offset = 0;
        
        UiComponent item;
        int right, bottom;
        for (int i=0;i<childCount;i++) {
            
            item = (UiComponent)children.elementAt(i);
            layoutItem(item);
            
            // content extends to the farthest placed item
            bottom = item.y+item.height;
    		contentHeight = bottom > contentHeight ? bottom : contentHeight;
    		right = item.x+item.width;
    		contentWidth = right > contentWidth ? right : contentWidth;
        }
    }
    
    /** Resolve the size, then lay out the children again */
	public final void resolveSize() {
		// computeContentSize runs after the size is resolved, so the content size reflects the
		// final layout.
		super.resolveSize();
		computeContentSize();
	}
    
	public final String getTypeName() {
		return "List";
	}
}
