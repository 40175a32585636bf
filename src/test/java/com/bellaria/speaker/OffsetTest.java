/*
 * Checks that settings reaching the speaker after a stream is open are forwarded on the stream: a
 * $setOffM$ from the player and a synced channel change made through the adapter each come back as
 * a command line followed by its value.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;

import com.bellaria.speaker.model.ChannelConf;

import org.junit.Test;

public class OffsetTest {

	@Test(timeout = 30000)
	public void offsetAndSyncedChannelGoBackOnTheStream() throws Exception {
		StartSettingsTest.launch();
		PlayerSide player = new PlayerSide();
		player.connect("p-1", "Phone");
		while (!StartSettingsTest.adapter.isPlaying()) {
			Thread.sleep(10); // the offset is sent only once the speaker's end of the stream is set up
		}
		player.send("$setOffM$", "250");
		assertEquals("$Poffm$", player.speakerSays.readLine());
		assertEquals("250", player.speakerSays.readLine());
		// With Boolean.TRUE the change goes out on the stream as $Psetch$ then 3, and $getch$ on
		// the control connection reports 3 as well.
		StartSettingsTest.adapter.setSpeakerChannelConf(ChannelConf.Right, Boolean.TRUE);
		assertEquals("$Psetch$", player.speakerSays.readLine());
		assertEquals("3", player.speakerSays.readLine());
		assertEquals("3", player.ask("$getch$"));
	}
}
