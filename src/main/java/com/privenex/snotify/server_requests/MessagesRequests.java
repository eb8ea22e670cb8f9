/*
 * Sends message-related requests to the server for the current session: marking favorites,
 * deleting, marking messages read or received, sending new messages and fetching stored ones.
 * Several of these have an admin variant. Every public method builds a form body that starts with
 * the session's mobile, prefix and code from SessionInfo. It then appends its own fields, joins
 * the environment base from ConnectionConfig with a ServerURLs path, and hands both to
 * RestClient.Execute. An anonymous RestListener turns the raw reply into a CustomResponse for the
 * caller's RequestListener, and any exception thrown by the Execute call itself goes to that
 * listener's onError.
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
import com.privenex.snotify.customObjects.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MessagesRequests {
	
	/**
	 * Tag passed to Logger and Log for each line this class writes; it is static but not final, so
	 * reassigning it changes the tag for all later log lines.
	 */
	private static String TAG = "MessagesRequests";
	
	/**
	 * Search criteria for restoreMessages; each key present in its map adds one form field: BODY
	 * becomes filter, TIMESTAMP becomes timestamp, NOTIFIER becomes notifier and FAVORITES becomes
	 * favorites.
	 */
	public enum SearchFields{BODY, TIMESTAMP, NOTIFIER, FAVORITES}
	/**
	 * Delivery channels for adminSendMessage; each key's lowercased name becomes a form field
	 * name, so PUSH is sent as push with the value the map holds for it.
	 */
	public enum Channels{PUSH, SMS, MAIL}

	/**
	 * Posts a single message id to the MESSAGE_FAVORITE path with the session fields; the server's
	 * reply text is only logged, and the caller receives a CustomResponse carrying status 200 and
	 * no payload.
	 */
	public static void favorite (String messageId, final RequestListener listener) {
		
		// Headers stay empty in every method here; the session identity travels in the body
		// instead.
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		// SessionInfo is read at call time, so a request uses whatever session values are current
		// when the method runs.
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		// The URL is the environment base followed directly by the path constant; no separator is
		// inserted between them.
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_FAVORITE;
		
		Logger.i(TAG, "Favorite URL: " + url);
		Logger.i(TAG, "Favorite BODY: " + body.toString());
		
		// Only the Execute call is inside the try, so an exception thrown while building the body
		// or URL reaches the caller instead of the listener.
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					// Errors from RestClient are forwarded unchanged, and nothing is logged on
					// this path in the POST methods.
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Favorite RESPONSE: " + result);
					// Success is reported as status 200 whatever the response text says; the reply
					// is logged and then dropped.
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// An exception thrown synchronously by Execute becomes a CustomError built from -1, 3
			// and the exception message, the same arguments every catch block in this class uses,
			// and is delivered through onError.
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Applies one boolean to many messages at once: the id list and the flag are sent as two text
	 * fields on the MESSAGE_FAVORITES path.
	 */
	public static void favorites (boolean value, ArrayList<String> favorites, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// ArrayList.toString renders the ids as one bracketed, comma-space separated string, so
		// ids 12 and 34 give [12, 34] and an empty list gives []. A null list throws here, outside
		// the try.
		body.add(new BasicNameValuePair("messages", favorites.toString()));
		// String.valueOf turns the flag into the literal text true or false.
		body.add(new BasicNameValuePair("value", String.valueOf(value)));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_FAVORITES;
		
		// The log labels reuse Favorite from the single-message method, so both calls look alike
		// in the log.
		Logger.i(TAG, "Favorite URL: " + url);
		Logger.i(TAG, "Favorite BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Favorite RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Posts the listed message ids to MESSAGE_DELETE in a messages field, using the same bracketed
	 * list text as favorites.
	 */
	public static void delete(ArrayList<String> messages, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("messages", messages.toString()));
		
		String url = ConnectionConfig.getEnvironment() +  ServerURLs.MESSAGE_DELETE;
		
		Logger.i(TAG, "Delete URL: " + url);
		Logger.i(TAG, "Delete BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Delete RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Same body as delete but posted to ADMIN_MESSAGE_DELETE; its log lines also carry the Delete
	 * label, so only the logged URL tells the two apart.
	 */
	public static void adminDelete(ArrayList<String> messages, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("messages", messages.toString()));
		
		String url = ConnectionConfig.getEnvironment() +  ServerURLs.ADMIN_MESSAGE_DELETE;
		
		Logger.i(TAG, "Delete URL: " + url);
		Logger.i(TAG, "Delete BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Delete RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Uses the same MESSAGE_DELETE path as delete but sends a notifiers field instead of messages,
	 * so the two calls differ only in the field name and list they send.
	 */
	public static void deleteByNotifier(ArrayList<String> notifiers, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		// Notifier ids are formatted the same way as message ids; a and b become [a, b].
		body.add(new BasicNameValuePair("notifiers", notifiers.toString()));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_DELETE;
		
		Logger.i(TAG, "Delete URL: " + url);
		Logger.i(TAG, "Delete BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Delete RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Posts one message id to MESSAGE_READ; like the other single-id status calls, it reports a
	 * 200 with no payload on success.
	 */
	public static void read(String messageId, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_READ;
		
		Logger.i(TAG, "Read URL: " + url);
		Logger.i(TAG, "Read BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Read RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Identical to read except that it posts to the ADMIN_MESSAGE_READ path.
	 */
	public static void adminRead(String messageId, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.ADMIN_MESSAGE_READ;
		
		Logger.i(TAG, "Read URL: " + url);
		Logger.i(TAG, "Read BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Read RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Posts one message id to MESSAGE_RECEIVED with the same body shape as read.
	 */
	public static void received(String messageId, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_RECEIVED;
		
		Logger.i(TAG, "Received URL: " + url);
		Logger.i(TAG, "Received BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Received RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Same as received but posted to the ADMIN_MESSAGE_RECEIVED path.
	 */
	public static void adminReceived(String messageId, final RequestListener listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.ADMIN_MESSAGE_RECEIVED;
		
		Logger.i(TAG, "Received URL: " + url);
		Logger.i(TAG, "Received BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Logger.i(TAG, "Received RESPONSE: " + result);
					listener.onComplete(new CustomResponse(HttpStatus.SC_OK));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Sends a new message to the given notifier with an optional attachment. Unlike the status
	 * calls, a successful reply is passed back as the payload, in raw text form.
	 */
	public static void sendMessage(String subject, String message, String notifier, File file, final RequestListener<String> listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("notifier", notifier));
		body.add(new BasicNameValuePair("message", message));
		body.add(new BasicNameValuePair("subject", subject));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.MESSAGE_SEND;
		
		Logger.i(TAG, "SendMessage URL: " + url);
		Logger.i(TAG, "SendMessage BODY: " + body.toString());
		
		try {
			// A non-null file selects the RestClient.Execute overload that takes the file first,
			// and null sends the plain form request; both branches return the same CustomResponse
			// shape.
			if (file != null) {
				RestClient.Execute(file, RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
					
					@Override
					public void onError(CustomError error) {
						listener.onError(error);
					}
					
					@Override
					public void onComplete(String result) {	
						Logger.i(TAG, "SendMessage RESPONSE: " + result);
						// The reply string is returned unparsed, so callers must interpret it
						// themselves.
						listener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK, result));
					}
				});
				
			} else {
				RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
					
					@Override
					public void onError(CustomError error) {
						listener.onError(error);
					}
					
					@Override
					public void onComplete(String result) {	
						Logger.i(TAG, "SendMessage RESPONSE: " + result);
						listener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK, result));
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Admin form of sendMessage: it addresses a user rather than a notifier and adds one field per
	 * requested channel before posting to ADMIN_MESSAGE_SEND.
	 */
	public static void adminSendMessage(String subject, String message, String user, File file, Map<Channels, String> channels, final RequestListener<String> listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("user", user));
		body.add(new BasicNameValuePair("message", message));
		body.add(new BasicNameValuePair("subject", subject));
		
		// Each Channels key becomes a lowercase field name carrying the map's value, so {PUSH=1,
		// MAIL=0} adds push=1 and mail=0. Field order follows the map's iteration order, and a
		// null map throws before the try.
		for (Channels key : channels.keySet()) {
			body.add(new BasicNameValuePair(key.name().toLowerCase(), channels.get(key)));
		}
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.ADMIN_MESSAGE_SEND;
		
		Logger.i(TAG, "SendMessage URL: " + url);
		Logger.i(TAG, "SendMessage BODY: " + body.toString());
		
		try {
			if (file != null) {
				RestClient.Execute(file, RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
					
					@Override
					public void onError(CustomError error) {
						listener.onError(error);
					}
					
					@Override
					public void onComplete(String result) {	
						Logger.i(TAG, "SendMessage RESPONSE: " + result);
						listener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK, result));
					}
				});
				
			} else {
				RestClient.Execute(RestClient.RequestMethod.POST, url, headers, body, new RestListener() {
					
					@Override
					public void onError(CustomError error) {
						listener.onError(error);
					}
					
					@Override
					public void onComplete(String result) {	
						Logger.i(TAG, "SendMessage RESPONSE: " + result);
						listener.onComplete(new CustomResponse<String>(HttpStatus.SC_OK, result));
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Fetches stored messages with a GET, adding only the search fields present in the map, and
	 * parses the reply into a list of Message objects before calling back.
	 */
	public static void restoreMessages (Map<SearchFields, String> searchFields, final RequestListener<ArrayList<Message>> listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		
		// A present BODY key is sent under the name filter; containsKey is true even when the
		// mapped value is null, so a null value is still added as a field.
		if (searchFields.containsKey(SearchFields.BODY) ||
				searchFields.containsKey(SearchFields.BODY)) {
			
			body.add(new BasicNameValuePair("filter", searchFields.get(SearchFields.BODY)));
		}
		
		// Each remaining key is optional and independent, so an empty map sends only the three
		// session fields.
		if (searchFields.containsKey(SearchFields.TIMESTAMP)) {
			body.add(new BasicNameValuePair("timestamp", searchFields.get(SearchFields.TIMESTAMP)));
		}
		
		if (searchFields.containsKey(SearchFields.NOTIFIER)) {
			body.add(new BasicNameValuePair("notifier", searchFields.get(SearchFields.NOTIFIER)));
		}
		
		if (searchFields.containsKey(SearchFields.FAVORITES)) {
			body.add(new BasicNameValuePair("favorites", searchFields.get(SearchFields.FAVORITES)));
		}
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.RESTORE_MESSAGES;
		
		Logger.i(TAG, "RestoreMessages URL: " + url);
		Logger.i(TAG, "RestoreMessages BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					// This method and the two getters below log errors and responses through
					// android.util.Log directly rather than Logger.
					Log.i(TAG, "RestoreMessages ERROR: " + error.getStatusCode());
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Log.i(TAG, "RestoreMessages RESPONSE: " + result);
					// Message.parseRestResponse turns the reply text into the list handed to the
					// caller with status 200.
					listener.onComplete(new CustomResponse<ArrayList<Message>>(HttpStatus.SC_OK, Message.parseRestResponse(result)));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Fetches one message by id from GET_MESSAGES. The id is sent under the key id, while the
	 * status calls use message.
	 */
	public static void getMessage (String messageId, final RequestListener<Message> listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("id", messageId));
		
		String url = ConnectionConfig.getEnvironment() + ServerURLs.GET_MESSAGES;
		
		Logger.i(TAG, "GetMessage URL: " + url);
		Logger.i(TAG, "GetMessage BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					Log.i(TAG, "GetMessage ERROR: " + error.getStatusCode());
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Log.i(TAG, "GetMessage RESPONSE: " + result);
					// The reply is parsed as a list and only its first entry is kept. An empty
					// list yields a 200 response with a null payload, so callers must check for
					// null rather than rely on onError.
					ArrayList<Message> m = Message.parseRestResponse(result);
					Message message = null;
					if (!m.isEmpty()) {
						message = m.get(0);
					}
					listener.onComplete(new CustomResponse<Message>(HttpStatus.SC_OK, message));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
	
	/**
	 * Admin-side lookup of one message: it sends the id under message to GET_ADMIN_MESSAGES and
	 * parses the reply with parseAdminRestResponse. Otherwise it follows getMessage, including the
	 * null payload when the parsed list is empty.
	 */
	public static void getUserMessage (String messageId, final RequestListener<Message> listener) {
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> body = new ArrayList<NameValuePair>();
		
		body.add(new BasicNameValuePair("mobile", SessionInfo.getMobile()));
		body.add(new BasicNameValuePair("prefix", SessionInfo.getPrefix()));
		body.add(new BasicNameValuePair("code", SessionInfo.getHashCode()));
		body.add(new BasicNameValuePair("message", messageId));
		
		String url = ConnectionConfig.getEnvironment() +ServerURLs.GET_ADMIN_MESSAGES;
		
		Logger.i(TAG, "GetMessage URL: " + url);
		Logger.i(TAG, "GetMessage BODY: " + body.toString());
		
		try {
			RestClient.Execute(RestClient.RequestMethod.GET, url, headers, body, new RestListener() {
				
				@Override
				public void onError(CustomError error) {
					Log.i(TAG, "GetMessage ERROR: " + error.getStatusCode());
					listener.onError(error);
				}
				
				@Override
				public void onComplete(String result) {	
					Log.i(TAG, "GetMessage RESPONSE: " + result);
					ArrayList<Message> m = Message.parseAdminRestResponse(result);
					Message message = null;
					if (!m.isEmpty()) {
						message = m.get(0);
					}
					listener.onComplete(new CustomResponse<Message>(HttpStatus.SC_OK, message));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CustomError error = new CustomError(-1, 3, e.getMessage());
			listener.onError(error);
		}
	}
}
