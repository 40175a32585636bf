/*
 * Picks the local IPv4 address to bind to, derives a cached client id from it, and computes a
 * buffer play time. The address search walks every interface and each of its non-loopback IPv4
 * addresses in enumeration order. An address set through setPreferredIp wins over all others.
 */
package com.bellaria.speaker.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

import org.apache.log4j.Logger;

public class NetworkUtils {

	private static final Logger LOG = Logger.getLogger(NetworkUtils.class);

	private static String preferredIp = "";

	public static String getLocalAddress() {
		return findLocalAddress(false);
	}

	public static String findLocalAddress(boolean verbose) {
		String address = null;

		if (LOG.isDebugEnabled() && verbose)
			LOG.debug("Availabe Network Interfaces:");

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						final String ipAddr = inetAddress.getHostAddress();
						// The first address found is taken, and the preferred address is taken
						// whenever it is seen.
						if (address == null || preferredIp.equals(ipAddr)) {
							address = ipAddr;
						}

						if (ipAddr.startsWith("192.168") && !preferredIp.equals(address)) {
							address = ipAddr;
						}

						if (LOG.isDebugEnabled() && verbose) {
							StringBuffer sb = new StringBuffer("Interface: ");
								sb.append(intf.getDisplayName());
							sb.append(" IP: ");
								sb.append(ipAddr);
							LOG.debug(sb.toString());
						}
					}
				}
			}
		} catch (SocketException ex) {
			// If the interfaces cannot be listed, the address picked so far is returned, which may
			// be null.
			ex.printStackTrace();
		}

		if (LOG.isDebugEnabled() && verbose && address == null)
			LOG.debug("No Network Interface connected");

		if (LOG.isDebugEnabled() && verbose && address != null)
			LOG.debug("Binding to " + address);

		return address;
	}

	public static void setPreferredIp(String preferredIpAddr) {
		LOG.info("Preferred IP binding: " + preferredIpAddr);
		preferredIp = preferredIpAddr;
	}

	private static String clientId;
	/**
	 * Computed once and then cached, so later address changes do not alter it. Without an address,
	 * a random integer below 9999999 is the seed, and an Integer's hash is its value, so seed 42
	 * gives "SE42".
	 */
	public static String getClientId() {
		if (clientId == null) {
			String ip = findLocalAddress(false);
			Object seed = ip == null ? new Random().nextInt(9999999) : ip;
			clientId = "SE" + String.valueOf(seed.hashCode());
		}
		return clientId;
	}

	/**
	 * The play time in ms of a 2048-byte buffer (1.6384E7 = 2048 bytes * 8 bits * 1000 ms), so
	 * bufferBytes is not used. For 44100 Hz, 2 channels, 16 bits: 16384000/44100/2/16 ≈ 11.6,
	 * giving 11. A zero divisor gives Infinity, which casts to Long.MAX_VALUE.
	 */
	public static long computeBufferDuration(int bufferBytes, int nofChannels, int sampleRate, int bitsPerSample) {
		return (long) (1.6384E7 / sampleRate / nofChannels / bitsPerSample);
	}

}
