/*
 * Facade over one Speaker2 that turns every failure into a neutral result. Each method that calls
 * the speaker returns early when it is null and swallows any exception, answering with
 * PlaybackStatus.Stop, null, 0, false or an empty array to match its return type.
 * setPreferredIpBinding, setActiveMixerByIndex and getAvailableMixers instead call Speaker's
 * static network and mixer helpers, and these run outside any try block.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.interfaces.NotificationListener;
import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.PlaybackStatus;
import com.bellaria.speaker.model.Player;

import java.util.List;

public class SpeakerServiceAdapter {

	private Speaker2 speaker;

	/**
	 * Only this package or a subclass can construct it; Speaker.launchInternal does so.
	 */
	protected SpeakerServiceAdapter(Speaker2 speaker) {
		this.speaker = speaker;
	}

	public PlaybackStatus getPlaybackStatus() {
		try {
			if (this.speaker != null) {
				return this.speaker.getPlaybackStatus();
			}
		} catch (Exception e) {
			return PlaybackStatus.Stop;
		}
		return PlaybackStatus.Stop;
	}

	public Player getConnectedPlayer() {
		try {
			if (this.speaker == null) {
				return null;
			} else {
				return this.speaker.getCurrentPlayer();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void sendHello() {
		try {
			if (this.speaker == null) {
				return;
			}
			this.speaker.sendHello();
		} catch (Exception e) {
			return;
		}
	}

	public void registerNotificationListener(NotificationListener listener) {
		try {
			if (this.speaker == null) {
				return;
			} else {
				this.speaker.setListener(listener);
			}
		} catch (Exception e) {
			return;
		}
	}

	public Player[] getPlayers() {
		try {
		if (this.speaker != null) {
				// The players map values are copied into a new array, so later changes to the map
				// do not show in the result.
				return (Player[]) this.speaker.getPlayers().values().toArray(new Player[0]);
		}
		} catch (Exception e) {
		}
	return new Player[0];
}

	public void unregisterNotificationListener() {
		try {
			if (this.speaker == null) {
				return;
			} else {
				this.speaker.removeListener();
			}
		} catch (Exception e) {
			return;
		}
	}

	public String getIP() {
		try {
			if (this.speaker == null) {
				return null;
			}
			// The address is read statically from Speaker2, yet null is still returned when no
			// speaker is attached.
			return Speaker2.getLocalIp();
		} catch (Exception e) {
			return null;
		}
	}

	public String getDeviceName() {
		try {
			if (this.speaker == null) {
				return null;
			} else {
				return this.speaker.getHostName();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void setSpeakerChannelConf(ChannelConf conf, Boolean sync) {
		try {
			if (this.speaker == null) {
				return;
			}
			// A null sync fails with a NullPointerException when unboxed, and the catch turns that
			// into a silent no-op.
			this.speaker.setChannelConf(conf, sync.booleanValue());
		} catch (Exception e) {
			return;
		}
	}

	public void setSpeakerOffset(Integer offset) {
		try {
			if (this.speaker == null) {
				return;
			} else {
				this.speaker.setOffset(offset);
			}
		} catch (Exception e) {
			return;
		}
	}

	public int getMusicStreamVolume() {
		try {
			if (this.speaker == null) {
				return 0;
			}
			return this.speaker.getVolume();
		} catch (Exception e) {
			return 0;
		}
	}

	public void setMusicStreamVolume(Integer volume) {
		try {
			if (this.speaker == null) {
				return;
			}
			this.speaker.setVolume(volume);
		} catch (Exception e) {
			return;
		}
	}

	public void setDeviceName(String name) {
		try {
			if (this.speaker == null) {
				return;
			}
			this.speaker.setHostName(name);
		} catch (Exception e) {
			return;
		}
	}

	public boolean isPlaying() {
		try {
			if (this.speaker == null) {
				return false;
			} else {
				// Returns Speaker2.isConnected, so being connected is reported as playing.
				return this.speaker.isConnected();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void setConnectedPlayer(Player player) {
		try {
			if (this.speaker == null) {
				return;
			} else {
				this.speaker.setPlayer(player, true, false);
			}
		} catch (Exception e) {
			return;
		}
	}

	public void toggleSpeakerPlayback() {
		try {
			if (this.speaker == null) {
				return;
			} else {
				// Toggling is done by reconnecting; no playback state is read first.
				this.speaker.reconnect();
			}
		} catch (Exception e) {
			return;
		}
	}

	public void syncPlayback() {
		try {
			if (this.speaker == null) {
				return;
			} else {
				// Syncing is done by releasing the speaker's audio output.
				this.speaker.releaseAudio();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The speaker's threads are stopped before the new address is bound, and nothing here restarts
	 * them.
	 */
	public void setPreferredIpBinding(String address) {

		if (this.speaker != null) {
			this.speaker.stopThreads();
		}

		Speaker.bindPreferredIp(address);

	}

	public void setActiveMixerByIndex(int mixerInd) {
		Speaker.selectMixer(mixerInd);
		// The new mixer is stored first, and then syncPlayback makes the speaker release its audio
		// output.
		syncPlayback();
	}

	public List getAvailableMixers() {

		return	Speaker.getMixerInfos();

	}
}
