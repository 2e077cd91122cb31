/*
 * Favourites list used for sharing. Both Select and the left soft key act only when useSoftKey is
 * active. They map the flat selection to a group and an entry and open that favourite for sharing,
 * while the right soft key returns to the favourite options.
 */
import javax.microedition.lcdui.Display;

public class ShareFavouritesView extends FavouritesScreen {
    public ShareFavouritesView(Display display) {
        super(display);
        this.readOnly = false;
    }

    protected void onSelect() {
        onLeftSoftKey();
    }

    protected void onLeftSoftKey() {
        if ((this.useSoftKey == null) || (!this.useSoftKey.isActive()))
            return;
        super.onLeftSoftKey();
        if (this.selectedIndex == -1)
            return;
        close();
        // Subtracts group sizes until the index falls inside a group; e.g. groupSizes {2,4} with
        // selectedIndex 3 gives group 1, entry 1.
        int base = 0;
        int entry = 0;
        while (entry < this.groupSizes.length) {
            int entrySize = this.groupSizes[entry];
            if (this.selectedIndex < base + entrySize)
                break;
            base += entrySize;
            entry++;
        }
        BarCodeDecoder.showOneShareFavourite(entry, this.selectedIndex - base);
    }

    protected void onRightSoftKey() {
        super.onRightSoftKey();
        BarCodeDecoder.showOptionsFromFavourite();
    }
}
