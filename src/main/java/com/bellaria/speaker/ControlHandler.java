/*
 * Serves one control socket from a player as a line-based text protocol. Each command line
 * starting with a $...$ tag is dispatched, and some tags read one more line as their argument.
 * Commands register or update the player this socket speaks for (held in currentUuid and
 * currentPlayer), or change speaker volume, channel, offset and connection state through Speaker2,
 * or print a single reply line. Handlers are pooled: attach must be called before run, and run
 * closes the socket and returns the handler through releaseHandler when the stream ends or any
 * exception escapes.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.model.Player;
import com.bellaria.speaker.model.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.apache.log4j.Logger;

public class ControlHandler implements Runnable {

    private Socket socket;

    private Speaker2 speaker;

    private static final Logger logger = Logger.getLogger(ControlHandler.class);

    /**
     * UUID last announced with $idP$; a repeat of the same UUID is treated as a wake-up rather
     * than a new registration.
     */
    private String currentUuid;

    /**
     * Player this socket speaks for; it stays null until $idP$ or $setPlayer$ arrives, and
     * commands that need it are ignored meanwhile.
     */
    private Player currentPlayer;

    /**
     * Grows by doubling in readLine and is reused, not reset, across lines and across pooled runs.
     */
    private ByteBuffer lineBuffer = ByteBuffer.allocate(512);

    /**
     * Only the socket and owner are replaced; currentUuid, currentPlayer and lineBuffer keep
     * whatever an earlier run left in them.
     */
    public final void attach(Socket clientSocket, Speaker2 owner) {
        this.socket = clientSocket;
        this.speaker = owner;
    }

    /**
     * Reads bytes up to, but not including, '\n' and decodes them as UTF-8; a '\r' before the
     * newline is kept. Returns null both at end of stream with nothing read and for an empty line,
     * so an empty command line ends run's loop.
     */
    private synchronized String readLine(BufferedInputStream input) throws IOException {
        lineBuffer.clear();
        int read;
        while ((read = input.read()) != -1 && '\n' != (char) read) {
            if (!lineBuffer.hasRemaining()) {
                // Full buffer: flip it and copy it into one of twice the capacity, e.g. 512 bytes
                // become a 1024-byte buffer with position left at 512, so the byte below still
                // fits.
                lineBuffer = ByteBuffer.allocate(lineBuffer.capacity() * 2).put((ByteBuffer) lineBuffer.flip());
            }
            lineBuffer.put((byte) read);
        }
        if (lineBuffer.position() == 0) {
            return null;
        }
        return new String(lineBuffer.array(), 0, lineBuffer.position(), "UTF-8");
    }

    @Override
    public void run() {
        try {
            PrintStream output;
            output = new PrintStream(socket.getOutputStream(), true, "UTF-8");
            BufferedInputStream input;
            input = new BufferedInputStream(socket.getInputStream(), 128);
            String command;
            while ((command = readLine(input)) != null) {
                if (command.startsWith("$idP$")) {
                    String value = readLine(input);
                    // Same UUID again: connect only if not manually disconnected, not already
                    // connected, and this UUID is the speaker's current player; otherwise nothing
                    // changes.
                    if (currentUuid != null && currentUuid.equals(value)) {
                        Player player;
                        if (!(speaker.isManualDisconnect() || speaker.isConnected() ||
                                (player = speaker.getCurrentPlayer()) == null || value == null
                                || !value.equals(player.getUUID()))) {
                            speaker.connect();
                        }
                        continue;
                    }
                    // New UUID: reuse the known Player or create one, record the peer address as
                    // its IP, and hand it to addPlayer, which may select it as current.
                    currentUuid = value;
                    currentPlayer = speaker.getPlayer(value);
                    if (currentPlayer == null) {
                        currentPlayer = new Player(value);
                    }
                    currentPlayer.setIp(socket.getInetAddress().getHostAddress());
                    speaker.addPlayer(currentPlayer);
                } else if (command.startsWith("$setPlayer$")) {
                    String value = readLine(input);
                    // The argument is a JSON array [uuid, devName, version], e.g.
                    // ["u1","Kitchen",131]; a malformed array throws and ends the session through
                    // the catch below.
                    JSONArray json = new JSONArray(value);
                    String uuid = json.getString(0);
                    String devName = json.getString(1);
                    Integer version = json.getInt(2);
                    // Switch to another Player object only when the UUID differs from the one this
                    // socket already holds.
                    if (currentPlayer == null || !currentPlayer.getUUID().equals(uuid)) {
                        currentPlayer = speaker.getPlayer(uuid);
                        if (currentPlayer == null) {
                            currentPlayer = new Player(uuid);
                        }
                    }
                    currentPlayer.setIp(socket.getInetAddress().getHostAddress());
                    // The version stored here is what Speaker2.connect later compares against 130
                    // before streaming.
                    currentPlayer.setVersion(version);
                    currentPlayer.setDevName(devName);
                    speaker.addPlayer(currentPlayer);
                } else if (command.startsWith("$idS$")) {
                    output.println(Speaker2.getDeviceId());
                    output.flush();
                } else if (command.startsWith("$getVersion$")) {
                    output.println(130);
                    output.flush();
                } else if (command.startsWith("$getName$")) {
                    output.println(speaker.getHostName());
                } else if (command.startsWith("$off$")) {
                    // Replies with this host's monotonic clock in nanoseconds, not wall-clock
                    // time.
                    output.println(String.valueOf(System.nanoTime()));
                } else if (command.startsWith("$setOffM$")) {
                    String value = readLine(input);
                    if (currentPlayer != null) {
                        // A non-numeric value throws NumberFormatException and ends the session;
                        // the offset reaches Speaker2 only when this socket's player is the
                        // current one.
                        currentPlayer.setOffset(Integer.valueOf(value));
                        if (currentPlayer.equals(speaker.getCurrentPlayer())) {
                            speaker.setOffset(currentPlayer.getOffset());
                        }
                    }
                } else if (command.startsWith("$setStPl$")) {
                    String value = readLine(input);
                    if (currentPlayer != null) {
                        currentPlayer.setIsInPlayerMode(Boolean.valueOf(value));
                    }
                } else if (command.startsWith("$setSong$")) {
                    String value = readLine(input);
                    Song song = Song.metaSongFromJson(new JSONArray(value));
                    // Only a song that differs from the stored one triggers notifications, and the
                    // song-changed event fires only for the current player.
                    if (currentPlayer != null && !song.equals(currentPlayer.getCurrentSong())) {
                        currentPlayer.setCurrentSong(song);
                        speaker.notifyPlayerDataChanged();
                        if (currentPlayer.equals(speaker.getCurrentPlayer())) {
                            speaker.notifySongChanged();
                        }
                    }
                } else if (command.startsWith("$getv$")) {
                    output.println(String.valueOf(speaker.getVolume()));
                } else if (command.startsWith("$setv$")) {
                    String value = readLine(input);
                    // Speaker2.setVolume clamps to 0..15, so out-of-range values are accepted
                    // rather than rejected.
                    speaker.setVolume(Integer.valueOf(value));
                } else if (command.startsWith("$decv$")) {
                    speaker.decreaseVolume();
                } else if (command.startsWith("$incv$")) {
                    speaker.increaseVolume();
                } else if (command.startsWith("$getch$")) {
                    output.println(String.valueOf(speaker.getChannelConf().ordinal()));
                } else if (command.startsWith("$setch$")) {
                    String value = readLine(input);
                    int index = Integer.valueOf(value);
                    ChannelConf[] confs = ChannelConf.values();
                    // Indexes outside the enum range are ignored; send=false keeps the change from
                    // being echoed back to the player.
                    if (index >= 0 && index < confs.length) {
                        speaker.setChannelConf(confs[index], false);
                    }
                } else if (command.startsWith("$con$")) {
                    // Accepted when idle or when this socket already owns the connection; clearing
                    // the manual flag lets later automatic reconnects happen again.
                    if (!speaker.isConnected() || speaker.getCurrentPlayer().equals(currentPlayer)) {
                        speaker.setManualDisconnect(false);
                        speaker.setPlayer(currentPlayer, false, true);
                    }
                } else if (command.startsWith("$recon$")) {
                    // Unlike $con$, a reconnect request is ignored while a manual disconnect is in
                    // force.
                    if (!speaker.isManualDisconnect()
                            && (!speaker.isConnected()
                            || (currentPlayer != null && currentPlayer.equals(speaker.getCurrentPlayer())))) {
                        speaker.setPlayer(currentPlayer, false, true);
                    }
                } else if (command.startsWith("$disc$")) {
                    // Only sets the flag; running threads are left alone here.
                    speaker.setManualDisconnect(true);
                } else if (command.startsWith("$getType$")) {
                    output.println(PlaybackMode.PlayerSpeakerMode.ordinal());
                    output.flush();
                } else if (command.startsWith("$wu$")) {
                    // Wakes the connection when not manually disconnected and either nothing is
                    // connected and no player is selected, or this socket's player is the current
                    // one.
                    if (!speaker.isManualDisconnect() && (!speaker.isConnected()
                            && speaker.getCurrentPlayer() == null
                            || (speaker.getCurrentPlayer() != null
                            && speaker.getCurrentPlayer().equals(currentPlayer)))) {

                        speaker.connect();
                    }
                } else if (command.startsWith("$um$")) {
                    String value;
                    if ((value = readLine(input)) != null) {
                        Speaker2.logMessage(value);
                    }
                } else if (command.startsWith("$diqu$")) {
                    // Only the current player may clear the packet queue; clearCommands also
                    // interrupts the playback thread.
                    if (speaker.getCurrentPlayer() != null && speaker.getCurrentPlayer().equals(currentPlayer)) {
                        speaker.clearCommands();
                    }
                } else if (command.startsWith("$getStSp$")) {
                    output.println(String.valueOf(true));
                } else if (logger.isDebugEnabled()) {
                    logger.warn(new StringBuilder("SpeakerControlHandler Unexpected message: ").append(command).toString());
                }
            }
        } catch (Exception e) {
            logger.warn("SpeakerControlHandler", e);
        } finally {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            // Runs on every exit path, so the handler goes back to the pool even after a failure.
            speaker.releaseHandler(this);
        }
    }
}
