//! Engine guard flags: always false
public class Config {
	/**
	 * Static, so every scan shares one set; init clears them all.
	 */
	static boolean breakLoops, branchFlag, earlyExit, j_performance_mode;

	//! Clears the flags before a scan
	static void init() {
		breakLoops = branchFlag = earlyExit = j_performance_mode = false;
	}
}
