/*
 * Gives the app's logging calls a single static switch; once disableLogs runs, v, i and w do
 * nothing for the rest of the process.
 */
package com.privenex.snotify;

import android.util.Log;

/**
 * Wraps android.util.Log so that every log line of the app can be switched off at once.
 */
public class Logger {

	/**
	 * True until disableLogs is called.
	 */
	private static boolean enabled = true;

	public static void disableLogs() {
		enabled = false;
	}

	public static void v(String tag, String msg) {
		if(enabled) Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if(enabled) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if(enabled) Log.w(tag, msg);
	}
}
