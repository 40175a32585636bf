/*
 * Callbacks for player state changes: the current song, the volume, the channel configuration, the
 * playback status, and a general signal that player data changed.
 */
package com.bellaria.speaker.interfaces;

import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.PlaybackStatus;
import com.bellaria.speaker.model.Song;

public interface NotificationListener {
	void onSongUpdate(Song currentSong);
	void onVolumeChange(int volume);
	void onPlayerDataChanged();
	void onChannelConfChange(ChannelConf leftVsRightChanelConf);
    void onPlaybackStatusChange(PlaybackStatus playbackStatus);
}
