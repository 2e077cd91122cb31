package javax.microedition.pim;

/** Stand-in for JSR-75's Contact: the field ids of the contact list (JSR-75 values). */
public interface Contact extends PIMItem {

    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int TEL = 115;
    int TITLE = 116;
    int URL = 118;

    /** Indices into the NAME string array. */
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
