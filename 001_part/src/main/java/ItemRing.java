/*
 * Tracks one selected TextItem in a list laid out in rows of step items. prev and next move by a
 * whole row and wrap around within the same column, while advanceWrap and retreatWrap move by one
 * item. update must be called after the index changes so that the items show the selection and the
 * enabled state.
 */
import javax.microedition.lcdui.Graphics;

public class ItemRing {
    protected TextItem[] items = null;
    protected int step = 1;
    protected int index = 0;
    protected boolean enabled = true;

    public ItemRing(TextItem[] items, int step) {
        this.items = items;
        this.step = step;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void paint(Graphics g) {
        if (this.items == null)
            return;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].paint(g);
        }
    }

    public void setActive(boolean active) {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].setVisible(active);
        }
    }

    public void update() {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].setSelected(i == this.index);
            this.items[i].setFocusEnabled(this.enabled);
            this.items[i].layout();
        }
    }

    public boolean prev() {
        if ((this.items == null) || (this.items.length == 0))
            return false;
        this.index -= this.step;
        if (this.index < 0) {
            // Wraps to the last row in the same column. For example, with 7 items, step 3 and
            // index 1, index becomes -2, then 7 after adding the padded length of 9, and the loop
            // lowers it to 4.
            this.index += this.items.length + (this.step - this.items.length % this.step) % this.step;
            while (this.index >= this.items.length) {
                this.index -= this.step;
            }
        }
        return true;
    }

    public boolean next() {
        if ((this.items == null) || (this.items.length == 0))
            return false;
        this.index += this.step;
        if (this.index >= this.items.length) {
            // With 7 items, step 3 and index 5, index becomes 8, then 8 - 9 = -1, and the loop
            // raises it to 2, which is the first row in the same column.
            this.index -= this.items.length + (this.step - this.items.length % this.step) % this.step;
            while (this.index < 0) {
                this.index += this.step;
            }
        }
        return true;
    }

    public boolean advanceWrap() {
        if ((this.items == null) || (this.items.length == 0))
            return false;
        this.index++;
        if (this.index >= this.items.length)
            this.index = 0;
        return true;
    }

    public boolean retreatWrap() {
        if ((this.items == null) || (this.items.length == 0))
            return false;
        this.index--;
        if (this.index < 0)
            this.index = (this.items.length - 1);
        return true;
    }

    /**
     * An out-of-range index is ignored, so the current selection stays.
     */
    public void setIndex(int index) {
        if ((index < 0) || (this.items == null) || (index >= this.items.length))
            return;
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
