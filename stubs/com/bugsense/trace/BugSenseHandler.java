package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for BugSense's crash-report client (com.bugsense.trace, not available here): a plain
 * stand-in that accepts the call and reports nothing.
 */
public final class BugSenseHandler {

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
