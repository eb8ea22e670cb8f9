package com.privenex.snotify;

import android.content.Context;
import android.util.Log;

/**
 * Represents a connection's configuration.
 *
 */
public class ConnectionConfig {
	
    /**
     * Environment type.
     */
    public enum KEnvironment {
        INT,
        PRE,
        PRO
    }

	/**
	 * Null until initialize runs, so getContext returns null before then.
	 */
	private static Context mContext;

	/** Server version. */
	private static String SERVER_VERSION = "v1";
	

    /** Connection timeout. */
	private static int CONNECTION_TIMEOUT = 10000; 
	
	/** Socket connection timeout. */
	private static int SOCKETCONNECTION_TIMEOUT = 15000; 
	
	
	/** Retry intervals. */
	private static long RETRIES_ARRAY[] = { 2000, 5000 };
	
	/** Sender ID. */
	private static String SENDER_ID = "YOUR_SENDER_ID";
	
	/** Server environment. */
	private static String ENDPOINT = "2";
	
	/**
	 * Initializes the connection's configuration.
	 * @param context Android application context.
	 * @param environment Environment type.
	 */
	public static void initialize(Context context,
            KEnvironment environment) {
        mContext = context;
        // ordinal()+1 maps INT to 1, PRE to 2 and PRO to 3, matching setEnvironment. Reordering
        // the enum changes which server is used.
        setEnvironment(environment.ordinal() + 1);
    }

	/**
	 * Gets the context of the Android application.
	 * @return the context.
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Gets the sender ID.
	 * @return the sender ID.
	 */
	public static String getSenderId() {
		return SENDER_ID;
	}
	
	/**
	 * Gets the connection timeout.
	 * @return the connection timeout.
	 */
	public static int getConnectionTimeout() {
		return CONNECTION_TIMEOUT;
	}
	
	/**
	 * Gets the socket connection timeout.
	 * @return the socket connection timeout.
	 */
	public static int getSocketTimeout() {
		return SOCKETCONNECTION_TIMEOUT;
	}
	
	/**
	 * Sets the connection timeout.
	 * @param timeout The connection timeout.
	 */
	public static void setConnectionTimeout(int timeout) {
		CONNECTION_TIMEOUT = timeout;
	}

	/**
	 * Sets the socket connection timeout.
	 * @param timeout The socket connection timeout.
	 */
	public static void setSocketTimeout(int timeout) {
		SOCKETCONNECTION_TIMEOUT = timeout;
	}
	
	/**
	 * Sets the retry intervals.
	 * @param retries Retry intervals.
	 */
	public static void setRetryIntervals(long[] retries) {
		// Keeps the caller's array itself, so later writes to that array are seen by
		// getRetryIntervals.
		RETRIES_ARRAY  = retries;
	}
	
	/**
	 * Gets the retry intervals.
	 * @return the retry intervals.
	 */
	public static long[] getRetryIntervals() {
		return RETRIES_ARRAY;
	}
	
	/**
	 * Sets the server environment.
	 * @param env The environment value (1 = INT, 2 = PRE and 3 = PRO).
	 */
	public static void setEnvironment(int env) {

		// Stored as text and parsed back in getEnvironment, e.g. 3 becomes "3".
		ENDPOINT = Integer.toString(env);

	}
	
	/**
	 * Gets the server environment.
	 * @return the server URL.
	 */
	public static String getEnvironment() {

		String urlEndpoint = ENDPOINT;
		Log.v("2me", "Endpoint from CONFIG " + urlEndpoint);
		// A null or empty endpoint falls back to PRE.
		if (urlEndpoint == null || urlEndpoint.equals("")) {
			// Use PRE by default
			urlEndpoint = ServerURLs.SERVER_PRE;
			
			Logger.v("2me", "Endpoint null, assign PRE " + urlEndpoint);
		} else {

			switch (Integer.parseInt(urlEndpoint)) {
			case 1:
				urlEndpoint = ServerURLs.SERVER_INT;
				Logger.v("2me", "Endpoint is INT " + urlEndpoint);
				break;
			case 2:
				urlEndpoint = ServerURLs.SERVER_PRE;
				Logger.v("2me", "Endpoint is PRE " + urlEndpoint);
				break;
			case 3:
				urlEndpoint = ServerURLs.SERVER_PRO;
				Logger.v("2me", "Endpoint is PRO " + urlEndpoint);
				break;
			}
		}

		return urlEndpoint;
	}	
}
