package javax.microedition.pim;

/**
 * Stand-in for JSR-75's PIMItem: the data types and the members the MIDlets call. A field the list does not
 * support gives IllegalArgumentException, a value index past the field's values IndexOutOfBoundsException.
 */
public interface PIMItem {

    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    byte[] getBinary(int field, int index);

    boolean getBoolean(int field, int index);

    long getDate(int field, int index);

    int getInt(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    /** Stores the item in its list's file. */
    void commit() throws PIMException;
}
