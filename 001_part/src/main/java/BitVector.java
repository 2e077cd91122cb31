//! Real number of the locator geometry (a double; toLong gives the value in 32.32 fixed point)
public class BitVector {

	double value;

	static final BitVector ZERO = new BitVector();
	static final BitVector ONE = fromInt(1);
	static final BitVector PI = of(Math.PI);
	//! Sub-pixel steps per pixel
	static final BitVector SUBPIXELS = fromInt(256);
	static final BitVector PRIMARY = ZERO;
	static final BitVector SECONDARY = ONE;
	static final BitVector defaultValue = ZERO;

	BitVector() {
	}

	BitVector(BitVector other) {
		value = other.value;
	}

	void set(BitVector other) {
		value = other.value;
	}

	void assign(BitVector other) {
		value = other.value;
	}

	static void init() {
	}

	static BitVector of(double v) {
		BitVector r = new BitVector();
		r.value = v;
		return r;
	}

	static BitVector fromInt(int i) {
		return of(i);
	}

	static BitVector fromLong(long l) {
		return of(l);
	}

	static BitVector valueOf(long l) {
		return of(l);
	}

	//! n/d, zero when d is zero
	static BitVector fraction(long n, long d) {
		return d == 0 ? new BitVector() : of((double) n / d);
	}

	static BitVector fromFraction(long n, long d) {
		return fraction(n, d);
	}

	static BitVector create(long n, long d) {
		return fraction(n, d);
	}

	static BitVector ratio(long n, long d) {
		return fraction(n, d);
	}

	static BitVector add(BitVector a, BitVector b) {
		return of(a.value + b.value);
	}

	static BitVector subtract(BitVector a, BitVector b) {
		return of(a.value - b.value);
	}

	static BitVector multiply(BitVector a, BitVector b) {
		return of(a.value * b.value);
	}

	//! a/b, zero when b is zero
	static BitVector divide(BitVector a, BitVector b) {
		return b.value == 0 ? new BitVector() : of(a.value / b.value);
	}

	//! a += b
	static void addInPlace(BitVector a, BitVector b) {
		a.value += b.value;
	}

	static void multiplyInto(BitVector a, BitVector b, BitVector dst) {
		dst.value = a.value * b.value;
	}

	static void divideInto(BitVector a, BitVector b, BitVector dst) {
		dst.value = b.value == 0 ? 0 : a.value / b.value;
	}

	//! a *= b
	static void scale(BitVector a, BitVector b) {
		a.value *= b.value;
	}

	static void negate(BitVector a) {
		a.value = -a.value;
	}

	static void invert(BitVector a) {
		negate(a);
	}

	static BitVector sin(BitVector a) {
		return of(Math.sin(a.value));
	}

	static BitVector cos(BitVector a) {
		return of(Math.cos(a.value));
	}

	static BitVector sqrt(BitVector a) {
		return of(Math.sqrt(a.value));
	}

	static BitVector abs(BitVector a) {
		return of(Math.abs(a.value));
	}

	static boolean greaterOrEqual(BitVector a, BitVector b) {
		return a.value >= b.value;
	}

	static int toInt(BitVector a) {
		return (int) Math.floor(a.value);
	}

	//! The value times 2^32
	static long toLong(BitVector a) {
		return (long) (a.value * 4294967296.0);
	}
}
