package javax.microedition.pim;

/**
 * Stand-in for JSR-75's PIM (MicroEmulator's jsr-75 jar has only FileConnection): it opens the one contact list
 * of the emulator, kept as vCards in {@code ${user.home}/.microemulator/pim/contacts.vcf}.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM() {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only the contact list is supported");
            }
            return new VCardContactList();
        }
    };

    protected PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
