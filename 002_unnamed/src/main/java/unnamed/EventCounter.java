/*
 * Counts named events per calendar day in an in-memory table and persists them through the
 * AppController.resources records "event_count" and "event_log". execute dispatches script
 * commands: "countinc" adds to a key, "flush" saves the current totals, and "setwritecachesize"
 * sets how many increments trigger an automatic save. Before each increment or log read, syncDay
 * reloads saved totals when the table is empty and, once the stored day differs from today,
 * appends every total to the log and starts the new day empty. reset must run before any other
 * call because it creates the counts table.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class EventCounter implements CommandHandler {

    /**
     * Number of increment calls after which increment saves the totals by itself; reset puts it
     * back to 5.
     */
    public static int maxCount = 5;

    /**
     * Increment calls since the last saveCounts; static, so shared by every instance.
     */
    private static int count;

    /**
     * Maps each event key to its Integer total for currentDay; null until reset creates it.
     */
    public static Hashtable counts;

    /**
     * The day the totals in counts belong to, as a yyyyMMdd string from formatDate.
     */
    private String currentDay;

    public final void reset() {
        maxCount = 5;
        count = 0;
        currentDay = null;
        EventCounter.counts = new Hashtable();
    }

    public final void execute(ScriptCommand command, AppController app) {
        Date date = new Date();

        // args[0] is the key and the optional args[1] the amount; a non-numeric amount leaves it
        // at 1, and with no arguments nothing is counted.
        if (command.name.equals("countinc")) {
            int amount = 1;

            if (command.args.length > 1) {
                try {
                    amount = Integer.parseInt(command.args[1].toString());
                } catch (NumberFormatException nfe) { }
            }

            if (command.args.length > 0) {
                increment(command.args[0].toString(), amount, date);
            }
        } else if (command.name.equals("flush")) {
            saveCounts(date);
        } else if (command.name.equals("setwritecachesize")) {
            // Only exactly one argument is accepted; a non-numeric value leaves maxCount
            // unchanged.
            if (command.args.length == 1) {
                try {
                    setMaxCount(Integer.parseInt(command.args[0].toString()));
                } catch (NumberFormatException nfe) { }
            }
        } else {
            // Unrecognised command names get a null result.
            command.result = null;
        }
    }

    public final byte[] getLogBytes() {
        return buildCountXml(new Date());
    }

    /**
     * syncDay runs first so a finished day's totals are moved into "event_log" before it is read;
     * returns null when there is no log record.
     */
    private byte[] buildCountXml(Date date) {
        syncDay(date);

        if (AppController.resources.hasRecord("event_log")) {
            String log = new String(AppController.resources.readRecord("event_log"));
            String xml = new StringBuffer().append("<count>").append(log).append("</count>").toString();
            return xml.getBytes();
        }
        return null;
    }

    public static void clearLog() {

        if (AppController.resources.hasRecord("event_log")) {
            AppController.resources.deleteRecord("event_log");
        }
    }

    private void increment(String key, int amount, Date date) {
        syncDay(date);

        if (counts.containsKey(key)) {
            // Amounts add to the stored total, e.g. a stored 3 plus an amount of 2 gives 5;
            // negative amounts subtract.
            final int sum = ((Integer) counts.get(key)).intValue() + amount;
            counts.put(key, new Integer(sum));
        } else {
            counts.put(key, new Integer(amount));
        }

        // count tracks calls, not amounts: with maxCount 5, five calls trigger a save even if
        // their amounts add up to 50.
        ++count;

        if (count >= maxCount)
            saveCounts(new Date());
    }

    private void syncDay(Date date) {
        final String today = formatDate(date);

        if (currentDay == null)
            currentDay = today;

        if (counts.isEmpty()) {
            if (AppController.resources.hasRecord("event_count")) {
                String text = new String(AppController.resources.readRecord("event_count"));
                // The record's first line is the saved day, followed by "key=value" lines that
                // each end in a newline.
                int idx = text.indexOf("\n");
                currentDay = text.substring(0, idx);
                text = text.substring(idx + 1);

                while (true) {
                    idx = text.indexOf("\n");

                    // Text after the last newline is never parsed, so a final line without its
                    // newline is dropped.
                    if (!(idx != -1))
                        break;

                    // Empty lines (newline at index 0) are skipped; a line whose value does not
                    // parse throws and is ignored by the catch.
                    if ((idx = text.indexOf("\n")) != 0) {
                        String line = text.substring(0, idx);
                        int sep = line.indexOf("=");

                        try {
                            Integer integer = Integer.valueOf(line.substring(sep + 1));
                            counts.put(line.substring(0, sep), integer);
                        } catch (Exception e) {
                        }
                    }

                    text = text.substring(idx + 1);
                }
            } else {
                currentDay = today;
            }
        }

        // On a day change, each key becomes a line of the form <val date="day" type="key"
        // total="n" />, appended after any existing log text rather than replacing it.
        if (!currentDay.equals(today)) {
            final Enumeration enumeration = counts.keys();
            final StringBuffer buf = AppController.resources.hasRecord("event_log")
                    ? new StringBuffer(new String(AppController.resources.readRecord("event_log")))
                    : new StringBuffer();

            while (enumeration.hasMoreElements()) {
                final Object type = enumeration.nextElement();
                final String total = counts.get(type).toString();
                final String line = new StringBuffer().append("<val date=\"")
                        .append(currentDay)
                        .append("\" type=\"")
                        .append((String) type)
                        .append("\" total=\"")
                        .append(total)
                        .append("\" />\n").toString();
                buf.append(line);
            }

            final String text = buf.toString();
            AppController.resources.writeRecord("event_log", text.getBytes());
            // Clearing counts and deleting "event_count" stops the next syncDay from reloading the
            // finished day's totals.
            counts.clear();
            AppController.resources.deleteRecord("event_count");
            currentDay = today;
        }
    }

    /**
     * The header line is the day of the given date, not currentDay; the record is written only
     * when counts is non-empty, but count is reset either way.
     */
    private void saveCounts(Date date) {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append(formatDate(date)).append("\n").toString());

        if (!counts.isEmpty()) {
            Enumeration enumeration = counts.keys();

            while (enumeration.hasMoreElements()) {

                final Object type = enumeration.nextElement();

                buf.append((String) type);
                buf.append("=");
                buf.append(counts.get(type));
                buf.append("\n");
            }

            // With an empty table, any existing "event_count" record is left as it was.
            AppController.resources.writeRecord("event_count", buf.toString().getBytes());
        }

        count = 0;
    }

    private static void setMaxCount(int n) {
        maxCount = n;
    }

    /**
     * Saves pending totals so increments made since the last save are kept.
     */
    public final void stop() {
        saveCounts(new Date());
    }

    /**
     * Builds yyyyMMdd; Calendar.MONTH is zero-based, hence the +1, and a month of 3 and a day of 7
     * are padded to "03" and "07" after the year.
     */
    private static String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = 1 + cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        StringBuffer buf = new StringBuffer();
        String monthStr = Integer.toString(month);
        String dayStr = Integer.toString(day);

        if (day < 10)
            dayStr = new StringBuffer().append("0").append(dayStr).toString();

        if (month < 10)
            monthStr = new StringBuffer().append("0").append(monthStr).toString();

        buf.append(year);
        buf.append(monthStr);
        buf.append(dayStr);
        return buf.toString();
    }
}
