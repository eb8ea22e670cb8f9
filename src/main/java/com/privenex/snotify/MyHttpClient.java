/*
 * Supplies the SSL context whose socket factory RestClient sets on each HTTPS connection it opens.
 */
package com.privenex.snotify;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Gives the SSL context used for HTTPS connections.
 */
public class MyHttpClient {

	/**
	 * Returns the platform's default SSL context, or null if it cannot be had.
	 */
	public static SSLContext getSSLContext(Context ctx) {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
