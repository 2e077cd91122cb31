import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * User interface that provides a text entry box to allow the user to type in
 * the short code.
 */
public class ManualView extends ViewCanvas implements NamedScreen {

	/**
	 * Text box for entering the short code being scanned.
	 */
	private EditableText _numbers = null;

	/**
	 * Button for the left soft-key to indicate that they wish to enter and
	 * check the manually keyed-in code.
	 */
	private PlainTextLabel _okButton = null;

	/**
	 * Button for the right soft-key to indicate that they wish to back out of
	 * manual entry of the code.
	 */
	private PlainTextLabel _backButton = null;

	/**
	 * Button for the right soft-key to indicate they wish to leave this screen
	 * and exit.
	 */
	private PlainTextLabel _exitButton = null;

	/**
	 * Button shown once there is text in the entry, to delete from it.
	 */
	private PlainTextLabel _clearButton = null;

	/**
	 * Button that allow the user to choose to change the options.
	 */
	private PlainTextLabel _optionsButton = null;

	/**
	 * Set when opened with options and exit buttons instead of the back
	 * button.
	 */
	protected boolean _returnAfterEntry = false;

	/**
	 * Any error message to be displayed instead of the usual behaviour.
	 */
	protected String _errorText = null;

	/**
	 * Background strip behind the text field for typing in the short code.
	 */
	private TextSprite _entryStrip = null;

	protected TextSprite _commandStrip = null;

	public final String getName() {
		return "ManualView";
	}

	/**
	 * Construct a user interface that will prompt the user to enter the
	 * displayed short-code.
	 * 
	 * @param display
	 *            context to hold this screen
	 */
	public ManualView(Display display) {
		super(display);
	}

	/**
	 * Preparing the components into the display.
	 * 
	 * @param returnAfter
	 *            whether options and exit are shown instead of back
	 * @param cameraError
	 *            whether the camera error is shown when no other error is given
	 * @param error
	 *            error message to show instead of the entry field, or null
	 * @return true if the screen could be opened, otherwise false
	 */
	public synchronized boolean open(boolean returnAfter, boolean cameraError,
			String error) {
		_returnAfterEntry = returnAfter;
		_errorText = error;
		// The camera error text applies only when no explicit error was given.
		if (_errorText == null && cameraError)
			_errorText = LanguageTable.decodeString("STR_ERROR_CAMERA_OPENNING");

		// An empty error message means no error.
		if (_errorText != null && _errorText.length() == 0)
			_errorText = null;
		subtitle = null;

		// Clean-up from any previous uses
		_entryStrip = null;
		_commandStrip = null;
		_optionsButton = null;
		_exitButton = null;
		// Must be reset on each open, or the right soft-key would keep acting as back after
		// reopening.
		_comingSoonShown = false;
		closed = false;
		try {
			// Enter always displayed.
			_okButton = createButton("STR_MENU_OK");
			int height = 0;

			Image commandStrip = loadImage(getScreenSizeClass(this),
					"command_strip.png", false);
			if (commandStrip != null) {
				// The strip sits on the content bottom with a 3-pixel overlap. For example,
				// content y 20, height 300 and a 40-pixel strip give y 283, and height becomes 37.
				int y = getContentY() + getContentHeight()
						- commandStrip.getHeight() + 3;
				_commandStrip = new TextSprite(commandStrip);
				_commandStrip.setBounds(getContentX(), y, getContentWidth(),
						commandStrip.getHeight());
				_commandStrip.setAnchor(7);
				// While an error is shown, neither strip can take focus.
				_commandStrip.setFocusable(_errorText == null);
				_commandStrip.layout();
				height = _commandStrip.getHeightCopy() - 3;
			}

			Image entryStrip = loadImage(
					getScreenSizeClass(this), "type_field_bg.png", false);
			if (entryStrip != null) {
				_entryStrip = new TextSprite(entryStrip);
				// Without a command strip, the entry strip rests on the content bottom. Otherwise
				// it starts the reserved height above the bottom, e.g. bottom 320 with height 37
				// gives y 283, and it takes the command strip's height.
				if (height == 0) {
					int y = getContentY() + getContentHeight()
							- entryStrip.getHeight();
					_entryStrip.setBounds(getContentX(), y, getContentWidth(),
							entryStrip.getHeight());
				} else {
					int y = getContentY() + getContentHeight() - height;
					_entryStrip.setBounds(getContentX(), y, getContentWidth(),
							_commandStrip.getHeightCopy());
				}
				_entryStrip.setAnchor(4);
				_entryStrip.setFocusable(_errorText == null);
				_entryStrip.layout();
			}

			// back button is optionally displayed.
			_backButton = createButton("STR_MENU_BACK");

			// Options and exit replace back here. Back is still built, so refreshButtons can show
			// it later while a message is up.
			if (returnAfter) {
				_optionsButton = createButton("STR_MENU_OPTIONS");
				_exitButton = createButton("STR_MENU_EXIT");
				_backButton.setFocusable(false);
				_backButton.setVisible(false);
				_backButton.layoutText();
			}

			// With an error, doOpen never runs, so no entry field or clear button is built for
			// this open. The left soft-key then exits.
			if (_errorText != null) {
				subtitle = _errorText;
				// Not allowed to continue.
				_okButton.layoutText();
				if (_backButton != null) {
					_backButton.setVisible(false);
					_backButton.setFocusable(false);
					_backButton.layoutText();
				}
				if (_optionsButton != null) {
					_optionsButton.setVisible(false);
					_optionsButton.setFocusable(false);
					_optionsButton.layoutText();
				}
				if (_exitButton != null) {
					_exitButton.setVisible(false);
					_exitButton.setFocusable(false);
					_exitButton.layoutText();
				}
				repaint();
				return true;
			}
			// doOpen builds the entry field and sets the first button state.
			return doOpen();
		} catch (Throwable t) {
			System.out.println("ManualView.Open: " + t);
			close();
		}
		return false;

	}

	/**
	 * Continue opening and displaying after already setting the screen to be
	 * displayed.
	 * 
	 * @return true if still valid to continue to display the screen, otherwise
	 *         false.
	 */
	protected boolean doOpen() {
		try {
			// Clear button is enabled only once something has been entered.
			_clearButton = createButton("STR_MENU_CLEAR");
			_clearButton.layoutText();

			// Text box is always present but clear button could be grayed out.
			int max = Integer
					.valueOf(BarCodeDecoder.getProperty("General.MaxShortCodeLength"));
			// A missing or non-numeric length property throws above, and doOpen returns false.
			_numbers = new EditableText("", max);
			

			// Place text entry in the lower-middle of the screen.
			int x = getContentX() + 15, y = getContentY() + getContentHeight()
					- 40, width = getContentWidth() - 35, height = 45;
			// When an entry strip exists, it fixes the field's vertical position and height.
			if (_entryStrip != null) {
				y = _entryStrip.getYCopy();
				height = _entryStrip.getHeightCopy();
			}
			_numbers.setBounds(x, y, width, height);
			_numbers.setAnchor(4);
			_numbers.setFont(getTitleFont());
			_numbers.setTextColor(0xffffff);
			_numbers.setBackgroundColor(0x000000);
			_numbers.setDisabledColor(0xffffff);
			_numbers.setHighlightColor(0xffffff);
			_numbers.layoutText();

			// Place message into the upper-middle of the screen.
			showMessage(LanguageTable.decodeString("STR_DLG_PLEASE_ENTER_SHORT_CODE"));
			// The message runs from the content top down to the entry field, or down to the
			// command strip when there is one. For example, a strip at y 283 with content y 20
			// gives height 263.
			y = _numbers.getYCopy() - getContentY();
			if (_commandStrip != null)
				y = _commandStrip.getYCopy() - getContentY();
			message.setBounds(getContentX(), getContentY(), getContentWidth(),
					y);
			message.setAnchor(4);
			addScrollArrows();

			// Starts with empty text, so options and exit or back show, but not OK and clear.
			refreshButtons();

			return true;
		} catch (Throwable t) {
			System.out.println("ManualView.DoOpen: " + t);
		}
		return false;
	}

	/**
	 * Free up retained resources.
	 */
	public void close() {
		if (_okButton != null) {
			_okButton.setVisible(false);
			_okButton.layoutText();
		}
		if (_exitButton != null) {
			_exitButton.setVisible(false);
			_exitButton.layoutText();
		}
		if (_backButton != null) {
			_backButton.setVisible(false);
			_backButton.layoutText();
		}
		if (_clearButton != null) {
			_clearButton.setVisible(false);
			_clearButton.layoutText();
		}
		if (_optionsButton != null) {
			_optionsButton.setVisible(false);
			_optionsButton.layoutText();
		}
		if (_numbers != null) {
			_numbers.setVisible(false);
			_numbers.layoutText();
		}
		if (_entryStrip != null) {
			_entryStrip.setVisible(false);
			_entryStrip.layout();
		}
		if (_commandStrip != null) {
			_commandStrip.setVisible(false);
			_commandStrip.layout();
		}
		super.close();
	}

	/**
	 * Draw the buttons, the entry field and any message.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (_okButton != null)
			_okButton.paint(g);
		if (_backButton != null)
			_backButton.paint(g);
		if (_exitButton != null)
			_exitButton.paint(g);
		if (_clearButton != null)
			_clearButton.paint(g);
		if (_optionsButton != null)
			_optionsButton.paint(g);
		if (_commandStrip != null)
			_commandStrip.paint(g);
		if (_entryStrip != null)
			_entryStrip.paint(g);
		if (_numbers != null)
			_numbers.paint(g);
		if (subtitle != null)
			paintMessage(subtitle, g);
	}

	/**
	 * Handle a key being pressed by inserting it into the short code.
	 */
	protected void handleKey(int key) {
		// drop keys into the string.
		if (_numbers != null && _numbers.insertKey(key))
			refreshButtons();
	}

	/**
	 * Clear button has been selected.
	 */
	protected void onClear() {
		// Removing the last character brings back options and exit, or back.
		if (_numbers != null && _numbers.backspace())
			refreshButtons();
	}

	/**
	 * The menu key behaves exactly like the right soft-key.
	 */
	protected void onMenuKey() {
		onRightSoftKey();
	}

	/**
	 * Left-direction arrow has been selected; moves the cursor in the text
	 * entry.
	 */
	protected void onLeft() {
		if (_numbers != null && _numbers.moveLeft())
			refreshButtons();
	}

	/**
	 * Right-direction arrow has been selected; moves the cursor in the text
	 * entry.
	 */
	protected void onRight() {
		if (_numbers != null && _numbers.moveRight())
			refreshButtons();
	}

	/**
	 * Make sure that only the buttons that are required are visible and have
	 * focus, depending on the entered text and any shown message.
	 */
	protected void refreshButtons() {
		// A shown message counts as empty. While a message is up, only back is visible and
		// focusable.
		boolean isEmpty = _numbers == null || _numbers.getText().length() == 0
				|| subtitle != null;

		if (_okButton != null) {
			_okButton.setVisible(subtitle == null && !isEmpty);
			// With returnAfterEntry, OK takes focus only once text exists. Otherwise it stays
			// focusable even while empty and hidden.
			_okButton.setFocusable(subtitle == null
					&& (!_returnAfterEntry || !isEmpty));
			_okButton.layoutText();
		}

		if (_backButton != null) {
			// Back shows when the text is empty in plain mode, or whenever a message is shown.
			_backButton.setVisible((isEmpty && !_returnAfterEntry) || subtitle != null);
			_backButton.setFocusable((isEmpty && !_returnAfterEntry) || subtitle != null);
			_backButton.layoutText();
		}

		if (_clearButton != null) {
			_clearButton.setVisible(subtitle == null && !isEmpty);
			_clearButton.setFocusable(subtitle == null && !isEmpty);
			_clearButton.layoutText();
		}

		if (_optionsButton != null) {
			// Options and exit exist only when opened with returnAfter. They show only while empty
			// and without a message.
			_optionsButton.setVisible(subtitle == null && isEmpty);
			_optionsButton.setFocusable(subtitle == null && isEmpty);
			_optionsButton.layoutText();
		}

		if (_exitButton != null) {
			_exitButton.setVisible(subtitle == null && isEmpty);
			_exitButton.setFocusable(subtitle == null && isEmpty);
			_exitButton.layoutText();
		}

		// Redraw the buttons if required.
		repaint();
	}

	/**
	 * Handle a left soft-key being pressed. This is either the OK button once
	 * there is text in the text box, or the options button.
	 */
	protected void onLeftSoftKey() {
		// On the error screen there is nothing to confirm, so the left soft-key exits.
		if (_errorText != null) {
			BarCodeDecoder.exitFromDebug();
			return;
		}

		// Nothing happens until doOpen has built the entry field.
		if (_numbers == null)
			return;

		// Options/help.
		if (_optionsButton != null && _optionsButton.isFocused()) {
			super.onLeftSoftKey();

			// Return to the help screen
			BarCodeDecoder.showOptionsFromHelp();
			return;
		}
		// ok-button.
		else if (_okButton != null && _okButton.isFocused()) {
			// The short code is not sent; a coming-soon message is shown.
			subtitle = LanguageTable.decodeString("STR_DLG_SHORT_CODE_COMING_SOON");
			// With the subtitle now set, refreshButtons leaves only back visible.
			refreshButtons();
			closed = false;
			// Makes the next right soft-key act as back, whatever has focus.
			_comingSoonShown = true;
			return;
		}
	}

	/**
	 * Set once the coming-soon message is shown, and cleared on each open.
	 */
	protected boolean _comingSoonShown = false;

	/**
	 * Handle right soft-key presses by canceling the currently rendered screen
	 * and returning to the previous screen.
	 */
	protected void onRightSoftKey() {
		// After any attempt to enter a short code, the right soft-key is always
		// back.
		if (_comingSoonShown) {
			super.onRightSoftKey();
			if (_returnAfterEntry) {
				BarCodeDecoder.showOptionsFromHelp();
				return;
			}
			BarCodeDecoder.showOptionsOrManual();
			return;
		}

		if (_exitButton != null && _exitButton.isFocused()) {
			super.onRightSoftKey();
			BarCodeDecoder.exitFromDebug();
			return;
		}

		if (_optionsButton != null && _optionsButton.isFocused()) {
			super.onRightSoftKey();

			// Return to the help screen
			BarCodeDecoder.showOptionsFromHelp();
			return;
		}

		if (_backButton != null && _backButton.isFocused()) {
			super.onRightSoftKey();

			// Return to the help screen or options menu.
			BarCodeDecoder.showOptionsOrManual();
			return;
		}
		// The right soft-key doubles as delete while clear has focus.
		if (_clearButton != null && _clearButton.isFocused()) {
			onClear();
		}
	}

	/**
	 * Cause the close button to be activated.
	 */
	protected void onEndKey() {
		// The end key leaves regardless of focus or entered text.
		super.onRightSoftKey();

		// Return to the help screen or options menu.
		BarCodeDecoder.showOptionsOrManual();
	}

}
