import javax.microedition.lcdui.Display;

//! The camera viewfinder of the scan screen. VideoDisplay places and draws
//! the video; here only the flags ScanView reads are kept, so bounds,
//! display, freezing and the frame timeout have nothing to store
public class Viewfinder {

	//! A picture is being taken
	public boolean capturing = false;
	//! The video is to be shown again when the screen comes back
	public boolean restoreVideo = false;

	public Viewfinder(boolean useCamera, int x, int y, int width, int height) {
	}

	public void setBounds(int x, int y, int width, int height) {
	}

	//! The video runs on this screen
	public void attach(Display display, ScanView view) {
		restoreVideo = false;
	}

	//! The camera is closed
	public void release() {
		capturing = false;
	}

	//! A snapshot is taken
	public void freeze() {
	}

	//! The screen is hidden: show the video again when it comes back
	public void suspend() {
		restoreVideo = true;
	}

	public void setTimeout(int timeout) {
	}
}
