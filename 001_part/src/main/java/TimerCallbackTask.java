/*
 * Adapts a TimerTask to a TimerCallback, passing the Timer it was built with so the listener can
 * tell the current timer from a stale one.
 */
import java.util.Timer;
import java.util.TimerTask;

public class TimerCallbackTask extends TimerTask {
    private TimerCallback listener;
    private Timer timer;

    public TimerCallbackTask(Timer timer, TimerCallback listener) {
        this.listener = listener;
        this.timer = timer;
    }

    public void run() {
        if (listener != null) {
            listener.onTimer(timer);
        }
    }
}
