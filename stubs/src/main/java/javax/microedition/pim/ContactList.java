package javax.microedition.pim;

/** Stand-in for JSR-75's ContactList: the members the MIDlets call. */
public interface ContactList extends PIMList {

    /** A new contact of this list; it is stored when committed. */
    Contact createContact();

    /** The number of elements of a string-array field (Contact.NAME: 5). */
    int stringArraySize(int stringArrayField);
}
