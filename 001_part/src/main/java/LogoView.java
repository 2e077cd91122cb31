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
    private BlinkTask timerTask = null;
    private boolean opened = false;
    private boolean finished = false;
    private boolean closing = false;
    private boolean done = false;
    private int tickCount = 0;
    private int totalTicks = 0;
    private final int tickMillis = 100;
    protected final int minMargin = 5;
    protected static final Font titleFont = Font.getFont(0, 1, 8);

    public final String getName() {
        return "LogoView";
    }

    public LogoView(Display display) {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    public synchronized boolean open(int millis) {
        this.totalTicks = (millis / 100);
        try {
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
                this.titleLabel.setBounds(5, 0, getWidth() - 5, getHeight());
                this.titleLabel.setAnchor(6);
                this.titleLabel.layoutText();
            }
            this.progressBar = new ProgressBar(0);
            this.progressBar.setBackgroundColor(16777215);
            this.progressBar.setMode(5018623);
            this.progressBar.setHighlightColor(5018623);
            this.progressBar.setDisabledColor(5018623);
            if (this.progressBg == null) {
                this.progressBar.setEnabled(true);
                this.progressBar.setLineSpacing(2); this.progressBar.setUnderlined(true);
                int i = 5;
                int j = 20;
                int k = getHeight() - j - 5;
                if (this.titleLabel != null) {
                    i += this.titleLabel.getXCopy() + this.titleLabel.getWidthCopy();
                    k = this.titleLabel.getYCopy();
                    j = this.titleLabel.getHeightCopy();
                }
                this.progressBar.setBounds(i, k, getWidth() - i - 5, j);
            }
            if (this.progressBg != null) {
                int i = 29;
                int j = getHeight() - this.progressBg.getHeight() + 13;
                int k = getWidth() - 58 + 2;
                int m = this.progressBg.getHeight() - 26 + 1;
                this.progressBar.setBounds(i, j, k, m);
            }
            this.progressBar.setAnchor(4);
            this.progressBar.layout();
            repaint();
            this.timer = new Timer();
            this.timerTask = new BlinkTask(this.timer, this);
            this.timer.scheduleAtFixedRate(this.timerTask, 100L, 100L);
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
        if (this.background == null) {
            return;
        }
        g.drawImage(this.background, getWidth(), getHeight(), 8 | 0x20);
        if (this.splashLogo != null)
            g.drawImage(this.splashLogo, getWidth() / 2, getHeight() - 128, 1 | 0x20);
        if (this.progressBg != null)
            g.drawImage(this.progressBg, getWidth() / 2, getHeight(), 1 | 0x20);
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
            if (source != null) {
                source.cancel();
                source = null;
            }
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }
            if (!this.opened)
                return;
            if (this.done)
                return;
            close();
            BarCodeDecoder.onLogoTimeout();
            this.done = true;
            repaint();
            return;
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(this.tickCount * 100 / this.totalTicks);
            this.progressBar.layout();
            repaint();
        }
    }

    public synchronized boolean isReady() {
        this.opened = true;
        if (this.closing) {
            this.timer = new Timer();
            this.timerTask = new BlinkTask(this.timer, this);
            this.timer.schedule(this.timerTask, 200L);
            return false;
        }
        if (this.finished)
            return true;
        return false;
    }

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
