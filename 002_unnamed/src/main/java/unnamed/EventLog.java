package unnamed;

/**
 * Events are written as comma-delimited, newline-delimited text
 * to the "events_log" resource.
 * 
 * A log line has the form: [timestamp],[event_type],[count],[value]"\n"
 * 
 * [timestamp] - the time of the event in milliseconds
 * [event_type] - the event type given by the script
 * [count] - the count given by the script, 1 by default
 * [value] - string describing the event
 */
public final class EventLog implements CommandHandler {
	
	/**
	 * Shared by every handler. reset() must run before the first write, or appending to the buffer
	 * fails.
	 */
	private static StringBuffer buffer;
	private static int count;

	/**
	 * Create a fresh events_log
	 */
	public static void reset() {
		count = 0;
		buffer = new StringBuffer();
	}
	
	/**
	 * Execute the logging operation
	 */
	public final void execute(ScriptCommand cmd, AppController ownerApp) {
		if ( cmd.name.equals("write") ) {

			// With fewer than two arguments the command is ignored and cmd.result is left as it
			// was.
			if ( cmd.args.length < 2 ) return;

			// minimum required
			int eventType = cmd.args[0].number;
			String value = cmd.args[1].toString();
			// optional argument
			int count = 1;
			// Without a third argument the count stays 1.
			if ( cmd.args.length > 2 )
				try {
					count = cmd.args[2].number;
				} catch (NumberFormatException nfe) {
					System.out.println("Error: count needs to be a valid integer");
				}

			// result is the timestamp in seconds
			cmd.result = new ScriptValue( (int) (logEvent(eventType, value, count) / 1000L) );
		} else {
			// Any command other than "write" gives a null result.
			cmd.result = null;
		}
	}
	
	/**
	 * Fetch the unsent log file from resources
	 * @return A byte array of the resources log
	 */
	public static byte[] getLog() {
		
		if ( AppController.resources.exists("events_log") )
			try {
				return AppController.resources.read("events_log");
			} catch (java.io.IOException e) {
				return null;
			}
		else return null;
	}
	
	/**
	 * Clear the event log
	 */
	public static void clearLog() {
		if ( AppController.resources.exists("events_log") )
			AppController.resources.deleteFile("events_log");
	}
	
	/**
	 * Append an event and flush it to resources
	 */
	private long logEvent(int eventType, String value, int count) {
		long timestamp = appendEvent(buffer, eventType, value, count);
		// flushLog below sets this back to 0, so it reads 0 again after every event.
		EventLog.count++;
		// flush the buffer
		flushLog();
		return timestamp;
	}
	
	/**
	 * Add a line of data to an event log in the correct format
	 * 
	 * @param target The string buffer to append to
	 * @param eventType The event type
	 * @param value The log value string representing the event
	 * @param count The count of the event
	 * 
	 * @return the timestamp written for the event
	 */
	private static long appendEvent(StringBuffer target, int eventType, String value, int count) {
		
		// Milliseconds since the epoch. execute divides this by 1000 for seconds, e.g.
		// 1,700,000,000,123 ms gives 1,700,000,000.
		long date = System.currentTimeMillis();
		
		target.append(date);
		target.append(',');
		target.append(eventType);
		target.append(',');
		target.append(count);
		target.append(',');
		target.append(value);
		target.append('\n');
		
		return date;
	}
	
	/**
	 * Write the buffered log to resources and clear the buffer
	 */
	private static void flushLog() {
		
		// add result text
		if ( buffer.length() > 0 ) {

			// getBytes() uses the platform default encoding.
			byte[] resultFile = buffer.toString().getBytes();

			// The whole buffer is handed to store under "events_log".
			AppController.resources.store(
				"events_log", resultFile);
		}
		// clear the buffer
		buffer.setLength(0);
		// The counter and the buffer are cleared together, even when there was nothing to write.
		count = 0;
	}
	
	/**
	 * Write the log to resources
	 */
	public final void stop() {
		// write out the log to resources
		flushLog();
	}
}
