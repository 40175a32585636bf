/*
 * Checks that the speaker drops a player whose heartbeat port stops accepting: after that port is
 * closed, the speaker is still playing at 4.5 s but has ended the stream by 4.7 s and logged the
 * disconnect. A later $con$ makes it open a new stream connection. Registering an older player
 * first also checks the incompatibility log.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeartbeatTest {

	@Test
	public void twoMissedHeartbeatsStopTheStreamAndConReconnects() throws Exception {
		StartSettingsTest.launch();
		PlayerSide player = new PlayerSide();
		player.send("$setPlayer$", "[\"p-0\",\"Old\",129]");
		player.connect("p-1", "Phone");
		player.packet(true, 44100, 12, 0, new byte[4]);
		player.heartbeatPort.close();
		Thread.sleep(4500);
		assertTrue("one miss is not enough", StartSettingsTest.adapter.isPlaying());
		// Blocks until the speaker closes the stream (null), or fails after the 10 s stream
		// timeout.
		assertNull(player.speakerSays.readLine());
		Thread.sleep(200);
		assertFalse(StartSettingsTest.adapter.isPlaying());
		String log = StartSettingsTest.log.toString();
		assertTrue(log, log.contains("Old incompatible!"));
		assertTrue(log, log.contains("Phone disconnected"));
		player.send("$con$");
		player.acceptStream();
	}
}
