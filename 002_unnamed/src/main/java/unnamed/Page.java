package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Root container for UI elements 
 */
public final class Page extends ScrollPanel {
	
	// actions collected from the page
	public Action[] pageItems;
	// actions registered by attributes
    private Vector onloadActions = new Vector();
    // Script Handlers
    private String onLoadScript;
    /**
     * Scripts default to empty strings and handlers to null until their attributes are applied.
     */
    public String onRedrawScript = "";
    public Cell redrawHandler = null;
    public String onResizeScript = "";
    public Cell resizeHandler = null;
    // script run for keypad keys
    private String keypadScript = null;
    
    /**
     * Page constructor
     */
    public Page() {
        
        this.name = "";
        // A page starts sized to the full canvas.
        this.width = this.parentWidth = PageCanvas.getInstance().getWidth();
        this.height = this.parentHeight = PageCanvas.getInstance().getHeight();
        this.styleFlags |= 0x2000000;
        this.styleFlags |= 0x4000000;
        // 0x40 turns on the scroll-into-view step when a child gains focus.
        this.styleFlags |= 0x40;
        
    }
    
    /**
     * Try to handle an alternate attribute
     * @param att The attribute name
     * @param value The value for this attribute
     * @return Whether this was a real attribute or not
     */
    public final boolean applyCustomAttribute(String att, ScriptValue value) {
    	
        if (att.equals("onload")) {
        	
            onLoadScript = value.toString();
            // Each onload attribute adds one more action. onLoadScript keeps only the latest text.
            onloadActions.addElement(new Action(
            		"",
            		4,
            		0,
            		ScriptEngine.parse(onLoadScript),
            		onLoadScript,
            		this));
            
        } else if (att.equals("onredraw")) {
        	
            onRedrawScript = value.toString();
			// Parsed once, when the attribute is applied.
			redrawHandler = ScriptEngine.parse(onRedrawScript);
            
        } else if (att.equals("onresize")) {
        	
            onResizeScript = value.toString();
			resizeHandler = ScriptEngine.parse(onResizeScript);
            
        } else if (att.equals("keypadhandler")) {
        	
        	// Stored as a function name and checked with hasFunction only when a key arrives.
        	keypadScript = value.toString();
        	
        } else return super.applyCustomAttribute(att, value);
        
        return true;
    }
    
    /**
     * Fetch the stored value of a custom attribute
     * @param attName The name of the custom attribute
     * @return The ScriptValue for this attribute
     */
    public final ScriptValue getCustomAttribute(String attName) {
        
        if (attName.equals("keypadhandler"))
            return new ScriptValue(keypadScript);
        return super.getCustomAttribute(attName);
    }
    
	/**
     * Copy the registered actions into pageItems
     * @return The registered actions
     */
    public final Action[] getOnloadActions() {
		// Rebuilt on every call, replacing pageItems with a fresh array.
		pageItems = new Action[onloadActions.size()];
		onloadActions.copyInto(pageItems);
		return pageItems;
    }

    /**
     * The command to run once the page is shown; a page has none of its own
     * @return null, which only clears the busy state
     */
    public final ScriptCommand getDefaultCommand() {
    	return null;
    }
    
    /**
     * Retrieve the title or name of the focused child
     * @return The title or name of the focused component, or "" if none
     */
    public final String getTitle() {
    	if ( focusedChild != null ) {
   			if (focusedChild instanceof PageHost)
   				return ((PageHost)focusedChild).getTitle();
   			else return focusedChild.name;
    	}
    	return "";
    }
    
    public final void execute (ScriptCommand cmd) {
        if ("getfocuseditemname".equals( cmd.name )) {
        	String name = getTitle();
        	// The "ui." prefix is added only when a name exists, e.g. "ok" becomes "ui.ok" and ""
        	// stays "".
        	if ( !name.equals("") ) name = "ui."+name;
        	cmd.result = new ScriptValue(name);
        } else {
        	super.execute(cmd);
        }
    }
    
    
    /**
     * General key handler to respond to device key events
     * @param keyCode The code corresponding to the appropriate keyboard device key
     * @return Whether this key was interpreted by this method
     */
    public final boolean handleKey(int keyCode) {
    	
    	UiComponent child;
        
        // direct special duties to softkeys
        for (int i = 0; i < children.size(); i++) {
            // Softkeys get the key first, before the panel's own handling.
            if ((child = (UiComponent) children.elementAt (i)) instanceof Softkey &&
                child.handleKey (keyCode)) return true;
        }

        if (!super.handleKey(keyCode)) {
            // Only 0-9, * and # reach the keypad script, and only when super did not take the key.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ||
                keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {

                // script handler
                if (keypadScript == null ||
                    !ScriptEngine.getInstance().hasFunction(keypadScript))
                    return false;
                ScriptValue [] args = new ScriptValue [1];
                // The single argument is a ScriptValue wrapping another ScriptValue of the key
                // code.
                args [0] = new ScriptValue (new ScriptValue (keyCode));
                ScriptEngine.getInstance().callWithArgs(keypadScript, args);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * UI element event dispatcher
     * @param control The component to dispatch a call from
     * @param eventType The type byte for this event
     * @param o Data to attach to the dispatched call
     */
    public final void onEvent(UiComponent control, byte eventType, Object o) {
    	
        switch (eventType) {

        // These three event types are passed up unchanged.
        case 2:
        case 118:
        case 124:
            
            // just dispatch them up from Page
            dispatchEvent (eventType, o);
            return;
            
        case 3:
		    
	        // Flag 8 marks the page as focused; event 4 tests it.
	        styleFlags |= 8;
	        
	        // onfocus handler
	        if (onFocusHandler != null)
	            dispatchEvent((byte) 124, onFocusHandler);
	        // focusedChild changes only after the onfocus dispatch, so that handler still sees the
	        // previous child.
	        focusedChild = control;
		    
		    // scroll the focused child into view
		    if ( (styleFlags & 0x40) != 0 ) {
			    if (!isHorizontallyVisible(focusedChild))
					scrollIntoView ((byte) 0, focusedChild);
				if (!isVerticallyVisible (focusedChild))
					scrollIntoView ((byte) 1, focusedChild);
		    }
		    dispatchEvent(eventType, null);
		    return;
		    
        case 4:

            // moveFocus is only used for a nested ScrollPanel that is a direct child.
            if (control instanceof ScrollPanel && children.contains(control))
                moveFocus((Byte) o);

	        // holds the focused child when we return
	        lastFocused = focusedChild;
	        // The index is taken before focusedChild may be cleared below.
	        int focusIndex = children.indexOf (lastFocused);
	
	        // check for no target info
	        if (focusedChild == control) focusedChild = null;
	        if (o == null) setFocused(false, null);
	        // Without flag 8, focus passes outward in the same direction and the method returns
	        // without event 122.
	        if ((styleFlags & 8) == 0) {
	            // spread focus outward
	            if ((Byte)o == DIR_DOWN) {
	                setFocused(false, DIR_DOWN);
	            } else if ((Byte)o == DIR_UP) {
	                setFocused(false, DIR_UP);
	            }
	            return;
	        }

		    synchronized (this) {
	           
	        // set focus data
	        if (o instanceof Byte) {
	            if ((Byte) o == DIR_DOWN) { // focus the next elem
	                if (!focusNext(focusIndex))
	                    setFocused(false, DIR_DOWN);
	            } else if ((Byte) o == DIR_UP) { // focus previous
	                if (!focusPrevious(focusIndex))
	                    setFocused(false, DIR_UP);
	            }
	        } 
		    
		    } // sync
		    break;
         
        case 119:
            
            synchronized (this) {
	            // Layout, content size and scroll bars run in this order, each using the result of
	            // the step before.
	            layoutRelative();
	            computeContentSize();
	            updateScrollBars();
            }
            styleFlags |= 0x8200000;
            // Scroll positions jump straight to their targets.
            scrollY = targetScrollY;
            scrollX = targetScrollX;
            return;
            
        case 121:
            break;
            
        default:

            // Any other event type goes to the canvas.
            PageCanvas.getInstance().onEvent(control, eventType, o);
            return;
        }

        // reached by event 121 and by event 4 while focused
        styleFlags |= 0x8000000;
        dispatchEvent((byte) 122, control);
    }
    
	public final String getTypeName() {
		return "Page";
	}

}
