//! Real number of the locator geometry (a double; toLong gives the value in 32.32 fixed point)
public class Real {

	double value;

	/**
	 * These constants are shared objects. Used as the target of set, addInPlace, scale, negate or
	 * multiplyInto, they change for every user.
	 */
	static final Real ZERO = new Real();
	static final Real ONE = fromInt(1);
	static final Real PI = of(Math.PI);
	//! Sub-pixel steps per pixel
	static final Real SUBPIXELS = fromInt(256);
	static final Real PRIMARY = ZERO;
	static final Real SECONDARY = ONE;
	static final Real defaultValue = ZERO;

	Real() {
	}

	Real(Real other) {
		value = other.value;
	}

	void set(Real other) {
		value = other.value;
	}

	void assign(Real other) {
		value = other.value;
	}

	static void init() {
	}

	static Real of(double v) {
		Real r = new Real();
		r.value = v;
		return r;
	}

	static Real fromInt(int i) {
		return of(i);
	}

	static Real fromLong(long l) {
		return of(l);
	}

	static Real valueOf(long l) {
		return of(l);
	}

	//! n/d, zero when d is zero
	static Real fraction(long n, long d) {
		return d == 0 ? new Real() : of((double) n / d);
	}

	static Real fromFraction(long n, long d) {
		return fraction(n, d);
	}

	static Real create(long n, long d) {
		return fraction(n, d);
	}

	static Real ratio(long n, long d) {
		return fraction(n, d);
	}

	static Real add(Real a, Real b) {
		return of(a.value + b.value);
	}

	static Real subtract(Real a, Real b) {
		return of(a.value - b.value);
	}

	static Real multiply(Real a, Real b) {
		return of(a.value * b.value);
	}

	//! a/b, zero when b is zero
	static Real divide(Real a, Real b) {
		return b.value == 0 ? new Real() : of(a.value / b.value);
	}

	//! a += b
	static void addInPlace(Real a, Real b) {
		a.value += b.value;
	}

	static void multiplyInto(Real a, Real b, Real dst) {
		dst.value = a.value * b.value;
	}

	/**
	 * Gives zero when b is zero, as divide does; dst may be a or b.
	 */
	static void divideInto(Real a, Real b, Real dst) {
		dst.value = b.value == 0 ? 0 : a.value / b.value;
	}

	//! a *= b
	static void scale(Real a, Real b) {
		a.value *= b.value;
	}

	static void negate(Real a) {
		a.value = -a.value;
	}

	static void invert(Real a) {
		negate(a);
	}

	static Real sin(Real a) {
		return of(Math.sin(a.value));
	}

	static Real cos(Real a) {
		return of(Math.cos(a.value));
	}

	static Real sqrt(Real a) {
		return of(Math.sqrt(a.value));
	}

	static Real abs(Real a) {
		return of(Math.abs(a.value));
	}

	static boolean greaterOrEqual(Real a, Real b) {
		return a.value >= b.value;
	}

	/**
	 * Floors, so -0.5 gives -1 where a cast would give 0.
	 */
	static int toInt(Real a) {
		return (int) Math.floor(a.value);
	}

	//! The value times 2^32
	static long toLong(Real a) {
		// Truncates toward zero, so 1.5 gives 6442450944; values beyond the long range clamp to
		// its bounds.
		return (long) (a.value * 4294967296.0);
	}
}
