//! Rectangle given by its edges (right and bottom exclusive)
public class Bounds {

	int left, top, right, bottom;

	void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	int width() {
		return right - left;
	}

	int height() {
		return bottom - top;
	}
}
