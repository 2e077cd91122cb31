import javax.microedition.lcdui.Display;

public class ResultView extends FavouritesScreen {
    public ResultView(Display display) {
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
        int i = 0;
        int j = 0;
        while (j < this.groupSizes.length) {
            int k = this.groupSizes[j];
            if (this.selectedIndex < i + k)
                break;
            i += k;
            j++;
        }
        BarCodeDecoder.showOneShareFavourite(j, this.selectedIndex - i);
    }

    protected void onRightSoftKey() {
        super.onRightSoftKey();
        BarCodeDecoder.showOptionsFromFavourite();
    }
}
