/*
 * Streams packets as a player would and checks that the speaker's output holds every sample sent,
 * scaled by the gain for volume 9. It reads that output back from the file named by
 * SPEAKER_SOUND_FILE. Class setup launches one speaker and connects one player; the test closes
 * the stream when done.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamTest {

	static PlayerSide player;

	@BeforeClass
	public static void connect() throws Exception {
		StartSettingsTest.launch("-d");
		player = new PlayerSide();
		player.connect("p-1", "Phone");
	}

	/** 16-bit little-endian stereo samples, left and right apart. */
	private static byte[] samples(int count, int from) {
		// Four bytes per frame. The left sample grows by 7 and the right falls by 11 per frame
		// from the starting value, so a channel swap or mix would show.
		ByteBuffer buffer = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			buffer.putShort((short) (from + i * 7)).putShort((short) -(from + i * 11));
		}
		return buffer.array();
	}

	@Test
	public void timedAndUntimedPacketsArePlayedAtTheVolumesGain() throws Exception {
		File file = new File(System.getenv("SPEAKER_SOUND_FILE"));
		player.send("$setv$", "9");
		// Converts the speaker's clock from ns to ms, the unit packet timestamps use.
		long now = Long.parseLong(player.ask("$off$")) / 1000000;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// an untimed packet with no format, before there is a line to play it on, is dropped
		player.packet(false, 0, 12, 0, samples(2205, 0));
		for (int i = 0; i < 8; i++) {
			byte[] data = samples(2205, 1000 * i);
			// Packets 0 to 3 are untimed (0); packets 4 to 7 are due at now + 300 + 50·i ms on the
			// speaker's clock, e.g. i = 4 is due 500 ms after now. Only the first packet is a key
			// frame.
			player.packet(i == 0, 44100, 12, i < 4 ? 0 : now + 300 + 50 * i, data);
			sent.write(data);
		}
		Thread.sleep(1500);
		player.stream.close();
		// Waits up to 5 s (50 × 100 ms) for the file to reach the size that was sent.
		for (int i = 0; i < 50 && file.length() < sent.size(); i++) {
			Thread.sleep(100);
		}
		ByteBuffer played = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer expected = ByteBuffer.wrap(sent.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(expected.capacity(), played.capacity());
		// Volume 9 is expected to play at −30 dB, a gain of about 0.0316, so a sent 1000 should
		// read back as about 32, within 1.
		double gain = Math.pow(10, -30 / 20.0);
		while (expected.hasRemaining()) {
			assertEquals(expected.getShort() * gain, played.getShort(), 1.0);
		}
	}
}
