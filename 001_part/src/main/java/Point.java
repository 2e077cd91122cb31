/**
 * Mutable pair of integer coordinates, zero unless set by the constructor.
 */
public class Point {
		public int xPos = 0;
		public int yPos = 0;

		public Point() {}

		public Point(int x, int y) {
			xPos = x;
			yPos = y;
		}
	}
