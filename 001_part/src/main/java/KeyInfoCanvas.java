/*
 * Full-screen key tester that shows the platform name, the screen size and the name, code and game
 * action of the last key pressed. Each key press restarts a 3-second one-shot timer, and when it
 * fires the key fields are cleared. The methods are synchronized because key events and the timer
 * callback touch the same fields from different threads.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class KeyInfoCanvas extends Canvas implements TimerCallback {
    protected Timer timer = null;
    protected TimerCallbackTask timerTask = null;
    protected String keyName = "";
    protected String keyCode = "";
    protected String gameAction = "";

    public KeyInfoCanvas(Display display) {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    protected void reset() {
        this.keyCode = "";
        this.keyName = "";
        this.gameAction = "";
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    public synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // White text on the black background.
        g.setColor(16777215);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        String[] lines = {BarCodeDecoder.deviceConfig.platformName, new StringBuffer().append("Scrren ").append(getWidth()).append("x").append(getHeight()).toString(), new StringBuffer().append("Name=").append(this.keyName).toString(), new StringBuffer().append("Code=").append(this.keyCode).toString(), new StringBuffer().append("Action=").append(this.gameAction).toString()};
        for (int i = 0; i < lines.length; i++) {
            // Rows are spaced 10 pixels more than the font height.
            g.drawString(lines[i], 4, i * (10 + font.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
    }

    public synchronized void keyPressed(int code) {
        // Cancels the previous timer so an earlier countdown cannot clear the new values.
        reset();
        this.keyCode = new StringBuffer().append("").append(code).toString();
        try {
            // getKeyName and getGameAction can throw on unusual codes; each field then falls back
            // to empty so that painting still works.
            this.keyName = getKeyName(code);
        } catch (Throwable e) {
            this.keyName = "";
        }
        try {
            this.gameAction = new StringBuffer().append("").append(getGameAction(code)).toString();
        } catch (Throwable e) {
            this.gameAction = "";
        }
        this.timer = new Timer();
        this.timerTask = new TimerCallbackTask(this.timer, this);
        // One-shot callback after 3000 ms.
        this.timer.schedule(this.timerTask, 3000L);
        repaint();
    }

    /**
     * Ignores timers that reset has already replaced.
     */
    public synchronized void onTimer(Timer source) {
        if (source != this.timer) //! a key has started a newer timer
            return;
        reset();
        repaint();
    }
}
