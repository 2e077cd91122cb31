/**
 * Receives the text to show in the status area.
 */
interface StatusListener {
    void showStatus(String text);
}
