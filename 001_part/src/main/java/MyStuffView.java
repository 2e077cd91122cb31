/*
 * Shows a screen that explains the "my stuff" page and starts loading it when the user presses OK.
 * open builds OK and Back buttons and a message whose text depends on whether the device must quit
 * before browsing. The OK key starts a LoaderThread. onCommand handles the outcome: id 1 returns
 * to the options unless quitting is required, id 2 exits, and any other id shows an error subtitle
 * with OK hidden. Back from the error reopens the screen; otherwise Back returns to the options.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MyStuffView extends ViewCanvas implements NamedScreen {

    protected PlainTextLabel backButton = null;

    protected PlainTextLabel okButton = null;

    public final String getName() {
        return "MyStuffView";
    }

    public MyStuffView(Display display) {
        super(display);
    }

    public synchronized boolean open() {
        // Clearing the subtitle removes any earlier error, so paint shows only the message.
        subtitle = null;
        closed = false;
        try {
            okButton = createButton("STR_MENU_OK");
            backButton = createButton("STR_MENU_BACK");
            showMessage(LanguageTable.decodeString(BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing ? "STR_DLG_MY_STUFF_MESSAGE_CLOSE" : "STR_DLG_MY_STUFF_MESSAGE"));
            message.setFont(getMediumFont());
            addScrollArrows();
            repaint();
            return true;
        } catch (Throwable e) {
            System.out.println("MyStuffView.Open: " + e);
            close();
            return false;
        }
    }

    public void close() {
        // Hides both buttons before the base close so they stop drawing.
        if (okButton != null) {
            okButton.setVisible(false);
            okButton.layoutText();
        }
        if (backButton != null) {
            backButton.setVisible(false);
            backButton.layoutText();
        }
        super.close();
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        if (okButton != null) okButton.paint(graphics);
        if (backButton != null) backButton.paint(graphics);
        if (subtitle != null) paintMessage(subtitle, graphics);
    }

    protected void onLeftSoftKey() {
        if (okButton != null && okButton.isVisible()) {
            super.onLeftSoftKey();
            try {
                new LoaderThread(this).start();
            } catch (Throwable e) {
                System.out.println("MyStuffView.OnLeftButton2: " + e);
                // A failed thread start is treated as command 0, which shows the error subtitle.
                onCommand(0);
                return;
            }
        }
        return;
    }

    protected void onRightSoftKey() {
        // While the error is shown, Back rebuilds the normal screen instead of leaving it.
        if (subtitle != null) {
            super.onRightSoftKey();
            open();
            return;
        }
        super.onRightSoftKey();
        BarCodeDecoder.showOptionsFromSettings();
    }

    protected void onEndKey() {
        onRightSoftKey();
    }

    protected void onCommand(int commandId) {
        switch(commandId) {
            case 1:
                // When the device must quit before browsing, case 1 falls through into case 2 and
                // exits the app.
                if (!BarCodeDecoder.deviceConfig.mustQuitBeforeBrowsing) {
                    BarCodeDecoder.showOptionsFromSettings();
                    return;
                }
            case 2:
                BarCodeDecoder.exitApp();
                return;
        }
        // Any other id hides OK and makes it unfocusable, leaving only Back active.
        subtitle = LanguageTable.decodeString("STR_ERROR_CAN_NOT_OPEN_MY_STUFF");
        if (backButton != null) backButton.setVisible(true);
        if (okButton != null) {
            okButton.setFocusable(false);
            okButton.setVisible(false);
        }
        closed = false;
        repaint();
    }
}
