/*
 * Launches with an unparseable volume, channel and mixer id and an address no interface has. It
 * checks that each is logged while the defaults stand: volume 12, the default audio device,
 * debugging off and the host's name as the device name. It also checks that an out-of-range mixer
 * index set later is logged.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartDefaultsTest {

	@Test
	public void badValuesAreLoggedAndDefaultsKept() throws Exception {
		String log = StartSettingsTest.launch("-v", "loud", "-c", "sideways", "-m", "x", "-i", "10.9.9.9");
		assertTrue(log, log.contains("Invalid volume setting: loud"));
		assertTrue(log, log.contains("Invalid channel setting: sideways"));
		assertTrue(log, log.contains("Invalid audio mixer id: x"));
		assertTrue(log, log.contains("Using default audio device:  [default]"));
		assertTrue(log, log.contains("Preferred IP interface not found"));
		assertFalse(log, log.contains("Debugging: on"));
		assertEquals(12, StartSettingsTest.adapter.getMusicStreamVolume());
		StartSettingsTest.adapter.setActiveMixerByIndex(7);
		assertTrue(StartSettingsTest.log.toString().contains("Invalid mixer index: 7"));
		assertEquals(java.net.InetAddress.getLocalHost().getHostName(), StartSettingsTest.adapter.getDeviceName());
	}
}
