/*
 * Shows the scan history as one scrolling text and maps the highlighted line back to a group and
 * entry, with an options menu for adding the entry to favourites or deleting it. loadResults joins
 * the groups into that text and fills per-entry length tables, which the key handlers later use to
 * turn the flat selectedIndex into positions. The flags confirmingDelete, confirmingDropLast and
 * optionsOpen, together with subtitle, form a small state machine. Each key handler checks these
 * flags in a fixed order before it falls back to list navigation, and paint uses them to choose
 * which buttons to draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class HistoryResultsView extends ResultsView {
    /**
     * Entry count of each group, in group order; onDown, onUp and onSelect use it to convert the
     * flat selectedIndex.
     */
    protected int[] segmentLengths = null;
    /**
     * Set when loadResults built no text; it blocks onSelect and onLeftSoftKey and makes paint
     * draw the no-history message.
     */
    protected boolean empty = false;
    protected PlainTextLabel optionsButton = null;
    protected PlainTextLabel cancelButton = null;
    protected PlainTextLabel deleteButton = null;
    protected PlainTextLabel okButton = null;
    protected SoftKeyBar menu;
    //! Off in the share list (ShareHistoryView)
    protected boolean selectionEnabled = true;

    public HistoryResultsView(Display display) {
        super(display);
        String[] items = new String[2];
        items[0] = LanguageTable.decodeString("STR_OPTIONS_ADD_TO_FAVOURITES");
        items[1] = LanguageTable.decodeString("STR_OPTIONS_DELETE_FROM_HISTORY");
        this.menu = new SoftKeyBar(items, this);
        this.readOnly = true;
    }

    /**
     * Returns false, after close, if any entry fails to format or anything throws; groupIndex and
     * itemIndex pick the entry to preselect.
     */
    public synchronized boolean loadResults(Vector groups, int groupIndex, int itemIndex) {
        try {
            this.subtitle = null;
            // In share mode the buttons are never created, so they stay null and paint draws none
            // of them.
            if (!BarCodeDecoder.shareMode) {
                this.optionsButton = createButton("STR_OPTIONS_OPTIONS");
                this.optionsButton.layoutText();
                this.cancelButton = createButton("STR_MENU_CANCEL");
                this.cancelButton.layoutText();
                this.deleteButton = createButton("STR_DLG_DELETE");
                this.deleteButton.layoutText();
                this.okButton = createButton("STR_MENU_OK");
                this.okButton.layoutText();
            }
            String text = "";
            if (groups.size() > 0) {
                // itemLengths and prefixLengths are flat arrays with one slot per entry across all
                // groups, so n below indexes them in group-then-entry order.
                this.segmentLengths = new int[groups.size()];
                int total = 0;
                for (int i = 0; i < groups.size(); i++) {
                    int size = ((Vector) groups.elementAt(i)).size();
                    this.segmentLengths[i] = size;
                    total += size;
                }
                this.itemLengths = new int[total];
                this.prefixLengths = new int[total];
                // A negative groupIndex is sent to the decoder as 0.
                BarCodeDecoder.selectHistory(groupIndex >= 0 ? groupIndex : 0);
            }
            int n = 0;
            for (int i = 0; i < groups.size(); i++) {
                Vector group = (Vector) groups.elementAt(i);
                for (int j = 0; j < group.size(); j++) {
                    String line;
                    // One entry that cannot be formatted aborts the whole load.
                    if ((line = formatItem((ResultParser) group.elementAt(j))) == null) {
                        close();
                        return false;
                    }
                    // Each group's first entry gets its 1-based group number, e.g. "2. ", and
                    // itemLengths counts that prefix.
                    if (j == 0)
                        line = new StringBuffer().append(Integer.toString(i + 1)).append(". ").append(line).toString();
                    this.itemLengths[n] = line.length();
                    // The first entry of the first group has no leading line break
                    if (j == 0) {
                        if (i > 0) {
                            line = new StringBuffer().append("\n\n").append(line).toString();
                        }
                    } else line = new StringBuffer().append("\n").append(line).toString();
                    if ((i == groupIndex) && (j == itemIndex))
                        this.selectedIndex = n;
                    // Records the line breaks added in front: 0 for the very first entry, 2 at the
                    // start of each later group, and 1 otherwise.
                    this.prefixLengths[n] = (line.length() - this.itemLengths[n]);
                    n++;
                    text = new StringBuffer().append(text).append(line).toString();
                }
            }
            if (text.length() == 0) {
                text = null;
                this.empty = true;
            }
            boolean shown = displayText(text);
            if (!shown)
                return shown;
            if (this.message != null) {
                this.message.setMarksEnabled(true);
                this.message.setMarkOffset(getContentX() - getMarginX(), getContentWidth() + 2 * getMarginX());
            }
            // With fewer than two entries there is no boundary to mark.
            if ((this.itemLengths == null) || (this.itemLengths.length <= 1))
                return shown;
            // Character offsets where each entry ends, excluding the last; e.g. itemLengths
            // {5,4,6} and prefixLengths {0,1,2} give marks {5,10}.
            int[] marks = new int[this.itemLengths.length - 1];
            int offset = 0;
            for (int k = 0; k < this.itemLengths.length - 1; k++) {
                marks[k] = (offset + this.itemLengths[k] + this.prefixLengths[k]);
                offset += this.itemLengths[k] + this.prefixLengths[k];
            }
            this.message.setMarkedLines(marks);
            return shown;
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("HistoryResultsView.Open: ").append(e).toString());
            close();
        }
        return false;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.empty)
            paintMessage(LanguageTable.decodeString("STR_ERROR_NO_DETECTED_BARCODE_HISTORY"), g);
        // The Options button shows only when no menu or confirmation is open, and Cancel shows
        // whenever one is. Delete shows only while a delete waits for confirmation, and OK only
        // while the full-favourites prompt waits.
        if ((this.optionsButton != null) && (!this.optionsOpen) && (!this.confirmingDelete) && (!this.confirmingDropLast))
            this.optionsButton.paint(g);
        if ((this.cancelButton != null) && ((this.optionsOpen) || (this.confirmingDelete) || (this.confirmingDropLast)))
            this.cancelButton.paint(g);
        if ((this.deleteButton != null) && (this.confirmingDelete))
            this.deleteButton.paint(g);
        if ((this.okButton != null) && (!this.confirmingDelete) && (this.confirmingDropLast))
            this.okButton.paint(g);
        if ((this.menu != null) && (this.menu.isVisible()))
            this.menu.paint(g);
        if (this.subtitle != null)
            paintMessage(this.subtitle, g);
    }

    /**
     * First a subtitle is dismissed, unless a confirmation is showing. Then any pending
     * confirmation swallows the key, and an open menu moves its own selection. Only after these
     * does the list move, and it reports the new group to the decoder.
     */
    protected void onDown() {
        if ((this.subtitle != null) && (!this.confirmingDelete) && (!this.confirmingDropLast)) {
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.confirmingDelete)
            return;
        if (this.confirmingDropLast)
            return;
        if (this.menu.isVisible()) {
            this.menu.selectPrevious();
            return;
        }
        super.onDown();
        // Passes to selectHistory the value entryOf derives from segmentLengths and the new flat
        // selectedIndex.
        if (!this.empty)
            BarCodeDecoder.selectHistory(entryOf(this.segmentLengths, this.selectedIndex));
    }

    /**
     * Mirrors onDown, with the menu moving through selectNext instead.
     */
    protected void onUp() {
        if ((this.subtitle != null) && (!this.confirmingDelete) && (!this.confirmingDropLast)) {
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.confirmingDelete)
            return;
        if (this.confirmingDropLast)
            return;
        if (this.menu.isVisible()) {
            this.menu.selectNext();
            return;
        }
        super.onUp();
        if (!this.empty)
            BarCodeDecoder.selectHistory(entryOf(this.segmentLengths, this.selectedIndex));
    }

    protected void onSelect() {
        if (this.empty)
            return;
        // Select confirms a pending delete.
        if (this.confirmingDelete) {
            this.confirmingDelete = false;
            this.menu.setVisible(false);
            this.subtitle = null;
            BarCodeDecoder.deleteHistoryEntry();
            repaint();
            return;
        }
        // Select also confirms the prompt raised when the favourites count has reached
        // getFavouritesSize, and then adds the favourite.
        if (this.confirmingDropLast) {
            this.confirmingDropLast = false;
            this.menu.setVisible(false);
            BarCodeDecoder.addFavourite();
            this.subtitle = LanguageTable.decodeString("STR_DLG_FAVOURITE_ADDED");
            repaint();
            return;
        }
        if (this.menu.isVisible()) {
            if (this.subtitle != null)
                this.subtitle = null;
            this.optionsOpen = false;
            this.message.scrollable = true;
            this.menu.setVisible(this.optionsOpen);
            // Menu item 0 is add to favourites and item 1 is delete, following the constructor's
            // item order.
            if (this.menu.getSelectedIndex() == 0) {
                int size = BarCodeDecoder.getFavouritesSize();
                // When the favourites list is full, the user is asked first; otherwise the entry
                // is added at once.
                if (BarCodeDecoder.getFavouritesCount() == size) {
                    this.confirmingDropLast = true;
                    this.subtitle = LanguageTable.decodeString("STR_DLG_DELETE_LAST_FAVOURITE");
                    this.menu.setVisible(false);
                } else {
                    BarCodeDecoder.addFavourite();
                    this.subtitle = LanguageTable.decodeString("STR_DLG_FAVOURITE_ADDED");
                    this.menu.setVisible(false);
                }
            } else {
                this.subtitle = BarCodeDecoder.confirmDeleteMessage("history");
                this.confirmingDelete = true;
            }
            repaint();
            return;
        }
        if (this.subtitle != null) {
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.selectedIndex == -1)
            return;
        close();
        // Subtracts group sizes until the flat index falls inside a group; e.g. segmentLengths
        // {3,2} with selectedIndex 4 gives group 1, entry 1.
        int base = 0;
        int entry = 0;
        while (entry < this.segmentLengths.length) {
            int entrySize = this.segmentLengths[entry];
            if (this.selectedIndex < base + entrySize)
                break;
            base += entrySize;
            entry++;
        }
        BarCodeDecoder.showOneHistory(entry, this.selectedIndex - base);
    }

    /**
     * Confirms a pending delete or add in the same way as onSelect. Otherwise it opens the options
     * menu, unless the list is empty, share mode is on or the menu is already open.
     */
    protected void onLeftSoftKey() {
        if (this.confirmingDelete) {
            this.confirmingDelete = false;
            this.menu.setVisible(false);
            this.subtitle = null;
            BarCodeDecoder.deleteHistoryEntry();
            repaint();
            return;
        }
        if (this.confirmingDropLast) {
            this.confirmingDropLast = false;
            this.menu.setVisible(false);
            this.subtitle = LanguageTable.decodeString("STR_DLG_FAVOURITE_ADDED");
            BarCodeDecoder.addFavourite();
            repaint();
            return;
        }
        if (this.subtitle != null) {
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.empty)
            return;
        if (BarCodeDecoder.shareMode)
            return;
        if (this.optionsOpen)
            return;
        this.optionsOpen = true;
        // Scrolling is turned off while the menu is open, so that the up and down keys only move
        // the menu.
        this.message.scrollable = false;
        this.menu.setVisible(this.optionsOpen);
        repaint();
    }

    /**
     * Cancels a pending confirmation without acting, then closes an open menu, then dismisses a
     * subtitle, and only then leaves for the history options.
     */
    protected void onRightSoftKey() {
        if (this.confirmingDelete) {
            this.confirmingDelete = false;
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.confirmingDropLast) {
            this.confirmingDropLast = false;
            this.subtitle = null;
            repaint();
            return;
        }
        if (this.menu.isVisible()) {
            if (this.subtitle != null)
                this.subtitle = null;
            this.optionsOpen = false;
            this.message.scrollable = true;
            this.menu.setVisible(this.optionsOpen);
            repaint();
            return;
        }
        if (this.subtitle != null) {
            this.subtitle = null;
            repaint();
            return;
        }
        super.onRightSoftKey();
        BarCodeDecoder.showOptionsFromMoreHistory();
    }

    protected boolean isCompact() {
        return false;
    }

    protected String getIconName() {
        return "icons/history.png";
    }

    protected boolean hasIconBorder() {
        return false;
    }

    protected boolean hasTitleStrip() {
        return false;
    }

    /**
     * Hides only the Options and Cancel buttons before the base class closes the view.
     */
    public void close() {
        if (this.optionsButton != null) {
            this.optionsButton.setVisible(false);
            this.optionsButton.layoutText();
        }
        if (this.cancelButton != null) {
            this.cancelButton.setVisible(false);
            this.cancelButton.layoutText();
        }
        super.close();
    }
}
