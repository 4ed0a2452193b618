/*
 * Scans /proc/cpuinfo line by line and stops at the first Features line naming neon or asimd. A
 * file that cannot be read is logged and counts as no NEON.
 */
package com.jalbeza.mprms.lib;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * What the processor offers. isneon tells NxICore which native build to load.
 */
public class NxCpu {
	/** 1 when /proc/cpuinfo lists NEON (asimd on 64-bit Arm), else 0. */
	public int isneon() {
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = r.readLine()) != null) {
				// A processor that lists its flags under another heading never matches and gives
				// 0.
				if (line.startsWith("Features") && (line.contains(" neon") || line.contains(" asimd"))) return 1;
			}
		} catch (Exception e) {
			NxLog.d("cpuinfo: " + e.getMessage());
		}
		return 0;
	}
}
