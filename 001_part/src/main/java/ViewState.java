/**
 * Holds mutable public view fields: a Bounds, origin, position and mode integers, all starting at
 * zero.
 */
public class ViewState {
    public Bounds state = new Bounds();

    public int originX;
    public int originY;
    public int position;

    public int mode = 0;

    public ViewState() {
        position = 0;
        originY = 0;
        originX = 0;
    }

}
