package unnamed;

import com.sk.jclient.Main;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas of the client (also known as the toolkit): it shows the
 * current {@link Page}, passes the keys and the pointer to it, runs the
 * softkey commands and receives the events of the page and its components.
 * <p>
 * The page is drawn into an off-screen image ({@link #currentImage}) that is
 * then copied to the screen; the busy box of the controller is drawn over it.
 */
public final class PageCanvas extends Canvas implements EventListener, CommandListener {

    /** Milliseconds between two ticks of the page (ticker, caret, smooth scroll). */
    private static final int TICK = 100;

    /** The one canvas. */
    private static PageCanvas instance;

    /** The page on show, or null while a page loads. */
    public Page page;

    /** The container new components start in; null while a page is parsed. */
    public ScrollPanel currentPanel;

    /** The last screen drawn; the page is painted into it. */
    public Image currentImage;

    /**
     * Parts to redraw: 2 the page, 4 the busy box, 8 the whole screen.
     * The timer repaints while any is set; a paint redraws all and clears them.
     */
    public int updateFlags;

    /** Whether the busy box was drawn by the last paint. */
    private boolean busyShown;

    /** The component given the focus while its page was parsed. */
    private UiComponent parsedFocus;

    /** The component that took the last pointer press. */
    private UiComponent pointerTarget;

    /** Whether the onload scripts of a newly set page still have to run. */
    private boolean loadPending;

    /** Whether the onredraw script is to run after the next paint. */
    private boolean redrawPending;

    /** Whether a tick waits in the event queue. */
    private boolean tickQueued;

    /** Whether the canvas is on the screen. */
    private boolean visible;

    /** Runs one tick of the page on the event thread. */
    private final Runnable tick = new Runnable() {
        public final void run() {
            // Cleared before the tick runs, so the timer can queue the next tick while this one is
            // still running.
            tickQueued = false;
            onTick();
        }
    };

    private PageCanvas() {
        currentImage = Image.createImage(getWidth(), getHeight());
        setCommandListener(this);
        // The timer runs on its own thread; callSerially moves the tick to the event thread.
        // tickQueued keeps at most one tick waiting, so a slow event thread does not pile up
        // ticks. Without Main.instance the tick runs on the timer thread.
        new Timer().schedule(new TimerTask() {
            public final void run() {
                if (visible && !tickQueued) {
                    tickQueued = true;
                    if (Main.instance != null) {
                        Display.getDisplay(Main.instance).callSerially(tick);
                    } else {
                        tick.run();
                    }
                }
            }
        }, TICK, TICK);
    }

    /**
     * @return the one canvas; it is made on first use
     */
    public static synchronized PageCanvas getInstance() {
        // Synchronized so two threads cannot make two canvases, each with its own timer.
        if (instance == null) {
            instance = new PageCanvas();
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // Page
    // ------------------------------------------------------------------

    /**
     * Shows a newly loaded page. Its onload scripts run at the next
     * {@link #refresh()}.
     *
     * @param newPage the page
     */
    public final void setPage(Page newPage) {
        page = newPage;
        currentPanel = newPage;
        pointerTarget = null;
        loadPending = true;
        newPage.onShow();
        // a component focused by its attributes is now in the page: the page takes its focus
        UiComponent focus = parsedFocus;
        parsedFocus = null;
        // The remembered component gets the focus only if its flag 8 is still set.
        if (focus != null && (focus.styleFlags & 8) != 0) {
            focus.setFocused(true, null);
        }
        // 14 is 2 | 4 | 8: the page, the busy box and the whole screen.
        updateFlags |= 14;
        repaint();
    }

    /**
     * Takes the current page off the canvas with its softkey commands.
     * The last screen stays in view until the next page is set.
     */
    public final void clearPage() {
        Page old = page;
        page = null;
        currentPanel = null;
        parsedFocus = null;
        loadPending = false;
        // The fields above are cleared even when there was no page.
        if (old == null) {
            return;
        }
        for (int i = 0; i < old.childCount; i++) {
            UiComponent child = (UiComponent) old.children.elementAt(i);
            // Only direct children of the page are looked at for softkey commands.
            if (child instanceof Softkey && child.onClickHandler != null) {
                removeCommand(child.onClickHandler);
            }
        }
        old.onHide();
    }

    /**
     * Forgets the component that took the pointer.
     */
    public final void resetFocus() {
        pointerTarget = null;
    }

    /**
     * Prepares for the parsing of a page: new components start without a
     * container.
     */
    public final void preparePage() {
        currentPanel = null;
    }

    /**
     * Redraws the page; after a page load it first runs the onload scripts.
     * The onredraw script of the page runs once the page is drawn.
     */
    public final void refresh() {
        Page p = page;
        if (p != null) {
            if (loadPending) {
                // Cleared before the scripts run, so an onload script that calls refresh does not
                // run the onload scripts again.
                loadPending = false;
                Action[] onload = p.getOnloadActions();
                for (int i = 0; i < onload.length; i++) {
                    toController(p, (byte) 118, onload[i]);
                }
            }
            // Set only with a page; paint runs the onredraw script once after the image is on the
            // screen.
            redrawPending = true;
        }
        updateFlags |= 14;
        repaint();
    }

    /**
     * @return the focused component of the page, or null
     */
    public final UiComponent getFocused() {
        Page p = page;
        if (p == null) {
            return null;
        }
        UiComponent focused = p.getRoot();
        // getRoot gives the page itself when nothing inside it has the focus; that is reported as
        // null.
        return focused == p ? null : focused;
    }

    /**
     * @return the path of names from the page to the focused component,
     *         e.g. "menu.item3"; "" when nothing has the focus
     */
    public final String getFocusedId() {
        Page p = page;
        return p == null ? "" : p.getTitle();
    }

    /**
     * Finds a component of the page by its name, at any depth.
     *
     * @param name the name
     * @return the component, or null
     */
    public final Element findByName(String name) {
        Page p = page;
        if (p == null || name == null) {
            return null;
        }
        if (name.equals(p.name)) {
            return p;
        }
        return p.findChild(name);
    }

    /**
     * Finds a component by the path of names {@link #getFocusedId()} gives.
     *
     * @param id names joined with dots, from a child of the page down
     * @return the component, or null
     */
    public final Element findById(String id) {
        UiComponent found = page;
        int start = 0;
        // Each dotted name is looked up among the direct children of the last match: "menu.item3"
        // finds menu in the page, then item3 in menu. An empty id finds nothing.
        while (found != null && start < id.length()) {
            int end = id.indexOf('.', start);
            if (end < 0) {
                end = id.length();
            }
            found = found.findDirectChild(id.substring(start, end));
            start = end + 1;
        }
        // The page itself is never returned.
        return found == page ? null : found;
    }

    /**
     * A video starts or stops on the canvas: the screen is redrawn.
     *
     * @param active true while a video plays on the canvas
     */
    public final void setVideoActive(boolean active) {
        updateFlags |= 14;
        repaint();
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    /**
     * Events of the page and of components not yet in a page: scripts to run,
     * size changes and errors go to the controller; the others redraw. A
     * component focused while its page is parsed gets the focus in the page
     * once the page is set.
     */
    public final void onEvent(UiComponent source, byte event, Object data) {
        switch (event) {
            case 118:
            case 123:
            case 124:
                toController(source, event, data);
                return;
            case 119:
                toController(source, event, data);
                repaint();
                return;
            case 3:
                if (page == null) {
                    // A focus change while a page is parsed is remembered for setPage; the last
                    // one wins.
                    parsedFocus = source;
                }
                repaint();
                return;
            case 2:
            case 4:
            case 121:
            case 122:
                repaint();
                return;
            default:
                return;
        }
    }

    /**
     * Passes an event to the controller, once there is one.
     */
    private static void toController(UiComponent source, byte event, Object data) {
        AppController controller = Main.instance == null ? null : Main.instance.controller;
        if (controller != null) {
            controller.onEvent(source, event, data);
        }
    }

    /**
     * Runs a softkey: its script is run as event 118.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command instanceof Action) {
            toController(page, (byte) 118, command);
        }
    }

    /**
     * One tick: the page moves its ticker, caret and scrolling, and the
     * screen is redrawn when something changed.
     */
    private void onTick() {
        Page p = page;
        // A redraw is also needed when the busy box should appear or vanish since the last paint.
        boolean redraw = updateFlags != 0
                || busyShown != (AppController.busyDialogEnabled && AppController.isBusy);
        if (p != null) {
            // Components set this bit to ask for a redraw; it is not cleared here.
            if ((p.styleFlags & 0x200000) != 0) {
                redraw = true;
            }
            if (p.tickRepeat(System.currentTimeMillis())) {
                redraw = true;
            }
        }
        if (redraw) {
            repaint();
        }
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    /**
     * Draws the page into {@link #currentImage}, the busy box over it, and
     * copies the image to the screen.
     */
    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // The off-screen image follows the canvas size, for example after a screen rotation.
        if (currentImage.getWidth() != w || currentImage.getHeight() != h) {
            currentImage = Image.createImage(w, h);
        }
        Graphics ig = currentImage.getGraphics();
        Page p = page;
        if (p != null) {
            ig.setClip(0, 0, w, h);
            ig.setColor(0xFFFFFF);
            ig.fillRect(0, 0, w, h);
            // A failing component must not stop the busy box and the copy to the screen.
            try {
                p.paint(ig, 0, 0);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Removes any translation the page left, so the busy box is drawn in screen
            // coordinates.
            ig.translate(-ig.getTranslateX(), -ig.getTranslateY());
            ig.setClip(0, 0, w, h);
        }
        busyShown = AppController.busyDialogEnabled && AppController.isBusy;
        if (busyShown) {
            paintBusy(ig, w, h, AppController.busyMessage);
        }
        // Cleared on every paint, so the timer stops repainting until something sets a flag again.
        updateFlags = 0;
        g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (redrawPending && p != null) {
            redrawPending = false;
            if (p.redrawHandler != null && !p.onRedrawScript.equals("")) {
                toController(p, (byte) 118, new Action("", 4, 0, p.redrawHandler, p.onRedrawScript, p));
            }
        }
    }

    /**
     * Draws the busy box: the message in a framed box in the middle.
     */
    private static void paintBusy(Graphics g, int w, int h, String message) {
        if (message == null) {
            message = Messages.get("please_wait");
        }
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        // The box leaves at least 4 pixels on each side: on a 176-pixel screen with a message 200
        // pixels wide, boxW is 168 and x is 4.
        int boxW = Math.min(w - 8, font.stringWidth(message) + 16);
        int boxH = font.getHeight() + 12;
        int x = (w - boxW) >> 1;
        int y = (h - boxH) >> 1;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, boxW, boxH);
        g.setColor(0x000000);
        g.drawRect(x, y, boxW - 1, boxH - 1);
        g.drawString(message, w >> 1, y + 6, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A new size: the page is laid out again and its onresize script runs.
     */
    protected final void sizeChanged(int w, int h) {
        Page p = page;
        if (p != null) {
            // The page fills the canvas; it is laid out before its onresize script, event 119,
            // runs.
            p.width = p.parentWidth = w;
            p.height = p.parentHeight = h;
            p.resolveSize();
            toController(p, (byte) 119, null);
        }
        updateFlags |= 14;
        repaint();
    }

    protected final void showNotify() {
        visible = true;
        // Media plays only while the canvas is shown.
        AppController.setMultimediaPlaying(true);
        updateFlags |= 14;
    }

    protected final void hideNotify() {
        if (isShown()) {
            // MicroEmulator's setCurrent of the canvas on the screen: it stays
            return;
        }
        visible = false;
        AppController.setMultimediaPlaying(false);
    }

    // ------------------------------------------------------------------
    // Keys and pointer
    // ------------------------------------------------------------------

    /**
     * A key: first to the key callback of the controller, then to the page.
     * The page takes -1 to -7 for up, down, left, right, fire, left and right
     * soft key, -8 for clear, and the codes of the digits, '*' and '#'.
     *
     * @param keyCode the key code of the phone
     */
    public final void keyPressed(int keyCode) {
        // The page code is worked out first; the controller still gets the raw key code and its
        // game action, and a true answer keeps the key from the page.
        int code = pageKey(keyCode);
        AppController controller = Main.instance == null ? null : Main.instance.controller;
        if (controller != null && controller.onKey(keyCode, gameAction(keyCode), 0, 0)) {
            return;
        }
        Page p = page;
        if (p != null) {
            p.handleKey(code);
            repaint();
        }
    }

    /**
     * A key is let go; a held key ends.
     */
    protected final void keyReleased(int keyCode) {
        Page p = page;
        if (p != null) {
            p.onKeyReleased(pageKey(keyCode));
        }
    }

    /**
     * The key code the page takes for a key of the phone.
     */
    private int pageKey(int keyCode) {
        // Codes the page already knows pass through; any other key is mapped by its game action,
        // so a key whose game action is UP reaches the page as -1.
        if (keyCode >= -8 && keyCode <= -1 || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9
                || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        switch (gameAction(keyCode)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }

    /**
     * The game action of a key, 0 if it has none.
     */
    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * A press of the pointer: the key callback of the controller, else the
     * component under it takes the focus.
     */
    protected final void pointerPressed(int x, int y) {
        AppController controller = Main.instance == null ? null : Main.instance.controller;
        // The controller gets key 0 with the pointer position; a true answer keeps the press from
        // the page.
        if (controller != null && controller.onKey(0, 0, x, y)) {
            return;
        }
        Page p = page;
        if (p != null) {
            pointerTarget = p.findTargetAt(x, y);
            repaint();
        }
    }

    /**
     * The pointer moves while pressed: a scroll bar is dragged.
     */
    protected final void pointerDragged(int x, int y) {
        if (pointerTarget != null) {
            pointerTarget.onPointerDragged(x, y);
            repaint();
        }
    }

    /**
     * The pointer is lifted: the component that took the press is clicked.
     */
    protected final void pointerReleased(int x, int y) {
        UiComponent target = pointerTarget;
        // Cleared first, so a release is delivered once and a later drag goes nowhere.
        pointerTarget = null;
        if (target != null) {
            target.onPointerReleased();
            repaint();
        }
    }
}
