/**
 * Stores numbers as ints scaled by 256 (8 fractional bits). Each arithmetic method changes a copy
 * and leaves both operands unchanged. Multiply and divide shift each side by 4 bits, which keeps
 * intermediates smaller at some cost in precision. After each operation, checkOverflow compares
 * the result's sign with this operand's and prints a message if they differ, but the result is
 * still returned.
 */
public class FixedPoint {

	protected int value;
	final protected int shift = 8;

	public FixedPoint() {
		super();
		value = 0;
	}

	public FixedPoint(FixedPoint source) {
		super();
		value = source.value;
	}

	public FixedPoint(int intValue) {
		super();
		value = intValue << shift;
	}

	public int toInt() {
		return value >> shift;
	}

	public boolean isGreaterThan(FixedPoint d) {
		return value > d.value;
	}

	public FixedPoint add(FixedPoint d) {
		FixedPoint ret = new FixedPoint(this);
		ret.value += d.value;
		checkOverflow(this, ret, "Add double " + d.toInt() + " to " + toInt());
		return ret;
	}

	public FixedPoint divideByScalar(int divisor) {
		FixedPoint ret = new FixedPoint(this);
		ret.value /= divisor;
		checkOverflow(this, ret, "Div " + toInt() + " by scalar " + divisor);
		return ret;
	}

	public FixedPoint divide(FixedPoint d) {
		FixedPoint ret = new FixedPoint(this);
		// Example: 6 / 2 gives 1536<<4 = 24576 over 512>>4 = 32, which is 768, or 3. A divisor
		// whose raw value is below 16 shifts to zero, and the division throws ArithmeticException.
		ret.value <<= (shift >> 1);
		ret.value /= (d.value >> (shift >> 1));
		checkOverflow(this, ret, "Div " + toInt() + " by double " + d.toInt());
		return ret;
	}

	public FixedPoint multiplyByScalar(int mul) {
		FixedPoint ret = new FixedPoint(this);
		ret.value *= mul;
		checkOverflow(this, ret, "Mul " + toInt() + " by scalar " + mul);
		return ret;
	}

	public FixedPoint multiply(FixedPoint d) {
		FixedPoint ret = new FixedPoint(this);
		// Example: 3 * 2 gives 768>>4 = 48 times 512>>4 = 32, which is 1536, or 6.
		ret.value >>= (shift >> 1);
		ret.value *= (d.value >> (shift >> 1));
		checkOverflow(this, ret, "Mul " + toInt() + " by double " + d.toInt());
		return ret;
	}

	public static FixedPoint min(FixedPoint d1, FixedPoint d2) {
		return new FixedPoint(d1.value < d2.value ? d1 : d2);
	}

	protected static boolean checkOverflow(FixedPoint arg1, FixedPoint arg2,
			String location) {
		if (((arg1.value >= 0) && (arg2.value >= 0))
				|| ((arg1.value < 0) && (arg2.value < 0)))
			return true;
		System.out.println("*****************************Double Overflow: "
				+ location + "**************************************");
		return false;
	}
}
