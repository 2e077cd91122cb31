/*
 * Shows a help text resource in a scrollable view with a back button. The text is decoded with
 * deviceConfig.encoding, the setting DeviceDebugView edits. loadHelp records the path, paints a
 * loading message and loads the text at once; any failure closes the view. The right soft key and
 * End key both leave to the options screen.
 */
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class HelpView extends ViewCanvas implements NamedScreen, TimerCallback {

    public final String getName() {
        return "HelpView";
    }

    protected PlainTextLabel helpPage = null;
    protected String helpPath = null;

    // timer
    protected Timer loadTimer = null;
    protected TimerCallbackTask loadTask = null;

    public HelpView(Display display) {
        super(display);
    }

    /**
     * Reached on both the success and the failure path, so the returned value is false either way.
     */
    public synchronized boolean loadHelp(String name) {
        try {
            helpPath = name;
            showMessage(LanguageTable.decodeString("STR_DLG_LOADING_HELP"));
            // paint
            repaint();

            cancelTasks();

            loadHelpContent();
        } catch (Throwable t) {
            close();
        }
        return false;
    }

    public void close() {

        // Cancelling and nulling both timer and task makes repeated calls harmless and stops a
        // stale timer from matching in onTimer.
        cancelTasks();

        if (helpPage != null) {
            helpPage.setVisible(false);
            helpPage.layoutText();
        }

        super.close();
    }

    protected void cancelTasks() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    public synchronized boolean loadHelpContent() {
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(helpPath));

            // read to a byte array
            byte[] bytes = new byte[is.available()];
            is.readFully(bytes);
            is.close();

            // convert to string
            String text = new String(bytes, BarCodeDecoder.deviceConfig.encoding);

            // Holds the back button, which paint draws over the base view after super.paint.
            helpPage = createButton("STR_MENU_BACK");
            showScrollableMessage(text);

            // Resets to the top and relays out the text so a new page never opens at an old scroll
            // offset.
            message.setScrollOffset(0);
            message.setFont(getMediumFont());
            // invalidate
            message.layoutText();

            repaint();

            return true;
        } catch (Throwable t) {
            close();
            return false;
        }
    }

    public void onTimer(Timer timer) {
        // Ignores every timer except loadTimer, whose tasks are cancelled before the content
        // loads.
        if (timer == loadTimer) {
            cancelTasks();
            loadHelpContent();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (helpPage != null) helpPage.paint(g);
    }

    // key capture

    protected void onLeftSoftKey() {

    }

    protected void onRightSoftKey() {
        super.onRightSoftKey();
        BarCodeDecoder.showOptionsFromManual();
    }

    protected void onEndKey() {
        onRightSoftKey();
    }

    /**
     * Left and right arrows scroll the text like up and down.
     */
    protected void onRight() {
        onDown();
    }

    protected void onLeft() {
        onUp();
    }

    protected String getIconName() {
        return "icons/help.png";
    }

    protected boolean hasIconBorder() {
        return true;
    }

    protected boolean hasTitleStrip() {
        return false;
    }

}
