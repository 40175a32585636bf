/*
 * Playback states a player can be in: playing, paused or stopped.
 */
package com.bellaria.speaker.model;

public enum PlaybackStatus {
	Play, Pause, Stop
}
