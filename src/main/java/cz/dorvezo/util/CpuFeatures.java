/*
 * Scans the Features lines of /proc/cpuinfo and returns a bit mask. An unreadable file gives 0, as
 * if no feature were present.
 */
package cz.dorvezo.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Features of the CPU that pick the native library build.
 */
public class CpuFeatures {
	/**
	 * This is the bit set in the mask returned by getCpuFeatures.
	 */
	public static final int NEON = 4;

	/**
	 * NEON is reported as "neon" on 32-bit ARM and as "asimd" on 64-bit ARM in /proc/cpuinfo.
	 */
	public static int getCpuFeatures() {
		int features = 0;
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("Features")) {
					// The spaces around the list make the match whole-word. For example, "Features
					// : half neon vfp" becomes "  half neon vfp ", which contains " neon ".
					String list = " " + line.substring(line.indexOf(':') + 1) + " ";
					if (list.contains(" neon ") || list.contains(" asimd "))
						features |= NEON;
				}
			}
		} catch (IOException e) {
		}
		return features;
	}
}
