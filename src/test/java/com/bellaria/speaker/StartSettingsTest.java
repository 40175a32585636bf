/*
 * Launches the speaker with every option set and checks that the log and adapter reflect them. Its
 * static launch, log and adapter are how the other tests start the speaker and read what it
 * logged.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellaria.speaker.model.ChannelConf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartSettingsTest {

	/** What the speaker logs: its console appender keeps the stream it was made with. */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * Replaced on each launch, so tests act on the speaker started last.
	 */
	static SpeakerServiceAdapter adapter;

	/**
	 * log is never cleared, so the returned text also holds every earlier launch's lines; checks
	 * therefore look for contained text, not exact text.
	 */
	static String launch(String... args) throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			adapter = Speaker.launchInternal(args);
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	@Test
	public void optionsConfigureTheSpeaker() throws Exception {
		String log = launch("-n", "Kitchen", "-v", "9", "-c", "left", "-m", "0", "-d");
		assertTrue(log, log.contains(" INFO  Debugging: on"));
		assertTrue(log, log.contains("Binding to 10.233.0.1"));
		assertTrue(log, log.contains("[0] [default]"));
		assertTrue(log, log.contains("Active audio device:  [default]"));
		assertTrue(log, log.contains("Channel setting: Left"));
		assertEquals("Kitchen", adapter.getDeviceName());
		assertEquals(9, adapter.getMusicStreamVolume());
		assertEquals(1, adapter.getAvailableMixers().size());
	}
}
