/*
 * Fetches proximity messages near a location. getList builds a body from the session's mobile,
 * prefix and code plus the given longitude, latitude and an optional distance. It logs that body
 * with the code masked and sends it as a GET to the proximity endpoint through RestClient.Execute.
 * The reply is parsed by ProximityMessage.parseRestResponse and wrapped with status 200. Client
 * errors and exceptions from Execute both reach listener.onError.
 */
package com.privenex.snotify.server_requests;

import android.util.Log;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.RestClient;
import com.privenex.snotify.RestListener;
import com.privenex.snotify.ServerURLs;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.ProximityMessage;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProximityRequests {
	private static String TAG = "ProximityRequests";

	/**
	 * @param geo
	 * @param distance
	 * @param listener
	 */
	public static void getList(GeoInformation geo, float distance,
			final RequestListener<ArrayList<ProximityMessage>> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// geo must not be null; both coordinates are sent as decimal text.
		body.add(new BasicNameValuePair("lng", String.valueOf(geo.getLng())));
		body.add(new BasicNameValuePair("lat", String.valueOf(geo.getLat())));
		// A distance of exactly 0 leaves the field out altogether. Any other value, negative
		// included, is sent, so 1.5f goes out as "1.5".
		if (distance != 0) {
			body.add(new BasicNameValuePair("distance",
					String.valueOf(distance)));
		}

		String url = ConnectionConfig.getEnvironment()
				+ ServerURLs.GET_PROXIMITY_MESSAGES;
		Log.i(TAG, "GetList URL: " + url);
		Log.i(TAG, "GetList BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							// This logs the error's description, where the notifier requests log
							// its status code.
							Log.i(TAG, "GetList ERROR: " + error.getDescription());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Log.i(TAG, "GetList RESPONSE: " + response);
							listener.onComplete(new CustomResponse<ArrayList<ProximityMessage>>(
									HttpStatus.SC_OK, ProximityMessage.parseRestResponse(response)));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			// Local failures use the same -1 and 3 values as the notifier requests.
			CustomError error = new CustomError(-1,
					3, e.getMessage());
			listener.onError(error);
		}
	}

	// Text of the body for the log, with the session code hidden
	private static String bodyForLog(ArrayList<NameValuePair> body) {
		// Same masking as in the notifier requests: a new list in which only the code value
		// becomes ***, so the body that is sent is untouched.
		ArrayList<NameValuePair> masked = new ArrayList<NameValuePair>();
		for (NameValuePair pair : body) {
			if ("code".equals(pair.getName())) {
				masked.add(new BasicNameValuePair(pair.getName(), "***"));
			} else {
				masked.add(pair);
			}
		}
		return masked.toString();
	}
}
