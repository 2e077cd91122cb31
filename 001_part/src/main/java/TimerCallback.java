/*
 * Single-method callback contract whose implementers receive a java.util.Timer argument.
 */
import java.util.Timer;

public interface TimerCallback {

    public abstract void onTimer(Timer timer);
}
