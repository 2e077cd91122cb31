import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * View to allow the user to enter a phone number to send an invitation to
 * another person.
 */
public class InviteView extends ViewCanvas implements NamedScreen,
		CommandListener {
	protected TextBox _entryBox = null;

	protected PlainTextLabel _backButton = null;

	protected Display _display = null;

	final Command _okCommand = new Command(LanguageTable.decodeString("STR_MENU_OK"), Command.OK, 1);

	final Command _backCommand = new Command(LanguageTable.decodeString("STR_MENU_BACK"), Command.BACK, 1);

	protected TextSprite _commandStrip = null;

	protected ButtonItem _inviteButton = null;

	public final String getName() {
		return "InviteView";
	}

	/**
	 * Construct a view for inviting another person.
	 * 
	 * @param display
	 *            context to draw with
	 */
	public InviteView(Display display) {
		super(display);
		_display = display;
	}

	/**
	 * Initialize and show the user interface items on the display.
	 * 
	 * @return true if initialization was successful, otherwise false.
	 */
	public synchronized boolean open() {
		subtitle = null;
		_commandStrip = null;
		try {
			_backButton = createButton("STR_MENU_BACK");
			String icon = "command_strip.png";
			int height = 0;

			Image commandStrip = loadImage(getScreenSizeClass(this), icon,
					false);
			if (commandStrip != null) {
				// The strip sits on the bottom of the content area and overlaps it by 3 pixels.
				// For example, content y 20, height 300 and a 40-pixel strip give y 283.
				int y = getContentY() + getContentHeight()
						- commandStrip.getHeight() + 3;
				_commandStrip = new TextSprite(commandStrip);
				_commandStrip.setBounds(getContentX(), y, getContentWidth(),
						commandStrip.getHeight());
				_commandStrip.setAnchor(7);
				_commandStrip.layout();
				// This is the space reserved below the message, less the same 3-pixel overlap.
				height = _commandStrip.getHeightCopy() - 3;
			}
			Image button = loadImage(getScreenSizeClass(this),
					"button_on.png", false);

			// Without a command strip, the button image height less 30 sets the reserved height.
			if (height == 0)
				height = button.getHeight() - 30;
			_inviteButton = new ButtonItem(LanguageTable.decodeString("STR_MENU_INVITE_ACTION"), button);
			if (button != null) {
				// This is a fixed position, not relative to the content area. Bounds are set only
				// when the button image loaded.
				_inviteButton.setBounds(25, 230, getContentWidth(), height);
				_inviteButton.setAnchor(0);
			}
			_inviteButton.setTextAnchor(4);
			_inviteButton.setFont(getMediumFont());
			_inviteButton.setTextColor(0x000000);
			_inviteButton.setBackgroundColor(0x000000);
			_inviteButton.setDisabledColor(0x000000);
			_inviteButton.layout();

			showMessage(LanguageTable.decodeString("STR_DLG_PLEASE_ENTER_PHONE_NUMBER"));
			message.setFont(getMediumFont());
			// The message fills the content area above the reserved height.
			message.setBounds(getContentX(), getContentY(), getContentWidth(),
					getContentHeight() - height);
			message.setAnchor(4);
			addScrollArrows();
			repaint();
			return true;
		} catch (Throwable t) {
			System.out.println("InviteView.Open: " + t);
			// Hides whatever had been built before the failure.
			close();
		}
		return false;
	}

	/**
	 * Hides all the components and frees up memory as quickly as possible.
	 */
	public void close() {
		// Restores the full-screen mode that onSelect turns off before showing the entry box.
		setFullScreenMode(true);
		if (_backButton != null) {
			_backButton.setVisible(false);
			_backButton.layoutText();
		}
		if (_commandStrip != null) {
			_commandStrip.setVisible(false);
			_commandStrip.layout();
		}
		if (_inviteButton != null) {
			_inviteButton.setVisible(false);
			_inviteButton.layout();
		}
		_entryBox = null;

		super.close();
	}

	/**
	 * Draw all the user interface components of this canvas.
	 * 
	 * @param g
	 *            context
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// All these buttons just slap on top of each other.
		if (_commandStrip != null)
			_commandStrip.paint(g);
		if (_inviteButton != null)
			_inviteButton.paint(g);
		if (subtitle != null)
			paintMessage(subtitle, g);

		if (_backButton != null)
			_backButton.paint(g);
	}

	/**
	 * Left soft-key does nothing on this screen.
	 */
	protected void onLeftSoftKey() {
	}

	protected void onSelect() {
		// Acts only while the invite button can take focus. The button is hidden first so it is
		// not drawn behind the entry box.
		if (_inviteButton != null && _inviteButton.isFocusable()) {
			_inviteButton.setVisible(false);
			_inviteButton.layout();
			repaint();
			super.onLeftSoftKey();
			try {
				// Input box appears instead of this screen.
				int max = Integer.valueOf(BarCodeDecoder.getProperty("General.MaxPhoneNumberLength"));
				_entryBox = new TextBox(LanguageTable.decodeString("STR_TITLE_ENTER_PHONE_NUMBER"), null, max,
						TextField.PHONENUMBER);
				_entryBox.addCommand(_okCommand);
				_entryBox.addCommand(_backCommand);
				_entryBox.setCommandListener(this);
				// Leaves full-screen mode before the text box replaces this canvas. close turns it
				// back on.
				setFullScreenMode(false);
				_display.setCurrent(_entryBox);
			} catch (Throwable t) {
				System.out.println("InviteView.OnLeftButton: " + t);
				showResult(false);
			}
			return;

		}
	}

	/**
	 * Handle right soft-key presses by returning to the options menu or HELP
	 * screen.
	 */
	protected void onRightSoftKey() {
		// The right soft-key leaves only when the back button has focus.
		if (_backButton != null && _backButton.isFocused()) {
			super.onRightSoftKey();
			BarCodeDecoder.showOptionsFromInvite();
		}
	}

	/**
	 * Handle end key presses by returning to the options menu or HELP screen.
	 */
	protected void onEndKey() {
		// The end key always leaves, whatever has focus.
		super.onRightSoftKey();
		BarCodeDecoder.showOptionsFromInvite();
	}

	/**
	 * Return to the options menu, or start sending an invitation to the phone
	 * number entered by the user.
	 * 
	 * @param c
	 *            the command selected by the user
	 * @param s
	 *            current displayable
	 */
	public void commandAction(Command c, Displayable s) {
		// This canvas is made current again before either command is handled.
		_display.setCurrent(this);
		// back-button
		if (c == _backCommand) {
			close();
			BarCodeDecoder.showOptionsFromInvite();
			return;
		}

		// Entered a phone number, send the invitation on a separate thread.
		String phoneNumber = _entryBox.getString();
		close();
		// An empty number, or a thread that fails to start, ends in the failure result.
		if (phoneNumber.length() > 0) {
			try {
				InviteThread thread = new InviteThread(this, phoneNumber);
				// Returns at once. The send runs on its own thread, not in this command callback.
				thread.start();
				return;
			} catch (Throwable t) {
				System.out.println("InviteView.OnSelect: " + t);
			}
		}
		showResult(false);
	}

	/**
	 * Display the result of the send attempt.
	 * 
	 * @param result
	 *            whether send succeeded or not
	 */
	protected void showResult(boolean result) {
		if (result) {
			subtitle = LanguageTable.decodeString("STR_DLG_INVITATION_SENT");
		} else
			subtitle = LanguageTable.decodeString("STR_ERROR_CAN_NOT_SEND_INVITATION");

		if (_backButton != null) {
			_backButton.setVisible(true);
			_backButton.layoutText();
		}

		// The result is shown on this same canvas after it was closed for entry, so it is marked
		// open again.
		closed = false;
		_display.setCurrent(this);
		_entryBox = null;
		repaint();
	}

	/**
	 * Icon drawn for this view.
	 * 
	 * @return the icon to draw
	 */
	protected String getIconName() {
		return "icons/invite_share.png";
	}

	protected boolean hasIconBorder() {
		return false;
	}

	protected boolean hasTitleStrip() {
		return false;
	}

}
