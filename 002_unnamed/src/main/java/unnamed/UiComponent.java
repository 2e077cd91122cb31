package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for all UI components (widgets).
 * <p>
 * Provides common infrastructure shared by every component:
 * <ul>
 *   <li>Positioning and sizing (absolute, percentage, auto-fill)</li>
 *   <li>Relative anchoring to parent or sibling components</li>
 *   <li>Focus management and directional navigation</li>
 *   <li>Visual styling (colors, borders, selection highlighting)</li>
 *   <li>Event dispatching to the {@link EventListener}</li>
 *   <li>Container hierarchy tracking ({@link #container})</li>
 * </ul>
 * Concrete subclasses must implement {@code handleKey}, {@code paintContent},
 * and the custom-attribute hooks.
 * <p>
 * Public fields are grouped by concern below for readability.
 */
public abstract class UiComponent implements Attributable {

    // ========================================================================
    // 1. STATIC CONSTANTS
    // ========================================================================

    /** Monotonically-increasing counter used to auto-generate unique component names. */
    public static int componentCount = 1;

    /** Directional navigation key: UP. */
    public static final Byte DIR_UP = new Byte((byte) 1);

    /** Directional navigation key: DOWN. */
    public static final Byte DIR_DOWN = new Byte((byte) 2);

    /** Directional navigation key: LEFT. */
    public static final Byte DIR_LEFT = new Byte((byte) 3);

    /** Directional navigation key: RIGHT. */
    public static final Byte DIR_RIGHT = new Byte((byte) 4);

    /**
     * Creates a component with an auto-generated name, marks it dirty and
     * focusable, and binds it to the application's event dispatcher.
     */
    public UiComponent() {
        // The static counter is shared by all component types, so names run skcomponent1,
        // skcomponent2 and so on across the whole run.
        name = new StringBuffer().append("skcomponent").append(componentCount++).toString();
        styleFlags |= 1;
        // Bit 0x10 lets the focusable attribute and the focus command take effect. Bit 2 itself
        // stays clear until focusable is applied.
        styleFlags |= 0x10;
        // The container field initializer has already run at this point, capturing the panel that
        // was current at construction.
        eventDispatcher = PageCanvas.getInstance();
    }

    // ========================================================================
    // 5. LIFECYCLE HOOKS
    // ========================================================================

    /**
     * Called by the framework when this component is shown.  Dispatches
     * event type 6 via {@link #dispatchEvent}.
     */
    public void onShow() {
        dispatchEvent((byte) 6, null);
    }

    /**
     * Called by the framework when this component is hidden.  Dispatches
     * event type 5 via {@link #dispatchEvent}.
     */
    public void onHide() {
        dispatchEvent((byte) 5, null);
    }

    // ========================================================================
    // 6. PAINTING INFRASTRUCTURE
    // ========================================================================

    /**
     * Renders this component to the given graphics context.  The method performs
     * clipping, border/focus-ring drawing, and flag management, then
     * delegates to {@link #paintContent(Graphics, int, int)} for component-specific
     * content.
     * <p>
     * The rendering pipeline is:
     * <ol>
     *   <li>Compute absolute screen coordinates from parent translation + own {@link #x}/{@link #y}</li>
     *   <li>Skip rendering entirely if the component is outside the clip region</li>
     *   <li>Intersect the component bounds with the clip region</li>
     *   <li>Call {@link #paintContent(Graphics, int, int)} for the widget-specific drawing</li>
     *   <li>Draw a focus ring or border rectangle if {@link #focusColor} or
     *       {@link #borderColor} is set and the flags ask for it</li>
     *   <li>Set the painted flag and restore the graphics state</li>
     * </ol>
     *
     * @param g       the graphics context to paint into
     * @param offsetX horizontal translation offset accumulated from parent containers
     * @param offsetY vertical translation offset accumulated from parent containers
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Early-out: skip rendering if invisible
        if ((styleFlags & 0x400000) != 0x400000) {
            return;
        }

        // --- Determine the parent translation and clip region ---
        int parentTransX = g.getTranslateX();
        int parentTransY = g.getTranslateY();
        // getClipX is relative to the current translation, so adding the translation gives the
        // clip in absolute screen coordinates, comparable with screenLeft and screenTop.
        int parentClipX = g.getClipX() + parentTransX;
        int parentClipY = g.getClipY() + parentTransY;
        int parentClipW = g.getClipWidth();
        int parentClipH = g.getClipHeight();

        // --- Compute absolute screen bounding box ---
        screenLeft = x + parentTransX + offsetX;
        screenTop = y + parentTransY + offsetY;
        screenRight = screenLeft + width;
        screenBottom = screenTop + height;

        // --- Culling: skip if entirely outside the repaint area ---
        if (screenLeft > parentClipX + parentClipW
                || screenTop > parentClipY + parentClipH
                || screenBottom < parentClipY
                || screenRight < parentClipX) {
            // This is reached only when the box lies wholly outside the clip. The comparisons are
            // strict, so a box whose edge only touches the clip edge is still painted.
            return;
        }

        // --- Resolve size-to-fill if flagged ---
        if ((styleFlags & 0x200000) != 0) {
            // Fill resolution touches only dimensions still at the unset value -1.
            if (width == -1) {
                width = parentClipW - parentClipX;
            }
            if (height == -1) {
                height = parentClipH - parentClipY;
            }
        }

        // --- Compute intersection of component bounds with parent clip ---
        int clipX = screenLeft;
        int clipY = screenTop;
        int clipW = width;
        int clipH = height;

        // Vertical clipping
        if (clipY < parentClipY && clipH <= parentClipH) {
            // For example, with a parent clip from y 0 and height 320, a component at top -20 with
            // height 100 gets clipY 0 and clipH 80.
            clipH = height - (parentClipY - clipY);
            clipY = parentClipY;
        } else if (clipY + height > parentClipY + parentClipH && screenTop > parentClipY) {
            // For example, with a top of 300, height 100 and a clip of 0 to 320, the overflow is
            // 80, so clipH becomes 20.
            clipH = (clipY + height) - (parentClipY + parentClipH);
            clipH = height - clipH;
        } else if (height > parentClipH) {
            // A component taller than the clip that is not caught above uses the whole parent
            // clip.
            clipY = parentClipY;
            clipH = parentClipH;
        }

        // Horizontal clipping
        if (clipX < parentClipX && clipW <= parentClipW) {
            // For example, a component with left -30 and width 100 in a clip starting at 0 gets
            // clipX 0 and clipW 70.
            clipW = width - (parentClipX - clipX);
            clipX = parentClipX;
        } else if (clipX + width > parentClipX + parentClipW && screenLeft > parentClipX) {
            clipW = (clipX + width) - (parentClipX + parentClipW);
            clipW = width - clipW;
        } else if (width > parentClipW) {
            clipX = parentClipX;
            clipW = parentClipW;
        }

        // --- Apply clip for this component's rendering ---
        g.translate(-parentTransX, -parentTransY);
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(x + parentTransX, y + parentTransY);

        // --- Delegate to component-specific painting ---
        paintContent(g, offsetX, offsetY);

        // --- Draw focus ring or border ---
        if (focusColor != -1
                && ((styleFlags & 0x28) == 0x28
                    || (styleFlags & 0x1008) == 0x1008)) {
            // The focus ring needs the focused bit 8 together with 0x20 or 0x1000, and it takes
            // precedence over the border. Using width - 1 keeps the outline inside the bounds:
            // width 50 draws columns 0 to 49 past the offset.
            g.setColor(focusColor);
            g.drawRect(0 + offsetX, 0 + offsetY, width - 1, height - 1);
        } else if ((styleFlags & 0x20) != 0 && borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(0 + offsetX, 0 + offsetY, width - 1, height - 1);
        }

        // --- Mark as painted ---
        styleFlags |= 0x1000000;
        if (styleFlags == 0) {
            styleFlags &= ~1;
        }

        // --- Restore graphics state ---
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(parentClipX, parentClipY, parentClipW, parentClipH);
        g.translate(parentTransX, parentTransY);
    }

    /**
     * Renders the component-specific content.  Called between clip setup and
     * focus-ring drawing inside {@link #paint(javax.microedition.lcdui.Graphics, int, int)}.
     * <p>
     * The graphics context is already translated to the component origin.
     *
     * @param g       the graphics context
     * @param offsetX horizontal translation offset from parent
     * @param offsetY vertical translation offset from parent
     */
    public abstract void paintContent(Graphics g, int offsetX, int offsetY);

    /**
     * Paints the component's background fill.  When focused, the
     * {@link #selectedBgColor} is preferred and {@link #bgColor} is used only
     * if no selected colour is set; when not focused, {@link #bgColor} is used.
     * If the applicable colour is {@code -1} nothing is drawn.
     *
     * @param g the graphics context
     * @param x horizontal position where the background should be filled
     * @param y vertical position where the background should be filled
     */
    public void paintBackground(Graphics g, int x, int y) {
        if (bgColor == -1 && selectedBgColor == -1) {
            return;
        }
        // While focused, the selected background wins when set, otherwise the plain background is
        // used. When not focused and only a selected colour is set, nothing is drawn.
        if ((styleFlags & 8) != 0) {
            if (selectedBgColor != -1 || bgColor == -1) {
                g.setColor(selectedBgColor);
            } else {
                g.setColor(bgColor);
            }
            g.fillRect(x, y, width, height);
        } else if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        }
    }

    // ========================================================================
    // 7. EVENT / CALLBACK DISPATCHING
    // ========================================================================

    /**
     * Dispatches an event type to the component's {@link EventListener}.  If
     * the component is part of a {@link ScrollPanel}, attribute-set events
     * (type 2) for {@code x}, {@code y}, {@code w} or {@code h} also
     * trigger the container's {@code layoutRelative()} so that anchored
     * children are kept in sync.
     *
     * @param eventType the raw event-type constant
     * @param payload   arbitrary event data
     */
    public final void dispatchEvent(byte eventType, Object payload) {
        // The dirty bit is set before the dispatcher check, so a component without a dispatcher is
        // still marked.
        styleFlags |= 1;

        if (eventDispatcher == null) {
            return;
        }

        // For event type 2 on a component with a container, the payload must be a non-null
        // attribute name, because equals is called on it. Only the position and size names
        // relayout the container's anchored children, and that happens before the listener is
        // told.
        if (container != null && eventType == 2
                && (payload.equals("x") || payload.equals("y")
                    || payload.equals("w") || payload.equals("h"))) {
            container.layoutRelative();
        }

        eventDispatcher.onEvent(this, eventType, payload);
    }

    /**
     * Sets or clears the focused state, dispatching the focus events and the
     * {@code onfocus} / {@code onblur} handlers.
     *
     * @param focused whether the component gains focus
     * @param dir     the navigation direction passed along with the event
     */
    public void setFocused(boolean focused, Byte dir) {
        // On gaining focus, the bit is set before event 3 so listeners already see the component
        // as focused, and onfocus runs after that. Losing focus mirrors this: the bit is cleared,
        // onblur runs, then event 4 fires.
        if (focused) {
            styleFlags |= 8;
            dispatchEvent((byte) 3, dir);
            if (onFocusHandler == null) {
                return;
            }
            // Event 124 carries the Action itself as payload.
            dispatchEvent((byte) 124, onFocusHandler);
        } else {
            styleFlags &= ~8;
            if (onBlurHandler != null) {
                dispatchEvent((byte) 124, onBlurHandler);
            }
            dispatchEvent((byte) 4, dir);
        }
    }

    /**
     * Updates the repeat timestamp when the repeat interval has elapsed.
     *
     * @param now current time
     * @return always {@code false}
     */
    public boolean tickRepeat(long now) {
        // Repeat handling needs bit 4 and a non-zero interval. The timestamp moves only once more
        // than the interval has passed: with interval 200 and last 1000, a now of 1201 updates it,
        // but 1200 does not.
        if ((styleFlags & 4) == 0 || repeatInterval == 0) {
            return false;
        }
        if (now - lastRepeatTime > repeatInterval) {
            lastRepeatTime = now;
        }
        return false;
    }

    /**
     * Updates the component's absolute dimensions and dispatches resize events.
     * Skipped entirely if both the fixed-height (0x4000000) and fixed-width
     * (0x2000000) flags are set.
     *
     * @param newHeight the new pixel height
     * @param newWidth  the new pixel width
     */
    public final void setSize(int newHeight, int newWidth) {
        // The fill flag is cleared before the fixed-size check, so even an ignored call turns off
        // fill resolution in paint.
        styleFlags &= ~0x200000;

        if ((styleFlags & 0x2000000) != 0
                && (styleFlags & 0x4000000) != 0) {
            return;
        }

        // Parameters are height first, then width.
        if (newHeight != height || newWidth != width) {
            // Apply changes atomically
            boolean changed = false;
            // Both writes happen as one unit with respect to other code that locks on this
            // component.
            synchronized (this) {
                if ((styleFlags & 0x4000000) == 0 && newHeight != height) {
                    height = newHeight;
                    changed = true;
                }
                if ((styleFlags & 0x2000000) == 0 && newWidth != width) {
                    width = newWidth;
                    changed = true;
                }
            }
            // The container re-resolves only if a dimension actually changed.
            if (changed && container != null) {
                container.resolveSize();
            }
            // Events 119 and 121 fire whenever a requested value differs, even when a fixed flag
            // blocked that change.
            dispatchEvent((byte) 119, null);
            dispatchEvent((byte) 121, null);
        }
    }

    // ========================================================================
    // 8. INPUT HANDLING
    // ========================================================================

    /**
     * Handles a key-press event.
     * <p>
     * Return {@code false} if the event was not consumed so that a container
     * can attempt to handle it.
     *
     * @param keyCode the key code
     * @return {@code true} if the event was fully handled
     */
    public abstract boolean handleKey(int keyCode);

    /**
     * Called when a key is let go; the default implementation does nothing.
     */
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Extension hook; the default implementation does nothing.
     */
    public void onSelected(int keyCode) {
    }

    // ========================================================================
    // 9. HIT-TESTING
    // ========================================================================

    /**
     * Returns the node type name of this component, as reported for the
     * {@code nodeName} attribute and in error messages.
     */
    public String getTypeName() {
        return text;
    }

    /**
     * Returns the component's name.
     */
    public final String toString() {
        return name;
    }

    /**
     * Finds a direct child component by name.  The base implementation has no
     * children and returns {@code null}.
     *
     * @param name the name to search for
     * @return the matching {@link UiComponent}, or {@code null}
     */
    public UiComponent findDirectChild(String name) {
        return null;
    }

    /**
     * Sets an attribute by name and applies the value.  The method dispatches
     * an attribute-set event, applies the value via {@link #applyAttribute},
     * flags the container for relayout, runs {@link #onAttributesApplied()} and
     * dispatches the attribute-set event again.
     *
     * @param attrName the attribute name (matched exactly)
     * @param value    the value to set, wrapped in a {@link ScriptValue}
     */
    public final void setAttribute(String attrName, ScriptValue value) {
        // Dispatch the attribute-set event before applying
        dispatchEvent((byte) 2, attrName);
        // Event 2 fires both before and after the value is applied. With a container, each x, y, w
        // or h write therefore relayouts anchored children twice: once with the old value and once
        // with the new one.
        applyAttribute(attrName, value);
        if (container != null) {
            // Flags the container for relayout before the hook and the second event run.
            container.styleFlags |= 0x200000;
        }
        onAttributesApplied();
        // Dispatch again after applying
        dispatchEvent((byte) 2, attrName);
    }

    /**
     * Called after an attribute has been applied through
     * {@link #setAttribute}.  Sub-classes may override this.
     */
    public void onAttributesApplied() {
    }

    /**
     * Repositions this component relative to its {@link #anchorTo} target
     * according to {@link #anchorHAlign} and {@link #anchorVAlign}.
     */
    public void layoutRelative() {
        // Without a container, anchoring does nothing and the position stays.
        if (container == null) {
            return;
        }

        switch (anchorTo) {
            case ANCHOR_NONE:
                return;
            case ANCHOR_PARENT: {
                // Parent anchoring works in container-local coordinates, so the parent rectangle
                // starts at 0,0.
                int[] rect = {x, y, width, height};
                int[] parentBounds = {0, 0, container.width, container.height};
                int[] pos = computeAnchoredPosition(rect, anchorHAlign, anchorVAlign, parentBounds);
                x = pos[0];
                y = pos[1];
                return;
            }
            case ANCHOR_ON_SIBLING: {
                int[] rect = {x, y, width, height};
                // The anchor is the sibling returned by getSibling(this, -1). If there is none,
                // the position is left unchanged.
                UiComponent sibling = container.getSibling(this, -1);
                if (sibling == null) {
                    return;
                }
                int[] siblingBounds = {sibling.x, sibling.y, sibling.width, sibling.height};
                int[] pos = computeAnchoredPosition(rect, anchorHAlign, anchorVAlign, siblingBounds);
                x = pos[0];
                y = pos[1];
                return;
            }
            case ANCHOR_OFF_SIBLING: {
                int[] rect = {x, y, width, height};
                UiComponent sibling = container.getSibling(this, -1);
                if (sibling == null) {
                    return;
                }
                int[] siblingBounds = {sibling.x, sibling.y, sibling.width, sibling.height};
                int[] pos;
                // With a horizontal alignment the component goes below the sibling,
                // otherwise to its right
                if (anchorHAlign != -1) {
                    // The start is the sibling's bottom edge. Vertical alignment is forced to top,
                    // so only the horizontal alignment acts against the sibling's width.
                    siblingBounds[1] = sibling.y + sibling.height;
                    pos = computeAnchoredPosition(rect, anchorHAlign, 0, siblingBounds);
                } else {
                    // The start is the sibling's right edge, with horizontal alignment forced to
                    // left.
                    siblingBounds[0] = sibling.x + sibling.width;
                    pos = computeAnchoredPosition(rect, 0, anchorVAlign, siblingBounds);
                }
                x = pos[0];
                y = pos[1];
                return;
            }
            default:
                return;
        }
    }

    /**
     * Computes the new position for a component anchored to another rectangle,
     * given horizontal and vertical alignment constants.
     *
     * @param rect   the component's body rectangle {x, y, w, h};
     *               if w, h are 0 the position is simply reset to 0,0
     * @param hAlign horizontal alignment (left / right / center)
     * @param vAlign vertical alignment (top / middle / bottom)
     * @param anchor the anchor rectangle to align against
     *               {x, y, w, h}
     * @return       the new position {x, y}
     */
    private final int[] computeAnchoredPosition(int[] rect, int hAlign, int vAlign, int[] anchor) {
        int[] pos = {rect[0], rect[1]};

        // If the component has no size, reset to origin
        if (rect[2] == 0 && rect[3] == 0) {
            // This happens only when both sizes are 0; the unset default of -1 does not trigger
            // it.
            pos[0] = 0;
            pos[1] = 0;
            return pos;
        }

        // Baseline: start at anchor position plus the specified offsets
        pos[0] = anchorBaseX + anchor[0];
        pos[1] = anchorBaseY + anchor[1];

        // The alignment numbers match the ALIGN constants: horizontal 0 left, 1 right, 2 center;
        // vertical 0 top, 1 middle, 2 bottom. Any other pair, such as one containing -1, keeps the
        // baseline.
        if (vAlign == 0 && hAlign == 0) {
            return pos;
        }
        if (vAlign == 0 && hAlign == 2) {
            // Horizontal center, vertical top
            pos[0] += (anchor[2] >> 1) - (rect[2] >> 1);
        } else if (vAlign == 0 && hAlign == 1) {
            // Horizontal right, vertical top
            pos[0] += anchor[2] - rect[2];
        } else if (vAlign == 1 && hAlign == 0) {
            // Horizontal left, vertical middle
            pos[1] += (anchor[3] - rect[3]) >> 1;
        } else if (vAlign == 1 && hAlign == 2) {
            // Center both
            pos[0] += (anchor[2] - rect[2]) >> 1;
            // For example, an anchor of 100x40 and a body of 30x10 add 35 to x and 15 to y.
            pos[1] += (anchor[3] - rect[3]) >> 1;
        } else if (vAlign == 1 && hAlign == 1) {
            // Horizontal right, vertical middle
            pos[0] += anchor[2] - rect[2];
            pos[1] += (anchor[3] - rect[3]) >> 1;
        } else if (vAlign == 2 && hAlign == 0) {
            // Horizontal left, vertical bottom
            pos[1] += anchor[3] - rect[3];
        } else if (vAlign == 2 && hAlign == 2) {
            // Horizontal center, vertical bottom
            pos[0] += (anchor[2] - rect[2]) >> 1;
            pos[1] += anchor[3] - rect[3];
        } else if (vAlign == 2 && hAlign == 1) {
            // Horizontal right, vertical bottom
            pos[0] += anchor[2] - rect[2];
            pos[1] += anchor[3] - rect[3];
        }
        return pos;
    }

    /**
     * Applies a single attribute value to this component.  Component-specific
     * attributes are tried first via {@link #applyCustomAttribute}; otherwise
     * the common attributes are handled here.  Names are matched exactly.
     *
     * @param name  the attribute name to set
     * @param value the value to apply
     */
    public final void applyAttribute(String name, ScriptValue value) {
        // Try custom (component-specific) attributes first
        if (applyCustomAttribute(name, value)) {
            // Subclass attributes win over every generic name below, including x, y, w and h.
            // getAttribute checks the generic names first instead, so overriding one of those
            // names affects writes only.
            return;
        }

        // ---- Generic attributes ----

        if ("x".equals(name)) {
            setX(value);
            return;
        }
        if ("y".equals(name)) {
            setY(value);
            return;
        }
        if ("h".equals(name)) {
            setHeight(value);
            return;
        }
        if ("w".equals(name)) {
            setWidth(value);
            return;
        }
        if ("name".equals(name)) {
            this.name = value.toString();
            return;
        }
        if ("focused".equals(name)) {
            boolean focus = value.toBoolean();
            if (focus) {
                // Unfocus the previously-focused component
                try {
                    // The previous holder is blurred through setAttribute so its onblur handler
                    // and events run. If that holder is this component, it is blurred and then
                    // refocused. A NullPointerException from the lookup is swallowed so this
                    // component still takes focus.
                    UiComponent prev = PageCanvas.getInstance().getFocused();
                    if (prev != null) {
                        prev.setAttribute("focused", ScriptValue.FALSE);
                    }
                } catch (NullPointerException ignored) {
                }
            }
            setFocused(focus, null);
            return;
        }
        if ("selectedlabelcolor".equals(name) || "selectedtextcolor".equals(name)) {
            selectedLabelColor = parseColorValue(value);
            return;
        }
        if ("selectedbgcolor".equals(name)) {
            selectedBgColor = parseColorValue(value);
            return;
        }
        if ("labelcolor".equals(name) || "textcolor".equals(name)) {
            labelColor = parseColorValue(value);
            return;
        }
        if ("bgcolor".equals(name)) {
            bgColor = parseColorValue(value);
            return;
        }
        if ("bordercolor".equals(name)) {
            // Naming a border colour also turns on border drawing. If the value parses to -1,
            // paint still draws none.
            styleFlags |= 0x20;
            borderColor = parseColorValue(value);
            return;
        }
        if ("onblur".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            onBlurHandler = new Action("onblur", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("onfocus".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            onFocusHandler = new Action("onfocus", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("focusable".equals(name) || "enabled".equals(name)) {
            // Disabling always clears bit 2. Enabling sets it only when bit 0x10 is on, and the
            // constructor sets that bit.
            if (!value.toBoolean()) {
                styleFlags &= ~2;
                return;
            }
            if ((styleFlags & 0x10) != 0) {
                styleFlags |= 2;
            }
            return;
        }
        if ("visible".equals(name)) {
            if (value.toBoolean()) {
                styleFlags |= 0x400000;
            } else {
                styleFlags &= ~0x400000;
            }
            return;
        }
        if ("upnavigation".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            upNavHandler = new Action("", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("downnavigation".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            downNavHandler = new Action("", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("leftnavigation".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            leftNavHandler = new Action("", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("rightnavigation".equals(name)) {
            Cell targets = ScriptEngine.parse(value.toString());
            rightNavHandler = new Action("", 4, 0,
                    targets, value.toString(), this);
            return;
        }
        if ("anchorto".equals(name)) {
            // Any other value, including an empty one, turns anchoring off.
            if (value.toString().equals("parent")) {
                anchorTo = ANCHOR_PARENT;
            } else if (value.toString().equals("onsibling")) {
                anchorTo = ANCHOR_ON_SIBLING;
            } else if (value.toString().equals("offsibling")) {
                anchorTo = ANCHOR_OFF_SIBLING;
            } else {
                anchorTo = ANCHOR_NONE;
            }
            return;
        }
        if ("anchorhalign".equals(name)) {
            // Unrecognised values fall back to left. Once this attribute has been set,
            // anchorHAlign is never -1, so offsibling always places the component below its
            // sibling.
            if (value.toString().equals("right")) {
                anchorHAlign = ALIGN_RIGHT;
            } else if (value.toString().equals("center")) {
                anchorHAlign = ALIGN_CENTER;
            } else {
                anchorHAlign = ALIGN_LEFT;
            }
            return;
        }
        if ("anchorvalign".equals(name)) {
            if (value.toString().equals("bottom")) {
                anchorVAlign = ALIGN_BOTTOM;
            } else if (value.toString().equals("middle")) {
                anchorVAlign = ALIGN_MID;
            } else {
                anchorVAlign = ALIGN_TOP;
            }
            return;
        }
        if ("keydelegate".equals(name)) {
            keyDelegate = value.toString();
            return;
        }
        // nodeName is read-only; writes are accepted silently instead of being reported.
        if ("nodeName".equals(name)) {
            // ignore
            return;
        }

        // Unknown attribute - report and ignore
        reportUnknownAttribute(name);
    }

    /**
     * Prints a warning and dispatches an error event for an attribute this
     * component does not declare.
     *
     * @param attrName the unknown attribute name
     */
    public final void reportUnknownAttribute(String attrName) {
        System.out.println(new StringBuffer().append("ATTRIBUTE: ").append(attrName).append(" IS NOT DECLARED FOR ").append(name).toString());
        dispatchEvent((byte) 123, new TaggedString(
                getTypeName(), new StringBuffer().append(name).append(".").append(attrName).toString(),
                1024));
    }

    // ---- Generic attribute setters ----

    /**
     * Sets the X position from a {@link ScriptValue}, supporting both absolute
     * pixel values and percentage-based positioning (e.g. "50%").
     *
     * @param value the position value
     */
    public final void setX(ScriptValue value) {
        if (value.type == 2
                && value.toString().indexOf("%") > -1) {
            // The last character is stripped and the rest parsed, so "50%" gives 50. "5%0" throws
            // a NumberFormatException that propagates to the caller.
            percentX = Integer.parseInt(value.toString()
                    .substring(0, value.toString().length() - 1));
            xIsPercent = true;
        } else {
            xIsPercent = false;
            x = value.toInt();
        }
        // The size is resolved before the anchor offset is captured, so a percentage records the
        // resolved pixels. For example, "50%" in a parent 240 wide gives x and anchorBaseX both
        // 120.
        resolveSize();
        if (container != null) {
            container.styleFlags |= 0x200000;
        }
        // layoutRelative adds this offset to the anchor's origin.
        anchorBaseX = x;
    }

    /**
     * Sets the Y position from a {@link ScriptValue}, supporting both absolute
     * pixel values and percentage-based positioning (e.g. "50%").
     */
    public final void setY(ScriptValue value) {
        if (value.type == 2
                && value.toString().indexOf("%") > -1) {
            percentY = Integer.parseInt(value.toString()
                    .substring(0, value.toString().length() - 1));
            yIsPercent = true;
        } else {
            yIsPercent = false;
            y = value.toInt();
        }
        resolveSize();
        if (container != null) {
            container.styleFlags |= 0x200000;
        }
        anchorBaseY = y;
    }

    /**
     * Sets the width from a {@link ScriptValue}, supporting:
     * <ul>
     *   <li>Absolute pixel values</li>
     *   <li>Percentage values (e.g. "50%")</li>
     *   <li>The auto-fill marker "*" which makes the component fill remaining
     *       space</li>
     * </ul>
     */
    public void setWidth(ScriptValue value) {
        if (value.type == 2
                && value.toString().indexOf("%") > -1) {
            widthPercent = Integer.parseInt(value.toString()
                    .substring(0, value.toString().length() - 1));
        } else if (value.type == 2
                && value.toString().indexOf("*") > -1
                && value.toString().length() == 1) {
            // Only the one-character string "*" selects fill; "**" falls through to toInt.
            widthPercent = PCT_FILL;
        } else {
            widthPercent = PCT_NONE;
            // An absolute width is marked as specified here; resolveSize marks percentage and fill
            // widths.
            width = value.toInt();
            widthSpecified = true;
        }
        resolveSize();
        if (container != null) {
            container.styleFlags |= 0x200000;
        }
    }

    /**
     * Sets the height from a {@link ScriptValue}, supporting absolute pixel
     * values, percentage values, and the auto-fill marker "*".
     */
    public void setHeight(ScriptValue value) {
        if (value.type == 2
                && value.toString().indexOf("%") > -1) {
            heightPercent = Integer.parseInt(value.toString()
                    .substring(0, value.toString().length() - 1));
        } else if (value.type == 2
                && value.toString().indexOf("*") > -1
                && value.toString().length() == 1) {
            heightPercent = PCT_FILL;
        } else {
            heightPercent = PCT_NONE;
            height = value.toInt();
        }
        resolveSize();
        if (container != null) {
            container.styleFlags |= 0x200000;
        }
    }

    // ---- Generic getAttribute ----

    /**
     * Returns the value of a named attribute, or {@code null} if the attribute
     * is not recognized.  The shared set of common properties is checked first;
     * after that {@link #getCustomAttribute} and {@link #findStyle} are tried.
     *
     * @param attrName the attribute name
     * @return the attribute value wrapped in a {@link ScriptValue}, or {@code null}
     */
    public final ScriptValue getAttribute(String attrName) {
        // ---- Generic attributes ----

        if ("x".equals(attrName)) {
            return new ScriptValue(x);
        }
        if ("y".equals(attrName)) {
            return new ScriptValue(y);
        }
        if ("name".equals(attrName)) {
            return new ScriptValue(name);
        }
        if ("focused".equals(attrName)) {
            if ((styleFlags & 8) != 0) {
                return new ScriptValue(true);
            }
            return new ScriptValue(false);
        }
        if ("selectedlabelcolor".equals(attrName)) {
            return new ScriptValue(selectedLabelColor);
        }
        if ("selectedbgcolor".equals(attrName)) {
            return new ScriptValue(selectedBgColor);
        }
        if ("labelcolor".equals(attrName)) {
            return new ScriptValue(labelColor);
        }
        if ("bgcolor".equals(attrName)) {
            return new ScriptValue(bgColor);
        }
        if ("h".equals(attrName)) {
            return new ScriptValue(height);
        }
        if ("w".equals(attrName)) {
            return new ScriptValue(width);
        }
        if ("onclick".equals(attrName)) {
            if (onClickHandler != null) {
                return new ScriptValue(onClickHandler.script);
            }
            return new ScriptValue("");
        }
        if ("focusable".equals(attrName) || "enabled".equals(attrName)) {
            if ((styleFlags & 2) != 0) {
                return new ScriptValue(true);
            }
            return new ScriptValue(false);
        }
        if ("upnavigation".equals(attrName)) {
            return new ScriptValue(upNavHandler != null ? upNavHandler.script : "");
        }
        if ("downnavigation".equals(attrName)) {
            return new ScriptValue(downNavHandler != null ? downNavHandler.script : "");
        }
        if ("leftnavigation".equals(attrName)) {
            return new ScriptValue(leftNavHandler != null ? leftNavHandler.script : "");
        }
        if ("rightnavigation".equals(attrName)) {
            return new ScriptValue(rightNavHandler != null ? rightNavHandler.script : "");
        }
        if ("specifiedx".equals(attrName)) {
            if (xIsPercent) {
                return new ScriptValue(new StringBuffer().append(percentX).append("%").toString());
            }
            if (anchorTo != ANCHOR_NONE) {
                return new ScriptValue(anchorBaseX);
            }
            return new ScriptValue(x);
        }
        if ("specifiedy".equals(attrName)) {
            if (yIsPercent) {
                return new ScriptValue(new StringBuffer().append(percentY).append("%").toString());
            }
            if (anchorTo != ANCHOR_NONE) {
                return new ScriptValue(anchorBaseY);
            }
            return new ScriptValue(y);
        }
        if ("specifiedw".equals(attrName)) {
            if (widthPercent == PCT_FILL) {
                return new ScriptValue("*");
            }
            if (widthPercent != PCT_NONE) {
                return new ScriptValue(new StringBuffer().append(widthPercent).append("%").toString());
            }
            return new ScriptValue(width);
        }
        if ("specifiedh".equals(attrName)) {
            if (heightPercent == PCT_FILL) {
                return new ScriptValue("*");
            }
            if (heightPercent != PCT_NONE) {
                return new ScriptValue(new StringBuffer().append(heightPercent).append("%").toString());
            }
            return new ScriptValue(height);
        }
        if ("visible".equals(attrName)) {
            if ((styleFlags & 0x400000) != 0) {
                return ScriptValue.TRUE;
            }
            return ScriptValue.FALSE;
        }
        if ("anchorto".equals(attrName)) {
            if (anchorTo == ANCHOR_PARENT) {
                return new ScriptValue("parent");
            }
            if (anchorTo == ANCHOR_ON_SIBLING) {
                return new ScriptValue("onsibling");
            }
            if (anchorTo == ANCHOR_OFF_SIBLING) {
                return new ScriptValue("offsibling");
            }
            return new ScriptValue("");
        }
        if ("anchorhalign".equals(attrName)) {
            if (anchorHAlign == ALIGN_RIGHT) {
                return new ScriptValue("right");
            }
            if (anchorHAlign == ALIGN_CENTER) {
                return new ScriptValue("center");
            }
            return new ScriptValue("left");
        }
        if ("anchorvalign".equals(attrName)) {
            if (anchorVAlign == ALIGN_BOTTOM) {
                return new ScriptValue("bottom");
            }
            if (anchorVAlign == ALIGN_MID) {
                return new ScriptValue("middle");
            }
            return new ScriptValue("top");
        }
        if ("onfocus".equals(attrName)) {
            return new ScriptValue(onFocusHandler != null ? onFocusHandler.script : "");
        }
        if ("onblur".equals(attrName)) {
            return new ScriptValue(onBlurHandler != null ? onBlurHandler.script : "");
        }
        if ("bordercolor".equals(attrName)) {
            return new ScriptValue(borderColor);
        }
        if ("textcolor".equals(attrName)) {
            return new ScriptValue(labelColor);
        }
        if ("keydelegate".equals(attrName)) {
            return new ScriptValue(keyDelegate);
        }
        if ("nodeName".equals(attrName)) {
            return new ScriptValue(getTypeName());
        }

        // Custom attributes (component-specific)
        ScriptValue custom = getCustomAttribute(attrName);
        // Subclass attributes are consulted only after every generic name above has failed to
        // match.
        if (custom != null) {
            return custom;
        }

        // Try resolving as a style property
        Element styleValue = findStyle(attrName);
        if (styleValue != null) {
            return new ScriptValue(styleValue);
        }

        // Attribute not found - report and return null
        dispatchEvent((byte) 123, new TaggedString(
                getTypeName(), new StringBuffer().append(name).append(".").append(attrName).toString(),
                1024));
        // An unknown name yields null after error event 1024, so callers must handle null.
        return null;
    }

    /**
     * Looks up a named style property.  The default implementation returns
     * {@code null}.
     *
     * @param name the style property name
     * @return the style value, or {@code null}
     */
    public Element findStyle(String name) {
        return null;
    }

    // ========================================================================
    // HELPER METHODS
    // ========================================================================

    /**
     * Parses a hex colour code into an int.
     *
     * @param hexString the colour string (e.g. {@code #FF0000})
     * @return the colour as an int, or -1 on error
     */
    public static final int parseColor(String hexString) {
        // -1 serves both as the error result and as "no colour". "#FF0000" gives 16711680, and
        // "##" is stripped like "#". "FFFFFFFF" exceeds the int range, so it also yields -1.
        int result = -1;
        if (hexString != null && hexString.length() > 0) {
            String hex;
            if (hexString.startsWith("##")) {
                hex = hexString.substring(2);
            } else if (hexString.startsWith("#")) {
                hex = hexString.substring(1);
            } else {
                hex = hexString;
            }
            try {
                result = Integer.parseInt(hex, 16);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses a string as a boolean value.
     */
    public static final boolean parseBoolean(String s) {
        // The comparison is case-insensitive, and any other text is false. A null argument throws
        // a NullPointerException.
        return s.toLowerCase().equals("true")
                || s.toLowerCase().equals("yes")
                || s.toLowerCase().equals("y")
                || s.toLowerCase().equals("1")
                || s.toLowerCase().equals("t");
    }

    /**
     * Hit-tests the visible bounding box of this component.  Only the
     * component's own bounds (in screen coordinates) are tested; child
     * components are not consulted by the default implementation.
     *
     * @param screenX the absolute X coordinate to test
     * @param screenY the absolute Y coordinate to test
     * @return this component if the point is inside and it has a click handler,
     *         or {@code null} otherwise
     */
    public UiComponent findTargetAt(int screenX, int screenY) {
        // Only components with a click handler are hit targets.
        if (onClickHandler == null) {
            return null;
        }
        // Edges are excluded by the strict comparisons, and the bounds come from the last paint. A
        // hit also focuses this component through setAttribute, which blurs the previous holder.
        if (screenX > screenLeft && screenX < screenRight) {
            if (screenY > screenTop && screenY < screenBottom) {
                setAttribute("focused", new ScriptValue(true));
                return this;
            }
            return null;
        }
        return null;
    }

    /**
     * Handles a drag of the touch / pen.  Sub-classes may override this to support
     * touch-based interactions.
     *
     * @param widgetX the X coordinate of the touch
     * @param widgetY the Y coordinate of the touch
     * @return {@code true} if the event was handled
     */
    public boolean onPointerDragged(int widgetX, int widgetY) {
        return false;
    }

    /**
     * Removes focus from this component and then fires the {@code onclick}
     * handler.
     *
     * @return {@code true} always
     */
    public boolean onPointerReleased() {
        // The blur happens first, so onblur handlers run before onclick.
        setAttribute("focused", new ScriptValue(false));
        fireClick();
        return true;
    }

    /**
     * Dispatches the {@code onclick} handler action, if one is configured.
     */
    public final void fireClick() {
        if (onClickHandler != null) {
            dispatchEvent((byte) 118, onClickHandler);
        }
    }

    /**
     * Executes a command.  Handles {@code "focus"} and {@code "blur"};
     * unknown commands dispatch an error event.
     *
     * @param cmd the command to execute
     */
    public void execute(ScriptCommand cmd) {
        if ("focus".equals(cmd.name)) {
            // The focus command is ignored unless bit 0x10 is set.
            if ((styleFlags & 0x10) != 0) {
                setAttribute("focused", ScriptValue.TRUE);
            }
        } else if ("blur".equals(cmd.name)) {
            setAttribute("focused", ScriptValue.FALSE);
        } else {
            // Unknown commands report code 2048, while unknown attributes report 1024.
            dispatchEvent((byte) 123, new TaggedString(
                    getTypeName(), new StringBuffer().append(name).append(".").append(cmd.name).toString(),
                    2048));
        }
    }

    /**
     * Fires the navigation action for the given direction, if one is
     * configured.
     *
     * @param direction one of {@link #DIR_UP}, {@link #DIR_DOWN},
     *                  {@link #DIR_LEFT}, or {@link #DIR_RIGHT}
     * @return {@code true} if a navigation action was dispatched
     */
    public final boolean fireNavigation(Byte direction) {
        // Directions are compared by reference, so only the shared DIR_UP, DIR_DOWN, DIR_LEFT and
        // DIR_RIGHT instances match. A separately created Byte with the same value returns false.
        if (direction == DIR_UP && upNavHandler != null) {
            dispatchEvent((byte) 118, upNavHandler);
            return true;
        }
        if (direction == DIR_DOWN && downNavHandler != null) {
            dispatchEvent((byte) 118, downNavHandler);
            return true;
        }
        if (direction == DIR_LEFT && leftNavHandler != null) {
            dispatchEvent((byte) 118, leftNavHandler);
            return true;
        }
        if (direction == DIR_RIGHT && rightNavHandler != null) {
            dispatchEvent((byte) 118, rightNavHandler);
            return true;
        }
        return false;
    }

    /**
     * Checks whether there is a configured navigation target in the given
     * direction, without firing it.
     *
     * @param direction one of {@link #DIR_UP}, {@link #DIR_DOWN},
     *                  {@link #DIR_LEFT}, or {@link #DIR_RIGHT}
     * @return {@code true} if a target is configured
     */
    public final boolean hasNavigationTarget(Byte direction) {
        // This uses the same reference comparison as fireNavigation, so callers must pass the DIR_
        // constants themselves.
        if (direction == DIR_UP && upNavHandler != null) {
            return true;
        }
        if (direction == DIR_DOWN && downNavHandler != null) {
            return true;
        }
        if (direction == DIR_LEFT && leftNavHandler != null) {
            return true;
        }
        if (direction == DIR_RIGHT && rightNavHandler != null) {
            return true;
        }
        return false;
    }

    /**
     * Draws a tiled (repeating) background image within the specified
     * rectangle.  Nothing is drawn for the empty placeholder image.
     *
     * @param g      the graphics context
     * @param img    the source image to tile
     * @param x      left edge of the fill rectangle
     * @param y      top edge of the fill rectangle
     * @param width  width of the fill rectangle
     * @param height height of the fill rectangle
     */
    public static void drawTiledImage(Graphics g, Image img,
            int x, int y, int width, int height) {
        // The placeholder is matched by reference.
        if (img == FileUtil.emptyImage) {
            return;
        }
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Refuses to draw when the rectangle, by integer division, needs more than 25 tiles. For a
        // 240x320 area, 16x16 tiles give 300 and 48x48 give 33, both refused, while 64x64 give 18
        // and are drawn. Image dimensions must be non-zero or the division throws.
        if (width > 0 && height > 0 && height * width / (imgH * imgW) > 25) {
            System.out.println("WARNING: tiled background image too small!");
            return;
        }
        // Tiles are drawn column by column from the rectangle's corner, and the last row and
        // column may extend past the rectangle.
        for (int dx = 0; dx < width; dx += imgW) {
            g.drawImage(img, x + dx, y, Graphics.TOP | Graphics.LEFT);
            for (int dy = 0; dy < height; dy += imgH) {
                g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Calculates a percentage of a base value, returning an integer.
     *
     * @param base    the base value
     * @param percent the percentage (0-100)
     * @return the result as an int
     */
    public static int percentOf(int base, int percent) {
        // Integer division truncates, so 33% of 333 is 109. The product must fit in an int.
        return base * percent / 100;
    }

    /**
     * Re-evaluates size and position from percentage or auto-fill
     * specifications.  Called whenever position or size values change:
     * <ul>
     *   <li>Percentage-based position is resolved against parent
     *       dimensions</li>
     *   <li>Percentage-based size is resolved against parent dimensions</li>
     *   <li>Auto-fill ({@code "*"}) size fills remaining space</li>
     * </ul>
     */
    public void resolveSize() {
        // The parent size is refreshed first so every step below uses the current container or
        // display size.
        updateParentSize();
        if (xIsPercent) {
            x = percentOf(parentWidth, percentX);
        }
        if (yIsPercent) {
            y = percentOf(parentHeight, percentY);
        }
        // A percentage of 0 counts and gives width 0; 25 in a parent 240 wide gives 60. Fill takes
        // the space right of x, which was already resolved above: parent 240 with x 40 gives 200.
        if (widthPercent > -1) {
            width = percentOf(parentWidth, widthPercent);
            widthSpecified = true;
        } else if (widthPercent == PCT_FILL) {
            width = parentWidth - x;
            widthSpecified = true;
        }
        if (heightPercent > -1) {
            height = percentOf(parentHeight, heightPercent);
        } else {
            // An absolute height returns here, so sizeResolved is set only for percentage or fill
            // heights.
            if (heightPercent != PCT_FILL) {
                return;
            }
            height = parentHeight - y;
        }
        sizeResolved = true;
    }

    /**
     * Sets the parent container and resolves sizes if the container
     * is non-null.
     */
    public void setContainer(ScrollPanel container) {
        // Sizes are resolved only when a container is attached.
        this.container = container;
        if (container != null) {
            resolveSize();
        }
    }

    /**
     * Updates the cached parent-container dimensions.  When the component
     * lives inside a {@link ScrollPanel}, the panel's dimensions are used;
     * otherwise the top-level display is queried.
     */
    public final void updateParentSize() {
        if (container != null) {
            parentHeight = container.height;
            parentWidth = container.width;
        } else {
            // Without a container, the PageCanvas instance is read as a Displayable for the screen
            // size.
            parentHeight = ((Displayable) PageCanvas.getInstance()).getHeight();
            parentWidth = ((Displayable) PageCanvas.getInstance()).getWidth();
        }
    }

    // ========================================================================
    // 10. ATTRIBUTE SYSTEM
    // ========================================================================

    /**
     * Attempts to apply a component-specific attribute.  Sub-classes override
     * this method to handle their own unique attributes.
     *
     * @param name  the attribute name
     * @param value the attribute value wrapped in a {@link ScriptValue}
     * @return {@code true} if this attribute was recognized and applied;
     *         {@code false} to let the caller fall through
     */
    public abstract boolean applyCustomAttribute(String name, ScriptValue value);

    /**
     * Returns the custom attribute corresponding to a component-specific
     * property, or {@code null} if {@code name} is not recognized.
     *
     * @param name the attribute name
     * @return the attribute value, or {@code null}
     */
    public abstract ScriptValue getCustomAttribute(String name);

    /**
     * Parses a {@link ScriptValue} that holds a color value.  Handles both
     * numeric (int) values and hex string values (e.g. {@code "#FF0000"}).
     * Empty strings return -1 (no color).
     *
     * @param value the color value to parse
     * @return the color as an int (-1 for empty)
     */
    public static final int parseColorValue(ScriptValue value) {
        // For type 2, an empty string means no colour and a "#" prefix goes to parseColor.
        // Anything else, including hex without "#", goes through toInt.
        if (value.type == 2 && value.toString().length() == 0) {
            return -1;
        }
        if (value.type == 2 && value.toString().startsWith("#")) {
            return parseColor(value.toString());
        }
        return value.toInt();
    }

    /**
     * Returns this component as an {@link Element}.
     */
    public Element asElement() {
        return this;
    }

    /**
     * Returns the component's name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the child enumeration; components have none here.
     */
    public final Enumeration getChildren() {
        return null;
    }

    /**
     * Finishes the node after parsing; the component stands for itself.
     */
    public Element finishParsing() {
        return this;
    }

    /**
     * Forwards a key to the component named by {@link #keyDelegate}, focusing
     * it first.
     *
     * @param keyCode the key code
     * @return the delegate's result, or {@code false} if there is no delegate
     *         or forwarding fails
     */
    public final boolean delegateKey(int keyCode) {
        // The delegate is focused before it handles the key, so its focus handlers run first. Any
        // exception, such as a missing name or a non-component result, yields false.
        if (keyDelegate != null && !keyDelegate.equals("")) {
            try {
                UiComponent delegate = (UiComponent) PageCanvas.getInstance().findByName(keyDelegate);
                delegate.setAttribute("focused", ScriptValue.TRUE);
                return delegate.handleKey(keyCode);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // ========================================================================
    // 2. FIELDS
    // ========================================================================

    // ------------------------------------------------------------------------
    // 2a. Identity & Tree
    // ------------------------------------------------------------------------

    /** Unique name used to identify this component in event targeting and attribute lookups. */
    public String name;

    /** Reference to the parent {@link ScrollPanel} container. */
    public ScrollPanel container = PageCanvas.getInstance().currentPanel;

    /** The text of a label; the base {@link #getTypeName()} reports it. */
    public String text;

    // ------------------------------------------------------------------------
    // 2b. Position & Size
    // ------------------------------------------------------------------------

    /** Absolute pixel X position relative to the parent container's origin. */
    public int x;

    /** Absolute pixel Y position relative to the parent container's origin. */
    public int y;

    /** Total pixel width of this component. */
    public int width = -1;

    /** Total pixel height of this component. */
    public int height = -1;

    /** Whether the width was set explicitly or resolved from a percentage or fill spec. */
    public boolean widthSpecified = false;

    /** Set once the height has been resolved from a percentage or fill spec. */
    public boolean sizeResolved = false;

    /** X position as a percentage (-1 if not percentage-based). */
    public int percentX = -1;

    /** Y position as a percentage (-1 if not percentage-based). */
    public int percentY = -1;

    /** Width as a percentage, or {@link #PCT_NONE} or {@link #PCT_FILL}. */
    public int widthPercent = PCT_NONE;

    /** Height as a percentage, or {@link #PCT_NONE} or {@link #PCT_FILL}. */
    public int heightPercent = PCT_NONE;

    /** Whether the X position is percentage-based (needs runtime resolution). */
    public boolean xIsPercent = false;

    /** Whether the Y position is percentage-based (needs runtime resolution). */
    public boolean yIsPercent = false;

    /** The anchor type for relative positioning. One of {@link #ANCHOR_NONE}, {@link #ANCHOR_PARENT},
     * {@link #ANCHOR_ON_SIBLING}, or {@link #ANCHOR_OFF_SIBLING}. */
    private int anchorTo = ANCHOR_NONE;

    /** The X offset specified for anchor-relative layout. */
    private int anchorBaseX;

    /** The Y offset specified for anchor-relative layout. */
    private int anchorBaseY;

    /** Horizontal alignment relative to the anchor target. One of {@link #ALIGN_LEFT},
     * {@link #ALIGN_RIGHT}, or {@link #ALIGN_CENTER}. */
    private int anchorHAlign = -1;

    /** Vertical alignment relative to the anchor target. One of {@link #ALIGN_TOP},
     * {@link #ALIGN_BOTTOM}, or {@link #ALIGN_MID}. */
    private int anchorVAlign = -1;

    /** The last known parent container height (cached from {@link #updateParentSize()}). */
    public int parentHeight = 0;

    /** The last known parent container width (cached from {@link #updateParentSize()}). */
    public int parentWidth = 0;

    /**
     * Percentage value indicating no percentage is applied.
     */
    public static final int PCT_NONE = -1;

    /**
     * Width/height percentage value indicating the component should auto-fill
     * remaining space in the parent.
     */
    public static final int PCT_FILL = -2;

    // Anchor constants
    public static final int ANCHOR_NONE = 1;

    public static final int ANCHOR_PARENT = 2;

    public static final int ANCHOR_ON_SIBLING = 3;

    public static final int ANCHOR_OFF_SIBLING = 4;

    /**
     * These are the raw numbers computeAnchoredPosition tests for horizontal alignment.
     */
    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_RIGHT = 1;

    public static final int ALIGN_CENTER = 2;

    public static final int ALIGN_TOP = 0;

    /**
     * Bottom is 2 and middle is 1, so the vertical values do not follow declaration order.
     */
    public static final int ALIGN_BOTTOM = 2;

    public static final int ALIGN_MID = 1;

    // ------------------------------------------------------------------------
    // 2c. Event Dispatching
    // ------------------------------------------------------------------------

    /** The event system responsible for delivering component events. */
    public EventListener eventDispatcher;

    /** Timestamp of the last key-repeat tick, used by {@link #tickRepeat}. */
    public long lastRepeatTime;

    /** Repeat interval (0 disables repeat handling). */
    public int repeatInterval;

    // ------------------------------------------------------------------------
    // 2d. Bounding Box (Screen Coordinates)
    // ------------------------------------------------------------------------

    /** Computed left edge of this component in absolute screen coordinates. */
    public int screenLeft = 0;

    /** Computed top edge of this component in absolute screen coordinates. */
    public int screenTop = 0;

    /** Computed right edge of this component in absolute screen coordinates. */
    public int screenRight = 0;

    /** Computed bottom edge of this component in absolute screen coordinates. */
    public int screenBottom = 0;

    // ------------------------------------------------------------------------
    // 2e. Styling & Colors
    // ------------------------------------------------------------------------

    /** Color of the component border, or -1 for none. Default: white. */
    public int borderColor = 0x00FFFFFF;

    /** Color of the focus ring, or -1 for none. */
    public int focusColor = -1;

    /** Background color used while focused, or -1 for none. */
    public int selectedBgColor = -1;

    /** Background fill color, or -1 for none. */
    public int bgColor = -1;

    /** Text/label color for normal (non-selected) state. Default: black. */
    public int labelColor = 0x00000000;

    /** Text/label color for selected/focused state. Default: black. */
    public int selectedLabelColor = 0x00000000;

    /** Name of the component that receives delegated key events. */
    public String keyDelegate = "";

    // ------------------------------------------------------------------------
    // 2f. State Flags & Tags
    // ------------------------------------------------------------------------

    /** Bit flags tracking rendering and behavior state; starts visible. */
    public int styleFlags = 0x400000;

    /** Optional tag string associated with this component. */
    public String tag = null;

    /** Optional hint string associated with this component. */
    public String hint = null;

    // ------------------------------------------------------------------------
    // 2g. Action Handlers
    // ------------------------------------------------------------------------

    /** Handler fired on click. */
    public Action onClickHandler;

    /** Handler fired when the component gains focus. */
    public Action onFocusHandler;

    /** Handler fired when the component loses focus. */
    public Action onBlurHandler;

    /** Navigation handler for pressing UP. */
    public Action upNavHandler = null;

    /** Navigation handler for pressing DOWN. */
    public Action downNavHandler = null;

    /** Navigation handler for pressing LEFT. */
    public Action leftNavHandler = null;

    /** Navigation handler for pressing RIGHT. */
    public Action rightNavHandler = null;

    /** The font of the text. */
    public Font labelFont;
}
