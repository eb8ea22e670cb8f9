/*
 * Each Execute call spawns one thread. That thread builds the query or body from the pairs and
 * opens the connection. It applies SSL, timeouts and headers, writes the body for a POST, then
 * reads the status and either the body or the error stream. The outcome is posted through a
 * Handler on the main looper, so listener callbacks never run on the worker thread. encode,
 * writeMultipart, read and parseError are helpers of that thread, and no state is shared between
 * calls.
 */
package com.privenex.snotify;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends requests to the server on a background thread and hands the answer to a RestListener on
 * the main thread: the body text for a 2xx status, a CustomError otherwise.
 */
public class RestClient {

	public enum RequestMethod {
		GET,
		POST
	}

	/**
	 * Used both in the Content-Type header and between the parts, so the two stay in step through
	 * this one constant.
	 */
	private static final String BOUNDARY = "----RestClientBoundary";

	/**
	 * GET sends the body pairs as the query string; POST sends them form-url-encoded.
	 */
	public static void Execute(RequestMethod method, String url, ArrayList<NameValuePair> headers,
			ArrayList<NameValuePair> params, RestListener listener) {
		// A null file makes a POST form-url-encoded; a GET ignores the file either way.
		Execute(null, method, url, headers, params, listener);
	}

	/**
	 * With a file, a POST is sent as multipart/form-data: one text part per pair and the file as
	 * the part named "file".
	 */
	public static void Execute(final File file, final RequestMethod method, final String url,
			final ArrayList<NameValuePair> headers, final ArrayList<NameValuePair> params,
			final RestListener listener) {
		// Created on the calling thread but bound to the main looper, so Execute may be called
		// from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Encoded for every method: a GET appends it to the URL, a form POST writes it
					// as the body, and a multipart POST ignores it and uses params directly.
					String query = encode(params);
					String target = url;
					// An empty list leaves the URL untouched; e.g. the pairs mobile=600 and
					// prefix=34 give url?mobile=600&prefix=34, while no pairs keep url alone.
					if (method == RequestMethod.GET && query.length() > 0) target = url + "?" + query;
					conn = (HttpURLConnection) new URL(target).openConnection();
					if (conn instanceof HttpsURLConnection) {
						((HttpsURLConnection) conn).setSSLSocketFactory(MyHttpClient.getSSLContext(ConnectionConfig.getContext()).getSocketFactory());
					}
					conn.setConnectTimeout(ConnectionConfig.getConnectionTimeout());
					conn.setReadTimeout(ConnectionConfig.getSocketTimeout());
					// method.name() gives exactly GET or POST, the strings setRequestMethod
					// accepts.
					conn.setRequestMethod(method.name());
					// Headers are applied before the Content-Type set below, so for a POST a
					// Content-Type passed in headers is replaced.
					for (NameValuePair header : headers) {
						conn.setRequestProperty(header.getName(), header.getValue());
					}
					if (method == RequestMethod.POST) {
						// setDoOutput must come before getOutputStream; a GET never opens the
						// output stream, so its pairs travel only in the URL.
						conn.setDoOutput(true);
						if (file == null) {
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
							OutputStream os = conn.getOutputStream();
							os.write(query.getBytes("UTF-8"));
							os.close();
						} else {
							conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
							OutputStream os = conn.getOutputStream();
							writeMultipart(os, params, file);
							os.close();
						}
					}
					// getResponseCode sends the request if it has not gone yet and blocks until
					// the status line arrives.
					final int status = conn.getResponseCode();
					// For statuses outside 200 to 299 the body is on the error stream, which can
					// be null when the server sent none; that case gives an empty body.
					InputStream input = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
					final String body = input == null ? "" : read(input);
					if (status >= 200 && status < 300) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onComplete(body);
							}
						});
					} else {
						// The reason phrase is read here on the worker thread because it needs the
						// connection, which the finally block closes before the posted Runnable
						// runs.
						final CustomError error = parseError(status, conn.getResponseMessage(), body);
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError(error);
							}
						});
					}
				} catch (final IOException e) {
					// Connection, timeout and stream failures end here as a CustomError with code
					// -1 and the exception's message.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(new CustomError(-1, 0, e.getMessage()));
						}
					});
				} finally {
					// Releases the connection on every path; the posted callbacks already hold
					// everything they need and never touch conn.
					if (conn != null) conn.disconnect();
				}
			}
		}).start();
	}

	/**
	 * The pairs form-url-encoded in UTF-8, e.g. "mobile=600&prefix=34". A pair with a null value
	 * is sent as its name alone.
	 */
	private static String encode(ArrayList<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			// e.g. the pair (q, "a b") gives q=a+b, since URLEncoder turns spaces into plus signs,
			// and (flag, null) gives flag alone.
			if (pair.getValue() != null) sb.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream os, ArrayList<NameValuePair> params, File file) throws IOException {
		for (NameValuePair pair : params) {
			// Each pair becomes the boundary line, a Content-Disposition line, a blank line and
			// the value as UTF-8 text, with no URL encoding.
			os.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n"
					+ pair.getValue() + "\r\n").getBytes("UTF-8"));
		}
		// The file part's type is guessed from the file name's extension, e.g. photo.jpg gives
		// image/jpeg; names it does not know fall back to octet-stream.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) type = "application/octet-stream";
		os.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
		InputStream input = new FileInputStream(file);
		Utils.CopyStream(input, os);
		input.close();
		// The CRLF ends the file's bytes, and the boundary with trailing dashes closes the whole
		// multipart body.
		os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}

	private static String read(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		input.close();
		// The whole stream is buffered before decoding, so a multibyte UTF-8 character split
		// across two 1024-byte reads still decodes correctly.
		return out.toString("UTF-8");
	}

	/**
	 * The server's {"response":{"error":"<code>"}} as a CustomError; any other body gives the
	 * HTTP status with the body, or the reason phrase when the body is empty.
	 */
	private static CustomError parseError(int status, String reason, String body) {
		try {
			// Invalid JSON throws into the empty catch, and an object without a response key fails
			// the check; both fall through to the HTTP status below.
			if (new JSONObject(body).has("response")) return new CustomError(body);
		} catch (Exception e) {
		}
		// e.g. status 404 with an empty body gives CustomError(404, 0, reason phrase); when the
		// body has text, that text becomes the message.
		return new CustomError(status, 0, body.length() > 0 ? body : reason);
	}
}
