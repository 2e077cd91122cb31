//! Debug counter (only counted while tracing)
public class TraceCounter {
	static int count;
}
