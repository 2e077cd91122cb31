public class EngineRunner {
    private int engineMode = 0;
    private ScanState results = new ScanState();
    private String errorMessage = null;

    public EngineRunner(int engineMode) {
        this.engineMode = engineMode;
    }

    public String scan(BitmapBuffer image) {
        BarcodeLocator locator = null;
        try {
            String message;
            locator = new BarcodeLocator();
            locator.state.engineMode = this.engineMode;
            // A failed scan sets results to null, so the next scan has to recreate it.
            if (this.results == null)
                this.results = new ScanState();
            this.results.mode = 0;
            locator.encodeImage(image);
            message = locator.message;
            // Status 0 returns at once and leaves the cursor, tracker and index fields of results
            // as they were. Status -111 and every other status copy the locator state below; -111
            // also sets mode 1.
            switch (locator.state.status) {
                case -111:
                    this.results.mode = 1;
                    break;
                case 0:
                    return message;
                default:
                    break;
            }
            this.results.currentIndex = locator.state.engineMode;
            this.results.cursor.column = locator.state.cursorX;
            this.results.cursor.row = locator.state.cursorY;
            this.results.tracker.x = locator.state.trackerX;
            this.results.tracker.y = locator.state.trackerY;
            this.results.tracker.z = locator.state.trackerZ;
            this.results.lastIndex = locator.state.lastIndex;
            return message;
        } catch (Throwable e) {
            this.errorMessage = new StringBuffer().append("Engine AddNewImage failed:").append(e).toString();
            System.out.println(this.errorMessage);
            // After any failure, getResults returns null and scan returns null until a scan
            // succeeds.
            this.results = null;
        } finally {
            if (locator != null) {
                // This static cleanup runs only when a locator was actually created.
                BarcodeLocator.cleanup();
                locator = null;
            }
        }
        return null;
    }

    public ScanState getResults() {
        return this.results;
    }

    public String getError() {
        return this.errorMessage;
    }
}
