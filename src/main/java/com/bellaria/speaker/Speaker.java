package com.bellaria.speaker;

import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.net.NetUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.a.a.a;
import org.apache.log4j.m;
import org.apache.log4j.p;

public class Speaker {

	private static m log = m.h();
	private static Mixer activeMixer;
	private static final List mixers = new ArrayList();

	static {
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();

		Line.Info lineInfo = new Line.Info(SourceDataLine.class);
		for (int i = 0; i < mixerInfo.length; i++) {
			Mixer.Info info = mixerInfo[i];
			Mixer mixer = AudioSystem.getMixer(info);
			if (mixer.isLineSupported(lineInfo)) {
				mixers.add(mixer);
			}
		}
	}

	public static void main(String[] args) {

		org.apache.a.a.k options = buildOptions();

		StringBuilder sb = new StringBuilder();
		sb.append("\nBellaRia Speaker\n");
		sb.append("Version 0.6.1 beta - built190517").append("\n");
		sb.append(" \n");
		sb.append("Copyright 2017 Acme Audio\n");
		sb.append("Contact: contact@audio-app.example, http://www.audio-app.example\n ").append("\n");
		sb.append("This work is licensed under the Creative Commons Attribution-NonCommercial-NoDerivatives 4.0 International License.\n");
		sb.append("To view a copy of this license, visit http://creativecommons.org/licenses/by-nc-nd/4.0/");

		// create the parser
		org.apache.a.a.c parser = new org.apache.a.a.d();

		try {
			// parse the command line arguments
			org.apache.a.a.b line = parser.a(options, args);

			if (line.a("h")) {
				printHelp(options, sb.toString());
			} else {
				createSpeaker(line);
			}

		} catch (org.apache.a.a.l exp) {
			printHelp(options, sb.toString());
		}

	}

	private static org.apache.a.a.k buildOptions() {

		// create Options object
		org.apache.a.a.k options = new org.apache.a.a.k();

		// add name option
		options.a("n", "name", true, "set speaker device name");
		options.a("d", "debug", false, "enable debug mode");
		options.a("h", "help", false, "show this dialog");
		options.a("i", "ip", true, "prefered IP binding. Specify the IP Address of your local network interface, if multiple interfaces are available.");
		options.a("v", "volume", true, "volume on startup [0-15], default: 12");
		options.a("c", "channel", true, "speaker channel configuration [mono, left, right, stereo], default: stereo");
		options.a("m", "mixer", true, "system audio mixer id, default: 0");

		return options;
	}

	public static SpeakerServiceAdapter launchInternal(String[] args) throws a, org.apache.a.a.g, org.apache.a.a.h,
			org.apache.a.a.m {

		org.apache.a.a.k options = buildOptions();

		// create the parser
		org.apache.a.a.d parser = new org.apache.a.a.d();
		Speaker2 speaker = createSpeaker(parser.a(options, args));

		return new SpeakerServiceAdapter(speaker);
	}

	private static Speaker2 createSpeaker(org.apache.a.a.b line) {

		//setup log4j
		p layout = null;
		if (line.a("d")) {
			layout = new p("%d{ISO8601} %-5p %m%n");
			log.a(org.apache.log4j.k.e);
		} else {
			layout = new p("%m%n");
			log.a(org.apache.log4j.k.d);
		}

		org.apache.log4j.e appender = new org.apache.log4j.e(layout);
		log.g();
		log.a(appender);
		log.d("BellaRia Speaker" );
		log.d("Version 0.6.1 beta - built190517" );
		log.d("Copyright 2017 Acme Audio - www.audio-app.example\n");


		if (log.f()) {
			log.d("Debugging: on");
		}

		bindPreferredIp(line.b("i"));

		if (log.f()) {
			log.a("Device UUID: " + NetUtils.getDeviceUuid());
		}

		if (log.f() || line.a("m")) {
			printMixers();
		}

		String mixerIndex = line.b("m");
		if (mixerIndex != null) {
			try {
				selectMixer(Integer.parseInt(mixerIndex));
			} catch (Exception e) {
				log.e("Invalid audio mixer id: " + mixerIndex);
				selectMixer(-1);
			}
		} else {
			selectMixer(-1);
		}

		Speaker2 speaker = new Speaker2();

		String deviceName = line.b("n");
		String channel = line.b("c");
		String volume = line.b("v");

		if (speaker == null) {
			log.b("Cannot configure speaker");
		} else {
			if (deviceName != null) {
				log.d("Device name: " + deviceName);
				speaker.setDeviceName(deviceName);
			}
			if (channel != null) {
				if (channel.equals("mono")) {
					speaker.setChannelConf(ChannelConf.Mono, false);
				} else if (channel.equals("left")) {
					speaker.setChannelConf(ChannelConf.Left, false);
				} else if (channel.equals("right")) {
					speaker.setChannelConf(ChannelConf.Right, false);
				} else if (channel.equals("stereo")) {
					speaker.setChannelConf(ChannelConf.Stereo, false);
				} else {
					log.e("Invalid channel setting: " + channel);
				}
			}
			if (volume != null) {
				try {
					speaker.setVolume(Integer.valueOf(Integer.parseInt(volume)));
				} catch (Exception e) {
					log.e("Invalid volume setting: " + volume);
				}
			}
		}

		return speaker;
	}

	protected static void bindPreferredIp(String ip) {
		//set prefered IP binding
		if (ip != null) {
			NetUtils.setPreferredIp(ip);
		}
		String bindIp = NetUtils.getBindIp(log.f());
		if (ip != null && bindIp != null && !ip.equals(bindIp)) {
			log.e("Preferred IP interface not found");
		}

	}

	private static void printHelp(org.apache.a.a.k options, String footer) {
		// prints usage, options and the given text after the options
		org.apache.a.a.e formatter = new org.apache.a.a.e();
		String cmdLineSyntax = "java -jar soundseederspeaker.jar";
		String header = null;
		boolean autoUsage = false;
		int width = formatter.a;
		PrintWriter pw = new PrintWriter(System.out);
		int leftPad = formatter.b;
		int descPad = formatter.c;
		if (cmdLineSyntax != null && cmdLineSyntax.length() != 0) {
			if (autoUsage) {
				formatter.a(pw, width, cmdLineSyntax, options);
			} else {
				int argPos = cmdLineSyntax.indexOf(' ') + 1;
				formatter.a(pw, width, formatter.d.length() + argPos,
						new StringBuffer().append(formatter.d).append(cmdLineSyntax).toString());
			}
			if (header != null && header.trim().length() > 0) {
				formatter.a(pw, width, header);
			}
			formatter.a(pw, width, options, leftPad, descPad);
			if (footer != null && footer.trim().length() > 0) {
				formatter.a(pw, width, footer);
			}
			pw.flush();
			return;
		}
		throw new IllegalArgumentException("cmdLineSyntax not provided");
	}

	protected static void selectMixer(int index) {
		Mixer curr = null;
		if (index != -1) {
			if (index >= mixers.size()) {
				log.e("Invalid mixer index: " + index);
			} else {
				curr = (Mixer) mixers.get(index);
			}
		}
		if (curr == null) {
			activeMixer = AudioSystem.getMixer(null);
			log.d("Using default audio device: " + activeMixer.getMixerInfo().getName());
		} else {
			activeMixer = curr;
			log.d("Active audio device: " + activeMixer.getMixerInfo().getName());
		}
	}

	private static void printMixers() {

		log.d("Available audio devices:");

		for (int i = 0; i < mixers.size(); i++) {
			log.d("[" + i + "]" + ((Mixer) mixers.get(i)).getMixerInfo().getName());
		}

	}

	protected static List getMixerInfos() {
		List result = new ArrayList();
		for (int i = 0; i < mixers.size(); i++) {
			result.add(((Mixer) mixers.get(i)).getMixerInfo());
		}
		return result;
	}

	protected static Mixer getActiveMixer() {
		return activeMixer;
	}
}
