/*
 * Central state of a network speaker: the players known by UUID, the one currently selected, and
 * the threads that serve it. initPlayerService starts the hello listener and the player connection
 * receiver, whose ControlHandlers call addPlayer, setPlayer, connect and the volume, channel and
 * offset setters. connect starts a StreamReceiver and a fresh PlaybackThread. Packets passed to
 * queueCommand wait in commandQueue until the playback thread takes them with takeCommand. Volume
 * step, channel setting and offset are kept here, pushed to the playback thread or sent to the
 * player, and reported to an optional NotificationListener.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.util.NetworkUtils;
import com.bellaria.speaker.interfaces.NotificationListener;
import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.PlaybackStatus;
import com.bellaria.speaker.model.Player;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Speaker2 {

    /**
     * Maps UUID to Player; addPlayer keeps at most one entry per IP address.
     */
    private final ConcurrentHashMap players = new ConcurrentHashMap();

    private NotificationListener listener;

    static final Logger logger = Logger.getLogger(Speaker2.class);

    private ChannelConf channelConf = ChannelConf.Stereo;

    /**
     * Offset in milliseconds, as logged by setOffset.
     */
    private Integer offset = 0;

    /**
     * Currently selected player, or null when none is selected.
     */
    Player player;

    Thread connectionReceiver;

    Thread helloListener;

    private Thread networkWatchdog;

    /**
     * Set by a user-driven disconnect; while true, addPlayer, $recon$ and $wu$ do not start a
     * connection on their own.
     */
    private boolean manualDisconnect = false;

    private boolean connectionError = false;

    private String hostName = null;

    /**
     * Packets waiting for the playback thread; every access synchronizes on the list itself, which
     * is also the wait/notify monitor.
     */
    private ArrayList commandQueue = new ArrayList();

    // Volume steps 0..15 mapped to master gain in dB
    private static HashMap volumeDbTable;

    static {
        (volumeDbTable = new HashMap()).put(Integer.valueOf(0), Integer.valueOf(-100));
        volumeDbTable.put(Integer.valueOf(1), Integer.valueOf(-64));
        volumeDbTable.put(Integer.valueOf(2), Integer.valueOf(-60));
        volumeDbTable.put(Integer.valueOf(3), Integer.valueOf(-56));
        volumeDbTable.put(Integer.valueOf(4), Integer.valueOf(-52));
        volumeDbTable.put(Integer.valueOf(5), Integer.valueOf(-48));
        volumeDbTable.put(Integer.valueOf(6), Integer.valueOf(-44));
        volumeDbTable.put(Integer.valueOf(7), Integer.valueOf(-40));
        volumeDbTable.put(Integer.valueOf(8), Integer.valueOf(-35));
        volumeDbTable.put(Integer.valueOf(9), Integer.valueOf(-30));
        volumeDbTable.put(Integer.valueOf(10), Integer.valueOf(-25));
        volumeDbTable.put(Integer.valueOf(11), Integer.valueOf(-20));
        volumeDbTable.put(Integer.valueOf(12), Integer.valueOf(-15));
        volumeDbTable.put(Integer.valueOf(13), Integer.valueOf(-10));
        volumeDbTable.put(Integer.valueOf(14), Integer.valueOf(-5));
        volumeDbTable.put(Integer.valueOf(15), Integer.valueOf(0));
    }

    /**
     * Step on the 0..15 scale; the default of 12 maps to -15 dB.
     */
    private int volume = 12;

    /**
     * Idle ControlHandlers ready for reuse.
     */
    private final ArrayList handlerPool = new ArrayList();

    StreamReceiver connection;

    private PlaybackThread playbackThread;

    /**
     * Raises the priority of the calling thread, not of a new one, and starts the network
     * watchdog.
     */
    public Speaker2() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (networkWatchdog == null || !networkWatchdog.isAlive()) {
            networkWatchdog = new NetworkMonitor(this, "WatchNetworkDog");
            networkWatchdog.start();
        }
    }

    public static String getDeviceId() {
        return NetworkUtils.getClientId();
    }

    public final void setHostName(String name) {
        this.hostName = name;
    }

    /**
     * Resolved lazily once and then cached; falls back to the client id when the local host name
     * cannot be resolved.
     */
    public final String getHostName() {
        if (hostName == null) {
            try {
                hostName = Inet4Address.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostName = NetworkUtils.getClientId();
            }
        }
        return hostName;
    }

    /**
     * Takes the oldest pooled handler if there is one, otherwise creates a new one; the pool only
     * grows as handlers finish.
     */
    final ControlHandler obtainHandler() {
        synchronized (handlerPool) {
            if (!handlerPool.isEmpty()) {
                return (ControlHandler) handlerPool.remove(0);
            }
        }
        return new ControlHandler();
    }

    final void releaseHandler(ControlHandler handler) {
        synchronized (handlerPool) {
            handlerPool.add(handler);
        }
    }

    /**
     * Does nothing without a selected player. Existing playback is stopped first, waiting up to
     * one second, so even a player rejected by the version check below leaves playback stopped. An
     * alive StreamReceiver is kept, and playback always restarts with a new thread.
     */
    final void connect() {
        if (player != null) {
            if (playbackThread != null && playbackThread.isAlive()) {
                playbackThread.interrupt();
                try {
                    playbackThread.join(1000);
                } catch (InterruptedException e1) {
                }
            }
            if (player.getVersion() < 130) {
                String message = new StringBuilder(String.valueOf(player.getDevName())).append(" incompatible!").toString();
                logger.info(message);
                return;
            }
            if (connection == null || !connection.isAlive()) {
                connection = new StreamReceiver(this);
                connection.start();
            }
            restartPlayback();
        }
    }

    /**
     * Interrupts the old thread without waiting for it, so both may briefly be alive; synchronized
     * so callers take turns replacing playbackThread.
     */
    private synchronized void restartPlayback() {
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
        playbackThread = new PlaybackThread(this);
        playbackThread.start();
    }

    /**
     * Acts as a toggle: a connected speaker is stopped and marked manually disconnected; otherwise
     * the flag is cleared and connect is tried.
     */
    public final void reconnect() {
        if (isConnected()) {
            stopThreads();
            manualDisconnect = true;
            return;
        }
        manualDisconnect = false;
        connect();
    }

    /**
     * Interrupts only threads that are still alive and clears their references.
     */
    public final void stopThreads() {
        if (connection != null && connection.isAlive()) {
            connection.interrupt();
            connection = null;
        }
        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.interrupt();
            playbackThread = null;
        }
    }

    public final boolean isConnected() {
        // All four conditions must hold: the receiver is alive and active, and the playback thread
        // is present and alive.
        if (connection != null && connection.isAlive() && connection.isActive() && playbackThread != null && playbackThread.isAlive()) {
            return true;
        }
        return false;
    }

    public final void sendHello() {
        String localAddress = NetworkUtils.getLocalAddress();
        new HelloSender(this, "HelloSender", localAddress).start();
    }

    public static String getLocalIp() {
        return NetworkUtils.getLocalAddress();
    }

    /**
     * Expects player and its current song to be set.
     */
    public final void notifySongChanged() {
        if (player.getCurrentSong().getSongName() != null) {
            logger.info(new StringBuilder("Current Song: ").append(player.getCurrentSong().getArtistTitleString()).toString());
        }
        if (listener != null) {
            listener.onSongUpdate(player.getCurrentSong());
        }
    }

    /**
     * Switches only to a different player, and only when idle, forced, or with none selected. The
     * old threads are stopped, the new player's song and offset are applied, and then connect
     * runs. Re-selecting the same player connects again only when reconnect is true.
     */
    public final void setPlayer(Player newPlayer, boolean force, boolean reconnect) {
        if (newPlayer != null && (!newPlayer.equals(player) && (!isConnected() || force || player == null))) {
            if (connection != null && connection.isAlive()) {
                stopThreads();
            }
            player = newPlayer;
            logger.info(new StringBuilder(String.valueOf(player.getDevName())).append(" connected").toString());
            notifySongChanged();
            setOffset(newPlayer.getOffset());
            connect();
        } else if (newPlayer.equals(player) && reconnect) {
            connect();
        }
    }

    /**
     * Stops streaming if connected and removes the current player from the map, so it must
     * announce itself again to be reselected.
     */
    public final void disconnect(boolean force) {
        if (player != null) {
            if (isConnected()) {
                stopThreads();
            }
            String uuid = player.getUUID();
            players.remove(uuid);
            notifyPlayerDataChanged();
            logger.info(new StringBuilder(String.valueOf(player.getDevName())).append(" disconnected").toString());
            player = null;
        }
    }

    public final PlaybackStatus getPlaybackStatus() {
        if (playbackThread != null) {
            return playbackThread.getStatus();
        }
        return PlaybackStatus.Stop;
    }

    public final void setManualDisconnect(boolean value) {
        manualDisconnect = value;
    }

    public final void setConnectionError(boolean value) {
        connectionError = value;
    }

    public final boolean isManualDisconnect() {
        return manualDisconnect;
    }

    /**
     * Ignores announcements from this host's own address, and first removes any other entry at the
     * same IP with a different UUID. The new player is auto-selected when none is selected, or
     * when idle, not manually disconnected and its UUID was unknown. For example, a known UUID
     * returning with a new IP is stored but not reselected while another player holds the slot.
     */
    public final void addPlayer(Player newPlayer) {
        String ip;
        if ((ip = newPlayer.getIp()).equals(NetworkUtils.getLocalAddress())) {
            logger.error(new StringBuilder("Ignoring local player with ip ").append(ip).toString());
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder(String.valueOf(ip)).append(" is ").append(newPlayer.getDevName()).toString());
        }
        Iterator iterator = players.values().iterator();
        while (iterator.hasNext()) {
            Player known;
            if ((known = (Player) iterator.next()).getIp().equals(ip) && !known.getUUID().equals(newPlayer.getUUID())) {
                iterator.remove();
            }
        }
        Player previous = (Player) players.put(newPlayer.getUUID(), newPlayer);
        if (player == null || (!isConnected() && !manualDisconnect && previous == null)) {
            setPlayer(newPlayer, false, false);
        }
        notifyPlayerDataChanged();
    }

    public final ConcurrentHashMap getPlayers() {
        return players;
    }

    public final void setListener(NotificationListener newListener) {
        listener = newListener;
        notifyPlayerDataChanged();
    }

    public final void removeListener() {
        listener = null;
    }

    public final Player getPlayer(String uuid) {
        return (Player) players.get(uuid);
    }

    public final int getVolume() {
        return volume;
    }

    /**
     * Clamps to 0..15 and notifies the listener only on a real change; null keeps the current step
     * and just reapplies it. The step is converted to dB through volumeDbTable, e.g. 20 becomes 15
     * and 0 dB, and 3 gives -56 dB. Without a playback thread only the stored step changes.
     */
    public final void setVolume(Integer newVolume) {
        boolean changed = false;
        newVolume = newVolume == null ? null : Integer.valueOf(Math.max(Math.min(newVolume.intValue(), 15), 0));
        if (newVolume != null && volume != newVolume.intValue()) {
            changed = true;
            volume = newVolume;
            if (listener != null) {
                listener.onVolumeChange(newVolume);
            }
        }
        volume = Math.min(volume, 15);
        volume = Math.max(volume, 0);
        if (playbackThread != null) {
            int targetDb = ((Integer) volumeDbTable.get(Integer.valueOf(volume))).intValue();
            if (logger.isDebugEnabled() && changed) {
                logger.debug(new StringBuilder("Set Volume: ").append(volume).append(" ").append(targetDb).append("db").toString());
            }
            playbackThread.setVolume(targetDb);
        }
    }

    /**
     * Ignored without a playback thread; at step 15 the clamp in setVolume leaves the volume
     * unchanged.
     */
    public final void increaseVolume() {
        if (playbackThread != null) {
            setVolume(Integer.valueOf(volume + 1));
        }
    }

    public final void decreaseVolume() {
        if (playbackThread != null) {
            setVolume(Integer.valueOf(volume - 1));
        }
    }

    /**
     * The change is sent to the player as $Psetch$ only when send is true, the speaker is
     * connected and the setting really changes. Whenever it differs, the local value and listener
     * are updated either way.
     */
    public final void setChannelConf(ChannelConf conf, boolean send) {
        if (channelConf != conf && isConnected() && send && connection != null) {
            connection.sendCommand("$Psetch$", String.valueOf(conf.ordinal()));
        }
        if (channelConf != conf) {
            logger.info(new StringBuilder("Channel setting: ").append(conf.toString()).toString());
            channelConf = conf;
            if (listener != null) {
                listener.onChannelConfChange(conf);
            }
        }
    }

    public final ChannelConf getChannelConf() {
        return channelConf;
    }

    public final Player getCurrentPlayer() {
        return player;
    }

    public static void logMessage(String message) {
        logger.info(message);
    }

    /**
     * Every branch appends the packet and wakes one waiter; playback is restarted first only when
     * no live playback thread exists and more than 30 packets are already queued.
     */
    public final void queueCommand(Packet packet) {
        synchronized (commandQueue) {
            if (playbackThread != null && playbackThread.isAlive()) {
                commandQueue.add(packet);
                commandQueue.notify();
            } else if (commandQueue.size() > 30) {
                restartPlayback();
                commandQueue.add(packet);
                commandQueue.notify();
            } else {
                commandQueue.add(packet);
                commandQueue.notify();
            }
        }
    }

    /**
     * Waits once when the queue is empty and returns null if woken with it still empty, which ends
     * the playback loop. An interrupt from clearCommands makes the waiting thread throw
     * InterruptedException instead.
     */
    public final Packet takeCommand() throws InterruptedException {
        synchronized (commandQueue) {
            if (commandQueue.isEmpty()) {
                commandQueue.wait();
            }
            if (commandQueue.size() > 0) {
                return (Packet) commandQueue.remove(0);
            }
            return null;
        }
    }

    /**
     * Drops all queued packets and interrupts the playback thread, which stops it; a new one is
     * started by the next connect, or by queueCommand once more than 30 packets pile up.
     */
    public final void clearCommands() {
        synchronized (commandQueue) {
            commandQueue.clear();
            if (playbackThread != null && playbackThread.isAlive()) {
                playbackThread.interrupt();
            }
        }
    }

    /**
     * Closes the audio line while leaving the playback thread running.
     */
    protected final void releaseAudio() {
        if (playbackThread != null) {
            playbackThread.releaseLine();
        }
    }

    /**
     * Sends $Poffm$ to the player only when the value changes and a stream receiver exists; the
     * new value is stored in either case, and Objects.equals lets null be compared without
     * failing.
     */
    public final void setOffset(Integer newOffset) {
        if (!Objects.equals(offset, newOffset)) {
            if (connection != null) {
                connection.sendCommand("$Poffm$", String.valueOf(newOffset));
            }
            logger.info(new StringBuilder("Offset adjustment: ").append(newOffset).append("ms").toString());
        }
        offset = newOffset;
    }

    /**
     * The selector is fixed at 2, so this always returns 65536; 1024 is only the fallback for
     * selector values outside the cases.
     */
    public static int getBufferSize() {
        String value = String.valueOf(2);
        int i = 1024;
        switch (Integer.parseInt(value)) {
            case 0:
                i = 2048;
                break;
            case 1:
                i = 16384;
                break;
            case 2:
                i = 65536;
                break;
            case 3:
                i = 131072;
                break;
            case 4:
                i = 1048576;
                break;
        }
        return i;
    }

    public final void notifyPlayerDataChanged() {
        if (listener != null) {
            listener.onPlayerDataChanged();
        }
    }

    /**
     * Logs every status, even with no listener set.
     */
    public final void notifyPlaybackStatus(PlaybackStatus status) {
        if (listener != null) {
            listener.onPlaybackStatusChange(status);
        }
        logger.info(status);
    }

    // Stops the hello listener, the connection receiver and the stream receiver and forgets the current player
    static void stopPlayerService(Speaker2 speaker) {
        try {
            if (speaker.helloListener != null && speaker.helloListener.isAlive()) {
                speaker.helloListener.interrupt();
                speaker.helloListener = null;
            }
            if (speaker.connectionReceiver != null && speaker.connectionReceiver.isAlive()) {
                speaker.connectionReceiver.interrupt();
                speaker.connectionReceiver = null;
            }
            if (speaker.connection != null && speaker.connection.isAlive()) {
                speaker.connection.interrupt();
                speaker.connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the selection even if stopping a thread threw.
        speaker.player = null;
    }

    // Starts the hello listener, (re)opens the player connection socket and announces this speaker
    static void initPlayerService(Speaker2 speaker) {
        logger.debug("initPlayerService...");
        if (speaker.helloListener == null || !speaker.helloListener.isAlive()) {
            speaker.helloListener = new HelloListener(speaker, "HelloListener");
            speaker.helloListener.start();
        }
        // The old receiver is interrupted and joined before a new ServerSocket is bound on the
        // same fixed port.
        if (speaker.connectionReceiver != null && speaker.connectionReceiver.isAlive()) {
            speaker.connectionReceiver.interrupt();
            try {
                speaker.connectionReceiver.join();
            } catch (InterruptedException e) {
            }
        }
        try {
            ServerSocket socket = new ServerSocket(42440);
            speaker.connectionReceiver = new PlayerConnectionReceiver(speaker, "PlayerConnectionReceiver", socket);
            speaker.connectionReceiver.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Failing to bind the port terminates the whole JVM.
            System.exit(1);
        }
        speaker.sendHello();
    }
}
