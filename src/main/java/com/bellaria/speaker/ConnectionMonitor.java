package com.bellaria.speaker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Polls the current player every three seconds and stops the receiver when it is
 * no longer active or the player could not be reached twice in a row.
 */
final class ConnectionMonitor extends Thread {

    private StreamReceiver connection;

    ConnectionMonitor(StreamReceiver receiver, String name) {
        super(name);
        this.connection = receiver;
    }

    @Override
    public final void run() {
        while (true) {
            if (isInterrupted()) {
                return;
            }
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            if (!connection.isActive()) {
                connection.interrupt();
                return;
            }
            try {
                Socket socket;
                socket = new Socket();
                socket.connect(new InetSocketAddress(StreamReceiver.speaker.getCurrentPlayer().getIp(), 5353), 1000);
                socket.close();
                connection.receiving = true;
            } catch (IOException e) {
                if (!connection.receiving) {
                    connection.interrupt();
                    return;
                }
                connection.receiving = false;
            }
        }
    }
}
