/*
 * Lists decoded barcode results as one scrollable text with the selected entry highlighted, and
 * offers Use and Back soft keys. showResults formats each ResultParser through formatItem, joins
 * the results with single spaces, and records each entry's length and prefix length. highlightItem
 * turns those two arrays into character offsets for the selection. Up, down, left and right move
 * the selection without wrapping; Use passes the selected index to BarCodeDecoder.showOneResult
 * and Back returns to the scan home screen. The readOnly, optionsOpen and confirmation flags
 * decide which keys are drawn and which presses are obeyed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class ResultsView extends ViewCanvas implements NamedScreen {
    /*
        Results screen
    */
    protected PlainTextLabel useSoftKey = null;
    protected PlainTextLabel backSoftKey = null;

    /**
     * Parallel arrays with one entry per result: the formatted length, and the length of the
     * separator before it (0 for the first, 1 for each after).
     */
    protected int[] itemLengths = null;
    protected int[] prefixLengths = null;

    protected int selectedIndex = 0;

    // flags controlling which soft keys are shown and accepted
    protected boolean optionsOpen = false;
    protected boolean readOnly = false;
    protected boolean confirmingDelete = false;
    protected boolean confirmingDropLast = false;

    public final String getName() {
        return "ResultsView";
    }

    public ResultsView(Display display) {
        super(display);
    }

    /**
     * If any item fails to format, the whole list is dropped: the keys are hidden and false is
     * returned. An index out of range keeps the previous selection, and an empty vector leaves any
     * length arrays from an earlier call in place.
     */
    public synchronized boolean showResults(Vector items, int index) {
        try {
            String listText = "";

            if (items.size() > 0) {
                itemLengths = new int[items.size()];
                prefixLengths = new int[items.size()];
            }

            for (int i = 0; i < items.size(); i++) {
                String text = formatItem((ResultParser) items.elementAt(i));

                if (text == null) {
                    close();
                    return false;
                }

                itemLengths[i] = text.length();

                if (i > 0) {
                    text = " " + text;
                }

                // Always 0 for the first item and 1 for the rest, the leading space.
                prefixLengths[i] = (text.length() - itemLengths[i]);
                listText += text;
            }

            if (index >= 0 && index < items.size()) {
                selectedIndex = index;
            }

            // finish form layout, set selection, etc.
            return displayText(listText);
        } catch (Throwable e) {
            System.out.println("ResultsView.Open: " + e);

            // discard constructed form, etc.
            close();
            return false;
        }
    }

    protected boolean displayText(String text) {
        try {
            // Margins are 1/32 of the content size; for 240 by 320 content, w is 7 and h is 10, so
            // the message sits at contentX+7, contentY+20 with a size of 226 by 280.
            int w = getContentWidth() >> 5;
            int h = getContentHeight() >> 5;

            int y = getContentY() + h;

            int displayHeight = (getContentHeight() - (h << 1));

            // display scrollable text
            showScrollableMessage(text);

            // If showScrollableMessage leaves message null, the box is not styled, but the keys
            // are still created.
            if (message != null) {
                message.setBounds(getContentX() + w, y + h, getContentWidth() - (w << 1), displayHeight - (h << 1));
                message.setAnchor(0);

                message.setTextColor(0xFFFFFF);
                message.setBackgroundColor(0xFFFFFF);

                message.setWordWrap(true);
                message.layoutText();
            }

            // Keys are created anew on every call and replace any from an earlier list.
            backSoftKey = createButton("STR_MENU_BACK");
            useSoftKey = createButton("STR_MENU_USE");

            // A null text has nothing to select, so the Use key is hidden instead of an item being
            // highlighted.
            if (text == null)
            {
                useSoftKey.setVisible(false); // hide "Use" button
                useSoftKey.layoutText();
            } else {
                highlightItem();
            }

            // refresh screen
            repaint();

            return true;
        } catch (Throwable e) {
            System.out.println("ResultsView.Open: " + e);

            // discard constructed form, etc.
            close();
            return false;
        }
    }

    /**
     * Only hides the soft keys and repaints; the list text and selection stay as they are, so
     * showResults can be called again.
     */
    public void close() {
        if (backSoftKey != null) {
            backSoftKey.setVisible(false);
            backSoftKey.layoutText();
        }

        if (useSoftKey != null) {
            useSoftKey.setVisible(false);
            useSoftKey.layoutText();
        }

        repaint();
    }

    /**
     * Chooses a label and a value by the type tag that toString returns, then casts to the
     * matching class. In compact mode only the value is kept, mostly a summary field; otherwise
     * label and value are joined as name: value. An unknown tag leaves value null, and in compact
     * mode new String(null) then throws, so the method returns null and the caller drops the list.
     */
    protected String formatItem(ResultParser item) {
        try {
            String name = null;
            String value = null;

            String type = item.toString();

            if (type.equals("BinBarCode"))
            {
                name = LanguageTable.decodeString("STR_ITEM_SHORT_CODE");
                value = ((BinBarCode) item).data;
            } else if (type.equals("TextBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_TEXT");
                value = ((TextBarCode) item).text;
            } else if (type.equals("NumberBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_NUMBER");

                if (isCompact()) {
                    value = ((NumberBarCode) item).summary;
                } else {
                    value = ((NumberBarCode) item).number;
                }
            } else if (type.equals("SMSBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_SMS");

                if (isCompact()) {
                    value = ((SmsBarCode) item).summary;
                } else {
                    value = LanguageTable.decodeString("STR_DLG_TO") + ": " + ((SmsBarCode) item).recipient + "\n" +
                        LanguageTable.decodeString("STR_DLG_MESSAGE") + ": " + ((SmsBarCode) item).body;
                }
            } else if (type.equals("ContactBarCode")) {
                if (isCompact()) {
                    name = LanguageTable.decodeString("STR_ITEM_CONTACT_INFO");
                    value = ((ContactBarCode) item).summary;
                } else {
                    name = LanguageTable.decodeString("STR_ITEM_CONTACT_INFO");
                    value = ((ContactBarCode) item).name;

                    // Each optional contact field goes on its own line, and only when it is not
                    // empty.
                    if (((ContactBarCode) item).phone.length() > 0) {
                        value += "\n" + LanguageTable.decodeString("STR_DLG_TEL") + ": " + ((ContactBarCode) item).phone;
                    }

                    if (((ContactBarCode) item).email.length() > 0) {
                        value += "\n" + LanguageTable.decodeString("STR_DLG_EMAIL") + ": " + ((ContactBarCode) item).email;
                    }

                    if (((ContactBarCode) item).other.length() > 0) {
                        value += "\n" + LanguageTable.decodeString("STR_DLG_OTHER") + ": " + ((ContactBarCode) item).other;
                    }

                    if (((ContactBarCode) item).url.length() > 0) {
                        value += "\n" + LanguageTable.decodeString("STR_DLG_URL") + ": " + ((ContactBarCode) item).url;
                    }
                }
            } else if (type.equals("EmailBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_EMAIL");

                if (isCompact()) {
                    value = ((EmailBarCode) item).summary;
                } else {
                    value = ((EmailBarCode) item).email;
                }
            } else if (type.equals("URLBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_URL");

                if (isCompact()) {
                    value = ((BarCodeUrl) item).summary;
                } else
                {
                    if (((BarCodeUrl) item).title.length() > 0) {
                        value = ((BarCodeUrl) item).title + "\n" + ((BarCodeUrl) item).url;
                    } else {
                        value = ((BarCodeUrl) item).url;
                    }
                }
            } else if (type.equals("ShortCodeBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_SHORT_CODE");

                if (isCompact()) {
                    value = ((ShortCodeBarCode) item).summary;
                } else {
                    value = ((ShortCodeBarCode) item).code;
                }
            } else if (type.equals("DirectURLBarCode")) {
                name = LanguageTable.decodeString("STR_ITEM_DIRECT_URL");

                if (isCompact()) {
                    value = ((DirectURLBarCode) item).summary;
                } else {
                    value = Executer.formatDirectUrl(((DirectURLBarCode) item).host, ((DirectURLBarCode) item).path);
                }
            }

            // format as 'field: value'
            String text = null;

            if (isCompact()) // text field only
            {
                text = new String(value);
            } else {
                text = new String(name + ": " + value);
            }

            return TextLabel.normalizeNewlines(text);
        } catch (Throwable e) {
            System.out.println("ResultsView.Add: " + e);

            // discard unparsed item and other items in the list
            return null;
        }
    }

    /**
     * Back is hidden while the view is read-only with options open and during either confirmation;
     * Use is drawn only when the view is not read-only.
     */
    public void paint(Graphics g) {
        super.paint(g); // paint message textbox

        // paint enabled buttons
        if (backSoftKey != null &&
            (!readOnly || (readOnly && !optionsOpen)) &&
            !confirmingDelete && !confirmingDropLast) {
            backSoftKey.paint(g);
        }

        if (useSoftKey != null && !readOnly) {
            useSoftKey.paint(g);
        }
    }

    /**
     * Obeyed only while Use is visible and the view is either editable or has options open; a
     * selection of -1 gets nothing beyond the superclass handling.
     */
    protected void onLeftSoftKey() {
        if (useSoftKey.isVisible() && (!readOnly || (readOnly && optionsOpen))) {
            super.onLeftSoftKey();

            if (selectedIndex != -1) {
                close();
                // The keys are hidden before control passes to showOneResult with the selected
                // index.
                BarCodeDecoder.showOneResult(selectedIndex);
            }
        }
    }

    /**
     * Ignored while the view is read-only with options open, the same condition that hides Back in
     * paint.
     */
    protected void onRightSoftKey() {
        if (!readOnly || (readOnly && !optionsOpen)) {
            super.onRightSoftKey();
            BarCodeDecoder.showScanHome();
        }
    }

    protected void onEndKey() {
        onRightSoftKey();
    }

    protected void highlightItem() {
        // highlight selected (current) item
        if (itemLengths == null || message == null || selectedIndex < 0 || selectedIndex >= itemLengths.length) {
            return;
        }

        int position = 0;

        // Each earlier entry adds its text plus its prefix; for results abc, de and f the text is
        // "abc de f", selecting index 2 gives position 6, and adding the one-space prefix selects
        // offsets 7 to 8.
        for (int i = 0; i < selectedIndex; i++) // figure out selection start position
        {
            position += itemLengths[i] + prefixLengths[i];
        }

        message.setSelection(position + prefixLengths[selectedIndex], position + itemLengths[selectedIndex] + prefixLengths[selectedIndex], 0xFFFFFF);
        message.ensureSelectionVisible();
    }

    protected void onDown() { // select next
        // Stops at the last entry, with no wrap-around.
        if (itemLengths == null || message == null || selectedIndex < 0 || selectedIndex >= itemLengths.length - 1) {
            return;
        }

        selectedIndex++;
        highlightItem();
        repaint();
    }

    protected void onUp() { // select prev
        // Stops at the first entry, with no wrap-around.
        if (itemLengths == null || message == null || selectedIndex <= 0 || selectedIndex >= itemLengths.length) {
            return;
        }

        selectedIndex--;

        highlightItem();
        repaint();
    }

    //! The entry of a history or favourites list that holds a line: the lines run over the entries' results
    protected static int entryOf(int[] entrySizes, int line) {
        int entry = 0;
        while (line >= entrySizes[entry])
            line -= entrySizes[entry++];
        return entry;
    }

    protected void onRight() { // select next
        onDown();

    }

    protected void onLeft() { // select prev
        onUp();
    }

    /**
     * Fixed to true here, so formatItem shows values without labels unless a subclass overrides
     * this method.
     */
    protected boolean isCompact() {
        return true;
    }
}
