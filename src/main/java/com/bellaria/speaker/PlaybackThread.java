/*
 * Plays audio packets taken from Speaker2's queue on a javax.sound SourceDataLine and schedules
 * each one against its timestamp. run loops on takeCommand and reopens the line with the packet's
 * sample rate, bit depth and channel count on key frames or when none is open. It then writes the
 * packet at once, sleeps until the packet is due, or drops it when playback is running late.
 * Access to the line is guarded by the interned "ATLock" literal, which setVolume, interrupt and
 * releaseLine also take from other threads. The loop ends on a null packet, an interruption or
 * stopRequested, then closes the line and reports Stop.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.util.NetworkUtils;
import com.bellaria.speaker.model.PlaybackStatus;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

public class PlaybackThread extends Thread {

    /**
     * Static, so each new PlaybackThread replaces the reference shared by all instances.
     */
    private static Speaker2 speaker;
    private SourceDataLine line = null;
    /**
     * Bytes of late packets written since the last on-time packet; once the total passes 12288,
     * further late packets are skipped.
     */
    private int bytesWritten;
    /**
     * Buffer time subtracted from each packet timestamp when deciding how long to wait; it is
     * recomputed whenever the line is reopened.
     */
    private long bufferDuration;
    private boolean stopRequested = false;
    private static final Logger logger = Logger.getLogger(PlaybackThread.class);
    private FloatControl gainControl = null;

    public PlaybackThread(Speaker2 to) {
        super("SpeakerPlaybackThread");
        speaker = to;
    }

    private SourceDataLine getLine() {
        SourceDataLine line;
        synchronized ("ATLock") {
            line = this.line;
        }
        return line;
    }

    /**
     * Clamps the requested gain into the range from the control's minimum to 0 dB, e.g. -100 with
     * a minimum of -80 becomes -80. Does nothing until a line exists, and silently ignores values
     * the control rejects.
     */
    public final void setVolume(float targetDb) {
        synchronized ("ATLock") {
            if (line == null) {
                return;
            }
            if (gainControl == null) {
                gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            }
        }
        try {
            float minimum = gainControl.getMinimum();
            targetDb = Math.max(Math.min(0f, targetDb), minimum);
            gainControl.setValue(targetDb);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        speaker.notifyPlaybackStatus(PlaybackStatus.Play);
        while (!stopRequested) {
            Packet packet;
            try {
                if ((packet = speaker.takeCommand()) == null) {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
            SourceDataLine line = getLine();
            // Reopen only for packets that carry a sample rate; a key frame always forces a fresh
            // line even when one is open.
            if ((packet.isKeyFrame() || line == null) && packet.getSampleRate() > 0) {
                synchronized ("ATLock") {
                    if (getLine() != null) {
                        if (getLine().isOpen()) {
                            getLine().close();
                        }
                        getLine().flush();
                        setLine(null);
                        if (packet.isKeyFrame()) {
                            System.gc();
                        }
                    }
                }
                int channelCount;
                // channelCount and sampleBits feed only the buffer-duration calculation; the
                // AudioFormat below uses the packet's own channel count and bit depth. Unknown
                // masks are rewritten to 12 and treated as two channels.
                switch (packet.getChannelMask()) {
                    case 4:
                        channelCount = 1;
                        break;
                    case 12:
                        channelCount = 2;
                        break;
                    default:
                        packet.setChannelMask(12);
                        channelCount = 2;
                        break;
                }

                int sampleBits;
                switch (packet.getFormat()) {
                    case 2:
                        sampleBits = 16;
                        break;
                    case 3:
                        sampleBits = 8;
                        break;
                    default:
                        sampleBits = 16;
                        break;
                }
                bufferDuration = NetworkUtils.computeBufferDuration(2048, channelCount, packet.getSampleRate(), sampleBits);
                // Starting at the limit means any packet that arrives late straight after a reopen
                // is dropped until an on-time packet resets the count.
                bytesWritten = 12288;

                synchronized ("ATLock") {
                    int sampleRate = packet.getSampleRate();
                    int channels = packet.getChannelCount();
                    int bitDepth = packet.getBitDepth();
                    lineFound:
                    {
                        synchronized ("ATLock") {
                            // Signed little-endian PCM. If no mixer or matching line is found, the
                            // errors are logged and the line stays null, so packets are not
                            // written until a later reopen succeeds.
                            AudioFormat format = new AudioFormat(sampleRate, bitDepth, channels, true, false);
                            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                            try {
                                Mixer mixer;
                                if ((mixer = Speaker.getActiveMixer()) == null) {
                                    logger.error("Mixer not available!");
                                } else {
                                    Line foundLine;
                                    if ((foundLine = mixer.getLine(info)) != null) {
                                        setLine((SourceDataLine) foundLine);
                                        break lineFound;
                                    }
                                    logger.debug(new StringBuilder("line ").append(info.toString()).append(" not available").toString());
                                }
                            } catch (LineUnavailableException e) {
                                logger.error(e);
                            }
                            logger.error("No audio device available!");
                        }
                    }
                }
            }
            // Untimed packets (timestamp 0 or less) are written at once and bypass the scheduling
            // below.
            if (packet.getTimestamp() <= 0L && getLine() != null) {
                synchronized ("ATLock") {
                    getLine().write(packet.getData(), 0, packet.getLength());
                    packet.recycle();
                    if (!getLine().isRunning()) {
                        getLine().start();
                    }
                }
                continue;
            }
            long delay;
            // delay is the milliseconds until the packet is due. For example, timestamp 10000,
            // bufferDuration 40 and a clock of 9950 ms give 10, so the thread sleeps 8 ms; delays
            // of 5 or less are written without sleeping.
            if ((delay = packet.getTimestamp() - bufferDuration - ((System.nanoTime() / 1000) / 1000)) >= 0L) {
                bytesWritten = 0;
                try {
                    if (delay > 5L) {
                        Thread.sleep(delay - 2L);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            } else if ((bytesWritten += packet.getLength()) > 12288) {
                continue;
            }

            synchronized ("ATLock") {
                if (this.line != null) {
                    this.line.write(packet.getData(), 0, packet.getLength());
                    packet.recycle();
                    if (!this.line.isActive()) {
                        this.line.start();
                    }
                }
            }
        }
        synchronized ("ATLock") {
            if (line != null) {
                if (line.isRunning()) {
                    line.stop();
                }
                line.close();
            }
        }
        speaker.notifyPlaybackStatus(PlaybackStatus.Stop);
    }

    /**
     * Closes any open line before adopting the new one, then opens and starts it and refetches its
     * gain control. It calls setVolume(null) so the speaker reapplies its current volume step to
     * the new line. Passing null just closes the current line.
     */
    private void setLine(SourceDataLine newLine) {
        synchronized ("ATLock") {
            if (line != null && line.isOpen()) {
                line.flush();
                line.stop();
                line.close();
            }
            line = newLine;
            if (line != null) {
                try {
                    line.open();
                    line.start();
                    gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                } catch (LineUnavailableException e) {
                    logger.error(e);
                }
                speaker.setVolume(null);
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        stopRequested = true;
        try {
            synchronized ("ATLock") {
                if (getLine() != null && getLine().isOpen()) {
                    getLine().stop();
                    getLine().close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final PlaybackStatus getStatus() {
        // Reads line without taking the lock, so the answer can be momentarily stale.
        if (line != null && line.isActive()) {
            return PlaybackStatus.Play;
        }
        return PlaybackStatus.Stop;
    }

    /**
     * Closes the current line; run opens a new one on the next packet that carries a sample rate.
     */
    public final void releaseLine() {
        synchronized ("ATLock") {
            setLine(null);
        }
    }
}
