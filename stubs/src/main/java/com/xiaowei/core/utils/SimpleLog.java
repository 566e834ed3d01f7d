package com.xiaowei.core.utils;

/**
 * Stand-in for the vendor's log helper. The app only switches its log file off, so it keeps
 * just that switch; there is no file to write.
 */
public class SimpleLog {
	private static boolean fileEnabled;

	public static void enableFile(boolean enable) {
		fileEnabled = enable;
	}
}
