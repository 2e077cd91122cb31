/*
 * Shows favourites as numbered groups in one block of text and handles the soft keys for three
 * states: normal view, open options menu, and a pending delete confirmation. layoutItems builds
 * the text and fills groupSizes, itemLengths and prefixLengths. Those arrays let a flat
 * selectedIndex be mapped back to a group and item, and let the separators be marked. Up/down
 * moves report the new group to BarCodeDecoder.selectFavourite. Delete acts on that selection
 * through BarCodeDecoder.removeFavourite. Select opens one item with showOneFavourite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class FavouritesScreen extends ResultsView
{
    /**
     * Item count of each group. Only set when layoutItems sees a non-empty result set, and needed
     * by onSelect and entryOf to split selectedIndex into group and item.
     */
    protected int[] groupSizes = null;
    /**
     * Set when the laid-out text is empty. paint then shows a no-favourites message, and
     * navigation and selection do nothing.
     */
    protected boolean emptyResult = false;
    protected PlainTextLabel optionsButton = null;
    protected PlainTextLabel cancelButton = null;
    protected PlainTextLabel deleteButton = null;
    /**
     * One-entry options menu whose index 0 is handled by onSelect as delete from favourites.
     */
    protected SoftKeyBar menu;

    public FavouritesScreen(Display display)
    {
        super(display);
        String [] menuItems = { LanguageTable.decodeString("STR_OPTIONS_DELETE_FROM_FAVOURITES") };
        menu = new SoftKeyBar(menuItems, this);
        readOnly = true;
    }

    public synchronized boolean layoutItems(Vector resultSet, int selectGroup, int selectItem)
    {
        try
        {
            subtitle = null;
            emptyResult = false;

            // In share mode no new buttons are built, so the fields keep whatever they held
            // before.
            if (!BarCodeDecoder.shareMode)
            {
                optionsButton = createButton("STR_OPTIONS_OPTIONS");
                optionsButton.layoutText();
                cancelButton = createButton("STR_MENU_CANCEL");
                cancelButton.layoutText();
                deleteButton = createButton("STR_DLG_DELETE");
                deleteButton.layoutText();
            }

            String fullText = "";
            if ((resultSet != null) && (resultSet.size() > 0))
            {
                // Two groups of 3 and 2 items give groupSizes {3, 2} and five slots each in
                // itemLengths and prefixLengths.
                groupSizes = new int[resultSet.size()];
                int nElements = 0;
                for (int i = 0; i < resultSet.size(); i++)
                {
                    groupSizes[i] = ((Vector)resultSet.elementAt(i)).size();
                    nElements += groupSizes[i];
                 }

                itemLengths = new int[nElements];
                prefixLengths = new int[nElements];
                // A negative selectGroup falls back to group 0.
                BarCodeDecoder.selectFavourite(selectGroup >= 0 ? selectGroup : 0);
            }
            int index = 0;
            if(resultSet != null)
            {
                for(int group = 0; group < resultSet.size(); group++)
                {
                    Vector results = (Vector)resultSet.elementAt(group);
                    for(int i = 0; i < results.size(); i++)
                    {
                        ResultParser item = (ResultParser)results.elementAt(i);
                        String buf = formatItem(item);
                        // A single item that cannot be formatted aborts the whole layout: the
                        // screen closes and false is returned.
                        if (buf != null)
                        {
                            if (i == 0)
                            {
                                // Only the first item of a group is numbered, starting from 1,
                                // e.g. "1. ".
                                buf = Integer.toString(1+group) + ". " + buf;
                            }
                            // Length includes the number prefix but not the line breaks added
                            // below.
                            itemLengths[index] = buf.length();
                            if (i == 0)
                            {
                                // the very first item gets no leading line break
                                if (group > 0)
                                {
                                    buf = "\n\n" + buf;
                                }
                            }
                            else
                            {
                                buf = "\n" + buf;
                            }
                            if ((group == selectGroup) && (i == selectItem))
                            {
                                selectedIndex = index;
                            }
                            // Holds the number of line breaks added: 0 for the very first item, 2
                            // for the first item of later groups, 1 for the rest.
                            prefixLengths[index] = buf.length() - itemLengths[index];
                            index++;
                            fullText += buf;
                        }
                        else
                        {
                            close();
                            return false;
                        }
                    }
                }
            }
            if (fullText.length() == 0)
            {
                // An empty text is passed on as null, and emptyResult makes paint show the
                // no-favourites message instead.
                fullText = null;
                emptyResult = true;
            }

            boolean status = displayText(fullText);
            if (status)
            {
                if (message != null)
                {
                    message.setMarksEnabled(true);
                    message.setMarkOffset(getContentX() - getMarginX(),
                                          getContentWidth() + 2 * getMarginX());
                }

                if ((itemLengths != null) && (itemLengths.length > 1))
                {
                    // One mark per boundary, placed at the cumulative character offset where each
                    // item except the last ends. Lengths 5, 4, 6 with prefixes 0, 1, 2 give {5,
                    // 10}.
                    int[] markedLines = new int[itemLengths.length - 1];
                    int lineNum = 0;
                    for (int i = 0; i < itemLengths.length - 1; i++)
                    {
                        markedLines[i] = lineNum + itemLengths[i] + prefixLengths[i];
                        lineNum += itemLengths[i] + prefixLengths[i];
                    }
                    message.setMarkedLines(markedLines);
                }
            }

            return status;
        }
        catch (Throwable e)
        {
            close();
            return false;
        }
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        if (emptyResult)
        {
            paintMessage(LanguageTable.decodeString("STR_ERROR_NO_DETECTED_BARCODE_FAVOURITES"), g);
        }

        // Options shows only in the normal state. Cancel shows while the menu is open or a delete
        // is pending. Delete shows only during confirmation.
        if ((optionsButton != null) && !optionsOpen && !confirmingDelete)
        {
            optionsButton.paint(g);
        }

        if ((cancelButton != null) && (optionsOpen || confirmingDelete))
        {
            cancelButton.paint(g);
        }

        if ((deleteButton != null) && confirmingDelete)
        {
            deleteButton.paint(g);
        }

        if (menu != null && menu.isVisible())
        {
            menu.paint(g);
        }

        // display subtitle message
        if (subtitle != null)
        {
            paintMessage(subtitle, g);
        }
    }

    protected void onRightSoftKey()
    {
        // Handled in priority order: cancel a pending delete, close the menu, dismiss a subtitle,
        // and only then leave the screen.
        if (confirmingDelete)
        {
            // cancel delete
            confirmingDelete = false;
            subtitle = null;
            repaint();
            return;
        }

        if (menu.isVisible())
        {
            // back to normal display
            if (subtitle != null)
            {
                subtitle = null;
            }
            optionsOpen = false;
            // Scrolling, turned off while the menu was open, is restored.
            message.scrollable = true;
            menu.setVisible(optionsOpen);
            repaint();
            return;
        }

        if (subtitle != null)
        {
            subtitle = null;
            repaint();
            return;
        }

        super.onRightSoftKey();
        // After the inherited handling, control returns to the result options.
        BarCodeDecoder.showOptionsFromResult();
    }

    protected void onLeftSoftKey()
    {
        if (confirmingDelete)
        {
            // confirm delete
            confirmingDelete = false;
            menu.setVisible(false);
            subtitle = null;
            // Removes the favourite last passed to selectFavourite, by layout or by navigation.
            BarCodeDecoder.removeFavourite();
            repaint();
            return;
        }

        if (subtitle != null)
        {
            subtitle = null;
            repaint();
            return;
        }

        // No options menu is offered when there is nothing listed or in share mode.
        if (emptyResult || BarCodeDecoder.shareMode)
        {
            // left soft key does nothing
        }
        else
        {
            if (subtitle != null)
            {
                subtitle = null;
            }
            if (!optionsOpen)
            {
                optionsOpen = true;
                // Scrolling is turned off so up/down act on the menu instead of the list.
                message.scrollable = false;
                menu.setVisible(optionsOpen);
                repaint();
            }
        }
    }

    protected void onDown()
    {
        // A subtitle is dismissed first and uses up the key press, unless a confirmation is
        // pending. During a confirmation navigation is ignored.
        if (subtitle != null && !confirmingDelete && !confirmingDropLast)
        {
            subtitle = null;
            repaint();
            return;
        }
        if (!confirmingDelete && !confirmingDropLast)
        {
            if (menu.isVisible())
            {
                // In the menu, down calls selectPrevious and up calls selectNext.
                menu.selectPrevious();
                return;
            }
            super.onDown();
            // The new flat selection is converted with entryOf and passed on so later actions
            // apply to it.
            if (!emptyResult) { BarCodeDecoder.selectFavourite(entryOf(groupSizes, selectedIndex)); }
        }
    }

    protected void onUp()
    {
        if (subtitle != null && !confirmingDelete && !confirmingDropLast)
        {
            subtitle = null;
            repaint();
            return;
        }
        if (!confirmingDelete && !confirmingDropLast)
        {
            if (menu.isVisible())
            {
                menu.selectNext();
                return;
            }
            super.onUp();
            if (!emptyResult) { BarCodeDecoder.selectFavourite(entryOf(groupSizes, selectedIndex)); }
        }
    }

    protected void onSelect()
    {
        if (!emptyResult)
        {
            if (confirmingDelete)
            {
                // confirm delete
                confirmingDelete = false;
                menu.setVisible(false);
                subtitle = null;
                BarCodeDecoder.removeFavourite();
                repaint();
                return;
            }
            if (menu.isVisible())
            {
                if (subtitle != null)
                {
                    subtitle = null;
                }
                optionsOpen = false;
                message.scrollable = true;
                menu.setVisible(optionsOpen);
                // Only entry 0 exists. It shows a confirmation prompt and sets confirmingDelete,
                // which the left soft key or select then confirms and the right soft key cancels.
                switch (menu.getSelectedIndex())
                {
                    case 0:
                        // delete from favourites
                        subtitle = BarCodeDecoder.confirmDeleteMessage("favourites");
                        confirmingDelete = true;
                        break;
                }
                repaint();
                return;
            }
            if (subtitle != null)
            {
                subtitle = null;
                repaint();
                return;
            }
            if (selectedIndex != -1)
            {
                close();
                int groupIndex;
                int index = 0;
                // Walks the groups until the selection falls inside one. With groupSizes {3, 2}
                // and selectedIndex 4: 4 < 3 fails, index becomes 3, then 4 < 5 stops at group 1,
                // giving item 4 - 3 = 1.
                for (groupIndex = 0; groupIndex < groupSizes.length; groupIndex++)
                {
                    if (selectedIndex < index + groupSizes[groupIndex])
                    {
                        break;
                    }
                    index += groupSizes[groupIndex];
                }
                BarCodeDecoder.showOneFavourite(groupIndex, selectedIndex - index);
                repaint();
            }
        }
    }

    protected boolean isCompact()
    {
        return false;
    }

    protected String getIconName()
    {
        return "icons/favourites.png";
    }

    protected boolean hasIconBorder()
    {
        return false;
    }

    protected boolean hasTitleStrip()
    {
        return false;
    }

    public void close()
    {
        // Deactivates and re-lays out the options and cancel buttons before the inherited close.
        if (optionsButton != null)
        {
            optionsButton.setActive(false);
            optionsButton.layoutText();
        }
        if (cancelButton != null)
        {
            cancelButton.setActive(false);
            cancelButton.layoutText();
        }

        super.close();
    }
}
