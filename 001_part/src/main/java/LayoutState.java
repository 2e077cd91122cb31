//! Tracker position of a scan state
public class LayoutState {

	public int x, y, z;
	private final ScanState owner;

	LayoutState(ScanState owner) {
		this.owner = owner;
	}
}
