/*
 * Command-line entry point that configures logging, network binding and audio output, then builds
 * and configures a Speaker2. The static initializer collects the mixers that can provide a
 * SourceDataLine. The indices printed by printMixers, accepted by the -m option and used by
 * selectMixer and getMixerInfos all refer to that one list. main and launchInternal share
 * buildOptions and createSpeaker, and launchInternal wraps the result in a SpeakerServiceAdapter.
 * The chosen mixer is kept in a static field that is read through getActiveMixer.
 */
package com.bellaria.speaker;

import com.bellaria.speaker.model.ChannelConf;
import com.bellaria.speaker.util.NetworkUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Speaker {

	private static Logger log = Logger.getRootLogger();
	private static Mixer activeMixer;
	/**
	 * Holds the mixers that support SourceDataLine output, in AudioSystem order, filled once when
	 * the class loads.
	 */
	private static final List mixers = new ArrayList();

	static {
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();

		Line.Info lineInfo = new Line.Info(SourceDataLine.class);
		for (int i = 0; i < mixerInfo.length; i++) {
			Mixer.Info info = mixerInfo[i];
			Mixer mixer = AudioSystem.getMixer(info);
			// Mixers without a source line are dropped, so positions in this list can differ from
			// positions in AudioSystem.getMixerInfo.
			if (mixer.isLineSupported(lineInfo)) {
				mixers.add(mixer);
			}
		}
	}

	public static void main(String[] args) {

		org.apache.commons.cli.Options options = buildOptions();

		// This banner text is used only as the footer of the help output.
		StringBuilder sb = new StringBuilder();
		sb.append("\nBellaRia Speaker\n");
		sb.append("Version 0.6.1 beta - built190517").append("\n");
		sb.append(" \n");
		sb.append("Copyright 2017 Acme Audio\n");
		sb.append("Contact: contact@audio-app.example, http://www.audio-app.example\n ").append("\n");
		sb.append("This work is licensed under the Creative Commons Attribution-NonCommercial-NoDerivatives 4.0 International License.\n");
		sb.append("To view a copy of this license, visit http://creativecommons.org/licenses/by-nc-nd/4.0/");

		// create the parser
		org.apache.commons.cli.CommandLineParser parser = new org.apache.commons.cli.DefaultParser();

		try {
			// parse the command line arguments
			org.apache.commons.cli.CommandLine line = parser.parse(options, args);

			// -h takes precedence over all other options: nothing is configured and no speaker is
			// created.
			if (line.hasOption("h")) {
				printHelp(options, sb.toString());
			} else {
				createSpeaker(line);
			}

		} catch (org.apache.commons.cli.ParseException exp) {
			// A command line that cannot be parsed shows the help text instead of failing.
			printHelp(options, sb.toString());
		}

	}

	/**
	 * Defines seven options; their short letters are the keys createSpeaker passes to hasOption
	 * and getOptionValue.
	 */
	private static org.apache.commons.cli.Options buildOptions() {

		// create Options object
		org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();

		// add name option
		options.addOption("n", "name", true, "set speaker device name");
		options.addOption("d", "debug", false, "enable debug mode");
		options.addOption("h", "help", false, "show this dialog");
		options.addOption("i", "ip", true, "prefered IP binding. Specify the IP Address of your local network interface, if multiple interfaces are available.");
		options.addOption("v", "volume", true, "volume on startup [0-15], default: 12");
		options.addOption("c", "channel", true, "speaker channel configuration [mono, left, right, stereo], default: stereo");
		options.addOption("m", "mixer", true, "system audio mixer id, default: 0");

		return options;
	}

	/**
	 * Unlike main, a parse error propagates to the caller and -h is not checked, so every
	 * successful parse creates a speaker.
	 */
	public static SpeakerServiceAdapter launchInternal(String[] args) throws ParseException {

		org.apache.commons.cli.Options options = buildOptions();

		// create the parser
		org.apache.commons.cli.DefaultParser parser = new org.apache.commons.cli.DefaultParser();
		Speaker2 speaker = createSpeaker(parser.parse(options, args));

		return new SpeakerServiceAdapter(speaker);
	}

	/**
	 * Logging is configured first so that later steps log at the chosen level, and the IP binding
	 * and mixer are set up before Speaker2 is constructed. Option values that cannot be used are
	 * logged and skipped rather than aborting startup.
	 */
	private static Speaker2 createSpeaker(org.apache.commons.cli.CommandLine line) {

		//setup log4j
		PatternLayout layout = null;
		if (line.hasOption("d")) {
			layout = new PatternLayout("%d{ISO8601} %-5p %m%n");
			log.setLevel(org.apache.log4j.Level.DEBUG);
		} else {
			layout = new PatternLayout("%m%n");
			log.setLevel(org.apache.log4j.Level.INFO);
		}

		org.apache.log4j.ConsoleAppender appender = new org.apache.log4j.ConsoleAppender(layout);
		// Existing root appenders are removed so that a repeated call does not print every log
		// line twice.
		log.removeAllAppenders();
		log.addAppender(appender);
		log.info("BellaRia Speaker" );
		log.info("Version 0.6.1 beta - built190517" );
		log.info("Copyright 2017 Acme Audio - www.audio-app.example\n");


		if (log.isDebugEnabled()) {
			log.info("Debugging: on");
		}

		bindPreferredIp(line.getOptionValue("i"));

		if (log.isDebugEnabled()) {
			log.debug("Device UUID: " + NetworkUtils.getClientId());
		}

		// Debug mode or any -m value lists the mixers, so the user can see which index to pass.
		if (log.isDebugEnabled() || line.hasOption("m")) {
			printMixers();
		}

		String mixerIndex = line.getOptionValue("m");
		if (mixerIndex != null) {
			try {
				// Any exception from parsing or selecting falls back to the default mixer. For
				// example, "abc" fails to parse, and "-3" fails inside selectMixer when the list
				// is indexed.
				selectMixer(Integer.parseInt(mixerIndex));
			} catch (Exception e) {
				log.warn("Invalid audio mixer id: " + mixerIndex);
				selectMixer(-1);
			}
		} else {
			selectMixer(-1);
		}

		Speaker2 speaker = new Speaker2();

		String deviceName = line.getOptionValue("n");
		String channel = line.getOptionValue("c");
		String volume = line.getOptionValue("v");

		if (speaker == null) {
			log.error("Cannot configure speaker");
		} else {
			if (deviceName != null) {
				log.info("Device name: " + deviceName);
				speaker.setHostName(deviceName);
			}
			if (channel != null) {
				// Values are matched exactly and case-sensitively. Any other value keeps
				// Speaker2's own channel configuration and only logs a warning.
				if (channel.equals("mono")) {
					speaker.setChannelConf(ChannelConf.Mono, false);
				} else if (channel.equals("left")) {
					speaker.setChannelConf(ChannelConf.Left, false);
				} else if (channel.equals("right")) {
					speaker.setChannelConf(ChannelConf.Right, false);
				} else if (channel.equals("stereo")) {
					speaker.setChannelConf(ChannelConf.Stereo, false);
				} else {
					log.warn("Invalid channel setting: " + channel);
				}
			}
			if (volume != null) {
				try {
					// No range check is done here; only a non-numeric string is rejected. For
					// example, "20" is passed on, while "loud" logs a warning.
					speaker.setVolume(Integer.valueOf(Integer.parseInt(volume)));
				} catch (Exception e) {
					log.warn("Invalid volume setting: " + volume);
				}
			}
		}

		return speaker;
	}

	/**
	 * Records the preferred address, then lets NetworkUtils pick the local address, with verbose
	 * output in debug mode. A warning is logged when the picked address differs from the requested
	 * one. SpeakerServiceAdapter also calls this to rebind at runtime.
	 */
	protected static void bindPreferredIp(String ip) {
		//set prefered IP binding
		if (ip != null) {
			NetworkUtils.setPreferredIp(ip);
		}
		String bindIp = NetworkUtils.findLocalAddress(log.isDebugEnabled());
		if (ip != null && bindIp != null && !ip.equals(bindIp)) {
			log.warn("Preferred IP interface not found");
		}

	}

	/**
	 * Prints the fixed syntax line, the option table and the banner footer to standard output; no
	 * header is printed because header is null.
	 */
	private static void printHelp(org.apache.commons.cli.Options options, String footer) {
		// prints usage, options and the given text after the options
		org.apache.commons.cli.HelpFormatter formatter = new org.apache.commons.cli.HelpFormatter();
		String cmdLineSyntax = "java -jar soundseederspeaker.jar";
		String header = null;
		boolean autoUsage = false;
		int width = formatter.defaultWidth;
		PrintWriter pw = new PrintWriter(System.out);
		int leftPad = formatter.defaultLeftPad;
		int descPad = formatter.defaultDescPad;
		if (cmdLineSyntax != null && cmdLineSyntax.length() != 0) {
			if (autoUsage) {
				formatter.printUsage(pw, width, cmdLineSyntax, options);
			} else {
				// With the prefix "usage: " (7 characters) and the first space of cmdLineSyntax at
				// index 4, argPos is 5, so wrapped syntax lines indent by 12.
				int argPos = cmdLineSyntax.indexOf(' ') + 1;
				formatter.printWrapped(pw, width, formatter.defaultSyntaxPrefix.length() + argPos,
						new StringBuffer().append(formatter.defaultSyntaxPrefix).append(cmdLineSyntax).toString());
			}
			if (header != null && header.trim().length() > 0) {
				formatter.printWrapped(pw, width, header);
			}
			formatter.printOptions(pw, width, options, leftPad, descPad);
			if (footer != null && footer.trim().length() > 0) {
				formatter.printWrapped(pw, width, footer);
			}
			// The writer wraps System.out and is flushed but not closed, so standard output stays
			// usable.
			pw.flush();
			return;
		}
		throw new IllegalArgumentException("cmdLineSyntax not provided");
	}

	/**
	 * -1 requests the system default mixer. An index past the end of the list logs a warning and
	 * also falls back to the default, for example 5 when only three mixers are usable.
	 */
	protected static void selectMixer(int index) {
		Mixer curr = null;
		if (index != -1) {
			if (index >= mixers.size()) {
				log.warn("Invalid mixer index: " + index);
			} else {
				curr = (Mixer) mixers.get(index);
			}
		}
		if (curr == null) {
			activeMixer = AudioSystem.getMixer(null);
			log.info("Using default audio device: " + activeMixer.getMixerInfo().getName());
		} else {
			activeMixer = curr;
			log.info("Active audio device: " + activeMixer.getMixerInfo().getName());
		}
	}

	private static void printMixers() {

		log.info("Available audio devices:");

		for (int i = 0; i < mixers.size(); i++) {
			log.info("[" + i + "]" + ((Mixer) mixers.get(i)).getMixerInfo().getName());
		}

	}

	/**
	 * Returns Mixer.Info objects in list order, so a position in the result is a valid argument to
	 * selectMixer and setActiveMixerByIndex.
	 */
	protected static List getMixerInfos() {
		List result = new ArrayList();
		for (int i = 0; i < mixers.size(); i++) {
			result.add(((Mixer) mixers.get(i)).getMixerInfo());
		}
		return result;
	}

	/**
	 * Returns null until selectMixer has run, and createSpeaker calls selectMixer on every path.
	 */
	protected static Mixer getActiveMixer() {
		return activeMixer;
	}
}
