/*
 * Drives the speaker's control connection the way a player does and checks both the answers on
 * that connection and what the embedding program's listener hears. Class setup launches one
 * speaker through StartSettingsTest.launch, registers a listener that appends one line per
 * callback to the shared told list, then opens a PlayerSide and registers player p-1. All tests
 * share that speaker, connection and list, so a volume or channel set by one test stays set for
 * the others.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellaria.speaker.interfaces.NotificationListener;
import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.PlaybackStatus;
import com.bellaria.speaker.model.Song;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlTest {

	/**
	 * Opened once in register and used by every test.
	 */
	static PlayerSide player;

	/** What the embedding program's listener was told. */
	static final List told = new Vector();

	@BeforeClass
	public static void register() throws Exception {
		StartSettingsTest.launch("-n", "Kitchen", "-d");
		StartSettingsTest.adapter.registerNotificationListener(new NotificationListener() {
			public void onSongUpdate(Song song) {
				told.add("song " + song.getArtistTitleString());
			}
			public void onVolumeChange(int volume) {
				told.add("volume " + volume);
			}
			public void onPlayerDataChanged() {
				told.add("players");
			}
			public void onChannelConfChange(ChannelConf conf) {
				told.add("channel " + conf);
			}
			public void onPlaybackStatusChange(PlaybackStatus status) {
				told.add("status " + status);
			}
		});
		player = new PlayerSide();
		// clearing the queue with no player yet must keep the connection for what follows
		player.send("$diqu$");
		// Registers with version 130, which $getVersion$ later answers with.
		player.send("$setPlayer$", "[\"p-1\",\"Phone\",130]");
	}

	@Test
	public void playerIsRegisteredAndQueriesAreAnswered() throws Exception {
		assertEquals(Speaker2.getDeviceId(), player.ask("$idS$"));
		assertEquals("130", player.ask("$getVersion$"));
		assertEquals("Kitchen", player.ask("$getName$"));
		long before = System.nanoTime();
		// $off$ answers with the speaker's System.nanoTime; the speaker runs in this JVM, so the
		// value must fall between the two readings taken around the ask.
		long clock = Long.parseLong(player.ask("$off$"));
		assertTrue(clock >= before && clock <= System.nanoTime());
		assertEquals("2", player.ask("$getType$"));
		assertEquals("true", player.ask("$getStSp$"));
		assertEquals("Phone", StartSettingsTest.adapter.getConnectedPlayer().getDevName());
		assertEquals("127.0.0.1", StartSettingsTest.adapter.getPlayers()[0].getIp());
		// $bogus$ gets no answer line, so the trailing $getv$ makes ask return only after the
		// speaker has handled it, and the log check that follows sees the warning.
		player.ask("$bogus$", "$getv$");
		assertTrue(StartSettingsTest.log.toString().contains("Unexpected message: $bogus$"));
	}

	@Test
	public void volumeIsSetAndKeptWithinItsSteps() throws Exception {
		assertEquals("9", player.ask("$setv$", "9", "$getv$"));
		// Setting 20 and then incrementing still reads back 15, and the listener heard neither 20
		// nor 16, so 15 is the cap for both a set and an increment.
		assertEquals("15", player.ask("$setv$", "20", "$incv$", "$getv$"));
		assertTrue(told.contains("volume 9"));
		assertTrue(told.toString(), told.contains("volume 15") && !told.contains("volume 20") && !told.contains("volume 16"));
	}

	@Test
	public void channelIsSetAndAnOutOfRangeIndexIgnored() throws Exception {
		assertEquals("2", player.ask("$setch$", "2", "$getch$"));
		// Index 4 is refused and the channel stays 2, which the listener reported as Left.
		assertEquals("2", player.ask("$setch$", "4", "$getch$"));
		assertTrue(told.contains("channel Left"));
	}

	@Test
	public void songIsLoggedAndTold() throws Exception {
		// The trailing $getv$ makes ask wait until the song line has been handled before the log
		// and told are checked.
		player.ask("$setSong$", "[7,\"Album\",\"Artist\",200000,8,\"Title\"]", "$getv$");
		assertTrue(StartSettingsTest.log.toString().contains("Current Song: Artist - Title"));
		assertTrue(told.contains("song Artist - Title"));
	}
}
