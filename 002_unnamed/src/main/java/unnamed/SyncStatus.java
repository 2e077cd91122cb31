package unnamed;

import java.util.Vector;

/**
 * The content sync with the SK server. The server protocol is not written
 * yet: requests are queued and then dropped with a message, no sync or update
 * runs, and the busy state a caller set is cleared so that the page stays in use.
 */
public final class SyncStatus {

    /** Set by the script to stop a running sync. */
    public boolean stopRequested;

    private final AppController controller;

    // requests waiting for flush(): the form parameters of each
    private final Vector requests = new Vector();

    public SyncStatus(AppController controller) {
        this.controller = controller;
    }

    /**
     * @return whether a sync runs; none does
     */
    public static boolean isActive() {
        return false;
    }

    /**
     * @return whether an update runs; none does
     */
    public static boolean isUpdating() {
        return false;
    }

    public final void startSync(Command2 command) {
        unavailable("sync");
    }

    public final void startUpdate(Command2 command) {
        unavailable("update");
    }

    public final void doUpdate(Command2 command) {
        unavailable("update");
    }

    public final void doUpdateCopy(Command2 command) {
        unavailable("update copy");
    }

    public final void copyFiles(Command2 command) {
        unavailable("copy of synced files");
    }

    public final void grabPackage(String name, Object options) {
        unavailable("package " + name);
    }

    public final void addItem(String name, int count) {
        unavailable("item " + name);
    }

    public final void createMessage() {
        unavailable("message");
    }

    /**
     * Queues a request to the server.
     *
     * @param params the form parameters
     * @param kind the kind of request
     */
    public final void request(String params, int kind) {
        requests.addElement(params);
    }

    /**
     * Sends the queued requests; without a server protocol they are dropped.
     */
    public final void flush() {
        for (int i = 0; i < requests.size(); i++) {
            unavailable("request " + requests.elementAt(i));
        }
        requests.removeAllElements();
    }

    private void unavailable(String what) {
        System.out.println("SyncStatus: no server protocol, " + what + " not sent to " + AppController.getServerUrl());
        controller.setError(false, null);
    }
}
