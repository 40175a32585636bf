/*
 * Accepts control connections on the given server socket and gives each one to a handler obtained
 * from the manager, run on a pool of two threads. When the manager returns no handler, the
 * accepted socket is not used further. interrupt closes the server socket so that a blocked accept
 * fails and the loop can end, and shutdownNow then stops the pool.
 */
package com.bellaria.speaker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PlayerConnectionReceiver extends Thread {

    private final ServerSocket serverSocket;
    private Speaker2 manager;

    PlayerConnectionReceiver(Speaker2 manager, String name, ServerSocket serverSocket) {
        super(name);
        this.manager = manager;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void interrupt() {
        try {
            serverSocket.close();
        } catch (IOException ex) {
        }
        super.interrupt();
    }

    @Override
    public final void run() {
        if (Speaker2.logger.isDebugEnabled()) {
            Speaker2.logger.debug("PlayerConnectionReceiver launched");
        }

        // At most two handlers run at once; further connections wait in the pool's queue.
        final ExecutorService executorService = Executors.newFixedThreadPool(2);
        while (!isInterrupted()) {
            ControlHandler handler;
            try {
                Socket socket = serverSocket.accept();

                if ((handler = manager.obtainHandler()) != null) {
                    // The handler is attached before it is queued, so it already holds its socket
                    // and manager when run starts.
                    handler.attach(socket, manager);
                    executorService.execute(handler);
                }
            } catch (IOException e) {
            }
        }

        executorService.shutdownNow();
    }
}
