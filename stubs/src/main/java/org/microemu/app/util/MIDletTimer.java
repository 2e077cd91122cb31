package org.microemu.app.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Stand-in for MicroEmulator's MIDletTimer (same public and static members; stubs.jar comes first on the class
 * path), the timer MicroEmulator gives a MIDlet in place of each java.util.Timer it makes (and MIDletTimerTask in
 * place of TimerTask). MicroEmulator's loses a task scheduled from inside a running task when no other task waits:
 * it waits without a timeout. This one works out its wait again after each task and wakes up at each schedule.
 * Its tasks are MIDletTimerTask objects, as MicroEmulator makes them. The timers of a MIDlet end with it
 * (contextDestroyed, called by MIDletThread).
 */
public class MIDletTimer extends Timer implements Runnable {

    /** The timers of each MIDlet context: a Vector of MIDletTimer. */
    private static final Hashtable midlets = new Hashtable();

    /**
     * The tasks waiting, MIDletTimerTask objects; MIDletTimerTask.cancel takes its task out, holding this list.
     * A task's period is 0 for one run, above 0 for runs that many ms after the last start, below 0 for runs at
     * a fixed rate of -period ms.
     */
    List tasks = new Vector();

    private boolean cancelled;

    /** The MIDlet that made the timer, or null. */
    private final MIDletContext context = MIDletBridge.getMIDletContext();

    public MIDletTimer() {
        super(true);
        super.cancel(); // the thread of java.util.Timer is not used
        if (context != null) {
            synchronized (midlets) {
                Vector timers = (Vector) midlets.get(context);
                if (timers == null) {
                    midlets.put(context, timers = new Vector());
                }
                timers.addElement(this);
            }
        }
        Thread thread = new Thread(this, "MIDletTimer");
        thread.setDaemon(true);
        thread.start();
    }

    public void schedule(TimerTask task, Date time) {
        schedule(task, time.getTime(), 0, false);
    }

    public void schedule(TimerTask task, Date firstTime, long period) {
        schedule(task, firstTime.getTime(), atLeast(period, 1), false);
    }

    public void schedule(TimerTask task, long delay) {
        schedule(task, System.currentTimeMillis() + atLeast(delay, 0), 0, false);
    }

    public void schedule(TimerTask task, long delay, long period) {
        schedule(task, System.currentTimeMillis() + atLeast(delay, 0), atLeast(period, 1), false);
    }

    public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
        schedule(task, firstTime.getTime(), atLeast(period, 1), true);
    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        schedule(task, System.currentTimeMillis() + atLeast(delay, 0), atLeast(period, 1), true);
    }

    /**
     * Ends the timer: the tasks waiting are dropped; a task that runs now ends its run.
     */
    public void cancel() {
        synchronized (tasks) {
            cancelled = true;
            tasks.clear();
            tasks.notifyAll();
        }
        synchronized (midlets) {
            Vector timers = context == null ? null : (Vector) midlets.get(context);
            if (timers != null) {
                timers.removeElement(this);
            }
        }
    }

    /**
     * The thread of the timer: runs each task when its time comes.
     */
    public void run() {
        while (true) {
            MIDletTimerTask next = null;
            long now;
            synchronized (tasks) {
                if (cancelled) {
                    return;
                }
                for (int i = 0; i < tasks.size(); i++) {
                    MIDletTimerTask task = (MIDletTimerTask) tasks.get(i);
                    if (next == null || task.time < next.time) {
                        next = task;
                    }
                }
                now = System.currentTimeMillis();
                if (next == null || next.time > now) {
                    try {
                        tasks.wait(next == null ? 0 : next.time - now); // a schedule or cancel wakes it up
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                if (next.period == 0) {
                    tasks.remove(next);
                    next.oneTimeTaskExcecuted = true;
                }
            }
            try {
                next.run();
            } catch (Throwable e) {
                e.printStackTrace(); // the timer goes on with its other tasks
            }
            synchronized (tasks) {
                if (next.period != 0) {
                    next.time = next.period < 0 ? next.time - next.period : now + next.period;
                }
            }
        }
    }

    private static long atLeast(long value, long least) {
        if (value < least) {
            throw new IllegalArgumentException(value < 0 ? "Negative delay or period." : "Non-positive period.");
        }
        return value;
    }

    /**
     * Puts a task in the list and wakes the thread, which works out its wait again.
     *
     * @param period 0 for one run
     */
    private void schedule(TimerTask task, long time, long period, boolean fixedRate) {
        if (time < 0) {
            throw new IllegalArgumentException("Illegal execution time.");
        }
        MIDletTimerTask timerTask = (MIDletTimerTask) task;
        synchronized (tasks) {
            if (cancelled) {
                throw new IllegalStateException("Timer already cancelled.");
            }
            if (timerTask.timer != null) {
                throw new IllegalStateException("Task already scheduled or cancelled");
            }
            timerTask.timer = this;
            timerTask.time = time;
            timerTask.period = fixedRate ? -period : period;
            tasks.add(timerTask);
            tasks.notifyAll();
        }
    }

    /**
     * Ends the timers of a MIDlet that ends.
     *
     * @param context the MIDlet's context
     */
    public static void contextDestroyed(MIDletContext context) {
        Vector timers = null;
        synchronized (midlets) {
            if (context != null) {
                timers = (Vector) midlets.remove(context);
            }
        }
        for (int i = 0; timers != null && i < timers.size(); i++) {
            ((MIDletTimer) timers.elementAt(i)).cancel();
        }
    }
}
