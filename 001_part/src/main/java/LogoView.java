/*
 * Splash screen that draws images, an initializing label and a progress bar that a 100 ms timer
 * fills over a given time. open starts the timer, and onTimer updates the progress each tick. When
 * time runs out, onTimer stops the timer and, if the caller has already polled isReady, hides the
 * widgets and calls onLogoTimeout once. isReady marks the screen as opened and returns true only
 * after the time has run out, and END or BACK exit the app only once the screen is opened.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoView extends Canvas implements NamedScreen, TimerCallback {
    private Image background = null;
    private Image splashLogo = null;
    private Image progressBg = null;
    protected WrappedTextBox titleLabel = null;
    private ProgressBar progressBar = null;
    private Timer timer = null;
    private TimerCallbackTask timerTask = null;
    private boolean opened = false;
    private boolean finished = false;
    private boolean closing = false;
    private boolean done = false;
    private int tickCount = 0;
    private int totalTicks = 0;
    private final int tickMillis = 100;
    protected final int minMargin = 5;
    protected static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public final String getName() {
        return "LogoView";
    }

    public LogoView(Display display) {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    public synchronized boolean open(int millis) {
        // Integer division; for example, 2000 ms gives 20 ticks. Under 100 ms gives 0, and the
        // first tick then finishes at once without ever dividing by zero.
        this.totalTicks = (millis / tickMillis);
        try {
            // Each image may be null, and paint checks each one.
            this.splashLogo = ViewCanvas.loadImage(ViewCanvas.getScreenSizeClass(this), "splash_logo.png", false);
            this.progressBg = ViewCanvas.loadImage(ViewCanvas.getScreenSizeClass(this), "progress_bar_bg.png", false);
            this.background = ViewCanvas.loadImage(ViewCanvas.getScreenSizeClass(this), "background.png", false);
            String text = LanguageTable.decodeString("STR_DLG_INITIALIZING");
            if ((text != null) && (text.length() > 0)) {
                this.titleLabel = new WrappedTextBox(text);
                this.titleLabel.setFont(titleFont);
                this.titleLabel.setMode(16777215);
                this.titleLabel.setBackgroundColor(0);
                this.titleLabel.setHighlightColor(16777215);
                this.titleLabel.setBounds(minMargin, 0, getWidth() - minMargin, getHeight());
                this.titleLabel.setAnchor(6);
                this.titleLabel.layoutText();
            }
            this.progressBar = new ProgressBar(0);
            this.progressBar.setBackgroundColor(16777215);
            this.progressBar.setMode(5018623);
            this.progressBar.setHighlightColor(5018623);
            this.progressBar.setDisabledColor(5018623);
            // Without the bar image, the bar sits to the right of the label on the same row. With
            // no label either, it is a 20-pixel strip at the bottom.
            if (this.progressBg == null) {
                this.progressBar.setEnabled(true);
                this.progressBar.setLineSpacing(2); this.progressBar.setUnderlined(true);
                int x = minMargin;
                int height = 20;
                int y = getHeight() - height - minMargin;
                if (this.titleLabel != null) {
                    x += this.titleLabel.getXCopy() + this.titleLabel.getWidthCopy();
                    y = this.titleLabel.getYCopy();
                    height = this.titleLabel.getHeightCopy();
                }
                this.progressBar.setBounds(x, y, getWidth() - x - minMargin, height);
            }
            // With the bar image, the bar is placed inside that image, which paint anchors to the
            // bottom of the screen, so y is measured from the image top at getHeight() - image
            // height.
            if (this.progressBg != null) {
                int x = 29;
                int y = getHeight() - this.progressBg.getHeight() + 13;
                int width = getWidth() - 58 + 2;
                int height = this.progressBg.getHeight() - 26 + 1;
                this.progressBar.setBounds(x, y, width, height);
            }
            this.progressBar.setAnchor(4);
            this.progressBar.layout();
            repaint();
            this.timer = new Timer();
            this.timerTask = new TimerCallbackTask(this.timer, this);
            // Fires every 100 ms at a fixed rate, starting 100 ms from now.
            this.timer.scheduleAtFixedRate(this.timerTask, tickMillis, tickMillis);
            return true;
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("LogoView.Open2: ").append(e).toString());
            close();
        }
        return false;
    }

    public synchronized void close() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.titleLabel != null)
            this.titleLabel.setVisible(false);
        if (this.progressBar != null)
            this.progressBar.setVisible(false);
    }

    public synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Without a background image, only the black fill is drawn, and the label and bar are
        // skipped too.
        if (this.background == null) {
            return;
        }
        g.drawImage(this.background, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        if (this.splashLogo != null)
            g.drawImage(this.splashLogo, getWidth() / 2, getHeight() - 128, Graphics.HCENTER | Graphics.BOTTOM);
        if (this.progressBg != null)
            g.drawImage(this.progressBg, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        if (this.titleLabel != null)
            this.titleLabel.paint(g);
        if (this.progressBar != null)
            this.progressBar.paint(g);
    }

    public synchronized void keyPressed(int keyCode) {
        String name = "";
        try {
            name = getKeyName(keyCode).toUpperCase();
        } catch (Throwable e) {
            name = "";
        }
        // Exit is ignored until isReady has marked the screen opened.
        if ((name.equals("END")) || (name.equals("BACK"))) {
            if (!this.opened)
                return;
            if (this.closing)
                return;
            close();
            BarCodeDecoder.exitApp();
        }
    }

    public synchronized void onTimer(Timer source) {
        this.tickCount += 1;
        if (this.tickCount > this.totalTicks) {
            this.finished = true;
            // Only the local reference is cleared; the timer field is cleared later by close.
            if (source != null) {
                source.cancel();
                source = null;
            }
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
            // If the caller has not polled yet, finished stays set so that the next isReady
            // returns true and the caller makes the transition.
            if (!this.opened)
                return;
            // done guards against a second onLogoTimeout.
            if (this.done)
                return;
            close();
            BarCodeDecoder.onLogoTimeout();
            this.done = true;
            repaint();
            return;
        }
        if (this.progressBar != null) {
            // Percentage of time elapsed; for example, tick 5 of 20 gives 25.
            this.progressBar.setProgress(this.tickCount * 100 / this.totalTicks);
            this.progressBar.layout();
            repaint();
        }
    }

    /**
     * Polled by the caller; the first call also turns on the exit keys and the timeout hand-off in
     * onTimer.
     */
    public synchronized boolean isReady() {
        this.opened = true;
        if (this.closing) {
            this.timer = new Timer();
            this.timerTask = new TimerCallbackTask(this.timer, this);
            this.timer.schedule(this.timerTask, 200L);
            return false;
        }
        if (this.finished)
            return true;
        return false;
    }

    /**
     * A positive configured size overrides the canvas size, and all layout and painting here go
     * through these two methods.
     */
    public int getWidth() {
        if (BarCodeDecoder.deviceConfig.width > 0)
            return BarCodeDecoder.deviceConfig.width;
        return super.getWidth();
    }

    public int getHeight() {
        if (BarCodeDecoder.deviceConfig.height > 0)
            return BarCodeDecoder.deviceConfig.height;
        return super.getHeight();
    }
}
