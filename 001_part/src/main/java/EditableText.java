import javax.microedition.lcdui.Canvas;

/**
 * The text field always holds the content plus one "_" cursor character at cursorPos, so
 * text.length() is the content length plus one; every edit below rebuilds the string to keep that.
 */
public class EditableText extends TextLabel {
    protected int maxLength = 0;

    protected int cursorPos = 0; // track user's editing position

    protected int firstVisible = 0;

    public EditableText(String text, int maxLength) {
        super("");

        this.maxLength = maxLength;
        setTextAndCursor(text, text.length());
    }

    public void setText(String text) {
        // place cursor at the end
        setTextAndCursor(text, text.length());
    }

    /**
     * An index outside 0..length moves the cursor to the end, e.g. ("ab", 5) gives "ab_" with
     * cursorPos 2.
     */
    protected void setTextAndCursor(String text, int index) {
        // reset cursor based on the 'index' value
        if (index < 0 || index > text.length()) // reset
            index = text.length();

        this.text = text.substring(0, index) + "_" + text.substring(index, text.length()); // paste cursor there (at specified position)
        this.cursorPos = index;
    }

    /**
     * Drops the character at cursorPos, which is only correct while the cursor invariant holds.
     */
    public String getText() {
        // remove cursor from text

        String s = text.substring(0, cursorPos) + text.substring(cursorPos + 1, text.length());

        return s;
    }

    public boolean insertKey(int keyCode) {
        if (!isEditable())
            return false;

        switch (keyCode) {
            // MIDP key codes for 0-9, * and # equal their ASCII characters, so the (char) cast
            // below inserts the pressed symbol.
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
            case '+':
                // text includes the cursor, so this allows typing until the content reaches
                // maxLength; a maxLength of 0 or less blocks all input.
                if (maxLength > 0 && text.length() <= maxLength) {
                    // replace cursor with pressed character, and put a new cursor after it
                    text = text.substring(0, cursorPos) + (char) keyCode + "_" + text.substring(cursorPos + 1, text.length());
                    cursorPos++;

                    layoutText();
                    return true;
                }
        }

        return false;
    }

    /**
     * Removes the character before the cursor: "ab_c" at 2 becomes "a_c" at 1.
     */
    public boolean backspace() {
        if (!isEditable())
            return false;
        if (text.length() == 0) // no text
            return false;
        if (cursorPos == 0) // nothing to delete
            return false;

        // overwrite cursor and move it back!
        text = text.substring(0, cursorPos - 1) + "_" + text.substring(cursorPos + 1, text.length());
        cursorPos--;

        layoutText();
        return true;
    }

    public boolean moveLeft() {
        if (cursorPos <= 0)
            return false;

        // Swaps the cursor with the character before it: "ab_c" at 2 becomes "a_bc" at 1.
        text = text.substring(0, cursorPos - 1) + "_" + text.substring(cursorPos - 1, cursorPos) + text.substring(cursorPos + 1, text.length());
        cursorPos--;

        layoutText();
        return true;
    }

    public boolean moveRight() {
        // The cursor is the last character when cursorPos equals text.length()-1, so there is
        // nothing to step over.
        if (cursorPos >= text.length() - 1)
            return false;

        // Swaps the cursor with the following character: "a_bc" at 1 becomes "ab_c" at 2.
        text = text.substring(0, cursorPos) + text.substring(cursorPos + 1, cursorPos + 2) + "_" + text.substring(cursorPos + 2, text.length());
        cursorPos++;

        layoutText();
        return true;
    }

    public int getXCopy (){
    	return getX();
    }
    
    public int getWidthCopy (){
    	return getWidth();
    }
    	
    /**
     * firstVisible persists between calls and only moves when the cursor leaves the current
     * window.
     */
    protected String getDisplayText() {
        // print this widget as a sliding window!
        String s = "";
        // Padding is removed on both sides.
        int w = getWidthCopy() - (padding << 1); // text width
        int i = firstVisible; // scroll in text (window), ignore cursor!

        // figure out the number of characters in the window
        while ((i < text.length()) && (getFont().stringWidth(text.substring(firstVisible, i)) < w)) {
            i++;
        }

        // cursor inside the window? do not scroll around if so
        if (cursorPos > firstVisible && cursorPos < i || text.length() == 0) {
            s = text.substring(firstVisible, i); // ok
            return s;
        }

        if (cursorPos <= firstVisible) // moving back (left)?
        {
            // figure out the number of characters in the window
            firstVisible = 0; // rescan from the beginning
            i = firstVisible;

            while ((i < text.length()) && (getFont().stringWidth(text.substring(firstVisible, i)) < w)) {
                i++;
            }
        }

        // scroll back and forth through text (using a margin)
        int n = (i - firstVisible);

        // The whole text fits, so the view always starts at 0.
        if (n == text.length())
        {
            firstVisible = 0;
        } else // center cursor?
        {
            // Puts the cursor about three quarters into the window: n=20, cursorPos=30 gives
            // firstVisible 15.
            firstVisible = cursorPos - n + (n >> 2);
            if (firstVisible >= text.length()) firstVisible--;

            // Clamps when the cursor is closer to the start than the window width.
            if (firstVisible < 0) firstVisible = 0;
        }

        i = firstVisible;

        // figure out the number of characters in the window
        while ((i < text.length()) && (getFont().stringWidth(text.substring(firstVisible, i)) < w)) {
            i++;
        }

        s = text.substring(firstVisible, i);
        return s;
    }
}
