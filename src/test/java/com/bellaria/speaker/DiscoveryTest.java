/*
 * Joins the discovery multicast group before launching the speaker, so the announcement sent at
 * launch is not missed. It then checks the two ways the speaker sends its id: unprompted from a
 * port other than 33324, and as a reply from 33324 to a hello sent to that port.
 */
package com.bellaria.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.junit.Test;

public class DiscoveryTest {

	@Test
	public void speakerAnnouncesItselfAndAnswersHellosWithItsId() throws Exception {
		MulticastSocket socket = new MulticastSocket(33323);
		socket.joinGroup(new InetSocketAddress("233.3.33.23", 0), NetworkInterface.getByName("veth0"));
		socket.setSoTimeout(5000);
		StartSettingsTest.launch();
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		assertEquals(Speaker2.getDeviceId(), new String(packet.getData(), 0, packet.getLength()));
		assertNotEquals(33324, packet.getPort());

		byte[] hello = "hello".getBytes();
		socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("233.3.33.23"), 33324));
		// Announcements can arrive meanwhile, so packets are skipped until one comes from 33324,
		// the reply port.
		do {
			socket.receive(packet);
		} while (packet.getPort() != 33324);
		assertEquals(Speaker2.getDeviceId(), new String(packet.getData(), 0, packet.getLength()));
	}
}
