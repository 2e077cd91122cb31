import javax.microedition.lcdui.Display;

//! Shares one history entry by SMS (the history twin of ShareView2)
public class ShareView3 extends ShareView2 {

	public ShareView3(Display display) {
		super(display);
	}

	//! name of this screen
	public String getName() {
		return "OneShareHistoryView";
	}
}
