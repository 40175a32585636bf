/*
 * Runs Speaker.main with --help and with an unknown option, captures standard output, and checks
 * that both print the same usage, options, version and licence text.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HelpTest {

	/**
	 * Standard output is restored in finally even if main throws, so later tests print normally.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Speaker.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void helpAndRefusedOptionPrintUsageOptionsAndNotice() {
		String help = run("--help");
		assertTrue(help, help.startsWith("usage: java -jar"));
		assertTrue(help, help.contains("-c,--channel <arg>"));
		assertTrue(help, help.contains("-v,--volume <arg>"));
		assertTrue(help, help.contains("Version 0.6.1 beta - built190517"));
		assertTrue(help, help.contains("http://creativecommons.org/licenses/by-nc-nd/4.0/"));
		assertEquals(help, run("-x"));
	}
}
