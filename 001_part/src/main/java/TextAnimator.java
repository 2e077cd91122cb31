/*
 * Animates a status text through a listener. start stores the text and timing, resets, and
 * schedules a one-shot delay timer. When that timer fires, a repeating timer starts, and each of
 * its ticks advances one step of a phase machine: blink baseText (scrolling only), reveal text,
 * hold it, clear it, wait, then go back to idle and loop. Both timers call onTimer, which tells
 * them apart by identity.
 */
import java.util.Timer;

/**
 * Blinks a base text, scrolls in a message and hides it again,
 * reporting every change to a StatusListener.
 */
public class TextAnimator implements TimerCallback {
	protected Timer repeatTimer = null;
	protected TimerCallbackTask repeatTask = null;
	protected Timer delayTimer = null;
	protected TimerCallbackTask delayTask = null;
	
	protected StatusListener listener = null;
	protected String baseText = null;
	
	protected String text = null;
	protected int interval = 0;
	protected final int phaseIdle = 0;
	protected final int phaseShow = 1;
	protected final int phaseHold = 2;
	protected final int phaseHide = 3;
	protected final int phaseEnd = 4;
	protected int phase = phaseIdle;

	protected final int blinkSteps = 15;
	protected final int holdSteps = 15;
	protected final int pauseSteps = 12;
	protected final int cycleSteps = 20; 
	protected int step = 0;
	protected boolean scrolling = false;
	
	public TextAnimator(String baseText, StatusListener listener) {
		this.listener = listener;
		this.baseText = baseText;		
		reset();
	}
	
	public void cancelTimers() {
		if( delayTimer != null ) {
			delayTimer.cancel();
			delayTimer = null;
		}
		
		if( delayTask != null ) {
			delayTask.cancel();
			delayTask = null;
		}
		
		if( repeatTimer != null ) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
		
		if( repeatTask != null ) {
			repeatTask.cancel();
			repeatTask = null;
		}
	}
	
	public void reset() {
		cancelTimers();

		phase = phaseIdle;
		step = 0;
		showText(null);
	}
	
	public void start(String text, int delay, int interval, boolean scrolling) {
		this.text = text;
		// Non-scrolling mode ticks four times slower: an interval of 100 becomes 400 ms.
		this.interval = scrolling? interval: interval << 2;		
		this.scrolling = scrolling;
		reset();
	
		// A negative delay schedules nothing, so the animator stays idle and cleared.
		if( delay >= 0 ) {
			delayTimer = new Timer();
			delayTask = new TimerCallbackTask(delayTimer, this);
			delayTimer.schedule(delayTask, delay);
		}
	}
	
	/**
	 * The delay timer starts the repeating timer; each tick of the
	 * repeating timer advances the animation by one step.
	 */
	public void onTimer(Timer timer) {
		if( timer == delayTimer ) {
			// reset cancels the delay timer itself and clears the shown text before the repeating
			// timer is created.
			reset();
			
			repeatTimer = new Timer();
			repeatTask = new TimerCallbackTask(repeatTimer, this);
			repeatTimer.scheduleAtFixedRate(repeatTask, interval, interval);
		}
		
		// Ticks from any timer other than the current repeating one are ignored.
		if( timer != repeatTimer ) {
			return;
		}
		
		switch(phase) {
			// Cases fall through on purpose: when a phase finishes, it sets the next phase and
			// runs it in the same tick.
			default:
				if( scrolling && step++ < blinkSteps ) {
					// Step runs 1 to 15. Steps 1, 4–5, 8–9 and so on show nothing, while 2–3, 6–7
					// and so on show baseText, so the text blinks every two ticks.
					showText(((step >> 1) % 2) == 0? null: baseText);
					break;
				}
				phase=phaseShow;
				step=0;
			case phaseShow:
				if( scrolling ) {
					if( step <= text.length() ) {
						String pad="";
						// Left padding makes the text slide in from the right; at step 2, "abcd"
						// shows as "  ab".
						for(int i = text.length(); i > step; --i ) {
							pad+=" ";
						}						
						showText(pad+text.substring(0, step++));
						break;
					}
				} else {
					showText(text);
				}
				phase=phaseHold;
				step=0;
			case phaseHold:
				if( step++ < holdSteps ) {
					break;
				}
				phase=phaseHide;
				step=0;
			case phaseHide:
				if( scrolling && step++ < pauseSteps ) {
					showText(null);
					break;
				}
				showText(null);
				phase=phaseEnd;
			case phaseEnd:
				// The end phase waits about cycleSteps ticks before returning to idle, which
				// starts the cycle again.
				if( step++ >= cycleSteps ) {
					phase=phaseIdle;
					step=0;
				}
		}
	}

	void showText(String text) {
		if( listener != null ) {
			listener.showStatus(text);
		}
		
	}
}
