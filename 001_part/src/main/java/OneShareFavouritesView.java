/*
 * Shows one favourite barcode's content with a single share command and sends that content by SMS
 * to a phone number the user types. openBarCode picks the shown text, the text to send and an icon
 * by the barcode's type name, then lays out the command strip, the button selector, the icon and
 * the message. Selecting the command swaps the display to a phone-number TextBox. commandAction
 * reads the number, closes the view and hands the number to a ShareFavouritesSaveThread.
 * showSmsResult paints an outcome subtitle over the screen, and the next select either leaves for
 * the options list or reopens the same barcode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class OneShareFavouritesView extends OneFavouriteView implements CommandListener {

	/**
	 * Kept so the screen can switch between this canvas and the phone-number TextBox and back
	 * again.
	 */
	protected Display display = null;
	/**
	 * Created fresh on each select of the share command and set back to null by close.
	 */
	protected TextBox phoneBox = null;
	final Command okCommand = new Command(LanguageTable
			.decodeString("STR_MENU_OK"), Command.OK, 1);
	final Command backCommand = new Command(LanguageTable
			.decodeString("STR_MENU_BACK"), Command.BACK, 1);
	/**
	 * The text handed on for sending; it matches the shown text except for short codes, where the
	 * code itself is sent while a fixed message is shown.
	 */
	private String shareText = null;

	/**
	 * Set by a successful result; openBarCode does not clear it, so once it is set, every later
	 * result select goes to the options list.
	 */
	private boolean smsSent = false;

	public String getName() {
		return "OneShareFavouritesView";
	}

	public OneShareFavouritesView(Display display) {
		super(display);
		this.display = display;
	}

	protected TextSprite iconSprite = null;

	/**
	 * Returns false after calling close when the type is not recognised or when any step throws;
	 * on success the screen is laid out and repainted.
	 */
	public synchronized boolean openBarCode(ResultParser barCode,
			final boolean s60) {

		try {
			this.barCode = barCode;
			subtitle = null;
			shareText = null;
			this.closed = false;

			String text = null;
			String commands[] = new String[] { LanguageTable
					.decodeString("STR_MENU_SHARE_ACTION") };

			String iconFileName = null;

			// The branch is chosen by the barcode's toString value, and the matching subclass cast
			// depends on that name.
			final String type = barCode.toString();

			if (type.equals("BinBarCode")) {
				text = ((BinBarCode) barCode).data;
				iconFileName = "icons/share_text.png";
			} else if (type.equals("TextBarCode")) {
				text = ((TextBarCode) barCode).content;
				iconFileName = "icons/share_text.png";
			} else if (type.equals("NumberBarCode")) {
				text = ((NumberBarCode) barCode).number;
				iconFileName = "icons/share_phone.png";
			} else if (type.equals("SMSBarCode")) {
				// For example, recipient "123" with body "hi" gives the localised "To" label, then
				// ": 123", a newline, and "hi".
				text = LanguageTable.decodeString("STR_DLG_TO") + ": "
						+ ((SmsBarCode) barCode).recipient + "\n"
						+ ((SmsBarCode) barCode).body;
				iconFileName = "icons/share_sms.png";
			} else if (type.equals("ContactBarCode")) {
				// The name line is always present; phone, email, other and url each add a labelled
				// line only when they are non-empty.
				text = LanguageTable.decodeString("STR_ITEM_CONTACT_INFO")
						+ ": " + ((ContactBarCode) barCode).name;
				if (((ContactBarCode) barCode).phone.length() > 0) {
					text += "\n" + LanguageTable.decodeString("STR_DLG_TEL")
							+ ": " + ((ContactBarCode) barCode).phone;
				}
				if (((ContactBarCode) barCode).email.length() > 0) {
					text += "\n" + LanguageTable.decodeString("STR_DLG_EMAIL")
							+ ": " + ((ContactBarCode) barCode).email;
				}
				if (((ContactBarCode) barCode).other.length() > 0) {
					text += "\n" + LanguageTable.decodeString("STR_DLG_OTHER")
							+ ": " + ((ContactBarCode) barCode).other;
				}
				if (((ContactBarCode) barCode).url.length() > 0) {
					text += "\n" + LanguageTable.decodeString("STR_DLG_URL")
							+ ": " + ((ContactBarCode) barCode).url;
				}
				iconFileName = "icons/share_contact.png";
			} else if (type.equals("EmailBarCode")) {
				// No icon file name is set for email, so iconFileName is still null when the icon
				// is loaded.
				text = ((EmailBarCode) barCode).email;
			} else if (type.equals("URLBarCode")) {
				// An empty title falls back to the raw url for display.
				text = ((BarCodeUrl) barCode).title;
				if (text.length() == 0)
					text = ((BarCodeUrl) barCode).url;
				iconFileName = "icons/share_link.png";
			} else if (type.equals("ShortCodeBarCode")) {
				text = LanguageTable.decodeString("STR_DLG_GOING_ONLINE");
				shareText = ((ShortCodeBarCode) barCode).code;
				iconFileName = "icons/share_link.png";
			} else if (type.equals("DirectURLBarCode")) {
				text = Executer.formatDirectUrl(((DirectURLBarCode) barCode).host,
						((DirectURLBarCode) barCode).path);
				iconFileName = "icons/share_link.png";

			} else {
				close();
				return false;
			}

			if (shareText == null)
				shareText = text;

			int top = getContentHeight();

			if (commands != null && commands.length > 0) {
				String stripName = "command_strip.png";
				int stripHeight = 0;

				Image img = loadImage(getScreenSizeClass(this), stripName,
						false);
				if (img != null) {
					// The strip's bottom edge sits 3 pixels below the content bottom; with content
					// y 20, height 280 and a 50-pixel image, stripTop is 20 + 280 - 50 + 3 = 253.
					int stripTop = getContentY() + getContentHeight() - img.getHeight() + 3;

					commandStrip = new TextSprite(img);
					commandStrip.setBounds(getContentX(), stripTop, getContentWidth(), img
							.getHeight());
					commandStrip.setAnchor(7);
					commandStrip.layout();

					// The same 3-pixel overlap is removed, so stripHeight is the part of the strip
					// that lies inside the content area.
					stripHeight = commandStrip.getHeightCopy() - 3;
				}

				Image offImage = loadImage(getScreenSizeClass(this),
						"button_off.png", false);
				Image onImage = loadImage(getScreenSizeClass(this),
						"button_on.png", false);

				// Create command buttons
				ButtonItem list[] = new ButtonItem[commands.length];

				for (int i = 0; i < commands.length; i++) {
					// Buttons are built in reverse, so list[i] holds commands[length - 1 - i];
					// savedIndex in commandAction undoes this reversal.
					ButtonItem b = new ButtonItem(commands[commands.length - i
							- 1], offImage, onImage);

					int by;
					if (stripHeight > 0 && offImage != null) {
						int spacing = (stripHeight - commands.length
								* offImage.getHeight())
								/ commands.length;
						int step = offImage.getHeight() + (spacing / 4);

						by = getContentY() + getContentHeight() - stripHeight / 2
								+ (2 * i - (commands.length - 1)) * step / 2;

						b.setBounds(25, 230, getContentWidth()
								- 0, offImage.getHeight());
						b.setAnchor(0);
					} else {
						b.setBounds(25, 230, getContentWidth()
								- 0, top - 0);
						b.setAnchor(0);
					}

					b.setTextAnchor(4);
					b.setWidth(getWidth());
					b.setHeight(getHeight());
					b.setMode(0);
					b.setTextColor(0);
					b.setDisabledColor(0);
					b.layout();

					// top follows each button's laid-out y relative to the content top until a
					// strip overrides it.
					int y = b.getYCopy();
					top = y - getContentY();

					list[i] = b;
				}

				selector = new ItemSelector(list);
				// The last list slot holds commands[0], so the first command starts selected.
				selector.setSelectedIndex(commands.length - 1);
				selector.layout();

				// When a strip exists, content above it ends at the strip's top edge, whatever the
				// buttons set.
				if (stripHeight > 0)
					top = getContentY() + getContentHeight() - stripHeight;
			}

			Image icon = loadImage(getScreenSizeClass(this), iconFileName, true);
			if (icon != null) {
				int iconTop = top;

				iconSprite = new TextSprite(icon);
				// Anchor 4 falls to TextSprite's default case, which centres the icon in this
				// fixed 110 by 80 box.
				iconSprite.setBounds(65, 48,
						110, 80);
				iconSprite.setAnchor(4);
				iconSprite.layout();
			}

			if (commands == null || commands.length == 0)
				top = getContentY() + getContentHeight();

			int titleTop = getContentY() + 0;
			int titleHeight = top - titleTop - 0;

			// Adjust title top if there is an icon sprite
			if (iconSprite != null) {
				// With an icon, the message starts below the icon's drawn bottom edge instead of
				// at the content top.
				titleTop = iconSprite.getYCopy() + iconSprite.getHeightCopy();
				titleHeight = top - titleTop;
			}

			// Message view
			message = null;
			if (text != null) {
				// Show some text
				showMessage(text);

				message.setBounds(getContentX()
						+ 0, titleTop, getContentWidth() - 0,
						titleHeight);

				// The message is placed between titleTop and top, truncated to fit, and kept
				// hidden.
				message.setVisible(false);
				message.setTruncate(true);
				message.setShadowColor(0);
				// commands always holds exactly one entry here, so this passes false and the
				// shadow stays off.
				message
						.setShadowEnabled((commands == null || commands.length == 0));
				message.setAnchor(4);

				addScrollArrows();
			}

			backButton = createButton("STR_MENU_BACK");

			this.repaint();

			return true;
		} catch (Throwable t) {
			System.out.println("OneShareFavouritesView.Open: " + t);

			this.close();
			return false;
		}
	}

	public void close() {
		// Undoes the switch out of full-screen mode that onSelect makes before showing the phone
		// box.
		this.setFullScreenMode(true);

		phoneBox = null;

		if (backButton != null) {
			backButton.setVisible(false);
			backButton.layoutText();
		}

		if (selector != null) {
			selector.setFocused(false);
			selector.layout();
		}

		if (iconSprite != null) {
			iconSprite.setVisible(false);
			iconSprite.layout();
		}

		super.close();
	}
	/**
	 * The icon and, when a send result exists, the subtitle are painted over what the base class
	 * draws.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		if (iconSprite != null)
			iconSprite.paint(g);

		// Overwrite message
		if (subtitle != null)
			paintMessage(subtitle, g);
	}

	protected void onLeftSoftKey() {
		super.onLeftSoftKey();
	}

	protected void onRightSoftKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showOptionsFromFavouriteList();
	}

	/**
	 * The end key does the same as the right soft key and leaves for the options list.
	 */
	protected void onEndKey() {
		super.onRightSoftKey();
		BarCodeDecoder.showOptionsFromFavouriteList();
	}

	protected void onSelect() {
		// A subtitle means a send result is on screen, so select dismisses it instead of starting
		// a new share.
		if (subtitle != null) {
			close();
			if (smsSent) {
				// SMS was sent
				BarCodeDecoder.showOptionsFromFavouriteList();
				return;
			}
			// After a failure the same barcode is laid out again so the user can try once more.
			openBarCode(barCode, false);
			return;
		}

		if (selector != null && !closed) {
			try {

				// If the property value cannot be parsed as an integer, the exception is caught
				// and the failure subtitle is shown.
				int maxPhoneNrLength = Integer
						.valueOf(BarCodeDecoder
								.getProperty("General.MaxPhoneNumberLength"));

				phoneBox = new TextBox(LanguageTable
						.decodeString("STR_TITLE_ENTER_PHONE_NUMBER"),
						null, maxPhoneNrLength, TextField.PHONENUMBER);

				phoneBox.addCommand(okCommand);
				phoneBox.addCommand(backCommand);
				phoneBox.setCommandListener(this);
				this.setFullScreenMode(false);
				display.setCurrent(phoneBox);
			} catch (Throwable t) {
				System.out.println("OneShareFavouritesView.OnLeftButton: " + t);

				showSmsResult(false);
			}
		}
	}

	/**
	 * The display switches back to this canvas first, so both the back and OK paths return to it.
	 */
	public void commandAction(Command c, Displayable s) {
		display.setCurrent(this);
		if (c == backCommand) {
			this.close();
			BarCodeDecoder.showOptionsFromFavouriteList();
			return;
		}
		// The number is read before close, because close sets phoneBox to null.
		String phNo = phoneBox.getString();
		this.close();

		// Converts the selector position back to command order; with one button, selected index 0
		// gives 1 - 0 - 1 = 0.
		savedIndex = (selector.getCount() - selector.getSelectedIndex() - 1);

		try {
			// Sending runs on its own thread with this view and the typed number.
			new ShareFavouritesSaveThread(this, phNo).start();
		} catch (Throwable t) {
			System.out.println("OneShareHistoryView.OnCenter2: " + t);

			showSmsResult(false);
		}
	}

	/**
	 * Sets the outcome subtitle, shows a focusable back button, unfocuses the selector and
	 * repaints, so the next select goes through the subtitle branch of onSelect.
	 */
	protected void showSmsResult(boolean success) {
		@SuppressWarnings("unused")
		int textColor = 0;
		@SuppressWarnings("unused")
		int backgroundColor = 0;

		subtitle = null;

		{
			barCode.toString();

			if (!success) {
				subtitle = LanguageTable.decodeString("STR_ERROR_CAN_NOT_SEND_SMS");

			} else {
				subtitle = LanguageTable.decodeString("STR_DLG_SMS_SENT");
				smsSent = true;
			}

			System.out.println("OneShareFavouritesView.OnResult " + subtitle);
		}

		if (backButton != null) {
			backButton.setVisible(true);
			backButton.setFocusable(true);
			backButton.layoutText();
		}

		if (selector != null) {
			selector.setFocused(false);
			selector.layout();
		}

		this.closed = false;

		this.repaint();
	}

	/**
	 * Static accessor for the text chosen by openBarCode.
	 */
	static String getShareText(OneShareFavouritesView instance) {
		return instance.shareText;
	}
}
