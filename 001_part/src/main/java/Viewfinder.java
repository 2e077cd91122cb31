import javax.microedition.lcdui.Display;

//! State of the camera viewfinder of the scan screen: attached while the
//! video runs, frozen on a snapshot, suspended while the screen is hidden
public class Viewfinder {

	//! A picture is being taken
	public boolean capturing = false;
	//! The video is to be shown again when the screen comes back
	public boolean restoreVideo = false;
	//! Draws a frame of its own (off when the scan mode is continuous)
	protected boolean useCamera = false;
	protected int x, y, width, height = 0;
	protected Display display = null;
	protected ScanView view = null;
	//! The last frame stays on the screen
	protected boolean frozen = false;
	//! Time between two frames of the continuous scan, in ms
	protected int timeout = 0;

	public Viewfinder(boolean useCamera, int x, int y, int width, int height) {
		this.useCamera = useCamera;
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	//! The video runs on this screen
	public void attach(Display display, ScanView view) {
		this.display = display;
		this.view = view;
		frozen = false;
		restoreVideo = false;
	}

	//! The camera is closed
	public void release() {
		display = null;
		view = null;
		capturing = false;
	}

	//! A snapshot is taken: keep the picture
	public void freeze() {
		frozen = true;
	}

	//! The screen is hidden: show the video again when it comes back
	public void suspend() {
		restoreVideo = true;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
