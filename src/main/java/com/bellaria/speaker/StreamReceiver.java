/*
 * Thread that connects to the current player's audio port, decodes Packets from the socket and
 * hands each one to Speaker2.queueCommand. It stops when asked, when the stream ends or when a
 * read times out. Once connected it starts a ConnectionMonitor heartbeat and offers sendCommand
 * for writing two-line text commands back over the same socket. Both interrupt and the end of run
 * tear the connection down. run stops the speaker's threads only when this receiver is still the
 * speaker's connection, or none is set, so a replaced receiver does not shut down its successor.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.model.Player;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class StreamReceiver extends Thread {

	private static final Logger log = Logger.getLogger(StreamReceiver.class);
	/**
	 * This field is static, so every receiver uses the Speaker2 passed to the most recently
	 * constructed one.
	 */
	static Speaker2 speaker;
	private Socket socket = null;
	private DataInputStream input;
	private PrintStream writer = null;
	private boolean connected = false;
	/**
	 * Set only by interrupt; run checks it before each packet read.
	 */
	private boolean stopRequested = false;
	private Thread heartbeat;
	/**
	 * True from the first decoded packet until run closes the socket.
	 */
	boolean receiving;

	public StreamReceiver(Speaker2 s2) {
		super("DataStreamReceiverThread");
		speaker = s2;
	}

	/**
	 * Synchronized so that the command and data lines from two callers cannot interleave.
	 * PrintStream reports write failures only through checkError, which is why it is checked both
	 * before and after writing.
	 */
	public final synchronized boolean sendCommand(String command, String data) {

		// check if socket and writer is initialized
		if (socket != null && socket.isConnected() && writer != null && !writer.checkError()) {

			writer.println(command);
			writer.println(data);

			if (writer.checkError()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean isActive() {
		if(connected && !stopRequested ) {
			return true;
		}		
		return false;
	}
	
	@Override
	public void interrupt() {
		// The flag is set before the socket is closed. When the close wakes the blocked read, the
		// loop exits instead of retrying.
		stopRequested = true;
		super.interrupt();	
		try {
			if (socket != null && socket.isConnected()) {
				try {
					if (writer != null)
						writer.close();

					if (input != null)
						input.close();

					socket.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		} catch (Exception e) {
		} finally {
			if (connected == true) {
				log.info(speaker.getCurrentPlayer().getDevName() + " disconnected");
				connected =  false;
			}
		}

	}

	@Override
	public void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Player player = speaker.getCurrentPlayer();
		try {

			socket = new Socket();
			// Buffer sizes are set before connect, because the receive size influences the window
			// agreed when the connection opens.
			socket.setReceiveBufferSize(Speaker2.getBufferSize());
			socket.setSendBufferSize(24576);

			try {
				// An interrupt during the 300 ms start delay ends the thread before any connection
				// attempt; the finally block still runs.
				sleep(300);
			} catch (InterruptedException ie) {
				return;
			}

			// connect to the server
			int retries = 0;

			// Allows up to 27 attempts (retries 0 to 26), each with a 200 ms connect timeout and a
			// 200 ms pause after each failure but the last. The worst case is 27 × 200 + 26 × 200
			// = 10.6 s before the final error is rethrown.
			while (retries <= 26) {
				try {
					socket.connect(new InetSocketAddress(player.getIp(), 42441), 200);
					break;
				} catch (IOException ioex) {
					if (retries == 26) {
						// final attempt
						if (log.isDebugEnabled()) {
							log.debug("Socket connection error: " + ioex.getMessage());
						}
						speaker.setConnectionError(true);
						throw ioex;
					} else {
						// A fresh socket is created after failed attempts 0, 5, 10, 15, 20 and 25;
						// in between, the same socket is tried again.
						if (retries % 5 == 0) {
							socket = new Socket();
							socket.setSendBufferSize(24576);
							socket.setReceiveBufferSize(Speaker2.getBufferSize());
						}
						try {
							sleep(200);
						} catch (InterruptedException ie) {
							return;
						}
						retries++;
					}
				}
			}
			// A read that stalls for 15 s raises SocketTimeoutException, which ends the read loop.
			socket.setSoTimeout(15000);

			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Autoflush is on, so each println in sendCommand is sent immediately.
			writer = new PrintStream(socket.getOutputStream(), true, "UTF-8");

			if (connected == false) {
				log.info(player.getDevName() + " audio stream connected");
				connected = true;
			}

			//start heartbeat thread
			startHeartbeat();

			while (!stopRequested) {
				try {
					Packet packet = Packet.read(input);

					receiving = true;
					speaker.queueCommand(packet);
				} catch (EOFException eof) {
					if (log.isDebugEnabled()) {
						log.debug("Connection closed");
					}
					break;

				} catch (InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.debug("Connection interrupted");
					}
					break;
				} catch (SocketTimeoutException ste) {
					if (log.isDebugEnabled()) {
						log.debug("Connection timed out: " + player.getIp());
					}
					break;
				} catch (IOException exx) {
					try {
						sleep(100);
					} catch (InterruptedException ie) {
						break;
					}
				}
			}

		} catch (IOException iox) {
			if (log.isDebugEnabled()) {
				log.debug("Socket error", iox);
			}
		} finally {

			try {
				socket.close();
				receiving = false;
			} catch (IOException e) {
			}

			if (speaker.connection == null || speaker.connection == this) {
				if (connected == true) {
					log.info(player.getDevName() + " audio stream disconnected");
					connected = false;
				}
				speaker.stopThreads();

				if (heartbeat != null) {
					heartbeat.interrupt();
				}

			}

		}
	}

	private synchronized void startHeartbeat() {

		// A new monitor is started only when none exists or the previous one has ended, so
		// repeated calls keep one heartbeat per receiver.
		if (heartbeat == null || !heartbeat.isAlive()) {
			heartbeat = new ConnectionMonitor(this, Speaker2.getLocalIp() + ":hbeat");
			heartbeat.start();
		}
	}

}
