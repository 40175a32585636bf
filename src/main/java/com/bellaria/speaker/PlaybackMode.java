/*
 * Names the five playback modes as plain constants with no behaviour.
 */
package com.bellaria.speaker;

public enum PlaybackMode {
	Standalone, LocalPlayer, PlayerSpeakerMode, JavaSE, Wave
}
