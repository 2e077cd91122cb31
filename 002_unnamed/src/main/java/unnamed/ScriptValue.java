/*
 * ScriptValue is the tagged value the interpreter passes around: type selects how number and value
 * are read. Numbers and booleans live in number. Strings, elements, byte arrays and the Hashtable
 * behind arrays live in value, and an array's length is kept in number. One int, 2147483645,
 * stands for NaN: toInt produces it when a string will not parse, toString prints it as "NaN", and
 * compare and looselyEquals treat it as unequal to everything. Arithmetic, comparison, loose
 * equality and method calls coerce operands through toInt and toString, so those two methods
 * decide most mixed-type results.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Dynamically typed value used by the script interpreter:
public final class ScriptValue {
    /**
     * Holds one of the short type codes declared further down. Any other value falls into the
     * default branches, which mostly behave as undefined.
     */
    public int type;
    /**
     * Meaning depends on type. For a number it is the value itself. For a boolean it is 0 for
     * false and nonzero for true (-1 when built here). For an array it is the length, kept at one
     * past the highest numeric index written.
     */
    public int number;

    /**
     * Holds a String, an Element, a byte[] or the Hashtable behind an array. It is unused for
     * numbers and booleans.
     */
    public Object value;

	public final String getTypeName() {
		switch (type) {
			case STRING_TYPE:
				return "string";
			case NUMBER_TYPE:
				return "number";
			case BOOLEAN_TYPE:
				return "boolean";
			case ARRAY_TYPE:
				return "array";
			case BYTEARRAY_TYPE:
				return "byteArray";
			case ELEMENT_TYPE:
				// An element reports its own type name, such as "Video", instead of a generic one.
				return ((Element)value).getTypeName();
			default:
				return "undefined";
		}
	}

    public boolean local = false;
    public ScriptValue parent = null;

    public ScriptValue() {
        this.value = null;
        this.type = TYPE_UNDEFINED;
    }

    public ScriptValue(final boolean b) {
        // True is stored as -1. Readers test only for zero versus nonzero, and toInt maps it to 1.
        this.number = b ? -1 : 0;
        this.type = BOOLEAN_TYPE;
    }

    /**
     * copyFrom copies the value reference, so a copied array or element shares the same Hashtable
     * or Element object.
     */
    public ScriptValue(final ScriptValue other) {
        this.copyFrom(other);
    }

    public ScriptValue(final Element element) {
        this.value = element;
        this.type = ELEMENT_TYPE;
    }

    public ScriptValue(final String s) {
        this.value = s;
        this.type = STRING_TYPE;
    }

    public ScriptValue(final int n) {
        this.number = n;
        this.type = NUMBER_TYPE;
    }

    /**
     * These instances are shared and returned by compare and fromString, so writing to their
     * fields changes every later use.
     */
    public static final ScriptValue FALSE = new ScriptValue(false);
    public static final ScriptValue TRUE = new ScriptValue(true);
    public static final ScriptValue UNDEFINED = new ScriptValue();

    /**
     * The table starts empty, so a nonzero capacity creates a length with no stored entries.
     * Reading those indices returns null.
     */
    public static ScriptValue newArray(final int capacity) {
        final ScriptValue v = new ScriptValue();
        v.value = new Hashtable();
        v.type = ARRAY_TYPE;
        v.number = capacity;

        return v;
    }

    /**
     * A numeric index is boxed as an Integer key and extends the length when needed: writing index
     * 5 into an empty array makes the length 6. Any other index uses its value object as the key,
     * so string keys never change the length.
     */
    public final void setElement(final ScriptValue index, final ScriptValue element) {
        if (this.type == ARRAY_TYPE) {
            if (index.type == NUMBER_TYPE) {
                final int i = index.number;
                ((Hashtable) this.value).put(new Integer(i), element);
                if (i >= this.number) {
                    this.number = i + 1;
                }
            } else {
                ((Hashtable) this.value).put(index.value, element);
            }
        } else {
            throw new RuntimeException("Error: variable is not an array");
        }
    }

    /**
     * A missing key returns Java null, not UNDEFINED. Only an undefined index yields UNDEFINED.
     */
    public final ScriptValue getElement(final ScriptValue index) {
        if (this.type == ARRAY_TYPE) {
            if (index.type == NUMBER_TYPE) {
                return (ScriptValue) ((Hashtable) this.value).get(new Integer(index.number));
            } else if (index.type == TYPE_UNDEFINED) {
                return ScriptValue.UNDEFINED;
            } else {
                return (ScriptValue) ((Hashtable) this.value).get(index.value);
            }
        } else {
            throw new RuntimeException("Error: variable is not an array");
        }
    }

    /**
     * Type tags stored in type. Codes 1, 5 and 6 are not used by the shown code.
     */
    private static final short STRING_TYPE = 2;
    private static final short NUMBER_TYPE = 3;
    private static final short BOOLEAN_TYPE = 4;
    private static final short ARRAY_TYPE = 7;
    private static final short ELEMENT_TYPE = 8;
    private static final short TYPE_UNDEFINED = 0;
    private static final short BYTEARRAY_TYPE = 9;

    /**
     * A null string turns the value into undefined instead of a string holding null.
     */
    public final void setString(final String s) {
        if (s == null) {
            this.value = null;
            this.type = TYPE_UNDEFINED;
        } else {
            this.value = s;
            this.type = STRING_TYPE;
        }
    }

    public final void copyFrom(final ScriptValue other) {
        this.type = other.type;
        this.value = other.value;
        this.number = other.number;
    }

    public final String toString() {
        switch (this.type) {
            case STRING_TYPE:
            case ELEMENT_TYPE:
                // Strings and elements print their own text. A null value gives Java null, not a
                // string.
                return this.value != null ? this.value.toString() : null;
            case NUMBER_TYPE:
                if (this.number == 2147483645) {
                    return "NaN";
                }
                return String.valueOf(this.number);
            case BOOLEAN_TYPE:
                return (this.number == 0) ? "false" : "true";
            case ARRAY_TYPE:
                return "(Array)";
            case BYTEARRAY_TYPE:
                return "(ByteArray)";
            default:
                return this.value != null ? this.value.toString() : null;
        }
    }

    /**
     * Strings and elements are parsed as decimal ints: "12" gives 12, while "12.5" or "abc" give
     * the NaN sentinel. Booleans become 0 or 1, and arrays, byte arrays and undefined become 0.
     */
    public final int toInt() {
        switch (this.type) {
            case STRING_TYPE:
            case (ELEMENT_TYPE):
                try {
                    return Integer.parseInt(this.value.toString());
                } catch (final Exception e) {
                    return 2147483645; // NaN
                }
            case NUMBER_TYPE:
                return this.number;
            case BOOLEAN_TYPE:
                return this.number == 0 ? 0 : 1;
            default:
                return 0;
        }
    }

    /**
     * A string's truth comes from UiComponent.parseBoolean, not from its emptiness. The NaN
     * sentinel counts as true because it is nonzero.
     */
    public final boolean toBoolean() {
        switch (this.type) {
            case STRING_TYPE:
                return UiComponent.parseBoolean((String) this.value);
            case NUMBER_TYPE:
            case BOOLEAN_TYPE:
                return this.number != 0;
            case (ARRAY_TYPE):
            case (ELEMENT_TYPE):
                return true;
            default:
                return false;
        }
    }

    /**
     * Each operator has two opcodes; the commented code and its partner behave the same.
     * Concatenation happens only for 68 or 81 when either side is a string or element: "3" + 4
     * gives "34", but "3" - 4 gives -1. All other cases use toInt on both sides, so the NaN
     * sentinel enters arithmetic as its plain int value. A zero divisor in / or % throws
     * ArithmeticException.
     */
    public final ScriptValue applyBinaryOp(final ScriptValue other, final int operator) {
        if (((type == STRING_TYPE)
                || (other.type == STRING_TYPE)
                || (type == ELEMENT_TYPE)
                || (other.type == ELEMENT_TYPE))
            && ((operator == 68) || (operator == 81))) {
            return new ScriptValue(this.toString() + other.toString());
        } else {
            final int a = this.toInt();
            final int b = other.toInt();

            switch (operator) {
                case 81: // +
                case 68:
                    return new ScriptValue(a + b);

                case 82: // -
                case 69:
                    return new ScriptValue(a - b);

                case 83: // /
                case 71:
                    return new ScriptValue(a / b);

                case 85: // *
                case 70:
                    return new ScriptValue(a * b);

                case 84: // %
                case 72:
                    return new ScriptValue(a % b);

                case 73: // &
                case 61:
                    return new ScriptValue(a & b);

                case 74: // |
                case 62:
                    return new ScriptValue(a | b);

                case 76: // ^
                case 75:
                    return new ScriptValue(a ^ b);

                case 77: // <<
                case 63:
                    return new ScriptValue(a << b);

                case 78: // >>
                case 64:
                    return new ScriptValue(a >> b);

                case 79: // >>>
                case 65:
                    return new ScriptValue(a >>> b);

                default:
                    throw new RuntimeException("Unsupported operation");
            }
        }
    }

    /**
     * Only a NUMBER_TYPE NaN short-circuits to FALSE. Opcodes map onto lessThan: 51 is this >=
     * other, 52 is this <= other, 54 is this > other and 55 is this < other. Equal values
     * therefore give TRUE for 51 and 52 and FALSE for 54 and 55.
     */
    public final ScriptValue compare(final ScriptValue other, final int opcode) {
        if (other.number == 2147483645 && other.type == NUMBER_TYPE) {
            return ScriptValue.FALSE; // NaN test
        }

        if (this.number == 2147483645 && this.type == NUMBER_TYPE) {
            return ScriptValue.FALSE; // NaN test
        }

        switch (opcode) {
            case 51:
                if (this.lessThan(other)) {
                    return ScriptValue.FALSE;
                }
                return ScriptValue.TRUE;

            case 52:
                if (other.lessThan(this)) {
                    return ScriptValue.FALSE;
                }
                return ScriptValue.TRUE;

            case 54:
                if (other.lessThan(this)) {
                    return ScriptValue.TRUE;
                }
                return ScriptValue.FALSE;

            case 55:
                if (this.lessThan(other)) {
                    return ScriptValue.TRUE;
                }
                return ScriptValue.FALSE;

            default:
                throw new RuntimeException(
                    "Unknown Comparison Operation! " + opcode);
        }
    }

    /**
     * Two string-like values compare by char code. If ts1 starts with ts2, which includes equal
     * strings, the result is false; if ts2 starts with ts1, it is true, so "ab" < "abc". Otherwise
     * they must differ within the shorter length: for "abd" against "abc", index 2 has 'd' > 'c',
     * giving false. Mixed or non-string values compare as ints through toInt.
     */
    private boolean lessThan(final ScriptValue other) {
        if (((this.type == STRING_TYPE) || (this.type == ELEMENT_TYPE))
                && ((other.type == STRING_TYPE) || (other.type == ELEMENT_TYPE))) {
            // Character-wise comparison; a prefix sorts before the longer string
            String ts1 = this.value.toString();
            String ts2 = other.value.toString();

            if (ts1.startsWith(ts2)) {
                return false;
            }

            if (ts2.startsWith(ts1)) {
                return true;
            }

            // Past the two prefix checks, the loop always meets a differing character before this
            // bound.
            final int maxTestLength = (ts1.length() < ts2.length()) ? ts1.length() : ts2.length();

            for (int i = 0; i < maxTestLength; i++) {
                match: {
                    final char a = ts1.charAt(i);
                    final char b = ts2.charAt(i);

                    if (a == b) {
                        break match;
                    }

                    if (a < b) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            return false;
        }

        final int a = this.toInt();
        final int b = other.toInt();
        if (a < b) {
            return true;
        }
        return false;
    }

    /**
     * Only opcode 53 yields true for equal values; any other opcode returns the inverted result,
     * acting as !=. Elements are treated as strings. Same-type values compare directly, and array
     * or byte-array pairs end up in the string branch, comparing value.toString(). Mixed string,
     * boolean and number operands are compared through toInt: "1" against true gives 1 == 1, so
     * they are equal, while "abc" against any number is unequal because it becomes NaN. Any other
     * type mix, such as undefined against a string, is unequal.
     */
    public final boolean looselyEquals(final ScriptValue other, final int opcode) {
        final boolean whenEqual = (opcode == 53); // opcode 53 yields true for equal values
        int myType;
        int otherType;

        myType = this.type;

        otherType = other.type;

        // ignore Strings vs. Elements
        if (myType == ELEMENT_TYPE) {
            myType = STRING_TYPE;
        }
        if (otherType == ELEMENT_TYPE) {
            otherType = STRING_TYPE;
        }

        if (myType == otherType) {
            if (myType == TYPE_UNDEFINED) {
                return whenEqual; // undefined vs. undefined -> equal
            } else if (myType == NUMBER_TYPE) {
                // Equal NaN sentinels are still reported unequal.
                if ((this.number == other.number) && (this.number != 2147483645)) {
                    return whenEqual; // NaN is never equal
                }
                return !whenEqual;
            } else if (myType == BOOLEAN_TYPE) {
                // Booleans compare by truth, so -1 and 1 stored as booleans count as equal.
                if (((this.number == 0) && (other.number == 0))
                    || ((this.number != 0) && (other.number != 0))) {
                    return whenEqual;
                }

                return !whenEqual;
            } else {
                // String (or Element)
                if (value.toString().equals(other.value.toString())) {
                    return whenEqual;
                } else {
                    return !whenEqual;
                }
            }
        } else if (((myType == STRING_TYPE) || (myType == BOOLEAN_TYPE))
            && ((otherType == NUMBER_TYPE) || (otherType == BOOLEAN_TYPE))) {
            // convert Strings to Numbers, and compare

            final int a = this.toInt();
            final int b = other.toInt();

            if ((a == b) && (a != 2147483645)) {
                return whenEqual;
            } else {
                return !whenEqual;
            }
        } else if (((otherType == STRING_TYPE) || (otherType == BOOLEAN_TYPE))
            && ((myType == NUMBER_TYPE) || (myType == BOOLEAN_TYPE))) {
            // convert Strings to Numbers, and compare

            final int a = other.toInt();
            final int b = this.toInt();

            if ((a == b) && (a != 2147483645)) {
                return whenEqual;
            } else {
                return !whenEqual;
            }
        } else {
            // not equal
            return !whenEqual;
        }
    }

    /**
     * String and array method names are matched case-insensitively. Element list methods are
     * matched exactly. Unmatched element methods, and every method on an element that is not a
     * NodeContainer, are forwarded to the element as an "OBJECT_METHOD" command, whose result is
     * returned.
     */
    public final ScriptValue callMethod(final String method, final ScriptValue[] parms) {
        if (this.type == STRING_TYPE) {
            final String s = (String) this.value;
            if ("length".equals(method.toLowerCase())) {
                return new ScriptValue(s.length());
            } else if ("substr".equals(method.toLowerCase())) {
                // The arguments are (start, length), read from number without conversion.
                ScriptEngine.check(parms, 1, 2);

                try {
                    if (parms.length > 1) {
                        // An overlong length is clamped and written back into the caller's
                        // parms[1]. For "hello" with start 1 and length 10, 1 + 10 > 5 sets the
                        // length to 4, giving "ello". A start outside the string yields UNDEFINED.
                        if (parms[0].number + parms[1].number > s.length()) {
                            parms[1].number = s.length() - parms[0].number;
                        }
                        return new ScriptValue(s.substring(parms[0].number, parms[0].number + parms[1].number));
                    } else {
                        return new ScriptValue(s.substring(parms[0].number));
                    }
                } catch (final IndexOutOfBoundsException e) {
                    return UNDEFINED;
                }
            } else if ("indexof".equals(method.toLowerCase())) {
                // This method has no argument-count check, and the first argument is cast to
                // String directly.
                if (parms.length > 1) {
                    return new ScriptValue(s.indexOf((String) parms[0].value, parms[1].number));
                } else {
                    return new ScriptValue(s.indexOf((String) parms[0].value));
                }
            } else if ("charat".equals(method.toLowerCase())) {
                ScriptEngine.check(parms, 1, 1);

                final int index = parms[0].toInt();

                try {
                    // An index outside the string gives "" instead of an error.
                    return new ScriptValue(s.substring(index, index + 1));
                } catch (final IndexOutOfBoundsException e) {
                    return new ScriptValue("");
                }
            } else if ("tolowercase".equals(method.toLowerCase())) {
                ScriptEngine.check(parms, 0, 0);
                return new ScriptValue(s.toLowerCase());
            } else if ("touppercase".equals(method.toLowerCase())) {
                ScriptEngine.check(parms, 0, 0);
                return new ScriptValue(s.toUpperCase());
            } else if ("split".equals(method.toLowerCase())) {
                ScriptEngine.check(parms, 1, 1);

                final Vector v = new Vector();
                String rest = toString();
                int at;
                String separator = parms[0].toString();
                // An empty separator searches from index 1, which splits off one character at a
                // time: "abc" with "" gives ["a", "b", "c"]. The at < rest.length() test stops the
                // loop once only the last character is left. A trailing separator leaves an empty
                // last item, so "a," with "," gives ["a", ""].
                while ((at = rest.indexOf(separator, separator.length() == 0 ? 1 : 0)) > -1 && at < rest.length()) {
                    v.addElement(rest.substring(0, at));
                    rest = rest.substring(at + separator.length(), rest.length());
                }
                v.addElement(rest.substring(0, rest.length()));

                final ScriptValue sv = newArray(v.size());

                for (int i = 0; i < v.size(); i++) {
                    sv.setElement(new ScriptValue(i), new ScriptValue((String) v.elementAt(i)));
                }

                return sv;
            } else {
                throw new RuntimeException(
                    "Error: Unsupported string method: " + method);
            }
        } else if (this.type == ARRAY_TYPE) {
            // For arrays, "length" returns the stored length, not the count of stored entries.
            if ("length".equals(method.toLowerCase())) {
                return new ScriptValue(this.number);
            } else if ("filter".equals(method.toLowerCase())) {
                // The filter keeps elements whose text starts with the prefix, ignoring case. It
                // walks indices 0 to length - 1, skipping missing ones, and stores copies at
                // compact indices. Filtering ["Apple", "bar", "apricot"] by "ap" gives ["Apple",
                // "apricot"] at 0 and 1.
                ScriptEngine.check(parms, 1, 1);
                int i = 0;
                final String prefix = parms[0].toString().toLowerCase();
                final ScriptValue results = ScriptValue.newArray(0);
                for (int x = 0; x < this.number; x++) {
                    final ScriptValue item =
                        getElement(new ScriptValue(x));
                    if (item != null && item.toString().toLowerCase().startsWith(prefix)) {
                        results.setElement(new ScriptValue(i), new ScriptValue(item));
                        i++;
                    }
                }
                return results;
            } else {
                throw new RuntimeException(
                    "Error: Unsupported array method: " + method);
            }
        } else if (this.type == ELEMENT_TYPE) {
            if (this.value instanceof NodeContainer) {
                NodeContainer nl = (NodeContainer) this.value;
                // A number argument selects by position and any other argument selects by child
                // name. No match gives UNDEFINED.
                if ("item".equals(method)) {
                    final Element e =
                        parms[0].type == NUMBER_TYPE
                        ? nl.getChild(parms[0].toInt())
                        : nl.getChildByName(parms[0].toString());

                    if (e == null) {
                        return ScriptValue.UNDEFINED;
                    } else {
                        return new ScriptValue(e);
                    }
                } else if ("size".equals(method)) {
                    return new ScriptValue(nl.getChildCount());
                } else if ("add".equals(method)) {
                    // With two arguments the first is the insert position; with one the element is
                    // appended. add, clear and addcontents return Java null rather than UNDEFINED.
                    if (parms.length == 2) {
                        nl.insertChild(
                            parms[0].toInt(),
                            (Element) parms[1].value);
                    } else {
                        nl.appendChild((Element) parms[0].value);
                    }

                    return null;
                } else if ("remove".equals(method)) {
                    final Element e =
                        parms[0].type == NUMBER_TYPE
                        ? nl.removeChild(parms[0].toInt())
                        : nl.removeChildByName(parms[0].toString());

                    if (e == null) {
                        return ScriptValue.UNDEFINED;
                    } else {
                        return new ScriptValue(e);
                    }
                } else if ("clear".equals(method)) {
                    nl.clearChildren();
                    return null;
                } else if ("addcontents".equals(method)) {
                    nl.addAllChildren((NodeContainer) parms[0].value);
                    return null;
                }
            }

            final ScriptCommand c =
                new ScriptCommand("OBJECT_METHOD", method, parms);
            ((Element) this.value).execute(c);
            return c.result;
        } else {
            throw new RuntimeException("Error: Cannot call a method on this variable");
        }
    }

    /**
     * Containers and elements are returned as their underlying objects. Everything else goes
     * through toString, so numbers become strings and an undefined value gives null.
     */
    public final Object toJavaObject() {
        switch (this.type) {
            default:
                return this.toString();
            case ARRAY_TYPE:
            case BYTEARRAY_TYPE:
            case ELEMENT_TYPE:
                return this.value;
        }
    }

    /**
     * Element members are looked up as element attributes. Only "length" is known for arrays and
     * byte arrays, and any other name gives a fresh undefined value.
     */
    public final ScriptValue getMember(final String name) {
        if (this.type == ELEMENT_TYPE) {
            return ((Element) this.value).getAttribute(name);
        } else if ((this.type == ARRAY_TYPE) && ("length".equals(name))) {
            return new ScriptValue(this.number);
        } else if ((this.type == BYTEARRAY_TYPE) && ("length".equals(name))) {
            return new ScriptValue(((byte[])this.value).length);
        }
        return new ScriptValue();
    }

    /**
     * A string is read as a flag. Anything UiComponent.parseBoolean accepts gives TRUE. "false" or
     * "0" in any case gives FALSE. Everything else, including null, gives UNDEFINED, and each
     * result is one of the shared instances.
     */
    public static ScriptValue fromString(final String attValue) {
        ScriptValue ret = UNDEFINED;

        if (attValue != null) {
            if (UiComponent.parseBoolean(attValue)) {
                ret = TRUE;
            } else if (attValue.toLowerCase().equals("false")
                || attValue.toLowerCase().equals("0")) {
                ret = FALSE;
            }
        }

        return ret;
    }
}
