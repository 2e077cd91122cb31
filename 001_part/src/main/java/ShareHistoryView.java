import javax.microedition.lcdui.Display;

/**
 * Displays list view
 */
public class ShareHistoryView extends HistoryResultsView
{
    
    /**
     * Creates a new instance of ShareHistoryView
     */
    public ShareHistoryView (Display display)
    {
        super(display);
        selectionEnabled = false;
    }

    /**
     * Selecting an item acts as the left soft key.
     */
    protected void onSelect() 
    {
        onLeftSoftKey();
    }

    protected void onLeftSoftKey() 
    {
        // subview selected
        if (message != null && message.selectStart >= 0)
        {
            super.onLeftSoftKey();
            // check result: if selected, further process it
            // otherwise, it's just left menu selected
            if (selectedIndex != -1)
            {
                // the selected index runs over all segments, so look for its segment
                close();
                // Segment lengths 2 and 3 with selectedIndex 3 give segment 1, item 1. An index
                // past every segment passes segmentLengths.length as the segment.
                int base = 0;
                int s = 0;
                while (s < segmentLengths.length)
                {
                    int segmentLength = segmentLengths[s];
                    if (selectedIndex < base + segmentLength)
                    {
                        break;
                    }
                    base += segmentLength;
                    s++;
                }                    
                BarCodeDecoder.showOneShareHistory(s, selectedIndex - base);
            }
        }
    }
    
    protected void onRightSoftKey()
    {
        super.onRightSoftKey();
        // open the options for the history
        BarCodeDecoder.showOptionsFromHistory();
    }
}
