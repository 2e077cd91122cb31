package com.sk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	/**
	 * System.out is put back in the finally block even when main throws, so later tests print to
	 * the console again.
	 */
	private static String run(String[] args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Version.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void printsVersionAndWithDashVTheModuleReport() {
		assertEquals("4.0.3", run(new String[0]).trim());
		String report = run(new String[] {"-v"});
		assertTrue(report.startsWith("SK Java Client - Version Info:"));
		assertTrue(report.contains("Version: 4.0.3"));
		// In the -v report a module's name stands on a line of its own, followed by its version on
		// a tab-indented line.
		assertTrue(report.contains("\nJSInterpreter\n\tversion= 1.1.4.41"));
	}
}
