import javax.microedition.lcdui.Graphics;

/**
 * Messages give a brief helper pop up message to the user that can be dismissed
 * 
 */
public interface MessageScreen {

	/**
	 * paint the message to the input graphics context
	 * 
	 * @param g
	 *            Graphics context
	 */
	public void paint(Graphics g);

	/**
	 * process released keys
	 * 
	 * @param key
	 *            the key to process
	 */
	public void keyReleased(int key);

	/**
	 * process repeated keys
	 * 
	 * @param key
	 *            key to process
	 */
	public void keyRepeated(int key);

	/**
	 * process pressed key
	 * 
	 * @param key
	 *            the key to process
	 */
	public void keyPressed(int key);

	public void showTitleText(String message);

	/**
	 * Both hooks return nothing, so an implementation is only notified and cannot refuse being
	 * hidden or shown.
	 */
	public void onHide();

	public void onShow();

}
