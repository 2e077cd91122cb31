/*
 * Loops its children past the visible area in one of four directions, wrapping to the far side
 * once all content has passed. Adding a child sends event 119 to itself, which widens the tracked
 * bounds and recomputes the content extents. Each stepScroll call then moves scrollX or scrollY by
 * a step derived from repeatInterval. Script attributes set speed, direction and scroll positions,
 * and arrow keys either fire navigation or hand focus onward.
 */
package unnamed;

public final class ScrollingTicker
    extends ScrollPanel implements EventListener, PageHost
{
    /**
     * Filled by computeContentSize from child edges, with the axes taken differently for
     * horizontal and vertical directions.
     */
    private int contentWidth2, contentHeight2;
    
    //helper vars for calculating bounds of children when added
    private int minLeft, maxRight, minTop, maxBottom;
    /**
     * Any direction string not matched in applyCustomAttribute falls back to this left default.
     */
    private Byte scrollDirection = UiComponent.DIR_LEFT;

    private UiComponent focusedItem = null;

    /**
     * Furthest right and bottom child edges, used by advanceScroll as the wrap limits.
     */
    private int contentBottom, contentRight;

    public ScrollingTicker()
    {
        // A speed of 3 gives a step of (3 + 3) >> 2 = 1 pixel per scroll step.
        this.repeatInterval = 3;
        this.dispatchEvent( (byte) 1, null );
    }

    public final void addChild(final UiComponent child)
    {
        child.eventDispatcher = this;
        child.setContainer(this);
        child.styleFlags &= ~2;
        children.addElement(child);
        // childCount must be refreshed before event 119 so that computeContentSize loops over the
        // new child too.
        childCount = children.size();
        children.trimToSize();
        this.onEvent(this, (byte) 119, null);
    }

    public final synchronized void onEvent(UiComponent source, byte type, Object value)
    {

        switch(type) {
            case 119:
                updateBounds(source);
                computeContentSize();
                styleFlags |= 0x200000;
                break;
            // value must be a Byte here; DIR_DOWN moves focus down and any other direction moves
            // it up.
            case 4:
                if (this.focusedItem != null){
                    if ((Byte)value == UiComponent.DIR_DOWN)
                        setFocused(false, UiComponent.DIR_DOWN);
                    else
                        setFocused(false, UiComponent.DIR_UP);
                }
                break;
            default:
                this.dispatchEvent(type, value);
        }
    }

    /**
     * The min fields start at 0, so they only change for negative positions; a child at x = -5
     * with width 20 gives minLeft -5 and maxRight 15.
     */
    private final void updateBounds(UiComponent child){
        if (child.x + child.width > maxRight) maxRight = child.x + child.width;
        if (child.x < minLeft) minLeft = child.x;
        if (child.y + child.height > maxBottom) maxBottom = child.y + child.height;
        if (child.y < minTop) minTop = child.y;
        computeContentSize();
    }

    /**
     * Extents are rebuilt from zero on every call, so a removed or shrunk child stops counting
     * after the next recompute.
     */
    public final void computeContentSize(){
        int i;
        UiComponent item;
        super.computeContentSize();
        this.contentBottom = 0;
        this.contentRight = 0;
        this.contentWidth2 = 0;
        this.contentHeight2 = 0;
        for (i = 0; i < this.childCount; i++) {
            item = (UiComponent) children.elementAt(i);
            this.contentRight =
                    this.contentRight > item.x + item.width  ?
                    this.contentRight : item.x + item.width;
                this.contentBottom =
                    this.contentBottom > item.y + item.height  ?
                    this.contentBottom : item.y + item.height;
            // For horizontal scrolling, contentWidth2 takes the lowest bottom edge and
            // contentHeight2 the widest child; a child at y = 10 with height 30 and width 50 gives
            // 40 and 50.
            if (scrollDirection == UiComponent.DIR_LEFT || scrollDirection == UiComponent.DIR_RIGHT)
            {
                this.contentWidth2 =
                    this.contentWidth2 > item.y + item.height ?
                    this.contentWidth2 : item.y + item.height;
		this.contentHeight2 =
                    this.contentHeight2 > item.width?
                    this.contentHeight2 : item.width;
            }
            else {
                this.contentWidth2 =
                    this.contentWidth2 > item.height ?
                    this.contentWidth2 : item.height;
                this.contentHeight2 =
                    this.contentHeight2 > item.width ?
                    this.contentHeight2 : item.x + item.width;
            }
        }
    }

    public final boolean stepScroll(){
        return this.advanceScroll();
    }

    /**
     * The step is (repeatInterval + 3) >> 2, so speeds 0, 3 and 5 give steps of 0, 1 and 2. The
     * result is false only when repeatInterval is 0.
     */
    private boolean advanceScroll(){
        if (scrollDirection == UiComponent.DIR_UP){
            if(scrollY < contentBottom)
                scrollY += (repeatInterval + 3) >> 2;
            else
                scrollY = -this.height;
        }
        else if (scrollDirection == UiComponent.DIR_DOWN){
            if(scrollY > -this.height)
                scrollY -= (repeatInterval + 3) >> 2;
            else
                scrollY = contentBottom;
        }
        else if (scrollDirection == UiComponent.DIR_LEFT){
            // With contentRight 200 and width 100, scrollX climbs to 200 and then resets to -100,
            // so the content re-enters from the opposite edge.
            if(scrollX < contentRight)
                this.scrollX += (repeatInterval + 3) >> 2;
            else
                this.scrollX = -this.width;
        }
        else if (scrollDirection == UiComponent.DIR_RIGHT){
            // Rightward scrolling runs the same cycle backwards: scrollX decreases to -width and
            // then jumps to contentRight.
            if(scrollX > -this.width)
                this.scrollX -= (repeatInterval + 3) >> 2;
            else
                this.scrollX = contentRight;
        }
        return (repeatInterval != 0) ? true : false;
    }

    public final boolean applyCustomAttribute(final String name,
                                              final ScriptValue value)
    {
        if ("speed".equals(name))
        {
            repeatInterval = value.toInt();
            return true;
        }else if ("direction".equals(name)){
            if ("down".equals(value.toString()))
                this.scrollDirection = UiComponent.DIR_DOWN;
            else if ("right".equals(value.toString())){
                this.scrollDirection = UiComponent.DIR_RIGHT;
            }else if ("up".equals(value.toString()))
                this.scrollDirection = UiComponent.DIR_UP;
            else
                this.scrollDirection = UiComponent.DIR_LEFT;
            return true;
        }else if (name.equals("xscrollpos")){
            this.scrollX = value.toInt();
            // Setting targetScrollX to the same value keeps the target in step with the position
            // just assigned.
            this.targetScrollX = scrollX;
            return true;
        }else if (name.equals("yscrollpos")){
            this.scrollY = value.toInt();
            this.targetScrollY = scrollY;
            return true;
        }
        return super.applyCustomAttribute(name, value);
    }

    public final ScriptValue getCustomAttribute(final String name)
    {
        if (name.equals("speed"))
        return new ScriptValue(this.repeatInterval);
        else if ("direction".equals(name)){
            if (this.scrollDirection == UiComponent.DIR_DOWN)
                return new ScriptValue("down");
            else if (this.scrollDirection == UiComponent.DIR_RIGHT)
                return new ScriptValue("right");
            else if (this.scrollDirection == UiComponent.DIR_UP)
                return new ScriptValue("up");
            // Any other stored direction is reported as left, which mirrors the default in
            // applyCustomAttribute.
            return new ScriptValue("left");
        }
        return super.getCustomAttribute(name);
    }

    public final boolean handleKey(final int keyCode)
    {

        // An arrow key moves focus only when fireNavigation returns false and a candidate exists
        // in that direction. Left maps to an upward focus move and right to a downward one.
        switch (keyCode) {
        case -1: // up
            if (!fireNavigation(UiComponent.DIR_UP) && hasFocusCandidate(UiComponent.DIR_UP))
                setFocused(false, UiComponent.DIR_UP);
            break;
        case -2: // down
            if (!fireNavigation(UiComponent.DIR_DOWN) && hasFocusCandidate(UiComponent.DIR_DOWN))
                setFocused(false, UiComponent.DIR_DOWN);
            break;
        case -3: // left
            if (!fireNavigation(UiComponent.DIR_LEFT) && hasFocusCandidate(UiComponent.DIR_LEFT))
                setFocused(false, UiComponent.DIR_UP);
            break;
        case -4: // right
            if (!fireNavigation(UiComponent.DIR_RIGHT) && hasFocusCandidate(UiComponent.DIR_RIGHT))
                setFocused(false, UiComponent.DIR_DOWN);
            break;
        // Key -5 dispatches event 118 carrying onClickHandler, but only when a handler is set.
        case -5:
            if (onClickHandler != null)
                dispatchEvent((byte) 118, onClickHandler);
            break;
        default:
            // Unhandled keys return delegateKey's result, while the keys handled above always
            // report true.
            return delegateKey(keyCode);
        }
        return true;
    }

    public final String getTypeName()
    {
        return "Ticker";
    }

}
