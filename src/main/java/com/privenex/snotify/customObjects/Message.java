/*
 * Holds one message exchanged with the other party of the session, plus its document, read and
 * favorite state, and builds it from four sources: JSON message lists from the REST API, a
 * push-style Bundle, and the JSON reply to a send request merged with the locally known subject,
 * body and file. Direction is stored as MessageType relative to the local side, whose id comes
 * from SessionInfo. Instances travel between Android components as a Parcelable, so writeToParcel
 * and the Parcel constructor must keep the same field order. equals and hashCode cover every
 * field.
 */
package com.privenex.snotify.customObjects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.webkit.MimeTypeMap;

import com.privenex.snotify.Logger;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
	private String id;
	private MessageType type;
	private String message;
	private String subject;
	private String sender;
	private String receiver;
	private String name;
	private boolean favorite;
	/**
	 * True when a document is attached; set from the "hasDocument" flag, from a non-null "type"
	 * bundle value, or from a non-null File when sending.
	 */
	private boolean hasDocument;
	private String documentType;
	/**
	 * Parsed with Long.valueOf from string values; parseMessage and the send builders fall back to
	 * System.currentTimeMillis(), so those paths hold milliseconds.
	 */
	private long date;
	/**
	 * Set only from a non-zero "dateRead"; otherwise it stays 0 and the message is marked unread.
	 */
	private long readDate;
	private long receivedDate;
	private boolean unread;
	private String docName;
	private long docSize;
	/**
	 * Assigned only by parseMessage (REGULAR or ADMIN), so messages from the other builders keep a
	 * null category.
	 */
	private MessageCategory category;
	/**
	 * Short plain-text preview; parseRestResponse strips HTML, parseAdminRestResponse keeps the
	 * raw string, and the send builders cut the stripped body to 99 characters.
	 */
	private String description;
	/**
	 * True only when the full body was present in the source, i.e. a "message" JSON key or a
	 * locally sent body.
	 */
	private boolean bodyRead;
	private String notifierId;
	private String userId;

	/**
	 * Used by every parser; fields start as null, false or 0 until set.
	 */
	public Message() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * without the other shifts every later read. Because writeToParcel turns null strings into "",
	 * sender and receiver are reset to null here when Utils.isValidString rejects them; the other
	 * strings keep whatever was written.
	 */
	public Message(Parcel in) {
		super();
		this.id = in.readString();
		// The enum was written with writeSerializable, so it is restored the same way and may be
		// null.
		this.type = (MessageType) in.readSerializable();
		this.message = in.readString();
		this.subject = in.readString();
		this.sender = in.readString();
		if (!Utils.isValidString(sender)){
			sender = null;
		}
		this.receiver = in.readString();
		if (!Utils.isValidString(receiver)){
			receiver = null;
		}
		this.name = in.readString();
		// writeValue stored the boolean boxed, so readValue returns a Boolean that is unboxed by
		// the cast.
		this.favorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.hasDocument = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.documentType = in.readString();
		this.date = in.readLong();
		this.readDate = in.readLong();
		this.receivedDate = in.readLong();
		this.unread = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.docName = in.readString();
		this.docSize = in.readLong();
		this.category = (MessageCategory) in.readSerializable();
		this.description = in.readString();
		this.bodyRead = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.notifierId = in.readString();
		this.userId = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isHasDocument() {
		return hasDocument;
	}

	public void setHasDocument(boolean hasDocument) {
		this.hasDocument = hasDocument;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getReadDate() {
		return readDate;
	}

	public void setReadDate(long readDate) {
		this.readDate = readDate;
	}

	public long getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(long receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public long getDocSize() {
		return docSize;
	}

	public void setDocSize(long docSize) {
		this.docSize = docSize;
	}

	public MessageCategory getCategory() {
		return category;
	}

	public void setCategory(MessageCategory category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBodyRead() {
		return bodyRead;
	}

	public void setBodyRead(boolean bodyRead) {
		this.bodyRead = bodyRead;
	}

	public String getNotifierId() {
		return notifierId;
	}

	public void setNotifierId(String notifierId) {
		this.notifierId = notifierId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Direction as seen from the local session: INCOMING when the other party sent it, OUTGOING
	 * when the local side did.
	 */
	public enum MessageType {
		INCOMING, OUTGOING
	};

	/**
	 * REGULAR when the bundle carries "notifierId", ADMIN when it carries "userId".
	 */
	public enum MessageCategory {
		REGULAR, ADMIN
	};

	@Override
	public int hashCode() {
		// Mixes every field with the multiplier 31, so any field change alters the hash; booleans
		// map to 1231 or 1237 and each long is folded by XOR of its high and low 32 bits, e.g.
		// date 1 contributes (int)(1 ^ 0) = 1.
		final int prime = 31;
		int result = 1;
		result = prime * result + (bodyRead ? 1231 : 1237);
		// Enum hash codes are identity-based, so the result is stable within one process run but
		// not across runs.
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((docName == null) ? 0 : docName.hashCode());
		result = prime * result + (int) (docSize ^ (docSize >>> 32));
		result = prime * result + ((documentType == null) ? 0 : documentType.hashCode());
		result = prime * result + (favorite ? 1231 : 1237);
		result = prime * result + (hasDocument ? 1231 : 1237);
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((notifierId == null) ? 0 : notifierId.hashCode());
		result = prime * result + (int) (readDate ^ (readDate >>> 32));
		result = prime * result + (int) (receivedDate ^ (receivedDate >>> 32));
		result = prime * result + ((receiver == null) ? 0 : receiver.hashCode());
		result = prime * result + ((sender == null) ? 0 : sender.hashCode());
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + (unread ? 1231 : 1237);
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass is never equal to a plain Message.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Message other = (Message) obj;
		if (bodyRead != other.bodyRead) {
			return false;
		}
		// Enum constants are singletons, so reference comparison is enough for category and type.
		if (category != other.category) {
			return false;
		}
		if (date != other.date) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		}
		else if (!description.equals(other.description)) {
			return false;
		}
		if (docName == null) {
			if (other.docName != null) {
				return false;
			}
		}
		else if (!docName.equals(other.docName)) {
			return false;
		}
		if (docSize != other.docSize) {
			return false;
		}
		if (documentType == null) {
			if (other.documentType != null) {
				return false;
			}
		}
		else if (!documentType.equals(other.documentType)) {
			return false;
		}
		if (favorite != other.favorite) {
			return false;
		}
		if (hasDocument != other.hasDocument) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		}
		else if (!id.equals(other.id)) {
			return false;
		}
		if (message == null) {
			if (other.message != null) {
				return false;
			}
		}
		else if (!message.equals(other.message)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals(other.name)) {
			return false;
		}
		if (notifierId == null) {
			if (other.notifierId != null) {
				return false;
			}
		}
		else if (!notifierId.equals(other.notifierId)) {
			return false;
		}
		if (readDate != other.readDate) {
			return false;
		}
		if (receivedDate != other.receivedDate) {
			return false;
		}
		if (receiver == null) {
			if (other.receiver != null) {
				return false;
			}
		}
		else if (!receiver.equals(other.receiver)) {
			return false;
		}
		if (sender == null) {
			if (other.sender != null) {
				return false;
			}
		}
		else if (!sender.equals(other.sender)) {
			return false;
		}
		if (subject == null) {
			if (other.subject != null) {
				return false;
			}
		}
		else if (!subject.equals(other.subject)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		if (unread != other.unread) {
			return false;
		}
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		}
		else if (!userId.equals(other.userId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Null object fields are left out entirely, while primitive fields always appear; userId
		// is the last entry and carries no trailing separator.
		return "Message [" + (id != null ? "id=" + id + ", " : "") + (message != null ? "message=" + message + ", " : "")
				+ (description != null ? "description=" + description + ", " : "")
				+ (subject != null ? "subject=" + subject + ", " : "") + (sender != null ? "sender=" + sender + ", " : "")
				+ (receiver != null ? "receiver=" + receiver + ", " : "") + "favorite=" + favorite + ", date=" + date
				+ ", readDate=" + readDate + ", receivedDate=" + receivedDate + ", " + (name != null ? "name=" + name + ", " : "")
				+ (type != null ? "type=" + type + ", " : "") + "hasDocument=" + hasDocument + ", "
				+ (documentType != null ? "documentType=" + documentType + ", " : "") + "unread=" + unread + ", "
				+ (docName != null ? "docName=" + docName + ", " : "") + "docSize=" + docSize + ", "
				+ (category != null ? "category=" + category + ", " : "") + "bodyRead=" + bodyRead + ", "
				+ (notifierId != null ? "notifierId=" + notifierId + ", " : "") + (userId != null ? "userId=" + userId : "") + "]";
	}

	/**
	 * Parse the received RestResponse into Messages
	 * 
	 * @param strresp
	 * @return the parsed messages, empty if none could be read
	 */
	public static ArrayList<Message> parseRestResponse(String strresp) {
		// Expects a top-level object shaped like {"msgs":{"msg":[...]}}; if either key is missing
		// or the input is null the list comes back empty.
		ArrayList<Message> messages = new ArrayList<Message>();
		if (strresp != null) {
			try {
				JSONObject jsob = new JSONObject(strresp);
				if (jsob.has("msgs")) {
					JSONObject jsobnots = jsob.getJSONObject("msgs");
					if (jsobnots.has("msg")) {
						JSONArray jsar = jsobnots.getJSONArray("msg");
						// Each element becomes one Message from the notifier side of a
						// conversation; keys absent from an element leave the matching field at
						// its default.
						for (int i = 0; i < jsar.length(); i++) {
							Message msg = new Message();
							JSONObject jsobnot = jsar.getJSONObject(i);
							if (jsobnot.has("idSending")) {
								msg.setId(jsobnot.getString("idSending"));
							}
							// A "message" key means the full body was delivered, so bodyRead is
							// true; without it the body stays null and bodyRead false.
							if (jsobnot.has("message")) {
								msg.setBodyRead(true);
								msg.setMessage(jsobnot.getString("message"));
							}
							else {
								msg.setBodyRead(false);
							}
							if (jsobnot.has("description")) {
								// Html.fromHtml parses the markup and toString keeps only the
								// text, so tags do not reach the preview; a missing description
								// becomes "" rather than null.
								msg.setDescription(Html.fromHtml(jsobnot.getString("description")).toString());// strip the html (if existing) from the description
							}
							else {
								msg.setDescription("");
							}
							if (jsobnot.has("subject")) {
								msg.setSubject(jsobnot.getString("subject"));
							}
							if (jsobnot.has("favorite")) {
								// Only the exact string "1" counts as true; any other value sets
								// false, and a missing key leaves the default false.
								if (jsobnot.getString("favorite").equals("1")) {
									msg.setFavorite(true);
								}
								else {
									msg.setFavorite(false);
								}
							}
							if (jsobnot.has("hasDocument")) {
								if (jsobnot.getString("hasDocument").equals("1")) {
									msg.setHasDocument(true);
								}
								else {
									msg.setHasDocument(false);
								}
							}
							if (jsobnot.has("documentType")) {
								msg.setDocumentType(jsobnot.getString("documentType"));
							}
							if (jsobnot.has("documentName")) {
								msg.setDocName(jsobnot.getString("documentName"));
							}
							if (jsobnot.has("documentSize")) {
								// Long.valueOf throws NumberFormatException on a non-numeric
								// string, which is not caught by the JSONException handler below.
								msg.setDocSize(Long.valueOf(jsobnot.getString("documentSize")));
							}
							if (jsobnot.has("date")) {
								msg.setDate(Long.valueOf(jsobnot.getString("date")));
							}
							// A read date of 0 or a missing key both mean unread; e.g.
							// "dateRead":"0" gives unread true and readDate 0, while
							// "dateRead":"1500" gives readDate 1500 and unread false.
							if (jsobnot.has("dateRead")) {
								if (Long.valueOf(jsobnot.getString("dateRead")) != 0) {
									msg.setReadDate(Long.valueOf(jsobnot.getString("dateRead")));
									msg.setUnread(false);
								}
								else {
									msg.setUnread(true);
								}
							}
							else {
								msg.setUnread(true);
							}
							if (jsobnot.has("dateReceived")) {
								// A zero value leaves receivedDate at its default 0.
								if (Long.valueOf(jsobnot.getString("dateReceived")) != 0) {
									msg.setReceivedDate(Long.valueOf(jsobnot.getString("dateReceived")));
								}
							}
							// The other party sent this: its id fills sender and notifierId, and
							// the local user id from SessionInfo becomes the receiver.
							if (jsobnot.has("idNotifierSender")) {
								msg.setType(MessageType.INCOMING);
								msg.setSender(jsobnot.getString("idNotifierSender"));
								msg.setNotifierId(jsobnot.getString("idNotifierSender"));
								msg.setReceiver(SessionInfo.getUserID());
							}
							// Runs after the sender branch, so an element carrying both keys ends
							// up OUTGOING with the local user as sender; outgoing messages are
							// always marked read.
							if (jsobnot.has("idNotifierReceiver")) {
								msg.setType(MessageType.OUTGOING);
								msg.setReceiver(jsobnot.getString("idNotifierReceiver"));
								msg.setNotifierId(jsobnot.getString("idNotifierReceiver"));
								msg.setSender(SessionInfo.getUserID());
								msg.setUnread(false);
							}
							// The display name comes from the nested notifier object, not from the
							// message element itself.
							if (jsobnot.has("notifier")) {
								JSONObject not = jsobnot.getJSONObject("notifier");
								if (not.has("name")) {
									msg.setName(not.getString("name"));
								}
							}
							messages.add(msg);
						}
					}
				}
			}
			catch (JSONException e) {
				// A JSONException ends the whole loop; elements added before the failing one are
				// still returned.
				e.printStackTrace();
			}
		}
		return messages;
	}

	/**
	 * Parse the received RestResponse into Messages from the admin messages rest api (using the userId)
	 * 
	 * @param strresp
	 * @return the parsed messages, empty if none could be read
	 */
	public static ArrayList<Message> parseAdminRestResponse(String strresp) {
		// Same structure as parseRestResponse, but the other party is a user and the local side is
		// the notifier taken from SessionInfo.getNotifierId().
		ArrayList<Message> messages = new ArrayList<Message>();
		if (strresp != null) {
			try {
				JSONObject jsob = new JSONObject(strresp);
				if (jsob.has("msgs")) {
					JSONObject jsobnots = jsob.getJSONObject("msgs");
					if (jsobnots.has("msg")) {
						JSONArray jsar = jsobnots.getJSONArray("msg");
						for (int i = 0; i < jsar.length(); i++) {
							Message msg = new Message();
							JSONObject jsobnot = jsar.getJSONObject(i);
							if (jsobnot.has("idSending")) {
								msg.setId(jsobnot.getString("idSending"));
							}
							if (jsobnot.has("message")) {
								msg.setBodyRead(true);
								msg.setMessage(jsobnot.getString("message"));
							}
							else {
								msg.setBodyRead(false);
							}
							if (jsobnot.has("description")) {
								// Unlike parseRestResponse, the description is stored as received
								// without HTML stripping.
								msg.setDescription(jsobnot.getString("description"));
							}
							else {
								msg.setDescription("");
							}
							if (jsobnot.has("subject")) {
								msg.setSubject(jsobnot.getString("subject"));
							}
							if (jsobnot.has("favorite")) {
								if (jsobnot.getString("favorite").equals("1")) {
									msg.setFavorite(true);
								}
								else {
									msg.setFavorite(false);
								}
							}
							if (jsobnot.has("hasDocument")) {
								if (jsobnot.getString("hasDocument").equals("1")) {
									msg.setHasDocument(true);
								}
								else {
									msg.setHasDocument(false);
								}
							}
							if (jsobnot.has("documentType")) {
								msg.setDocumentType(jsobnot.getString("documentType"));
							}
							if (jsobnot.has("documentName")) {
								msg.setDocName(jsobnot.getString("documentName"));
							}
							if (jsobnot.has("documentSize")) {
								msg.setDocSize(Long.valueOf(jsobnot.getString("documentSize")));
							}
							if (jsobnot.has("date")) {
								msg.setDate(Long.valueOf(jsobnot.getString("date")));
							}
							if (jsobnot.has("dateRead")) {
								if (Long.valueOf(jsobnot.getString("dateRead")) != 0) {
									msg.setReadDate(Long.valueOf(jsobnot.getString("dateRead")));
									msg.setUnread(false);
								}
								else {
									msg.setUnread(true);
								}
							}
							else {
								msg.setUnread(true);
							}
							if (jsobnot.has("dateReceived")) {
								if (Long.valueOf(jsobnot.getString("dateReceived")) != 0) {
									msg.setReceivedDate(Long.valueOf(jsobnot.getString("dateReceived")));
								}
							}
							// The sending user id fills sender and userId; the local notifier
							// becomes the receiver.
							if (jsobnot.has("idUserSender")) {
								msg.setSender(jsobnot.getString("idUserSender"));
								msg.setType(MessageType.INCOMING);
								msg.setUserId(jsobnot.getString("idUserSender"));
								msg.setReceiver(SessionInfo.getNotifierId());
							}
							// Checked after the sender branch, so it wins when both keys exist and
							// forces the message to read.
							if (jsobnot.has("idUserReceiver")) {
								msg.setReceiver(jsobnot.getString("idUserReceiver"));
								msg.setType(MessageType.OUTGOING);
								msg.setUserId(jsobnot.getString("idUserReceiver"));
								msg.setSender(SessionInfo.getNotifierId());
								msg.setUnread(false);
							}
							if (jsobnot.has("user")) {
								JSONObject not = jsobnot.getJSONObject("user");
								// The display name falls back in order: name, then mobile, then
								// email, each used only when present and accepted by
								// Utils.isValidString; if none qualifies, name stays null.
								if (not.has("name") && Utils.isValidString(not.getString("name"))) {
									msg.setName(not.getString("name"));
								}
								else if (not.has("mobile") && Utils.isValidString(not.getString("mobile"))) {
									msg.setName(not.getString("mobile"));
								}
								else if (not.has("email") && Utils.isValidString(not.getString("email"))) {
									msg.setName(not.getString("email"));
								}
							}
							messages.add(msg);
						}
					}
				}
			}
			catch (JSONException e) {
				// Parsing stops at the first JSONException, keeping any messages already added.
				e.printStackTrace();
			}
		}
		return messages;
	}

	/**
	 * Builds an incoming message from string extras of a Bundle, URL-decoding the text values.
	 * "notifierId" takes precedence over "userId"; when neither key is present, sender and
	 * category stay null.
	 */
	public static Message parseMessage(Bundle bundle) {
		Message msg = new Message();
		msg.setId(bundle.getString("idSending"));
		if (bundle.containsKey("notifierId")) {
			msg.setCategory(MessageCategory.REGULAR);
			msg.setNotifierId(bundle.getString("notifierId"));
			msg.setSender(bundle.getString("notifierId"));
			msg.setCategory(MessageCategory.REGULAR);
			if (bundle.containsKey("user")) {
				msg.setReceiver(bundle.getString("user"));
			}
			if (bundle.containsKey("notifierName")) {
				try {
					// URL-decoded as UTF-8; if decoding throws, the raw value is kept instead.
					msg.setName(URLDecoder.decode(bundle.getString("notifierName"), "UTF-8"));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg.setName(bundle.getString("notifierName"));
				}
			}
		}
		else if (bundle.containsKey("userId")) {
			msg.setSender(bundle.getString("userId"));
			msg.setUserId(bundle.getString("userId"));
			msg.setCategory(MessageCategory.ADMIN);
			if (bundle.containsKey("notifier")) {

				// The "notifier" value is stored as the receiver of this admin message.
				msg.setReceiver(bundle.getString("notifier"));
			}
			if (bundle.containsKey("userName")) {
				try {
					msg.setName(URLDecoder.decode(bundle.getString("userName"), "UTF-8"));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					msg.setName(bundle.getString("userName"));
				}
			}
		}
		if (bundle.containsKey("subject")) {
			try {
				msg.setSubject(URLDecoder.decode(bundle.getString("subject"), "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				msg.setSubject(bundle.getString("subject"));
			}
		}
		// The "message" extra fills description, not message, so bodyRead is forced false below;
		// if decoding throws, description stays unset.
		if (bundle.containsKey("message")) {
			try {
				msg.setDescription(URLDecoder.decode(bundle.getString("message"), "UTF-8"));
			}
			catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		msg.setBodyRead(false);
		if (bundle.containsKey("favorite")) {
			// As in the JSON parsers, only "1" means favorite.
			if (bundle.getString("favorite").equals("1")) {
				msg.setFavorite(true);
			}
			else {
				msg.setFavorite(false);
			}
		}
		if (bundle.containsKey("type")) {
			// A non-null "type" value both marks a document and is used as its MIME type; a null
			// value clears hasDocument, and a missing key leaves the default false.
			String type = bundle.getString("type");
			if (type != null) {
				msg.setDocumentType(type);
				msg.setHasDocument(true);
				if (bundle.containsKey("docName")) {
					try {
						msg.setDocName(URLDecoder.decode(bundle.getString("docName"), "UTF-8"));
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						msg.setDocName(bundle.getString("docName"));
					}
				}
				if (bundle.containsKey("docSize")) {
					// Long.valueOf parses the size string and throws NumberFormatException if it
					// is not numeric.
					msg.setDocSize(Long.valueOf(bundle.getString("docSize")));
				}
			}
			else {
				msg.setHasDocument(false);
			}
		}
		if (bundle.containsKey("date")) {
			msg.setDate(Long.valueOf(bundle.getString("date")));
		}
		else {
			// Without a "date" extra the arrival time on this device is used.
			msg.setDate(System.currentTimeMillis());
		}
		// Every message built from a bundle is incoming and unread, whatever the bundle contains.
		msg.setUnread(true);
		msg.setType(MessageType.INCOMING);
		return msg;
	}

	/**
	 * Build the outgoing message from the send response, taking the id assigned by the server
	 * 
	 * @param resp
	 * @param subject
	 * @param msg
	 * @param userId
	 * @param notifierName
	 * @param f
	 * @return the message, or null if the response holds no id
	 */
	public static Message parseMessageFromSend(	String resp,
												String subject,
												String msg,
												String userId,
												String notifierName,
												File f) {
		// Reads the server-assigned id from {"response":{"id":...}} and fills the rest from the
		// arguments; without that id, with null input or on a JSONException it returns null.
		Message message = null;
		if (resp != null) {
			try {
				JSONObject jsob = new JSONObject(resp);
				if (jsob.has("response")) {
					JSONObject jsobres = jsob.getJSONObject("response");
					if (jsobres.has("id")) {
						String id = jsobres.getString("id");
						message = new Message();
						message.setId(id);
						message.setSubject(subject);
						message.setMessage(msg);
						if (msg != null) {
							// The preview is the text of the HTML body; when it exceeds 100
							// characters only the first 99 are kept, e.g. a 150-character text
							// gives 99, while exactly 100 characters are kept whole.
							Spanned body = Html.fromHtml(msg);
							if (body.length() > 100) {
								message.setDescription(body.subSequence(0, 99).toString());
							}
							else {
								message.setDescription(body.toString());
							}
						}
						message.setBodyRead(true);
						// The local user is the sender; the userId argument fills both receiver
						// and notifierId.
						message.setSender(SessionInfo.getUserID());
						message.setReceiver(userId);
						message.setNotifierId(userId);
						message.setType(MessageType.OUTGOING);
						message.setName(notifierName);
						message.setFavorite(false);
						message.setHasDocument(false);
						// The send time is taken on this device since the reply carries only the
						// id.
						message.setDate(System.currentTimeMillis());
						message.setUnread(false);

						if (f != null) {
							message.setHasDocument(true);
							message.setDocName(f.getName());
							message.setDocSize(f.length());
							String type = "*/*";
							String fileExtension = MimeTypeMap.getFileExtensionFromUrl(f.getPath());
							if (fileExtension != null) {
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String mimeType = mime.getMimeTypeFromExtension(fileExtension);
								if (mimeType != null) {
									type = mimeType;
								}
							}
							Logger.i("Parse outgoing message", "File mimeType: " + type);
							message.setDocumentType(type);
						}
					}
				}
			}
			catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return message;
	}
	
	/**
	 * Build the outgoing message to a user from the send response, taking the id assigned by the server
	 * 
	 * @param resp
	 * @param subject
	 * @param msg
	 * @param userId
	 * @param notifierName
	 * @param f
	 * @return the message, or null if the response holds no id
	 */
	public static Message parseUserMessageFromSend(	String resp,
												String subject,
												String msg,
												String userId,
												String notifierName,
												File f) {
		// Same as parseMessageFromSend except that the local notifier is the sender and the userId
		// argument fills userId instead of notifierId.
		Message message = null;
		if (resp != null) {
			try {
				JSONObject jsob = new JSONObject(resp);
				if (jsob.has("response")) {
					JSONObject jsobres = jsob.getJSONObject("response");
					if (jsobres.has("id")) {
						String id = jsobres.getString("id");
						message = new Message();
						message.setId(id);
						message.setSubject(subject);
						message.setMessage(msg);
						if (msg != null) {
							Spanned body = Html.fromHtml(msg);
							// Same 99-character cut of the HTML-stripped body as in
							// parseMessageFromSend.
							if (body.length() > 100) {
								message.setDescription(body.subSequence(0, 99).toString());
							}
							else {
								message.setDescription(body.toString());
							}
						}
						message.setBodyRead(true);
						message.setSender(SessionInfo.getNotifierId());
						message.setReceiver(userId);
						message.setUserId(userId);
						message.setType(MessageType.OUTGOING);
						message.setName(notifierName);
						message.setFavorite(false);
						message.setHasDocument(false);
						message.setDate(System.currentTimeMillis());
						message.setUnread(false);

						if (f != null) {
							message.setHasDocument(true);
							message.setDocName(f.getName());
							message.setDocSize(f.length());
							String type = "*/*";
							String fileExtension = MimeTypeMap.getFileExtensionFromUrl(f.getPath());
							if (fileExtension != null) {
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String mimeType = mime.getMimeTypeFromExtension(fileExtension);
								if (mimeType != null) {
									type = mimeType;
								}
							}
							Logger.i("Parse outgoing message", "File mimeType: " + type);
							message.setDocumentType(type);
						}
					}
				}
			}
			catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return message;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// Null strings are written as "" so the Parcel constructor always reads a string in the
		// same position.
		if (id != null) {
			dest.writeString(id);
		}
		else {
			dest.writeString("");
		}
		// Enums go through writeSerializable and may be null.
		dest.writeSerializable(type);
		if (message != null) {
			dest.writeString(message);
		}
		else {
			dest.writeString("");
		}
		if (subject != null) {
			dest.writeString(subject);
		}
		else {
			dest.writeString("");
		}
		if (sender != null) {
			dest.writeString(sender);
		}
		else {
			dest.writeString("");
		}
		if (receiver != null) {
			dest.writeString(receiver);
		}
		else {
			dest.writeString("");
		}
		if (name != null) {
			dest.writeString(name);
		}
		else {
			dest.writeString("");
		}
		// Booleans are boxed through writeValue; the constructor reads them back with readValue
		// and a cast.
		dest.writeValue(favorite);
		dest.writeValue(hasDocument);
		if (documentType != null) {
			dest.writeString(documentType);
		}
		else {
			dest.writeString("");
		}
		dest.writeLong(date);
		dest.writeLong(readDate);
		dest.writeLong(receivedDate);
		dest.writeValue(unread);
		if (docName != null) {
			dest.writeString(docName);
		}
		else {
			dest.writeString("");
		}
		dest.writeLong(docSize);
		dest.writeSerializable(category);
		// Unlike the other strings, description is written as is, so a null description is
		// preserved as null.
		dest.writeString(description);
		dest.writeValue(bodyRead);
		if (notifierId != null) {
			dest.writeString(notifierId);
		}
		else {
			dest.writeString("");
		}
		if (userId != null) {
			dest.writeString(userId);
		}
		else {
			dest.writeString("");
		}
	}

	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor
	 * and newArray allocates an empty typed array of the requested size.
	 */
	public static final Parcelable.Creator<Message>	CREATOR	= new Parcelable.Creator<Message>() {
																@Override
																public Message createFromParcel(Parcel in) {
																	return new Message(in);
																}

																@Override
																public Message[] newArray(int size) {
																	return new Message[size];
																}
															};

}
