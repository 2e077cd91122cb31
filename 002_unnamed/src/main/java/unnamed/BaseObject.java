package unnamed;

import java.util.Hashtable;

/**
 * A table of named values: the headers of an HTTP request, the body, subject and recipient of an MMS.
 */
public class BaseObject {

    /** The values by name. */
    public Hashtable headers = new Hashtable();

    /**
     * A value.
     * 
     * @param name its name
     * @return the value, or null
     */
    public String getValue(String name) {
        return (String) headers.get(name);
    }
}
