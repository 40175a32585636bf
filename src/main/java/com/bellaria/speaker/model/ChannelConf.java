/*
 * Channel configurations: mono, stereo, or left or right only.
 */
package com.bellaria.speaker.model;

public enum ChannelConf {
	Mono, Stereo, Left, Right
}
