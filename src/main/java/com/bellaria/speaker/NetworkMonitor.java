/*
 * Checks the local IP once a second, but only while the manager reports no connection. When an
 * address appears after none, it starts the player service and reconnects. When the address is
 * lost or changes, it stops the manager's threads and the player service. Every fifteenth idle
 * pass it sends a hello instead.
 */
package com.bellaria.speaker;

final class NetworkMonitor extends Thread {

    private Speaker2 manager;

    NetworkMonitor(Speaker2 manager, String name) {
        super(name);
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Kept only inside run, so a restarted monitor treats the current address as new.
        String lastAddress = null;
        int counter = 0;
        while (!isInterrupted()) {
            if (!manager.isConnected()) {
                String localAddress = Speaker2.getLocalIp();

                if ((localAddress == null && lastAddress != null)
                        || (localAddress != null && lastAddress != null && !localAddress.equals(lastAddress))) {
                    if (lastAddress != null) {
                        manager.stopThreads();
                        Speaker2.stopPlayerService(manager);
                    }
                    // forget the address so that the next pass reconnects
                    lastAddress = null;
                } else if (lastAddress == null && localAddress != null) {
                    lastAddress = localAddress;
                    Speaker2.logger.info("Network connected: " + localAddress);
                    Speaker2.initPlayerService(manager);
                    manager.reconnect();
                } else if (counter++ % 15 == 0) {
                    manager.sendHello();
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws, so the loop condition alone
                // would not end the thread; break does.
                break;
            }
        }
    }
}
