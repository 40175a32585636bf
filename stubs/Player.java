// Stand-in for the player app (the phone or computer app that streams to speakers), which these
// machines lack. It plays the player's side of the protocol the speaker speaks, and nothing more.
// Run it inside the private network while the speaker runs:
//   stubs/bin/java stubs/Player.java FILE.wav
// It finds the speaker, registers, streams the 16-bit PCM WAV file (mono or stereo) on its port
// 42441, answers the heartbeat on 5353, prints what the speaker sends back, and sends each line
// typed on its standard input to the speaker's port 42440 as it stands, printing the answers.
// Its own address is loopback: here the player shares the speaker's host, and the speaker ignores
// a player at its own address.

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Player {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: stubs/bin/java stubs/Player.java FILE.wav");
			System.exit(2);
		}
		File wav = new File(args[0]);
		AudioFormat format = AudioSystem.getAudioFileFormat(wav).getFormat();
		if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16
				|| format.isBigEndian() || format.getChannels() > 2) {
			System.err.println("not a 16-bit PCM WAV file, mono or stereo: " + format);
			System.exit(2);
		}

		// the speaker answers a hello on the group's port 33324 with its id, sent to our port 33323
		MulticastSocket hellos = new MulticastSocket(33323);
		hellos.setSoTimeout(2000);
		InetAddress speaker = null;
		while (speaker == null) {
			byte[] hello = "hello".getBytes("UTF-8");
			hellos.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("233.3.33.23"), 33324));
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			try {
				hellos.receive(answer);
				speaker = answer.getAddress();
				System.out.println("speaker " + new String(answer.getData(), 0, answer.getLength(), "UTF-8")
						+ " at " + speaker.getHostAddress());
			} catch (SocketTimeoutException e) {
				System.out.println("no speaker answers yet");
			}
		}
		hellos.close();

		ServerSocket streamPort = new ServerSocket(42441);
		final ServerSocket heartbeatPort = new ServerSocket(5353);
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						heartbeatPort.accept().close();
					}
				} catch (Exception e) {
				}
			}
		});

		Socket control = new Socket();
		control.bind(new InetSocketAddress("127.0.0.1", 0));
		control.connect(new InetSocketAddress(speaker, 42440));
		final PrintStream commands = new PrintStream(control.getOutputStream(), true, "UTF-8");
		BufferedReader answers = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
		commands.println("$setPlayer$");
		commands.println("[\"" + UUID.randomUUID() + "\",\"Player stand-in\",130]");
		commands.println("$con$");

		// the speaker's clock in ms, as its $off$ answers it in ns, against ours
		long sent = System.nanoTime();
		commands.println("$off$");
		long speakerClock = Long.parseLong(answers.readLine()) / 1000000;
		long clockOffset = speakerClock - (sent + System.nanoTime()) / 2 / 1000000;

		print("speaker: ", answers);
		Thread typing = daemon(new Runnable() {
			public void run() {
				try {
					BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					String line;
					while ((line = typed.readLine()) != null) {
						commands.println(line);
					}
				} catch (Exception e) {
				}
			}
		});

		Socket stream = streamPort.accept();
		System.out.println("speaker connected to the stream");
		print("on the stream: ", new BufferedReader(new InputStreamReader(stream.getInputStream(), "UTF-8")));
		DataOutputStream packets = new DataOutputStream(stream.getOutputStream());
		AudioInputStream audio = AudioSystem.getAudioInputStream(wav);
		int rate = (int) format.getSampleRate();
		int frameSize = format.getFrameSize();
		byte[] data = new byte[rate / 10 * frameSize];
		long start = System.nanoTime() / 1000000 + 500;
		long playTime = 0;
		long frames = 0;
		int count = 0;
		int read;
		while ((read = audio.readNBytes(data, 0, data.length)) > 0) {
			long due = start + playTime;
			long wait = due - 1000 - System.nanoTime() / 1000000;
			if (wait > 0) {
				Thread.sleep(wait);
			}
			packets.writeBoolean(count == 0);
			packets.writeInt(rate);
			packets.writeInt(format.getChannels() == 1 ? 4 : 12);
			packets.writeInt(2);
			packets.writeLong(due + clockOffset);
			packets.writeLong(playTime);
			packets.writeInt(read);
			packets.write(data, 0, read);
			packets.flush();
			frames += read / frameSize;
			playTime = frames * 1000L / rate;
			count++;
		}
		long left = start + playTime + 500 - System.nanoTime() / 1000000;
		if (left > 0) {
			Thread.sleep(left);
		}
		stream.close();
		System.out.println("streamed " + count + " packets, " + playTime + " ms");
		typing.join();
		control.close();
	}

	private static Thread daemon(Runnable job) {
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Prints each line the speaker sends on a connection. */
	private static void print(final String prefix, final BufferedReader lines) {
		daemon(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = lines.readLine()) != null) {
						System.out.println(prefix + line);
					}
				} catch (Exception e) {
				}
			}
		});
	}
}
