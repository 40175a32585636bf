// Embedding the speaker in another Java program: starts it through Speaker.launchInternal with the
// command line's options, prints what the adapter reports and each listener callback. Run inside
// the private network, then start a player (stubs/Player.java):
//   stubs/bin/java -cp target/bellaria-speaker.jar examples/EmbeddedSpeaker.java -n Kitchen

import com.bellaria.speaker.Speaker;
import com.bellaria.speaker.SpeakerServiceAdapter;
import com.bellaria.speaker.interfaces.NotificationListener;
import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.PlaybackStatus;
import com.bellaria.speaker.model.Song;

public class EmbeddedSpeaker {

	public static void main(String[] args) throws Exception {
		final SpeakerServiceAdapter speaker = Speaker.launchInternal(args);
		speaker.registerNotificationListener(new NotificationListener() {
			public void onSongUpdate(Song song) {
				System.out.println("song: " + song.getArtistTitleString());
			}

			public void onVolumeChange(int volume) {
				System.out.println("volume: " + volume);
			}

			public void onPlayerDataChanged() {
				System.out.println("players: " + speaker.getPlayers().length);
			}

			public void onChannelConfChange(ChannelConf conf) {
				System.out.println("channel: " + conf);
			}

			public void onPlaybackStatusChange(PlaybackStatus status) {
				System.out.println("playback: " + status);
			}
		});
		System.out.println("device name: " + speaker.getDeviceName());
		System.out.println("IP: " + speaker.getIP());
		System.out.println("volume: " + speaker.getMusicStreamVolume());
		System.out.println("mixers: " + speaker.getAvailableMixers());
	}
}
