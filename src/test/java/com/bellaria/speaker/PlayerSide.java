package com.bellaria.speaker;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/** The player's side of the protocol for the tests: the control connection, the stream and heartbeat ports. */
class PlayerSide {

	final Socket control;
	final BufferedReader answers;
	final PrintStream commands;
	ServerSocket streamPort;
	ServerSocket heartbeatPort;
	Socket stream;
	DataOutputStream packets;
	BufferedReader speakerSays;

	/** Connects from loopback, so the speaker does not take the player for itself. */
	PlayerSide() throws Exception {
		Socket socket = null;
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("127.0.0.1", 42440);
			} catch (IOException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		control = socket;
		control.setSoTimeout(5000);
		answers = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
		commands = new PrintStream(control.getOutputStream(), true, "UTF-8");
	}

	void send(String... lines) {
		for (int i = 0; i < lines.length; i++) {
			commands.println(lines[i]);
		}
	}

	String ask(String... lines) throws IOException {
		send(lines);
		return answers.readLine();
	}

	/** Opens the stream and heartbeat ports, registers and waits for the speaker's stream connection. */
	void connect(String uuid, String name) throws Exception {
		streamPort = new ServerSocket(42441);
		heartbeatPort = new ServerSocket(5353);
		streamPort.setSoTimeout(10000);
		send("$setPlayer$", "[\"" + uuid + "\",\"" + name + "\",130]");
		acceptStream();
	}

	void acceptStream() throws IOException {
		stream = streamPort.accept();
		stream.setSoTimeout(10000);
		packets = new DataOutputStream(stream.getOutputStream());
		speakerSays = new BufferedReader(new InputStreamReader(stream.getInputStream(), "UTF-8"));
	}

	/** One packet as Packet.read takes it: 16-bit samples, timestamp in ms on the speaker's clock or 0. */
	void packet(boolean keyFrame, int rate, int channelMask, long timestamp, byte[] data) throws IOException {
		packets.writeBoolean(keyFrame);
		packets.writeInt(rate);
		packets.writeInt(channelMask);
		packets.writeInt(2);
		packets.writeLong(timestamp);
		packets.writeLong(0);
		packets.writeInt(data.length);
		packets.write(data);
		packets.flush();
	}
}
