package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for JSR-75's PIMList: the members the MIDlets call. */
public interface PIMList {

    /** The items of the list, as they are now in its file. */
    Enumeration items() throws PIMException;

    /** The data type of a field (PIMItem.STRING, STRING_ARRAY, ...); IllegalArgumentException if not supported. */
    int getFieldDataType(int field);

    /** Closes the list. */
    void close() throws PIMException;
}
