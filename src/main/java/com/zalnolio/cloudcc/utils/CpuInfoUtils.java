package com.zalnolio.cloudcc.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>
 * 文件描述：CPU信息
 * <p>
 */
public class CpuInfoUtils {

	/**
	 * The "Hardware" line of /proc/cpuinfo, or the board's hardware name when there is none.
	 */
	public static String readCpuHardware() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Hardware") && line.indexOf(':') > 0) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Build.HARDWARE;
	}

	public static int getCpuCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** In kHz; 0 when the kernel does not tell. */
	public static int readMinCpuFreq() {
		return readFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
	}

	/** In kHz; 0 when the kernel does not tell. */
	public static int readMaxCpuFreq() {
		return readFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	}

	private static int readFreq(String path) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line = reader.readLine();
				return line == null ? 0 : Integer.parseInt(line.trim());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
