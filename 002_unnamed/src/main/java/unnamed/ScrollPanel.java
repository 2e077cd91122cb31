/*
 * Implements a scrollable container that holds child components in a Vector, lays them out, tracks
 * which child has focus, and paints them shifted by the current scroll offset, with optional
 * vertical and horizontal scroll bars. Children report focus changes and layout requests back
 * through onEvent, which updates focus, content size and scroll targets and forwards events upward
 * via dispatchEvent. Scrolling has two stages: navigation, scroll-into-view and script attributes
 * set targetScrollX/targetScrollY, and tickRepeat calls stepScroll on each tick to move
 * scrollX/scrollY toward them. Key handling maps directional key codes onto moveFocus,
 * findFocusCandidate and focusNext/focusPrevious, while pointer presses on a bar jump or drag the
 * scroll position. Script attributes are read and written through getCustomAttribute and
 * applyCustomAttribute.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel plays three roles: it receives events from its children (EventListener), it receives
 * asynchronous image loads (ImageListener), and it is a nested container (PageHost) that getRoot,
 * findChild and getTitle recurse into.
 */
public class ScrollPanel extends UiComponent implements EventListener,ImageListener,PageHost {
	private String bgImageUrl;
	private String selectedBgImageUrl;
	/**
	 * Margin added below the lowest child and twice to the width in onAttributesApplied; only the
	 * starting height floors it at zero.
	 */
	public int gap;
	/**
	 * Ordered child list. Index order drives focus traversal and paint order. childCount must be
	 * resynced after every change, because most loops here stop at childCount rather than size().
	 */
	public Vector children;
	/**
	 * Largest child bottom and right edges from computeContentSize, measured from the panel
	 * origin; these are the scroll extents.
	 */
	public int contentHeight;
	public int contentWidth;
	public int childCount;
	private Image bgImage;
	private Image selectedBgImage;
	/**
	 * Child that currently holds focus. It is set when a child reports event 3 and cleared when
	 * that child reports event 4 or is removed; null means no child is focused.
	 */
	public UiComponent focusedChild;
	/**
	 * Child that setFocused(true) hands focus back to when focus re-enters this panel.
	 */
	public UiComponent lastFocused;
	/**
	 * Monitors that pair each image field with its URL check, so that setBgImages and onMessage do
	 * not interleave their updates to the same slot.
	 */
	private Object bgImageLock=null;
	private Object selectedBgImageLock=null;
	/**
	 * Displayed scroll offset in pixels. stepScroll moves it toward the matching target, so
	 * writing it directly (event 119, bar presses, scrollBy) jumps without animation.
	 */
	public int scrollY;
	public int scrollX;
	public int targetScrollY;
	public int targetScrollX;
	/**
	 * When true and autoscroll is off, navigation shifts the view by scrollStep instead of jumping
	 * to a child. It also changes which partly visible children count as focusable.
	 */
	public boolean scrollable = false;
	/**
	 * Pixels added to or taken from a target per step, in moveFocus and scrollIntoView.
	 */
	private int scrollStep;
	/**
	 * Divisor in stepScroll: each tick covers 1/scrollSmoothing of the remaining distance, at
	 * least one pixel. The scrollsmooth attribute keeps it at 1 or more.
	 */
	private int scrollSmoothing;
	private int scrollBarColor = 240;
	private int scrollBarShadowColor = 0;
	private int scrollBarHighlightColor = 0;
	private int scrollBarBgColor = 0xFFFF;
	public int scrollBarSize = 5;
	/**
	 * Screen rectangle of the vertical thumb as last drawn by paintScrollBars, read by
	 * findTargetAt for hit testing. All four stay 0 until the bar is first painted.
	 */
	private int vThumbX;
	private int vThumbY;
	private int vThumbWidth;
	private int vThumbHeight;
	/**
	 * Pointer y at the last step of a vertical thumb drag, or -1 when no drag is under way;
	 * paintScrollBars lightens the thumb while it is set.
	 */
	private int vDragOffset = -1;
	private int hThumbX;
	private int hThumbY;
	private int hThumbLength;
	private int hThumbThickness;
	private int hDragOffset = -1;
	/**
	 * Written only by updateScrollBars; paintScrollBars draws a bar only when its flag is true.
	 */
	private boolean vBarVisible = false;
	private boolean hBarVisible = false;
	/**
	 * Origin passed to paintContent, kept so that paintBackground fills the same rectangle the
	 * children are drawn into.
	 */
	private int drawOffsetX = 0;
	private int drawOffsetY = 0;
	/**
	 * Width reserved at the right for padding plus the vertical bar. It is subtracted from the
	 * visible width in every visibility and scroll-limit calculation.
	 */
	public int horizontalInset = 0;
	/**
	 * Height reserved at the bottom for padding plus the horizontal bar, used like horizontalInset
	 * on the vertical axis.
	 */
	public int verticalInset = 0;
	public int padding = 0;
	/**
	 * Child chosen by moveFocus that is not yet fully in view. stepScroll sets its "focused"
	 * attribute on each tick while it is partly visible.
	 */
	private UiComponent pendingFocus;
	private String onClickScript;

	/**
	 * Starts with no scroll offset, and with a smoothing divisor and scroll step of 1.
	 */
	public ScrollPanel () {
		bgImageLock = new Object();
		selectedBgImageLock = new Object();
		children=new Vector();
		scrollStep = 1;
		scrollSmoothing = 1;
		scrollY = 0;
		scrollX = 0;
		targetScrollY = 0;
		targetScrollX = 0;
     // Bits 2 and 0x400000 are the pair that focus searches require of a child, so a nested panel
     // can itself take focus. Bit 0x200000 makes the first tickRepeat run a layout pass, and
     // setAutoScroll(true) sets 0x40.
     styleFlags=6;
     styleFlags|=0x400000;
    setAutoScroll(true);
    styleFlags|=0x200000;
    styleFlags|=0x10;
    // Zero size until children or images arrive and onAttributesApplied or onMessage resize the
    // panel.
    setSize(0,0);

	}

	/**
	 * Records both URLs, a null one included, and requests the images from AppController.resources
	 * with this panel as listener. An image already held is kept, so the returned image only fills
	 * an empty slot; a later arrival replaces it through onMessage. When both arguments are null,
	 * nothing changes.
	 */
	public final void setBgImages(String bgImage, String selectedBgImage) {
		if (bgImage != null || selectedBgImage != null) {
			bgImageUrl = bgImage;
			selectedBgImageUrl = selectedBgImage;
			Image img;
			if (bgImage != null) {
				synchronized(bgImageLock) {
					img = AppController.resources.getImage(bgImage,this);
					if (this.bgImage == null) {
						this.bgImage = img;
					}
				}
			}
			if (selectedBgImage != null) {
				img = AppController.resources.getImage(selectedBgImage,this);
				synchronized(selectedBgImageLock) {
					if (this.selectedBgImage == null) {
						this.selectedBgImage = img;
					}
				}
			}
			styleFlags|= 0x4000;
		}
	}

    public final void setAutoScroll(boolean autoScroll) {
        // -65 is ~64, so passing false clears only bit 0x40.
        this.styleFlags = autoScroll ? this.styleFlags | 64 : this.styleFlags & -65;
    }
	/**
	 * Forwards to every child; nested panels recurse in turn.
	 */
	public final void onHide() {
		UiComponent child;
		for (int i= 0; i < childCount; ++i) {
			child = ((UiComponent) children.elementAt(i));
			child.onHide();
		}
	}

	public final void onShow() {
		UiComponent child;
		for (int i= 0; i < childCount; ++i) {
			child = ((UiComponent) children.elementAt(i));
			child.onShow();
		}
	}

	/**
	 * Each child gets this panel as event dispatcher and container and has its size resolved
	 * before it joins the list. A child with bit 2 inherits bit 0x1000 when this panel has it.
	 * Event 119 then relays out and recomputes the content size, and the panel resizes to fit
	 * unless both "w" and "h" were fixed (bits 0x2000000 and 0x4000000).
	 */
	public void addChild(UiComponent child) {
		child.eventDispatcher = this;
		if ((child.styleFlags & 2) != 0 && (styleFlags & 0x1000) != 0) {
			child.styleFlags |= 0x1000;
		}
		child.setContainer(this);
		child.resolveSize();
		child.onAttributesApplied();
		children.addElement(child);
		// Must follow the add, because the loops bounded by childCount would otherwise skip the
		// new child.
		childCount = children.size();
		children.trimToSize();
		onEvent(this, (byte) 119, null);
		if ( (styleFlags & 0x2000000) == 0 || (styleFlags & 0x4000000) == 0) {
			onAttributesApplied();
		}
	}
	/**
	 * Same steps as addChild, but places the child at index. Vector.insertElementAt throws
	 * ArrayIndexOutOfBoundsException when index is greater than the current size.
	 */
	public final void insertChild(UiComponent child,int index) {
		child.eventDispatcher = this;
		if ((child.styleFlags & 2) != 0 && (styleFlags & 0x1000) != 0) {
			child.styleFlags |= 0x1000;
		}
		child.setContainer(this);
		child.resolveSize();
		child.onAttributesApplied();
		children.insertElementAt(child,index);
		childCount = children.size();
		children.trimToSize();
		onEvent(this, (byte) 119, null);
		if ( (styleFlags & 0x2000000) == 0 || (styleFlags & 0x4000000) == 0) {
			onAttributesApplied();
		}
	}

	/**
	 * Descends through focused nested panels to the deepest focused component. Returns this panel
	 * when nothing inside it has focus.
	 */
	public final UiComponent getRoot() {
		if (focusedChild == null) {
			return this;
		} else if (focusedChild instanceof PageHost) {
			return ((PageHost) focusedChild).getRoot();
		}
		return focusedChild;
	}

	/**
	 * Depth-first search by name: each child is compared itself, then searched inside if it is a
	 * PageHost, before the next sibling is tried. A null name throws NullPointerException from
	 * name.equals.
	 */
	public final UiComponent findChild(String name) {
		UiComponent child;
		UiComponent target;
		for (int i = 0; i < childCount; ++i) {
			child = (UiComponent) children.elementAt(i);
			if (name.equals(child.name)) {
				return child;
			}
			if (child instanceof PageHost) {
				target = ((PageHost) child).findChild(name);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}

	/**
	 * Clears every focus reference to the child, so later navigation cannot reach a detached
	 * component, then fires 121 (reported upward as 122) and 119 (relayout). A child not in the
	 * list is still detached, and both events still fire.
	 */
	public final void removeChild(UiComponent child) {
		children.removeElement(child);
		child.setContainer((ScrollPanel) null);
		if (focusedChild == child) {
			focusedChild = null;
		}
		if (lastFocused == child) {
			lastFocused = null;
		}
		if (pendingFocus == child) {
			pendingFocus = null;
		}
		children.trimToSize();
		childCount = children.size();
		onEvent(child, (byte) 121, null);
		onEvent(this, (byte) 119, null);
	}
	/**
	 * Detaches every child, then drops all three focus references, because none of them may
	 * outlive the list.
	 */
	public final void clearChildren() {
	  UiComponent child;
	  for (int i = 0; i < childCount; i++){
      child=(UiComponent)children.elementAt(i);

  		child.setContainer((ScrollPanel) null);
  }
		children.removeAllElements();
		focusedChild = null;
		lastFocused = null;
		pendingFocus = null;
		childCount = children.size();
		children.trimToSize();
		onEvent(this, (byte) 119, null);
		onEvent(this, (byte) 121, null);
	}
	/**
	 * On gain, sets bits 1 and 8 and hands focus inward: to lastFocused if there is one, otherwise
	 * through focusLastChild (which settles on the lowest-index qualifying child) for DIR_DOWN or
	 * null, or through focusFirstChild for DIR_UP. Other directions focus no child. On loss, the
	 * focused child is unfocused, bit 8 is cleared and bit 1 is set. In both cases the onFocus or
	 * onBlur handler runs through event 124, then event 3 or 4 carrying dir goes to the
	 * dispatcher.
	 */
	public final void setFocused(boolean focused, Byte dir) {
		if (focused) {
			styleFlags |= 9;
			if (lastFocused != null) {
				lastFocused.setFocused(focused, dir);
			} else if (dir == UiComponent.DIR_DOWN) {
				focusLastChild(this);
			} else if (dir==UiComponent.DIR_UP) {
				focusFirstChild(this);
			}else if(dir==null){
			    focusLastChild(this);
			}
			if (onFocusHandler!=null) {
				dispatchEvent((byte) 124, onFocusHandler);
			}
			dispatchEvent((byte) 3, dir);
			onAttributesApplied();
				} else {
			if (focusedChild != null) {
				focusedChild.setFocused(false, null);
			}
			styleFlags &= ~8;
			styleFlags |= 1;
			if(onBlurHandler!=null){
				dispatchEvent((byte) 124,onBlurHandler);
			}
			dispatchEvent((byte) 4, dir);
			onAttributesApplied();
		}
	}

	/**
	 * Central handler for notifications from children and from this panel itself. Events 2, 118
	 * and 124, and any code not listed, pass upward unchanged.
	 */
	public void onEvent(UiComponent source, byte event, Object data) {
		switch (event) {
			case 2:
			case 118:
			case 124: {
				dispatchEvent(event, data);
				break;
			}
			// A child gained focus. This panel becomes focused too (bit 8) and runs its onFocus
			// handler. With autoscroll on and scrollable off, it scrolls the child fully into view
			// before passing the event on with no data.
			case 3: {
				styleFlags |= 8;
				if(onFocusHandler!=null){
					dispatchEvent((byte) 124,onFocusHandler);
				}
				focusedChild = source;
				if ((styleFlags & 0x40) != 0 && !scrollable) {
					if (!isHorizontallyVisible(focusedChild)) {
						scrollIntoView((byte) 0, focusedChild);
					}
					if (!isVerticallyVisible(focusedChild)) {
						scrollIntoView((byte) 1, focusedChild);
					}
				}
				dispatchEvent(event, null);
				break;
			}
			// A child lost focus; data is the direction Byte or null. A nested-panel child is
			// first moved on with moveFocus. Null data blurs this panel. If this panel is no
			// longer focused, only the blur propagates, with the same direction. When no sibling
			// exists in that direction, this panel blurs the same way so that its parent continues
			// the search.
			case 4: {
				computeContentSize();
				if(source instanceof ScrollPanel&&children.contains(source)){
                    moveFocus(((Byte) data));
				}
				lastFocused = focusedChild;
				// The index is taken before focusedChild is cleared, so focusNext/focusPrevious
				// start from the child that just lost focus. It is -1 when there was none, in
				// which case focusNext scans from child 0.
				int index = children.indexOf(lastFocused);
				if (focusedChild == source) {
					focusedChild = null;
				}
				if(data==null){
				    setFocused(false,null);
				}
				if ( (styleFlags & 8) == 0) {
					if((Byte) data == UiComponent.DIR_DOWN){
					    setFocused(false,UiComponent.DIR_DOWN);
					}else if((Byte) data == UiComponent.DIR_UP){
					    setFocused(false,UiComponent.DIR_UP);
					}
					return;
				}
    			// The sibling search runs under the panel lock, which is also taken by the 119
    			// layout pass and by tickRepeat.
    			synchronized (this){
				if (data instanceof Byte) {
					if ( (Byte) data == UiComponent.DIR_DOWN && !focusNext(index)) {
						setFocused(false, UiComponent.DIR_DOWN);
					} else if ( (Byte) data == UiComponent.DIR_UP && !focusPrevious(index)) {
						setFocused(false, UiComponent.DIR_UP);
					}
				}
				}
				// Bit 0x8000000 makes paintChildren set bit 1 on every child; event 122 reports
				// the change upward with the source.
				styleFlags |= 0x8000000;
				dispatchEvent((byte) 122, source);
				break;
			}
			// Relayout: children are positioned, and content size and bar visibility are
			// recomputed under the panel lock. The scroll position then snaps to its target
			// without animation. Setting 0x200000 also schedules another layout pass on the next
			// tickRepeat.
			case 119: {
				synchronized (this){
				layoutRelative();
				computeContentSize();
				updateScrollBars();
				}

				styleFlags |= 0x8200000;
				this.scrollY=this.targetScrollY;
				this.scrollX=this.targetScrollX;
				break;
			}
			// Change notice: marks the children for repaint and reports upward as 122 with the
			// source.
			case 121: {
				styleFlags |= 0x8000000;
				dispatchEvent((byte) 122, source);
				break;
			}
			default: {
				dispatchEvent(event, data);
			}
		}
	}
	/**
	 * The extent is the maximum bottom and right child edge, not the span between children; with
	 * no children both are 0. Example: children at y=0 h=30 and y=40 h=20 give contentHeight 60.
	 */
	public void computeContentSize(){
	contentHeight = 0;
	contentWidth=0;
	UiComponent child;
	for (int i = 0; i < childCount; i++) {
						child= (UiComponent) children.elementAt(i);
						contentHeight = (child.y + child.height) > contentHeight ? (child.y + child.height) : contentHeight;
						contentWidth=(child.x+child.width) >contentWidth ? (child.x+child.width) :contentWidth;
					}
	}

	/**
	 * Bars appear only while drawscrollbar (bit 0x10000) is on. The vertical bar is needed when
	 * content is taller than the panel, or when it is wider (so a horizontal bar will take room)
	 * and taller than the height left over. Example: height 100, scrollBarSize 5, padding 0,
	 * content wider than the panel and 95 high gives 95 > 93, so both bars show.
	 */
	public final void updateScrollBars() {
		vBarVisible = false;
		horizontalInset = padding;
		if ( (styleFlags & 0x10000) != 0 && (contentHeight > height || contentWidth > width && contentHeight > height - scrollBarSize - 2 - padding * 2)) {
			vBarVisible = true;
			horizontalInset += scrollBarSize;
		}
		hBarVisible = false;
		verticalInset = padding;
		// The horizontal bar is needed when content is wider than the panel, or when the vertical
		// bar already shows and content is wider than the room left beside it.
		if ( (styleFlags & 0x10000) != 0 && (contentWidth > width || vBarVisible && contentWidth > width - horizontalInset - padding)) {
			hBarVisible = true;
			verticalInset += scrollBarSize;
		}
	}
	
	/**
	 * Nested panels and input fields receive every key directly, so they run their own navigation.
	 * For the other directional codes, moveFocus runs first. When it returns true, the key goes to
	 * fireNavigation at the edge child, or to the focused child if that child or this panel has a
	 * candidate in that direction. When moveFocus returns false (it focused a child itself, or
	 * scrolled within limits), the key is consumed.
	 */
	public boolean handleKey(int keyCode) {
	 if(focusedChild!=null&&(focusedChild instanceof PageHost||focusedChild instanceof InputField)){
	    return focusedChild.handleKey(keyCode);
	 }
	    try{
			switch (keyCode) {
				// -5 runs this panel's onClickHandler if there is one; otherwise the key goes to
				// the focused child.
				case -5:
					if (onClickHandler != null) {
						dispatchEvent((byte) 118, onClickHandler);
						return true;
					}else if(focusedChild!=null){
					    return focusedChild.handleKey(keyCode);
					}
					return true;
				// -4 navigates right. With no focused child, no navigation fired, but a candidate
				// available, the panel blurs with DIR_DOWN.
				case -4:
					if (moveFocus(UiComponent.DIR_RIGHT)) {
						if (focusedChild != null) {
							if (children.indexOf(focusedChild) == children.size() - 1 && (fireNavigation(UiComponent.DIR_RIGHT))) {
								return true;
							} else {
								if (focusedChild.hasNavigationTarget(UiComponent.DIR_RIGHT) || hasFocusCandidate(UiComponent.DIR_RIGHT)) {
									return focusedChild.handleKey(keyCode);
								}
							}
						} else if ( (fireNavigation(UiComponent.DIR_RIGHT) == false && hasFocusCandidate(UiComponent.DIR_RIGHT))) {
							setFocused(false, UiComponent.DIR_DOWN);
							return true;
						}
					}
					break;
				// -3 navigates left, mirroring -4 but checking index 0 and blurring with DIR_UP.
				case -3:
					if (moveFocus(UiComponent.DIR_LEFT)) {
						if (focusedChild != null) {
							if (children.indexOf(focusedChild) == 0 && (fireNavigation(UiComponent.DIR_LEFT))) {
								return true;
							} else {
								if (focusedChild.hasNavigationTarget(UiComponent.DIR_LEFT) || hasFocusCandidate(UiComponent.DIR_LEFT)) {
									return focusedChild.handleKey(keyCode);
								}
							}
						} else if ( (fireNavigation(UiComponent.DIR_LEFT) == false && hasFocusCandidate(UiComponent.DIR_LEFT))) {
							setFocused(false, UiComponent.DIR_UP);
							return true;
						}
					}
					break;
				// -2 navigates down. With a click handler and bit 0x80 set, the key only clears
				// 0x100 and is consumed. Without a handler, bit 0x400 makes it clear 0x100, set
				// 0x80, and still navigate.
				case -2: {
				    if(onClickHandler!=null){
				        if((styleFlags&0x80)!=0){
				            styleFlags&=~0x100;
				            return true;
				        }
				    }else if((styleFlags&0x400)!=0){
				        styleFlags&=~0x100;
				        styleFlags|=0x80;
				    }
					if (moveFocus(UiComponent.DIR_DOWN)) {
						if (focusedChild != null) {
							if (children.indexOf(focusedChild) == children.size() - 1 && (fireNavigation(UiComponent.DIR_DOWN))) {
								return true;
							} else {
								if (focusedChild.hasNavigationTarget(UiComponent.DIR_DOWN) || hasFocusCandidate(UiComponent.DIR_DOWN)) {
									return focusedChild.handleKey(keyCode);
								}
							}
						} else if ( (fireNavigation(UiComponent.DIR_DOWN) == false && hasFocusCandidate(UiComponent.DIR_DOWN))) {
							setFocused(false, UiComponent.DIR_DOWN);
							return true;
						}
					}
					break;
				}
				// -1 navigates up. With a click handler and bit 0x80 set, it sets 0x100 and is
				// consumed instead.
				case -1: {
				    if(onClickHandler!=null&&(styleFlags&0x80)!=0){
				        styleFlags|=0x100;
				        return true;
				    }
					if (moveFocus(UiComponent.DIR_UP)) {
						if (focusedChild != null) {
							if (children.indexOf(focusedChild) == 0 && (fireNavigation(UiComponent.DIR_UP))) {
								return true;
							} else {
								if (focusedChild.hasNavigationTarget(UiComponent.DIR_UP) || hasFocusCandidate(UiComponent.DIR_UP)) {
									return focusedChild.handleKey(keyCode);
								}
							}
						} else if ( (fireNavigation(UiComponent.DIR_UP) == false && hasFocusCandidate(UiComponent.DIR_UP))) {
							setFocused(false, UiComponent.DIR_UP);
							return true;
						}
					}
					break;

				}
				// Other codes go to the focused child, or to delegateKey when no child is focused.
				default:
					if (focusedChild != null) {
						return focusedChild.handleKey(keyCode);
					} else {
						return delegateKey(keyCode);
					}
			}
		}catch(NullPointerException e){
		    return true;
		}
		return true;
	}
	
	/**
	 * Processes the key here first, which may move focus, then passes it to whichever child is
	 * focused afterwards.
	 */
	public final void onSelected(int keyCode) {
		handleKey(keyCode);
		if (focusedChild != null) {
			focusedChild.onSelected(keyCode);
		}
	}
	public final void onKeyReleased(int keyCode) {
		if (focusedChild != null) {
			focusedChild.onKeyReleased(keyCode);
		}
	}
	/**
	 * While focused (bit 8), selectedBgImage comes first, then selectedBgColor. If neither is set,
	 * the unfocused order applies: bgImage, then bgColor, where -1 means no background is drawn.
	 */
	public final void paintBackground(Graphics g) {
				if ( (styleFlags & 8) != 0) {
					if (selectedBgImage != null) {
						UiComponent.drawTiledImage(g, selectedBgImage, drawOffsetX, drawOffsetY, width, height);
						return;
					} else if (selectedBgColor != -1) {
						g.setColor(selectedBgColor);
						g.fillRect(0 + drawOffsetX, 0 + drawOffsetY, width, height);
						return;
					} else {
						if (bgImage != null) {
							UiComponent.drawTiledImage(g, bgImage, drawOffsetX, drawOffsetY, width, height);
							return;
						} else if (bgColor == -1) {
							return;
						}
						g.setColor(bgColor);
						g.fillRect(0 + drawOffsetX, 0 + drawOffsetY, width, height);
					}
				} else {
					if (bgImage != null) {
						UiComponent.drawTiledImage(g, bgImage, drawOffsetX, drawOffsetY, width, height);
						return;
					} else if (bgColor == -1) {
						return;
					}
					g.setColor(bgColor);
					g.fillRect(0 + drawOffsetX, 0 + drawOffsetY, width, height);
				}
	}
	public final void paintContent(Graphics g, int x, int y) {
		drawOffsetX = x;
		drawOffsetY = y;
		paintBackground(g);
		// The clip is read after the background and before any child changes it, so each child and
		// both bars start from the same outer clip.
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		paintChildren(g, clipX, clipY, clipWidth, clipHeight, x, y);
		paintScrollBars(g, clipX, clipY, clipWidth, clipHeight, x, y);
	}

	/**
	 * Each child is clipped to the panel minus padding and the bar insets, then drawn at the
	 * negative scroll offset plus padding. Example: x=10, y=0, padding 2, scrollY 30 draws a child
	 * whose own y is 50 at 0+2-30+50 = 22. The clip is reapplied before each child.
	 */
	public final void paintChildren(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
		UiComponent child;
		for (int i = 0; i < childCount; i++) {
			child = (UiComponent) children.elementAt(i);
			if ( (styleFlags & 0x8000000) != 0) {
				child.styleFlags |= 1;
			}
			g.setClip(clipX + padding, clipY + padding, clipWidth - horizontalInset - padding, clipHeight - verticalInset - padding);
			child.paint(g, - (scrollX) + x + padding, - (scrollY) + y + padding);
		}
		// the first child is drawn once more after the last one
		if ( (styleFlags & 0x800000) != 0) {
			UiComponent last = (UiComponent) children.lastElement();
			UiComponent first = (UiComponent) children.firstElement();
			if ( (styleFlags & 0x8000000) != 0) {
				first.styleFlags |= 1;
			}
			g.setClip(clipX + padding, clipY + padding, clipWidth - horizontalInset - padding, clipHeight - verticalInset - padding);
			first.paint(g, last.x + last.width - scrollX, last.y + last.height - scrollY);
		}
	}

	/**
	 * Draws each visible bar along the panel's right or bottom edge in translated coordinates and
	 * records the thumb rectangle for findTargetAt. Each block undoes its translation at the end
	 * so the next one starts from the caller's origin.
	 */
	public final void paintScrollBars(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
		int drawOffsetX;
		int drawOffsetY;
		int barLength;
		int thumbSize = 0;
		int thumbOffset;
		int contentSize;
		if (vBarVisible) {
			drawOffsetX = 0;
			drawOffsetY = 0;
			drawOffsetX += x;
			drawOffsetX += width - scrollBarSize;
			drawOffsetY += y;
			barLength = hBarVisible ? height - scrollBarSize - 2:height;
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.translate(drawOffsetX, drawOffsetY);
			g.setColor(scrollBarBgColor);
			g.fillRect(0, 0, scrollBarSize, height - (hBarVisible ? scrollBarSize + 2:0));
			g.setColor(scrollBarColor);
			try {
				barLength = height - (hBarVisible ? scrollBarSize + 2:0);
				// Scroll range: the whole content height when bit 0x800000 repeats the first
				// child, otherwise content minus visible height. Example: height 100, padding 0,
				// verticalInset 5, contentHeight 300, no horizontal bar gives thumbSize 95*100/325
				// = 29 and range 205, so scrollY 100 gives offset 100*71/205 = 34.
				contentSize = (styleFlags & 0x800000) != 0 ? contentHeight:
					contentHeight - height + padding + verticalInset;
				thumbSize = (height - padding - verticalInset) * barLength / (contentHeight + 20 + padding + verticalInset);
				thumbOffset = (scrollY * (barLength - thumbSize) / contentSize);
			} catch (java.lang.ArithmeticException ae) {

				thumbOffset = scrollY * (barLength - thumbSize);
			}
			if (vDragOffset > -1) {
				// + binds tighter than >>, so the packed sum is halved as a whole, giving a value
				// between scrollBarColor and 0xFFFFFF.
				g.setColor(scrollBarColor + 0xFFFFFF >> 1);
			}
			// The hit rectangle is taken from the current translation and stored before the offset
			// is clamped below.
			vThumbX = (g.getTranslateX());

			vThumbY = (g.getTranslateY() + thumbOffset);
			vThumbWidth = (scrollBarSize);
			vThumbHeight = (thumbSize);
			// Clamped so the drawn thumb stays within the panel height.
			if (thumbOffset<0) {
				thumbOffset = 0;
			} else if (thumbOffset>(height - thumbSize)) {
				thumbOffset = (height - thumbSize);
			}
			g.fillRect(0, thumbOffset, scrollBarSize, thumbSize);
			// Bevel: left and bottom edges in scrollBarHighlightColor, right and top edges in
			// scrollBarShadowColor.
			g.setColor(scrollBarHighlightColor);
			g.drawLine(0, thumbOffset, 0, thumbOffset + thumbSize - 1);
			g.drawLine(0, thumbOffset + thumbSize - 1, scrollBarSize - 1, thumbOffset + thumbSize - 1);
			g.setColor(scrollBarShadowColor);
			g.drawLine(scrollBarSize - 1, thumbOffset, scrollBarSize - 1, thumbOffset + thumbSize - 1);
			g.drawLine(1, thumbOffset, scrollBarSize, thumbOffset);
			g.translate(- (drawOffsetX),  - (drawOffsetY));
		}
		// Same steps along the bottom edge, except that the thumb size uses the full width over
		// contentWidth plus 20, with no padding or inset terms.
		if (hBarVisible) {
			thumbSize = 0;
			drawOffsetX = 0;
			drawOffsetY = 0;
			drawOffsetX += x;
			drawOffsetY += y;
			drawOffsetY += height - scrollBarSize;
			barLength = vBarVisible ? width - scrollBarSize - 2:width;
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.translate(drawOffsetX, drawOffsetY);
			g.setColor(scrollBarBgColor);
			g.fillRect(0, 0, width - (vBarVisible ? scrollBarSize + 2:0), scrollBarSize);
			g.setColor(scrollBarColor);
			try {
				barLength = width - (vBarVisible ? scrollBarSize + 2:0);
				contentSize = (styleFlags & 0x800000) != 0 ? contentWidth:
					contentWidth - width + padding + horizontalInset;
				thumbSize = (width) * barLength / (contentWidth + 20);
				thumbOffset = (scrollX * (barLength - thumbSize) / contentSize);
			} catch (java.lang.ArithmeticException ae) {

				thumbOffset = scrollX * (barLength - thumbSize);
			}
			if (hDragOffset > -1) {
				g.setColor(scrollBarColor + 0xFFFFFF >> 1);
			} else {
				g.setColor(scrollBarColor);
			}
			hThumbX = (g.getTranslateX() + thumbOffset);
			hThumbY = (g.getTranslateY());
			hThumbLength = (thumbSize);
			hThumbThickness = scrollBarSize;
			if (thumbOffset<0) {
				thumbOffset = 0;
			} else if (thumbOffset>(width - thumbSize)) {
				thumbOffset=(width-thumbSize);
			}
			g.fillRect(thumbOffset, 0, thumbSize, scrollBarSize);
			g.setColor(scrollBarHighlightColor);
			g.drawLine(thumbOffset, 0, thumbOffset, scrollBarSize - 1);
			g.drawLine(thumbOffset, scrollBarSize - 1, thumbOffset + thumbSize - 1, scrollBarSize - 1);
			g.setColor(scrollBarShadowColor);
			g.drawLine(thumbOffset + 1, 0, thumbOffset + thumbSize - 1, 0);
			g.drawLine(thumbOffset + thumbSize - 1, 0, thumbOffset + thumbSize - 1, scrollBarSize- 1);
			g.translate(- (drawOffsetX),  - (drawOffsetY));
		}
	}
	/**
	 * Per-tick update that returns true when anything moved. A pending layout (bit 0x200000) on a
	 * panel that sizes to its content resizes it through onAttributesApplied, clears the bit, and
	 * skips the rest of the tick. When both "w" and "h" are fixed, it recomputes content, bars and
	 * layout and carries on.
	 */
	public final boolean tickRepeat(long now) {
		if ((styleFlags & 0x200000) != 0 && ((styleFlags & 0x2000000) == 0 || (styleFlags & 0x4000000) == 0)) {
			synchronized(this){
				onAttributesApplied();
				styleFlags&=~0x200000;
			}
			return false;
		}
		if ((styleFlags & 0x200000) != 0) {
			computeContentSize();
			updateScrollBars();
			layoutRelative();
			styleFlags&=~0x200000;
		}
		// Every child ticks even after one has reported a change, because the loop never stops
		// early.
		boolean childChanged=false;
		for (int i = 0; i < childCount; i++) {
           if(((UiComponent) children.elementAt(i)).tickRepeat(now)){
				childChanged=true;
			}
		}
		if(!stepScroll()&&!childChanged){
			return false;
		}
		// Event 121 goes straight to the dispatcher so the enclosing view learns that something
		// moved.
		dispatchEvent((byte) 121, null);
		return true;
	}

	/**
	 * Moves each axis by the remaining distance divided by scrollSmoothing, and by at least one
	 * pixel toward the target. Example: target 100, current 0, smoothing 4 gives positions 25, 43,
	 * 57, 67 and so on, ending in single-pixel steps. Returns true if either axis moved.
	 */
	public boolean stepScroll() {
			int dy = targetScrollY - scrollY;
			int stepY = 0;
			if (dy != 0 && (stepY = dy / scrollSmoothing) == 0) {
				stepY = dy < 0 ? -1 : 1;
			}
			scrollY += stepY;
			int dx = targetScrollX - scrollX;
			boolean moved = stepY != 0;
			int stepX = 0;
			if (dx != 0 && (stepX = dx / scrollSmoothing) == 0) {
				stepX = dx < 0 ? -1 : 1;
			}
			scrollX += stepX;
			// bring the pending focus candidate fully into view and mark it as focused
			if ((styleFlags & 0x40) != 0 && scrollable && pendingFocus != null && pendingFocus != focusedChild && isFullyVisible(pendingFocus)) {
				if (!isVerticallyVisible(pendingFocus)) {
					scrollIntoView((byte) 1, pendingFocus);
				}
				if (!isHorizontallyVisible(pendingFocus)) {
					scrollIntoView((byte) 0, pendingFocus);
				}
				pendingFocus.setAttribute("focused", ScriptValue.TRUE);
			}
			return moved | stepX != 0;
	}


	/**
	 * Applies a delta immediately to both the current and the target position, clamped to 0 and
	 * content minus visible size. Example: contentHeight 300, height 100, padding 0, verticalInset
	 * 5, scrollY 200, dy 20: the largest allowed step is 300-(200+95) = 5, so scrollY becomes 205.
	 */
	private final void scrollBy(int dy, int dx) {
			if (dy != 0) {

				if (dy < -scrollY) {
					dy = -scrollY;
				}
				if (dy > contentHeight - (scrollY + height - padding - verticalInset)) {
					dy = contentHeight - (scrollY + height - padding - verticalInset);
				}
				this.scrollY += dy;
				targetScrollY=this.scrollY;
			}
			if (dx != 0) {
				if (dx < -scrollX) {
					dx = -scrollX;
				}
				if (dx > contentWidth - (scrollX + width - padding -	horizontalInset)) {
					dx = contentWidth - (scrollX + width - padding - horizontalInset);
				}
				this.scrollX+=dx;
				targetScrollX=this.scrollX;
			}
		}
	/**
	 * Scans backward from index-1 for a child with bits 2 and 0x400000 that is fully in view, or
	 * for any such child when autoscroll is on and scrollable is off; the first match is focused
	 * with DIR_UP. Failing that, wrap applies only when index is the first focusable child.
	 */
	public final boolean focusPrevious(int index) {
		try{
			UiComponent child = null;
			for (int i = index - 1; i != -1; i--) {
				child = ((UiComponent) children.elementAt(i));
				if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 && (((isHorizontallyVisible(child) &&
					(isVerticallyVisible(child))) || ( (styleFlags & 0x40) != 0
				&& scrollable == false)))) {
					child.setFocused(true,UiComponent.DIR_UP);
					return true;
				}
			}
			child = null;
			// Scrollable autoscroll panels wrap through findFocusCandidate and scroll to the
			// child. Other panels call focusFirstChild, which settles on the highest-index
			// qualifying child.
			if ((styleFlags & 0x40000) == 0x40000 && firstFocusableIndex() == index) {
				if ( (styleFlags & 0x40) != 0 && scrollable == true) {
					child = findFocusCandidate(UiComponent.DIR_UP);
					if (child != null) {
						if (isVerticallyVisible(child) == false) {
							scrollIntoView((byte) 1, child);
						}
						if (isHorizontallyVisible(child) == false) {
							scrollIntoView((byte) 0, child);
						}
						child.setFocused(true, UiComponent.DIR_UP);
						return true;
					}
				} else {
					return focusFirstChild(this);
				}
			}
			return false;
		}catch(NullPointerException e){
			// On a NullPointerException only child 0 is examined: it is focused if it qualifies,
			// and true is returned either way. False is returned only when there are no children.
			UiComponent child = null;
			for (int i = 0; i < childCount; i++) {
				child = ((UiComponent) children.elementAt(i));
				if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 && (((isHorizontallyVisible(child) &&
					(isVerticallyVisible(child))) || ( (styleFlags & 0x40) != 0
				&& scrollable == false)))) {
					child.setFocused(true,UiComponent.DIR_UP);
					return true;
				}
				if(child==children.firstElement()){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Forward mirror of focusPrevious, starting at index+1 and focusing with DIR_DOWN. With index
	 * -1, the scan covers every child from 0.
	 */
	public final boolean focusNext(int index) {
	    try{
			UiComponent child = null;
			for (int i = index + 1; i <= childCount - 1; i++) {
				child = ((UiComponent) children.elementAt(i));
				if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 &&
					(((isHorizontallyVisible(child) && (isVerticallyVisible(child))) ||
					 ( (styleFlags & 0x40) != 0 && scrollable == false)))) {
		
					child.setFocused(true,UiComponent.DIR_DOWN);
					return true;
				}
			}
			child = null;
			// The wrap to the start happens only from the last focusable child. Non-scrollable
			// panels use focusLastChild, which lands on the lowest-index qualifying child.
			if ((styleFlags & 0x40000) == 0x40000 && lastFocusableIndex() == index) {
				if ( (styleFlags & 0x40) != 0 && scrollable == true) {
					child = findFocusCandidate(UiComponent.DIR_DOWN);
					if (child != null) {
						if (isVerticallyVisible(child) == false) {
							scrollIntoView((byte) 1, child);
						}
						if (isHorizontallyVisible(child) == false) {
							scrollIntoView((byte) 0, child);
						}
						child.setFocused(true,UiComponent.DIR_DOWN);
						return true;
					}
				} else {
					return focusLastChild(this);
				}
			}
			return false;
		}catch(NullPointerException e){
			// On a NullPointerException all children are scanned, the first qualifying one is
			// focused, and true is returned on reaching the last element. False is returned only
			// when the list is empty.
			UiComponent child = null;
			for (int i = 0; i < childCount; i++) {
				child = ((UiComponent) children.elementAt(i));
				if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 && (((isHorizontallyVisible(child) &&
					(isVerticallyVisible(child))) || ( (styleFlags & 0x40) != 0
				&& scrollable == false)))) {
					child.setFocused(true,UiComponent.DIR_DOWN);
					return true;
				}
				if(child==children.lastElement()){
					return true;
				}
			}
			return false;
		}
	}
    /**
     * Type 3 delivers a loaded image into whichever slot has a matching URL, which can be both.
     * The panel then grows so the image fits, each dimension becoming the larger of image and
     * current size. Bits 0x8200000 request a repaint and a layout pass on the next tick.
     */
    public final void onMessage(byte type, String url, Object resource) {
		switch (type) {
			case 3: {
				Image img = (Image) resource;
				synchronized(bgImageLock) {
					if (url.equals(bgImageUrl)) {
						bgImage = img;
					}
				}
				synchronized(selectedBgImageLock) {
					if (url.equals(selectedBgImageUrl)) {
						selectedBgImage = img;
					}
				}
				int newHeight = img.getHeight() > height ? img.getHeight() : height;
				int newWidth=img.getWidth()>width ? img.getWidth():width;
				styleFlags|= 0x8200000;
				setSize(newHeight,newWidth);
				break;
			}
			default:
				break;


		}
    }
	/**
	 * Keeps overwriting its pick while scanning from the end, so the child focused is the
	 * lowest-index one that qualifies. A child qualifies when it has bits 2 and 0x400000 and is
	 * fully in view, or autoscroll is on without scrollable, or autoscroll and scrollable are on
	 * and it is partly visible. Example: with children 1 and 3 qualifying, child 1 is focused with
	 * DIR_DOWN.
	 */
	private final static boolean focusLastChild(ScrollPanel sp) {
		UiComponent lastVisibleChild = null;
		for (int i = sp.childCount - 1; i >= 0; i--) {
			UiComponent child = (UiComponent) sp.children.elementAt(i);
			if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 && (
					(sp.isHorizontallyVisible(child) && sp.isVerticallyVisible(child))
					|| ( (sp.styleFlags & 0x40) != 0 && sp.scrollable == false)
					|| ( (sp.styleFlags & 0x40) != 0 && sp.scrollable == true && sp.isFullyVisible(child))
				)) {
				lastVisibleChild = child;
			}
		}
		if (lastVisibleChild != null) {
			lastVisibleChild.setFocused(true, UiComponent.DIR_DOWN);
			return true;
		}
		return false;
	}
	/**
	 * Same test scanning forward, so the child focused is the highest-index one that qualifies,
	 * with DIR_UP. Returns false when none qualify.
	 */
	private final static boolean focusFirstChild(ScrollPanel sp) {
		UiComponent firstVisibleChild = null;
		for (int i = 0; i <= sp.childCount - 1; i++) {
			UiComponent child = (UiComponent) sp.children.elementAt(i);
			if ((child.styleFlags & 2) != 0&&(child.styleFlags&0x400000)!=0 && ((sp.isHorizontallyVisible(child) && sp.isVerticallyVisible(child))
					|| ( (sp.styleFlags & 0x40) != 0 && sp.scrollable == false)
					|| ( (sp.styleFlags & 0x40) != 0 && sp.scrollable == true && sp.isFullyVisible(child))
				)) {
				firstVisibleChild = child;
			}
		}
		if (firstVisibleChild != null) {
			firstVisibleChild.setFocused(true, UiComponent.DIR_UP);
			return true;
		}
		return false;
	}

	/**
	 * Resizes the panel to its content unless both "w" and "h" were fixed by script. Height starts
	 * at max(0, gap), and each child whose bottom exceeds the running height sets it to that
	 * bottom plus gap. Example: gap 4 with bottoms 20 then 50 gives 24, then 54. Width is the
	 * largest right edge plus 2*gap.
	 */
	public final void onAttributesApplied() {
			if (!( (styleFlags & 0x2000000) != 0 && (styleFlags & 0x4000000) != 0)) {
				int newHeight = Math.max(0, this.gap);
				int newWidth=0;
				if (childCount > 0) {
					int childBottom;
					UiComponent child;
					for (int i = 0; i < childCount; i++) {
						child= (UiComponent) children.elementAt(i);
						childBottom = child.y + child.height;
						newHeight = childBottom > newHeight ? childBottom + this.gap: newHeight;
						int childWidth=child.x+child.width;
						newWidth=childWidth>newWidth ? childWidth:newWidth;
					}
				} else {
					// With no children, the focused-state image and then bgImage supply the size.
					// Without either, the height is the gap and the width 2*gap.
					if (selectedBgImage != null && (styleFlags & 8) != 0) {
						newHeight = selectedBgImage.getHeight();
						newWidth=selectedBgImage.getWidth();
					} else if (bgImage != null) {
						newHeight = bgImage.getHeight();
						newWidth=bgImage.getWidth();
					}
				}
				setSize(newHeight,newWidth+(this.gap*2));
			}
	}

	/**
	 * Searches direct children only. Unlike findChild, it calls equals on each child's name, so a
	 * child with a null name throws NullPointerException.
	 */
	public final UiComponent findDirectChild(String name) {
		UiComponent child;
		for (int i = 0; i < childCount; i++) {
			child = (UiComponent) children.elementAt(i);
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

    /**
     * Dotted chain of names down the focus path, such as "outer.inner.item" for nested focus; just
     * this panel's name when nothing is focused.
     */
    public String getTitle() {
			if (focusedChild != null) {
				if (focusedChild instanceof PageHost) {
					return name + "." + ((PageHost) focusedChild).getTitle();
				}
				return name + "." + focusedChild.name;
			}
			return name;
	}
	/**
	 * Pointer hit test. A press in the vertical bar column, within the panel's screen height,
	 * first clears any old vertical drag; outside the thumb it jumps so the thumb centres on the
	 * press. Any press there starts a drag from that y. The horizontal bar works the same way on
	 * x.
	 */
	public final UiComponent findTargetAt(int x, int y) {
		vDragOffset = -1;
		if (x > vThumbX && x < vThumbX + vThumbWidth && y > screenTop &&			y < screenTop + height) {
			if (y <= vThumbY || y >= vThumbY + vThumbHeight) {
				// Example: screenTop 0, height 100, thumb height 20, contentHeight 300, press at
				// y=60 gives (60-10)*300/100 = 150, which is under the cap of
				// 300-100+padding+verticalInset.
				int scrollPos = (y - screenTop - (vThumbHeight >> 1)) * contentHeight /				height;
				if (scrollPos < 0) {
					scrollPos = 0;
				}
				if (scrollPos > contentHeight - height + padding + verticalInset) {
					scrollPos = contentHeight - height + padding + verticalInset;
				}
				scrollY = scrollPos;
				targetScrollY=scrollPos;
			}
			vDragOffset = y;
			dispatchEvent((byte) 121, null);
			return this;
		} else if (y > hThumbY && y < hThumbY + hThumbThickness && x > screenLeft &&		x < screenLeft + width) {
			if (x <= hThumbX || x >= hThumbX + hThumbLength) {
				int scrollPos = (x - screenLeft - (hThumbLength >> 1)) * contentWidth / width;
				if (scrollPos < 0) {
					scrollPos = 0;
				}
				if (scrollPos > contentWidth - width + padding + horizontalInset) {
					scrollPos = contentWidth - width + padding + horizontalInset;
				}
				scrollX = scrollPos;
				targetScrollX=scrollPos;
			}
			hDragOffset = x;
			dispatchEvent((byte) 121, null);
			return this;
		}
		UiComponent child;
		UiComponent target;
		// Children are tested from last to first, so children later in the list take the press
		// before earlier ones. Only if none claims it does the default test run.
		for (int i = childCount - 1; i >= 0; --i) {
			child = (UiComponent) children.elementAt(i);
			target = child.findTargetAt(x, y);
			if (target != null) {
				return target;
			}
		}
		return super.findTargetAt(x, y);
	}

    /**
     * Converts pointer movement to content pixels by scaling with content size over visible size.
     * Example: contentHeight 300 and a visible height of 95 turn a 10-pixel drag into a scroll of
     * 10*300/95 = 31. scrollBy clamps the result.
     */
    public final boolean onPointerDragged(int x, int y) {
		if (vDragOffset > -1) {
			scrollBy( (y - vDragOffset) * contentHeight / (height - padding - verticalInset),0);
			vDragOffset = y;
			dispatchEvent((byte) 121, null);
			return true;
		} else if (hDragOffset > -1) {
			scrollBy(0, (x - hDragOffset) * contentWidth / (width - padding - horizontalInset));
			hDragOffset = x;
			dispatchEvent((byte) 121, null);
			return true;
		}
		return super.onPointerDragged(x, y);
    }

    /**
     * Ends whichever drag is active and requests a repaint, so the thumb returns to its normal
     * colour.
     */
    public final boolean onPointerReleased() {
		if (vDragOffset > -1) {
			vDragOffset = -1;
			dispatchEvent((byte) 121, null);
			return true;
		} else if (hDragOffset > -1) {
			hDragOffset = -1;
			dispatchEvent((byte) 121, null);
			return true;
		}
		return super.onPointerReleased();
    }
/**
 * Handles the panel's own script attributes. It returns false for unknown names and whenever
 * conversion or application throws.
 */
public boolean applyCustomAttribute(String name,ScriptValue val) {
				try {
					if (name.equals("bgimage")) {
						setBgImages(val.toString(),selectedBgImageUrl);
						return true;
					} else if ("h".equals(name)) {
						// "h" and "w" clear the pending auto-size bit and set a fixed-size bit.
						// Once both are set, onAttributesApplied and the paths that call it no
						// longer resize the panel to its content.
						styleFlags&= ~0x200000;
						setHeight(val);
						setSize(height,width);
						styleFlags|= 0x4000000;
						return true;
					} else if ("w".equals(name)) {
						styleFlags&= ~0x200000;
						setWidth(val);
						setSize(height,width);
						styleFlags|= 0x2000000;
						return true;
					} else if(name.equals("refresh")) {
						// "refresh" relays out immediately through event 119 with a null source.
						onEvent(null, (byte) 119, null);
						return true;
					} else if(name.equals("selectedbgimage")) {
						setBgImages(bgImageUrl,val.toString());
						return true;
					} else if(name.equals("scrollstep")) {
						scrollStep = val.toInt();
						return true;
					} else if(name.equals("padding")) {
						// The insets include padding, so the old padding is taken out before the
						// new value is added.
						horizontalInset -= padding;
						verticalInset -= padding;
						padding = val.toInt();
						horizontalInset += padding;
						verticalInset += padding;
						return true;
					} else if(name.equals("scrollbarsize")) {
						// When a bar is already showing, its inset is rebuilt from the new size
						// plus 2.
						scrollBarSize = val.toInt();
						if (vBarVisible) {
							horizontalInset = padding + scrollBarSize + 2;
						}
						if (hBarVisible) {
							verticalInset = padding + scrollBarSize + 2;
						}
						return true;
					} else if(name.equals("scrollsmooth")) {
						scrollSmoothing = Math.max(1, val.toInt());
						return true;
					} else if (name.equals("xscrollpos")) {
						// Only the target is set, so the view animates there through stepScroll.
						// The value is not clamped here.
						targetScrollX = val.toInt();
						return true;
					}  else if (name.equals("yscrollpos")) {
						targetScrollY = val.toInt();
						return true;
					} else if(name.equals("scrollbarcolor")) {
						// Derives bevel colours channel by channel: scrollBarShadowColor takes
						// each channel times 3/2, capped at 255, and scrollBarHighlightColor takes
						// each channel times 2/3. Example: 0x608040 gives shadow 0x90C060 and
						// highlight 0x40552A.
						scrollBarColor = UiComponent.parseColorValue(val);
						int r = (scrollBarColor & 0xFF0000) * 3 >> 17;
						if (r>0xFF) {
							r = 0xFF;
						}
						int g = (scrollBarColor & 0xFF00) * 3 >> 9;
						if (g>0xFF) {
							g = 0xFF;
						}
						int b = (scrollBarColor & 0xFF) * 3 >> 1;
						if (b>0xFF) {
							b = 0xFF;
						}
						int darkR = ((scrollBarColor & 0xFF0000) >> 15) / 3;
						int darkG = ((scrollBarColor & 0xFF00) >> 7) / 3;
						int darkB = ((scrollBarColor & 0xFF) << 1) / 3;
						scrollBarShadowColor = b + (g << 8) + (r << 16);
						scrollBarHighlightColor = darkB + (darkG << 8) + (darkR << 16);
						return true;
					} else if(name.equals("scrollbarbgcolor")) {
						scrollBarBgColor = UiComponent.parseColorValue(val);
						return true;
					}else if(name.equals("autoscroll")) {
                        if(val.toBoolean()){
        								styleFlags|=0x40;
        							}else{
        								styleFlags&=~0x40;
        
        							}
						return true;
					}
					else if(name.equals("drawscrollbar")) {
						if (val.toBoolean()) {
										styleFlags|= 0x10000;
									} else {
										styleFlags&= ~0x10000;
									}
						return true;
					}  else if (name.equals("scrollable")) {
						// Changes how navigation, scrollIntoView and the focus helpers treat
						// children outside the view.
						scrollable = val.toBoolean();
						return true;
					} else if(name.equals("wrap")) {
                        if(val.toBoolean()){
        								styleFlags|=0x40000;
        							}else{
        								styleFlags&=~0x40000;
        
        							}
						return true;
					}else if ("onclick".equals(name)) {
					  // Reuses an existing handler by swapping in the newly parsed script,
					  // otherwise creates one. handleKey checks this handler for -5, and also for
					  // -2 and -1.
					  if(this.onClickHandler!=null){
								this.onClickHandler.cell=ScriptEngine.parse(val.toString());
								this.onClickHandler.script=val.toString();
							}else{
							this.onClickHandler = new Action(this.name, 4, 0, ScriptEngine.parse(val.toString()), val.toString(), this);
						}
						this.onClickScript=val.toString();
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
	/**
	 * Returns null for names this panel does not handle. xscrollpos and yscrollpos report the
	 * current position, which may be mid-animation, not the target set through
	 * applyCustomAttribute.
	 */
	public ScriptValue getCustomAttribute(String name) {
				if (name.equals("bgimage")) {
					return new ScriptValue(bgImageUrl);
				} else if(name.equals("selectedbgimage")) {
					return new ScriptValue(selectedBgImageUrl);
				} else if (name.equals("scrollstep")) {
					return new ScriptValue(scrollStep);
				} else if ("xscrollpos".equals(name)) {
					return new ScriptValue(scrollX);
				} else if ("yscrollpos".equals(name)) {
					return new ScriptValue(scrollY);
				} else if(name.equals("scrollsmooth")) {
					return new ScriptValue(scrollSmoothing);
				} else if(name.equals("padding")) {
					return new ScriptValue(padding);
				} else if(name.equals("scrollbarsize")) {
					return new ScriptValue(scrollBarSize);
				} else if(name.equals("contentheight")) {
					return new ScriptValue(contentHeight);
				}else if(name.equals("contentwidth")) {
					return new ScriptValue(contentWidth);
				} else if(name.equals("scrollbarcolor")) {
					return new ScriptValue(scrollBarColor);
				} else if(name.equals("scrollbarbgcolor")) {
					return new ScriptValue(scrollBarBgColor);
				} else if (name.equals("wrap")) {
					if ((styleFlags & 0x40000) != 0) {
						return ScriptValue.TRUE;
					}else{
						return ScriptValue.FALSE;
					}
				} else if (name.equals("autoscroll")) {
					if ((styleFlags & 0x40) != 0) {
						return ScriptValue.TRUE;
					}else{
						return ScriptValue.FALSE;
					}
				}else if (name.equals("scrollable")) {
                    if (scrollable) {
						return ScriptValue.TRUE;
					}else{
						return ScriptValue.FALSE;
					}
				} else if (name.equals("drawscrollbar")) {
					if ((styleFlags & 0x10000) != 0) {
						return ScriptValue.TRUE;
					}else{
						return ScriptValue.FALSE;
					}
				}
				return null;
			}



	/**
	 * Resolves a query as a deep name search through getChildByName.
	 */
	public final Element findStyle(String query) {
			return getChildByName(query);
	}

	/**
	 * True when the child lies entirely inside the visible band from scrollY to scrollY + height -
	 * verticalInset - padding; a child taller than the panel always counts. Example: height 100,
	 * verticalInset 5, padding 0, scrollY 50 gives the band 50..145, so a child at y=120 h=30 ends
	 * at 150 and is not visible.
	 */
	public final boolean isVerticallyVisible(UiComponent uicomponent) {
			if (height >= uicomponent.height) {
				if (height + scrollY - verticalInset - padding >= uicomponent.y + uicomponent.height && (uicomponent.y >= scrollY)) {
					return true;
				} else {
					return false;
				}
			}
			return true;
	}
/**
 * Horizontal counterpart, using the band from scrollX to scrollX + width - horizontalInset -
 * padding. A child wider than the panel always counts.
 */
public final boolean isHorizontallyVisible(UiComponent uicomponent) {
			if (width >= uicomponent.width) {
				if (width + scrollX - horizontalInset - padding >= uicomponent.x + uicomponent.width && (uicomponent.x >= scrollX)) {
					return true;
				} else {
					return false;
				}
			}
			return true;
	}
/**
 * Tests overlap, not containment: true when any part of the child is inside the visible band on
 * both axes. Always true when the child is larger than the panel on either axis. A child whose top
 * sits exactly at the band's bottom edge is outside.
 */
public final boolean isFullyVisible(UiComponent uicomponent) {
			if (height >= uicomponent.height) {
				if (width >= uicomponent.width) {
					{
						if (height + scrollY - verticalInset - padding > uicomponent.y && (uicomponent.y + uicomponent.height) >= (scrollY)) {
							if (width + scrollX - horizontalInset - padding >= uicomponent.x && (uicomponent.x + uicomponent.width) >= (scrollX)) {
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}

					}
				} else {return true;}
			}
			return true;
	}

	// type 0 scrolls horizontally, type 1 vertically
	public final void scrollIntoView(byte type, UiComponent uicomponent) {
		// With autoscroll on, the target jumps so that the child's edge lines up with the band.
		// Without autoscroll but with scrollable on, the target moves one scrollStep toward the
		// child and is clamped. Otherwise nothing changes. Horizontal checks the right edge first
		// and vertical the top edge first, which decides the outcome for a child larger than the
		// view.
		if (type == 0) {
			if ( (styleFlags & 0x40) != 0) {
				if (uicomponent.x + uicomponent.width > width + scrollX - horizontalInset - padding) {
					// Example: width 100, horizontalInset 5, padding 0, child at x=150 with w=30
					// gives a target of 150+30-100+5 = 85, so the band ends at 100+85-5 = 180, the
					// child's right edge.
					targetScrollX = uicomponent.x + (uicomponent.width) - (width) +horizontalInset + padding;
					return;
				} else if (uicomponent.x < scrollX) {
					targetScrollX = uicomponent.x;
					return;
				}
			} else if (scrollable) {
				if (uicomponent.x < scrollX) {
					targetScrollX -= scrollStep;

					clampScroll();
					return;
				} else if (width + scrollX - horizontalInset - padding < uicomponent.x + uicomponent.width) {
					targetScrollX += scrollStep;

					clampScroll();
					return;
				}
			}
		} else if (type == 1) {
			if ( (styleFlags & 0x40) != 0) {
				if (uicomponent.y < scrollY) {
					targetScrollY = uicomponent.y;
					return;
				} else if (height + scrollY - verticalInset - padding < uicomponent.y + (uicomponent.height)) {
					targetScrollY = uicomponent.y + (uicomponent.height) - height + verticalInset + padding;
					return;
				}
			} else if (scrollable) {
				if (uicomponent.y < scrollY) {
					targetScrollY -= scrollStep;
					clampScroll();
					return;
				} else if (height + scrollY - verticalInset - padding < uicomponent.y + (uicomponent.height)) {
					targetScrollY += scrollStep;
					clampScroll();
				}
			}
		}
	}


/**
 * Picks the next child in that direction with bits 2 and 0x400000, ignoring visibility. With no
 * focused child, or one that reports a navigation target of its own that way, it takes the last
 * such child for UP/LEFT and the first for DOWN/RIGHT. Otherwise it scans from the focused index
 * and wraps when bit 0x40000 is set, which can return the focused child itself. Null when none.
 */
public final UiComponent findFocusCandidate(Byte dir){
    	UiComponent curCandidate = null;
		UiComponent child;
		if (focusedChild == null || focusedChild.hasNavigationTarget(dir)){
						if (children.size() > 0 && (dir == UiComponent.DIR_UP || dir == UiComponent.DIR_LEFT)) {
							for (int i = children.size() - 1; i >= 0; i--) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0 && (child.styleFlags&0x400000) !=0) {
									curCandidate = child;
									return curCandidate;
								}
							}
						} else if (children.size() > 0 && (dir == UiComponent.DIR_DOWN || dir == UiComponent.DIR_RIGHT)) {
							for (int i = 0; i < children.size(); i++) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0 && (child.styleFlags&0x400000) !=0) {
									curCandidate = child;
									return curCandidate;
								}
							}
						}
					}else{
						// When the focused child is not in the list, index is -1: DOWN/RIGHT then
						// scan from child 0, and UP/LEFT return null.
						int index = children.indexOf(focusedChild);
						if ( (dir == UiComponent.DIR_DOWN || dir == UiComponent.DIR_RIGHT) && index < childCount) {
							for (int i = index + 1; i < children.size(); i++) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
									curCandidate = child;
									return curCandidate;
								}
							}

							if ( (styleFlags & 0x40000) == 0x40000) {
								for (int i = 0; i < childCount; i++) {
									child = (UiComponent) children.elementAt(i);
									if ((child.styleFlags & 2) != 0 && (child.styleFlags&0x400000) !=0) {
										curCandidate = child;
										return curCandidate;
									}
								}
							}

						} else if ( (dir == UiComponent.DIR_UP || dir == UiComponent.DIR_LEFT) && index >= 0) {
							for (int i = index - 1; i > -1; i--) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
									curCandidate = child;
									return curCandidate;
								}
							}



							if ( (styleFlags & 0x40000) == 0x40000) {
								for (int i = childCount - 1; i >= 0; i--) {
									child = (UiComponent) children.elementAt(i);
									if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
										curCandidate = child;
										return curCandidate;
									}
								}
							}
						}
					}

			return curCandidate;
	}
/**
 * Runs the same scan as the focused-child branch of findFocusCandidate but returns a boolean. If
 * nothing matches locally it asks the container, so navigation can leave this panel when an
 * ancestor has a candidate. With no focused child, DOWN/RIGHT scan every child and UP/LEFT scan
 * none locally.
 */
public final boolean hasFocusCandidate(Byte dir) {
		UiComponent child;
		{
						int index = children.indexOf(focusedChild);
						if ( (dir == UiComponent.DIR_DOWN || dir == UiComponent.DIR_RIGHT) && index < childCount) {
							for (int i = index + 1; i < children.size(); i++) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
									return true;
								}
							}
							if ( (styleFlags & 0x40000) == 0x40000) {
								for (int i = 0; i < childCount; i++) {
									child = (UiComponent) children.elementAt(i);
									if ((child.styleFlags & 2) != 0 && (child.styleFlags&0x400000) !=0) {
										return true;
									}
								}
							}
						} else if ( (dir == UiComponent.DIR_UP || dir == UiComponent.DIR_LEFT) && index >= 0) {
							for (int i = index - 1; i > -1; i--) {
								child = (UiComponent) children.elementAt(i);
								if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
									return true;
								}
							}
							if ( (styleFlags & 0x40000) == 0x40000) {
								for (int i = childCount - 1; i >= 0; i--) {
									child = (UiComponent) children.elementAt(i);
									if ((child.styleFlags & 2) != 0&& (child.styleFlags&0x400000) !=0) {
										return true;
									}
								}
							}
						}
					}
			if (container != null) {
				return container.hasFocusCandidate(dir);
			}
			return false;
	}

	/**
	 * When the candidate is already fully visible, nothing scrolls and pendingFocus is cleared.
	 * When autoscroll applies, it scrolls toward the candidate and keeps pendingFocus for
	 * stepScroll. With no focused child, it focuses through focusLastChild and returns false.
	 * Without a usable candidate, a scrollable panel moves its target one scrollStep and returns
	 * whether clampScroll adjusted it; a non-scrollable panel returns true.
	 */
	public final boolean moveFocus(Byte dir) {
			pendingFocus = this.findFocusCandidate(dir);
			if (pendingFocus != null){
				boolean canFocus = false;
				if (isVerticallyVisible(pendingFocus) && isHorizontallyVisible(pendingFocus)) {
					canFocus = true;
					pendingFocus = null;
				} else if ( (styleFlags & 0x40) != 0 && (scrollable == false || isFullyVisible(pendingFocus))) {
					if (isVerticallyVisible(pendingFocus) == false) {
						scrollIntoView((byte) 1, pendingFocus);
					}
					if (isHorizontallyVisible(pendingFocus) == false) {
						scrollIntoView((byte) 0, pendingFocus);
					}
					canFocus = true;
				}
				if(canFocus==true&&focusedChild==null){
						focusLastChild(this);
						return false;
				}
				if (canFocus == true) {
					return true;
				}
			}
			if (this.scrollable) {
					if (dir == UiComponent.DIR_UP) {
						this.targetScrollY -= scrollStep;
					} else if (dir == UiComponent.DIR_DOWN) {
						this.targetScrollY += scrollStep;
					} else if (dir == UiComponent.DIR_LEFT) {
						targetScrollX -= scrollStep;
					} else if (dir == UiComponent.DIR_RIGHT) {
						targetScrollX += scrollStep;
					}
				return clampScroll();
			}
			return true;
	}

	/**
	 * Keeps each target between 0 and content minus visible size, where the visible size is the
	 * panel size minus inset and padding; content smaller than the view forces 0. Returns true
	 * when a target changed. Example: contentHeight 300, height 100, verticalInset 5, padding 0
	 * gives a maximum of 205, so a target of 210 becomes 205.
	 */
	private boolean clampScroll() {
		boolean clamped = false;
			if ( (targetScrollX < 0) || (contentWidth - width + horizontalInset + padding < 0 && targetScrollX != 0)) {
				targetScrollX = 0;
				clamped = true;
			} else if (contentWidth - width + horizontalInset + padding > 0 && targetScrollX > contentWidth - width + horizontalInset + padding) {
				targetScrollX = contentWidth - width + horizontalInset + padding;
				clamped = true;
			}
			if ( (targetScrollY < 0) || (contentHeight - height + verticalInset + padding < 0 && targetScrollY != 0)) {
				targetScrollY = 0;
				clamped = true;
			} else if (contentHeight - height + verticalInset + padding > 0 && targetScrollY > contentHeight - height + verticalInset + padding) {
				targetScrollY = contentHeight - height + verticalInset + padding;
				clamped = true;
			}
			return clamped;
	}

	/**
	 * Resolves this panel, then each child, then relays out through event 119 so that content size
	 * and bars match the new sizes.
	 */
	public void resolveSize() {
		super.resolveSize();
		for (int i = 0; i < children.size(); i++) {
			((UiComponent)children.elementAt(i)).resolveSize();

		}
		onEvent(this, (byte) 119, null);
	}

	/**
	 * direction is an index offset, such as -1 or +1; null past either end. For a child not in the
	 * list the index is -1, so direction 1 returns child 0.
	 */
	public final UiComponent getSibling(UiComponent child, int direction) {
			int index = children.indexOf(child);
			int calcIndex = index + direction;
			if (calcIndex > -1 && calcIndex < children.size()) {
				return (UiComponent) children.elementAt(calcIndex);
			}
		return null;
	}


   /**
    * Positions this panel first, then each child, which recurses into nested panels.
    */
   public final void layoutRelative() {
		super.layoutRelative();
		for (int i = 0; i < children.size(); i++) {
			((UiComponent) children.elementAt(i)).layoutRelative();
		}
	}

	/**
	 * Index of the first child with both bits 2 and 0x400000, or -1 when none has them;
	 * focusPrevious uses it to allow a wrap only at the real edge.
	 */
	private int firstFocusableIndex() {
		for (int i = 0; i < children.size(); i++) {
			UiComponent ele = (UiComponent) children.elementAt(i);
			if ( (ele.styleFlags & 2) != 0 && (ele.styleFlags & 0x400000) != 0) {
				return i;
			}
		}
		return -1;
	}

	private int lastFocusableIndex() {
		for (int i = children.size() - 1; i >= 0; i--) {
			UiComponent ele = (UiComponent) children.elementAt(i);
			if ( (ele.styleFlags & 2) != 0 && (ele.styleFlags & 0x400000) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An element that is not a UiComponent is skipped silently; event 121 fires in either case, on
	 * top of the events addChild sends.
	 */
	public final void appendChild(Element element) {

		try {
			this.addChild((UiComponent) element);
		} catch (ClassCastException cce) {
		}
		this.onEvent(this, (byte) 121, null);

	}
	/**
	 * Argument order is the reverse of the UiComponent overload; non-UiComponent elements are
	 * skipped.
	 */
	public final void insertChild(int index, Element element) {
		try {
			this.insertChild((UiComponent) element, index);
		} catch (ClassCastException cce) {
		}
		this.onEvent(this, (byte) 121, null);

	}

	/**
	 * Returns null instead of throwing when index is out of range.
	 */
	public final Element getChild(int index) {
		Element child = null;
		if (index >= 0 && index < this.children.size()) {
			child = (Element) this.children.elementAt(index);
		}
		return child;
	}
	public final Element getChildByName(String name) {
	    return findChild(name);
	}

	/**
	 * Returns the removed child, or null when index is out of range, in which case nothing is
	 * removed.
	 */
	public final Element removeChild(int index) {
		UiComponent childToRemove = null;
		if (index >= 0 && index < this.children.size()) {
			childToRemove = (UiComponent) this.children.elementAt(index);
		}
		if (childToRemove != null) {
			this.removeChild(childToRemove);
		}
		return childToRemove;
	}

	/**
	 * Uses the deep search, so a match inside a nested panel is handed to this panel's
	 * removeChild, which only detaches it from this panel.
	 */
	public final Element removeChildByName(String name) {
		UiComponent childToRemove = this.findChild(name);
		if (childToRemove != null) {
			this.removeChild(childToRemove);
		}
		return childToRemove;
	}

	public final int getChildCount() {
		return this.children.size();
	}

	/**
	 * Adds the children of the given <code>NodeContainer</code> to this element.
	 */

	public final void addAllChildren(NodeContainer src) {
		// The count is read once up front; each child is cast and added through addChild, and
		// non-UiComponents are skipped.
		int count = src.getChildCount();
		for (int i = 0; i < count; i++) {
			try {
				this.addChild((UiComponent) src.getChild(i));
			} catch (ClassCastException cce) {
			}
		}
		this.onEvent(this, (byte) 121, null);
	}
public String getTypeName(){
    return "Container";


}

    /**
     * Sums x up the chain of containers; a panel with no container reports its own x.
     */
    public final int getAbsoluteX() {
			return this.container != null ? this.x + this.container.getAbsoluteX(): this.x;
		}
		public final int getAbsoluteY() {
			return this.container != null ? this.y + this.container.getAbsoluteY(): this.y;
		}


}
