/*
 * Answers discovery hellos on a background thread. It joins a multicast group on the interface
 * that owns the local IP, waits for packets on port 33324 and replies to each sender on port 33323
 * with the device id bytes. Stopping goes through interrupt, which closes the socket so that a
 * blocked receive fails; the loop then ends once the interrupt flag is set. Any failure while
 * setting up the socket ends the thread without logging.
 */
package com.bellaria.speaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

final class HelloListener extends Thread {

    /**
     * Created in run and closed by interrupt, so it stays null if interrupt comes before run has
     * reached socket creation.
     */
    private MulticastSocket socket;
    private Speaker2 manager;

    HelloListener(Speaker2 manager, String name) {
        super(name);
        this.manager = manager;
    }

    @Override
    public final void interrupt() {
        if (socket != null) {
            socket.close();
        }
        super.interrupt();
    }

    @Override
    public final void run() {
        try {
            if (Speaker2.logger.isDebugEnabled()) {
                Speaker2.logger.debug("HelloListener launched");
            }
            socket = new MulticastSocket(33324);
            // Incoming hellos are read into a 16-byte array, so a longer datagram is cut to the
            // buffer's length.
            socket.setReceiveBufferSize(64);
            String localIp = Speaker2.getLocalIp();
            final NetworkInterface multicastInterface = NetworkInterface.getByInetAddress(Inet4Address
                    .getByName(localIp));
            socket.joinGroup(new InetSocketAddress("233.3.33.23", 33324), multicastInterface);
            // The 15 s timeout makes receive return even when no traffic arrives, so the interrupt
            // flag is checked again at least that often.
            socket.setSoTimeout(15000);
            final byte[] data = new byte[16];
            DatagramPacket helloPacket = new DatagramPacket(data, data.length);
            while (!isInterrupted()) {
                try {
                    socket.receive(helloPacket);
                    if (helloPacket.getData() != null) {
                        Speaker2.logger.debug("hello received from " + helloPacket.getAddress().getHostAddress());
                        final byte[] rdata = Speaker2.getDeviceId().getBytes();
                        // The reply replaces the packet variable, so every later receive reads
                        // into the device id's byte array, and incoming data is capped at that
                        // length.
                        helloPacket = new DatagramPacket(rdata, rdata.length, helloPacket.getAddress(), 33323);
                        socket.send(helloPacket);
                    }
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                }
            }
        } catch (IOException ex) {
        }
    }
}
