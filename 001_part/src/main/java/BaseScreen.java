import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//! The screen of one result ("OneResultView"): the type icon, the text and
//! a strip with the actions of the result. Select runs the chosen action,
//! left (More) opens the details, right goes back.
public class BaseScreen extends ViewCanvas implements NamedScreen {

	//! The shown result
	protected ResultParser barCode = null;
	//! 0 runs the action of the result, 1 its other action (add contact / dial)
	protected int parameters = 0;
	//! The subclass opens the next screen from the soft keys itself
	protected boolean customSoftKeys = false;
	//! The left soft key, "More"
	protected PlainTextLabel leftButton = null;
	//! The right soft key, "Back"
	protected PlainTextLabel backButton = null;
	//! Strip behind the action buttons
	protected TextSprite commandStrip = null;
	//! The action buttons
	protected ItemSelector selector = null;
	//! The action chosen last
	protected int savedIndex = 0;
	//! Type icon
	protected TextSprite resultIcon = null;
	//! An action is running
	protected boolean busy = false;
	//! Run the action once the result sound is over (scan in one-action mode)
	protected boolean autoAction = false;

	//! Name of this screen
	public String getName() {
		return "OneResultView";
	}

	//! Constructor
	public BaseScreen(Display display) {
		super(display);
	}

	//! Show a result
	//! @param barCode the result
	//! @param scanned true when it comes from a scan or the manual entry, false from history or favourites
	public synchronized boolean showResult(ResultParser barCode, boolean scanned) {
		try {
			this.barCode = barCode;
			subtitle = null;
			closed = false;
			busy = false;
			autoAction = scanned;
			parameters = 0;

			// Types are told apart by the name toString returns, compared as strings.
			String type = barCode.toString();
			String text = barCode.summary;
			String iconName = "icons/decode_web.png";
			String[] commands = new String[] { Executer.getTypeLabel(type) };
			// Text, binary and email results get no action strip; a missing summary falls back to
			// the raw text.
			if (type.equals("BinBarCode") || type.equals("TextBarCode") || type.equals("EmailBarCode")) {
				if (text == null)
					text = barCode.text;
				iconName = "icons/decode_text.png";
				commands = null;
			} else if (type.equals("NumberBarCode")) {
				iconName = "icons/decode_phone.png";
				// Phone numbers and contacts get a second action, each the other's type action, so
				// parameters 1 picks it.
				commands = new String[] { commands[0], Executer.getTypeLabel("ContactBarCode") };
			} else if (type.equals("ContactBarCode")) {
				iconName = "icons/decode_contact.png";
				commands = new String[] { commands[0], Executer.getTypeLabel("NumberBarCode") };
			} else if (type.equals("SMSBarCode")) {
				iconName = "icons/decode_sms.png";
			}

			leftButton = createButton("STR_MENU_MORE");
			backButton = createButton("STR_MENU_BACK");

			int top = getContentY() + getContentHeight();
			selector = null;
			commandStrip = null;
			if (commands != null) {
				Image strip = loadImage(getScreenSizeClass(this), "command_strip.png", false);
				Image off = loadImage(getScreenSizeClass(this), "button_off.png", false);
				Image on = loadImage(getScreenSizeClass(this), "button_on.png", false);
				// The button area is the strip image height less 3, grown to fit every button: a
				// 43 px strip gives 40, but two 24 px buttons need 48.
				int stripHeight = strip != null ? strip.getHeight() - 3 : 0;
				int buttonHeight = off != null ? off.getHeight() : getItemFont().getHeight() + 4;
				if (stripHeight < commands.length * buttonHeight)
					stripHeight = commands.length * buttonHeight;
				// The text area ends where the strip area begins.
				top -= stripHeight;
				if (strip != null) {
					commandStrip = new TextSprite(strip);
					commandStrip.setBounds(getContentX(), top, getContentWidth(), strip.getHeight());
					commandStrip.setAnchor(7);
					commandStrip.layout();
				}

				// buttons from the bottom up, as in OneShareFavouritesView
				ButtonItem[] list = new ButtonItem[commands.length];
				// Button i sits i+1 button heights above the strip bottom and holds the commands
				// from last to first, so commands[0] ends up on top.
				for (int i = 0; i < commands.length; i++) {
					ButtonItem b = new ButtonItem(commands[commands.length - i - 1], off, on);
					b.setBounds(getContentX(), top + stripHeight - (i + 1) * buttonHeight, getContentWidth(), buttonHeight);
					b.setAnchor(4);
					b.setTextAnchor(4);
					b.setFont(getSmallFont());
					b.setLabelFont(getItemFont());
					b.setMode(0xFFFFFF);
					b.setDisabledColor(0x7F7F7F);
					b.layout();
					list[i] = b;
				}
				selector = new ItemSelector(list);
				// Starts on the top button, the main action.
				selector.setSelectedIndex(commands.length - 1);
				selector.layout();
			}

			resultIcon = null;
			int textTop = getContentY();
			Image icon = loadImage(getScreenSizeClass(this), iconName, true);
			if (icon != null) {
				resultIcon = new TextSprite(icon);
				resultIcon.setBounds(getContentX(), textTop, getContentWidth(), icon.getHeight());
				resultIcon.setAnchor(1);
				resultIcon.layout();
				// The text begins below the icon.
				textTop += icon.getHeight();
			}

			showMessage(text);
			if (message != null) {
				message.setBounds(getContentX(), textTop, getContentWidth(), top - textTop);
				message.setAnchor(4);
				addScrollArrows();
			}

			repaint();
			return true;
		} catch (Throwable t) {
			System.out.println("OneResultView.Open: " + t);
			close();
			return false;
		}
	}

	//! The result sound is over: in one-action mode a scanned result runs its action
	public void resetAfterSound() {
		// Runs at most once per shown result; the flag is cleared either way.
		if (autoAction && BarCodeDecoder.isOneActionAndClose()) {
			autoAction = false;
			runAction();
		}
		autoAction = false;
	}

	//! Run the chosen action on its own thread
	protected void runAction() {
		if (busy || barCode == null || selector == null)
			return;
		// Maps the bottom-up selector index back to the command index: with two buttons, the top
		// one (index 1) gives 0.
		savedIndex = selector.getCount() - selector.getSelectedIndex() - 1;
		parameters = savedIndex;
		// Set before the thread starts so a second select cannot start another.
		busy = true;
		new OneResultsLoaderThread(this, this).start();
	}

	//! The action is done
	public void onExecuteResult(boolean result) {
		busy = false;
		// Only SMS results show an outcome; others just clear busy.
		if (barCode != null && barCode.toString().equals("SMSBarCode"))
			subtitle = LanguageTable.decodeString(result ? "STR_DLG_SMS_SENT" : "STR_ERROR_CAN_NOT_SEND_SMS");
		closed = false;
		repaint();
	}

	public void close() {
		if (leftButton != null) {
			leftButton.setVisible(false);
			leftButton.layoutText();
		}
		if (backButton != null) {
			backButton.setVisible(false);
			backButton.layoutText();
		}
		super.close();
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (resultIcon != null)
			resultIcon.paint(g);
		if (commandStrip != null)
			commandStrip.paint(g);
		if (selector != null)
			selector.paint(g);
		if (leftButton != null)
			leftButton.paint(g);
		if (backButton != null)
			backButton.paint(g);
		if (subtitle != null)
			paintMessage(subtitle, g);
	}

	protected void onSelect() {
		if (busy)
			return;
		// With an outcome shown, the first select only dismisses it.
		if (subtitle != null) {
			subtitle = null;
			repaint();
			return;
		}
		runAction();
	}

	protected void onLeftSoftKey() {
		if (busy || leftButton == null || !leftButton.isVisible())
			return;
		super.onLeftSoftKey();
		// With customSoftKeys set, the subclass opens the next screen itself.
		if (!customSoftKeys)
			BarCodeDecoder.showOneMoreResult();
	}

	protected void onRightSoftKey() {
		if (busy)
			return;
		super.onRightSoftKey();
		if (!customSoftKeys)
			BarCodeDecoder.showResultsOrScan();
	}

	/**
	 * End acts as Back.
	 */
	protected void onEndKey() {
		onRightSoftKey();
	}

	protected void onUp() {
		// Up selects the next index, which is the button above; at the top the canvas handles the
		// key.
		if (selector != null && selector.selectNext()) {
			selector.layout();
			repaint();
			return;
		}
		super.onUp();
	}

	protected void onDown() {
		if (selector != null && selector.selectPrevious()) {
			selector.layout();
			repaint();
			return;
		}
		super.onDown();
	}

	protected boolean hasTitleStrip() {
		return false;
	}
}
