/*
 * Sends a single discovery hello. A thread opens a multicast socket, sends the device id bytes to
 * the multicast group on port 33323 through the interface given by bindAddress, and closes the
 * socket in the finally block whether or not the send worked. Errors end the thread without
 * logging.
 */
package com.bellaria.speaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

final class HelloSender extends Thread {

    private Speaker2 manager;
    private final String bindAddress;

    HelloSender(Speaker2 manager, String name, String bindAddress) {
        super(name);
        this.manager = manager;
        this.bindAddress = bindAddress;
    }

    @Override
    public final void run() {
        MulticastSocket multicastSocket = null;
        try {
            multicastSocket = new MulticastSocket();
            final InetAddress multicastGroup = InetAddress.getByName("233.3.33.23");
            // Outgoing multicast leaves through the interface that owns bindAddress; an address
            // that no local interface owns makes this call throw.
            multicastSocket.setInterface(InetAddress.getByName(bindAddress));
            // A TTL of 255 is the largest allowed, so routers drop the hello only when the
            // multicast scope stops it.
            multicastSocket.setTimeToLive(255);
            multicastSocket.setSendBufferSize(64);
            final byte[] data = Speaker2.getDeviceId().getBytes();
            final DatagramPacket helloPacket = new DatagramPacket(data, data.length, multicastGroup, 33323);
            Speaker2.logger.debug("Sending multicast hello msg");
            multicastSocket.send(helloPacket);
        } catch (UnknownHostException e) {
        } catch (SocketException e) {
        } catch (IOException e) {
        } finally {
            if (multicastSocket != null) {
                multicastSocket.close();
            }
        }
    }
}
