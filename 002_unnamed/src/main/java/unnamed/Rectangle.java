package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rectangle with optional rounded corners, fill and border
 */
public final class Rectangle extends ColoredWidget {
    
	// corner arc diameter; 0 draws square corners
    public int cornerSize = 0;
    
    /**
     * Paint the content of this rectangle
     * 
     * @param g Graphics to paint on
     * @param dx Blit destination x
     * @param dy Blit destination y
     */
    public final void paintContent (Graphics g, int dx, int dy) {
        // -1 means no fill.
        if (bgColor != -1) {
            g.setColor(bgColor);
            // The rounded fill is one pixel smaller than the square fill in each direction.
            if (cornerSize > 0)
                g.fillRoundRect(dx, dy, width - 1, height - 1, cornerSize, cornerSize);
            else
                g.fillRect(dx, dy, width, height);
        }
        // -1 means no border.
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            if (cornerSize > 0)
                g.drawRoundRect(dx, dy, width - 1, height - 1, cornerSize, cornerSize);
            else
                g.drawRect(dx, dy, width - 1, height - 1);
        }
    }
	
    
    /**
     * Try to handle an alternate attribute
     * @param att The attribute name
     * @param value The value for this attribute
     * @return Whether this was a real attribute or not
     */
    public final boolean applyCustomAttribute(String att, ScriptValue value) {
        
        // cornersize 5 becomes an arc width and height of 10.
        if  ("cornersize".equals(att)) {
            // the attribute value is doubled to give the arc diameter
            cornerSize = value.toInt()<<1;
        } else return super.applyCustomAttribute(att, value);
        
        return true;
    }

	/**
	 * Fetch the stored value of a custom attribute
	 * @param attName The name of the custom attribute
	 * @return The ScriptValue for this attribute
	 */
    public final ScriptValue getCustomAttribute(String attName) {
        return super.getCustomAttribute(attName);
    }
    
	public final String getTypeName() {
		return "Rectangle";
	}
}
