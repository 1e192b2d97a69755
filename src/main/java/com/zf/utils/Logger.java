/*
 * Thin static layer over android.util.Log, one method per level.
 */
package com.zf.utils;

import android.util.Log;

/**
 * The framework's logger: each level writes the message to android.util.Log under the tag.
 */
public class Logger {

	public static void log(String tag, String message) {
		// String.valueOf turns a null message into "null" before it is logged; log and info both
		// write at info level.
		Log.i(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
