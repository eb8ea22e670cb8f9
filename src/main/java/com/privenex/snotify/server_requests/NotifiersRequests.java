/*
 * Builds and sends notifier requests to the server: changing subscription, favourite and score,
 * and fetching categories, filtered notifier lists and a single notifier. Each public method
 * builds a form-style body holding the session's mobile, prefix and code from SessionInfo, adds
 * its own fields, and joins the configured environment base with a ServerURLs path. It logs both
 * through bodyForLog so the code value is masked, then hands them to RestClient.Execute with an
 * empty header list. Replies are parsed by the matching model class and wrapped in a
 * CustomResponse with status 200. Client errors, and exceptions thrown by Execute, reach the
 * caller's listener.onError.
 */
package com.privenex.snotify.server_requests;

import android.util.Log;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.RestClient;
import com.privenex.snotify.RestListener;
import com.privenex.snotify.ServerURLs;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Category;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.PaginationParams;
import com.privenex.snotify.customObjects.Subscription;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotifiersRequests {
	/**
	 * Tag for every log line written by this class.
	 */
	private static String TAG = "NotifiersRequests";

	/**
	 * Canvia l'estat de la subscripció de l'usuari a un emissor
	 * 
	 * @param activate
	 * @param user
	 * @param notifier
	 * @param listener
	 */
	public static void subscription(boolean activate, String user,
			String notifier, final RequestListener<Subscription> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("user", user));
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("notifier", notifier));
		// The flag only picks the endpoint; the body is the same either way, so activate=false
		// posts the same five fields to UNSUBSCRIBE instead of SUBSCRIBE.
		String url = ConnectionConfig.getEnvironment();
		if (activate) {
			url += ServerURLs.SUBSCRIBE;
		} else {
			url += ServerURLs.UNSUBSCRIBE;
		}
		Logger.i(TAG, "subscription URL: " + url);
		Logger.i(TAG, "subscription BODY: " + bodyForLog(body));

		try {
			// Execute can throw, and the catch below turns any such exception into a CustomError,
			// so the listener learns of the failure through onError and the exception does not
			// reach the caller.
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							Logger.i(TAG, "Subscription ERROR: " + error.getStatusCode());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Logger.i(TAG, "Subscription RESPONSE: " + response);
							// The status is fixed at 200 here rather than read from the reply, and
							// whatever Subscription.parseRestResponse returns is passed on
							// unchanged.
							listener.onComplete(new CustomResponse<Subscription>(HttpStatus.SC_OK, Subscription
										.parseRestResponse(response)));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			// Every catch block in both request classes uses these -1 and 3 arguments, so callers
			// see one error shape for local failures; the text is the exception's message, which
			// may be null.
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}

	}

	/**
	 * Canvia l'estat d'un emissor com a favorit
	 * 
	 * @param user
	 * @param notifier
	 * @param listener
	 */
	public static void favorite(String user, String notifier,
			final RequestListener<Subscription> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("user", user));
		body.add(new BasicNameValuePair("notifier", notifier));
		// Unlike subscription, no flag selects a direction; only user and notifier identify the
		// change.
		String url = ConnectionConfig.getEnvironment() + ServerURLs.UPDATE_FAVORITE;
		Logger.i(TAG, "Favorite URL: " + url);
		Logger.i(TAG, "Favorite BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body,
					new RestListener() {

						// Errors are forwarded without being logged, unlike the other requests in
						// this class.
						@Override
						public void onError(CustomError error) {
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Logger.i(TAG, "Favorite RESPONSE: " + response);
							listener.onComplete(new CustomResponse<Subscription>(HttpStatus.SC_OK,
									Subscription.parseRestResponse(response)));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}

	}

	/**
	 * Canvia la puntuació d'un emissor
	 * 
	 * @param user
	 * @param notifier
	 * @param score
	 * @param listener
	 */
	public static void score(String user, String notifier, float score,
			final RequestListener<Subscription> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("user", user));
		body.add(new BasicNameValuePair("notifier", notifier));
		// The float is sent in Java's decimal form, so 3.5f becomes "3.5" and 4f becomes "4.0".
		body.add(new BasicNameValuePair("score", String.valueOf(score)));
		String url = ConnectionConfig.getEnvironment() + ServerURLs.UPDATE_SCORE;
		Logger.i(TAG, "Score URL: " + url);
		Logger.i(TAG, "Score BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							Logger.i(TAG, "Score ERROR: " + error.getStatusCode());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Logger.i(TAG, "Score RESPONSE: " + response);
							listener.onComplete(new CustomResponse<Subscription>(HttpStatus.SC_OK,
									Subscription.parseRestResponse(response)));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}

	}

	/**
	 * Get List of categories
	 * 
	 * @param listener
	 */
	public static void getCategories(final RequestListener<ArrayList<Category>> listener) {
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));

		// Only the session fields are sent, and the request goes out as GET with that body, as the
		// list queries below do.
		String url = ConnectionConfig.getEnvironment() + ServerURLs.GET_CATEGORIES;
		Logger.i(TAG, "GetCategories URL: " + url);
		Logger.i(TAG, "GetCategories BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							Logger.i(TAG, "GetCategories ERROR: " + error.getStatusCode());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Logger.i(TAG, "GetCategories RESPONSE: " + response);
							// Category.parseRestResponse turns the raw reply into the list handed
							// to the listener with status 200.
							listener.onComplete(new CustomResponse<ArrayList<Category>>(HttpStatus.SC_OK,
									Category.parseRestResponse(response)));

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}

	}

	/**
	 * Get List of notifiers
	 * 
	 * @param userId
	 * @param type
	 * @param searchFields
	 * @param pag_params
	 * @param listener
	 */
	public static void getList(String userId, NotifiersType type,
			Map<SearchFields, String> searchFields, PaginationParams pag_params,
			final RequestListener<ArrayList<Notifier>> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));

		// Notifier type
		switch (type) {
		case ALL:
			body.add(new BasicNameValuePair("suscripted", "0"));
			body.add(new BasicNameValuePair("favorites", "0"));
			break;
		case FAVORITE:
			body.add(new BasicNameValuePair("suscripted", "1"));
			body.add(new BasicNameValuePair("favorites", "1"));
			break;
		case SUBSCRIBED:
			body.add(new BasicNameValuePair("suscripted", "1"));
			break;
		}

		// Search fields
		if (searchFields.containsKey(SearchFields.NAME)) {
			body.add(new BasicNameValuePair("name", searchFields.get(SearchFields.NAME)));
		}
		if (searchFields.containsKey(SearchFields.CATEGORY)) {
			body.add(new BasicNameValuePair("category", searchFields.get(SearchFields.CATEGORY)));
		}
		if (searchFields.containsKey(SearchFields.CP)) {
			body.add(new BasicNameValuePair("cp", searchFields.get(SearchFields.CP)));
		}
		// Coordinates go out only as a pair, and DISTANCE only alongside them: a map holding LAT
		// and DISTANCE but no LNG sends none of the three.
		if (searchFields.containsKey(SearchFields.LNG) &&
				searchFields.containsKey(SearchFields.LAT)) {
			body.add(new BasicNameValuePair("lng", searchFields.get(SearchFields.LNG)));
			body.add(new BasicNameValuePair("lat", searchFields.get(SearchFields.LAT)));
			if (searchFields.containsKey(SearchFields.DISTANCE)) {

				body.add(new BasicNameValuePair("distance", searchFields.get(SearchFields.DISTANCE)));
			}
		}

		// Sorting & Pagination
		if (pag_params != null) {
			body.add(new BasicNameValuePair("oField", String.valueOf(pag_params.getField())));
			body.add(new BasicNameValuePair("oDir", String.valueOf(pag_params.getType())));
			body.add(new BasicNameValuePair("nReg", String.valueOf(pag_params.getRows())));
			if (pag_params.getLastServed() != null) {
				body.add(new BasicNameValuePair("lastServed", pag_params.getLastServed()));
			}
		}

		// Same endpoint as getNotifier; the two requests differ only in their body fields.
		String url = ConnectionConfig.getEnvironment() + ServerURLs.GET_SUBSCRIPTIONS;
		Logger.i(TAG, "GetList URL: " + url);
		Logger.i(TAG, "GetList BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							Log.i(TAG, "GetList ERROR: " + error.getStatusCode());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Log.i(TAG, "GetList RESPONSE: " + response);
							// The parsed list is logged in full before being passed on, so large
							// replies produce long log lines.
							ArrayList<Notifier> not = Notifier.parseRestResponse(response);
							Log.i(TAG, "GetList RESPONSE parsed: " + not.toString());
							listener.onComplete(new CustomResponse<ArrayList<Notifier>>(HttpStatus.SC_OK, not));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}

	/**
	 * Get data of a notifier
	 * 
	 * @param notifierId
	 * @param listener
	 */
	public static void getNotifier(String notifierId,
			final RequestListener<Notifier> listener) {

		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// id picks the notifier and htmlcatalog is always 1; the body has no user, filter or
		// paging fields.
		body.add(new BasicNameValuePair("id", notifierId));
		body.add(new BasicNameValuePair("htmlcatalog", "1"));

		String url = ConnectionConfig.getEnvironment() + ServerURLs.GET_SUBSCRIPTIONS;
		Logger.i(TAG, "getNotifier URL: " + url);
		Logger.i(TAG, "getNotifier BODY: " + bodyForLog(body));

		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body,
					new RestListener() {

						@Override
						public void onError(CustomError error) {
							Log.i(TAG, "getNotifier ERROR: " + error.getStatusCode());
							listener.onError(error);
						}

						@Override
						public void onComplete(String response) {
							Log.i(TAG, "getNotifier RESPONSE: " + response);
							ArrayList<Notifier> not = Notifier.parseRestResponse(response);
							Log.i(TAG, "getNotifier RESPONSE parsed: " + not.toString());
							// Only the first parsed notifier is passed on and any others are
							// dropped; an answer with none is passed on as an error.
							if (not.isEmpty())
								listener.onError(new CustomError(-1, 3, "No notifier " + notifierId));
							else
								listener.onComplete(new CustomResponse<Notifier>(HttpStatus.SC_OK, not.get(0)));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}

	// Text of the body for the log, with the session code hidden
	private static String bodyForLog(ArrayList<NameValuePair> body) {
		// A new list is built so the body actually sent keeps its real code. Only pairs named code
		// get "***"; the others are reused as they are. The result is the list's toString, for
		// example [mobile=600000000, prefix=34, code=***].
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

	/**
	 * Keys for getList's searchFields map; getList turns six of them into body fields.
	 */
	public static enum SearchFields {
		NAME, LNG, LAT, DISTANCE, CP, CATEGORY, COUNTRY, CITY, PHONE
	}

	/**
	 * Selects which suscripted and favorites flags getList sends.
	 */
	public static enum NotifiersType {
		ALL, SUBSCRIBED, FAVORITE
	}
}
