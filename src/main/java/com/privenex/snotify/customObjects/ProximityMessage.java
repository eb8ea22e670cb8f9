/*
 * Models a message received near the user, with sender, timing, distance, read state and the
 * sender's position, and passes it between components as a Parcelable. parseRestResponse builds
 * messages from the "msgs" array of a JSON response. writeToParcel and the Parcel constructor must
 * keep the same field order, and CREATOR hands that constructor to Android's Parcel machinery.
 */
package com.privenex.snotify.customObjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximityMessage implements Parcelable {

	private String id;
	private String message;
	private String subject;
	private String name;
	private long date;
	private long expirationDate;
	private double distance;
	private String notifierId;
	private boolean unread;
	private boolean favorite;
	private boolean bodyRead; // false means message body has not been fetched
								// from net
	private GeoInformation geo;

	public ProximityMessage() {
		super();
	}

	/**
	 * Reads fields in the order writeToParcel writes them: id, message, subject, name, date,
	 * expirationDate, bodyRead, notifierId, distance, favorite, unread, geo. Adding or moving a
	 * field on one side only corrupts every later value.
	 */
	public ProximityMessage(Parcel in) {
		this.id = in.readString();
		this.message = in.readString();
		this.subject = in.readString();
		this.name = in.readString();
		this.date = in.readLong();
		this.expirationDate = in.readLong();
		this.bodyRead = (Boolean) in.readValue(boolean.class.getClassLoader());
		this.notifierId = in.readString();
		this.distance = in.readDouble();
		this.favorite = (Boolean) in.readValue(boolean.class.getClassLoader());
		this.unread = (Boolean) in.readValue(boolean.class.getClassLoader());
		this.geo = in.readParcelable(GeoInformation.class.getClassLoader());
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

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	/**
	 * distance is a primitive double, so this getter never returns null, while passing null to
	 * setDistance throws NullPointerException on unboxing.
	 */
	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public GeoInformation getGeo() {
		return geo;
	}

	public void setGeo(GeoInformation geo) {
		this.geo = geo;
	}

	/**
	 * Never returns null: a null response or a missing "msgs" key gives an empty list.
	 */
	public static ArrayList<ProximityMessage> parseRestResponse(String response) {

		ArrayList<ProximityMessage> messages = new ArrayList<ProximityMessage>();

		if (response != null) {

			JSONObject jsob;
			try {
				jsob = new JSONObject(response);
				if (jsob.has("msgs")) {
					JSONArray jsar = jsob.getJSONArray("msgs");

					for (int i = 0; i < jsar.length(); i++) {

						ProximityMessage msg = new ProximityMessage();
						JSONObject jsobnot = jsar.getJSONObject(i);

						if (jsobnot.has("idSending"))
							msg.setId(jsobnot.getString("idSending"));
						// A message without a "message" key keeps bodyRead false and a null body.
						if (jsobnot.has("message")) {
							msg.setBodyRead(true);
							msg.setMessage(jsobnot.getString("message"));
						} else
							msg.setBodyRead(false);
						if (jsobnot.has("subject"))
							msg.setSubject(jsobnot.getString("subject"));
						// date is the time of parsing on this device, not a value from the
						// response.
						msg.setDate(System.currentTimeMillis());
						// activeTo and distance arrive as strings. A value that is not a number
						// throws NumberFormatException, which the JSONException handler does not
						// catch.
						if (jsobnot.has("activeTo"))
							msg.setExpirationDate((Long.valueOf(jsobnot.getString("activeTo"))));
						if (jsobnot.has("distance"))
							msg.setDistance(Double.valueOf(jsobnot.getString("distance")));
						if (jsobnot.has("notifier")){
							JSONObject not = jsobnot.getJSONObject("notifier");
							if (not.has("name"))
								msg.setName(not.getString("name"));
							if (not.has("id"))
								msg.setNotifierId(not.getString("id"));
							if (not.has("geoY") && not.has("geoX")){
								// GeoInformation takes latitude first, so geoX becomes latitude
								// and geoY longitude: geoX "1.5" and geoY "2.5" give lat 1.5, lng
								// 2.5. If either key is missing, geo stays null.
								msg.setGeo(new GeoInformation(Double.valueOf(not.getString("geoX")), Double.valueOf(not.getString("geoY"))));
							}
						}
						msg.setUnread(true);
						messages.add(msg);
						
					}

				}
			} catch (JSONException e) {
				// A JSON error stops the loop, and the messages added before it are still
				// returned.
				e.printStackTrace();
			}

		}
		return messages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written as empty strings, so after a round trip a null id, message,
		// subject, name or notifierId reads back as "".
		if (id != null)
			dest.writeString(id);
		else
			dest.writeString("");

		if (message != null)
			dest.writeString(message);
		else
			dest.writeString("");

		if (subject != null)
			dest.writeString(subject);
		else
			dest.writeString("");

		if (name != null)
			dest.writeString(name);
		else
			dest.writeString("");

		dest.writeLong(date);
		dest.writeLong(expirationDate);

		dest.writeValue(bodyRead);

		if (notifierId != null)
			dest.writeString(notifierId);
		else
			dest.writeString("");

		dest.writeDouble(distance);
		dest.writeValue(favorite);
		dest.writeValue(unread);

		// A null geo is written as a new GeoInformation with lat and lng 0, so the copy gets a
		// non-null geo at 0,0 instead of null.
		if (geo != null)
			dest.writeParcelable(geo, 0);
		else
			dest.writeParcelable(new GeoInformation(), 0);

	}

	public static final Parcelable.Creator<ProximityMessage> CREATOR = new Parcelable.Creator<ProximityMessage>() {

		public ProximityMessage createFromParcel(Parcel in) {
			return new ProximityMessage(in);
		}

		public ProximityMessage[] newArray(int size) {
			return new ProximityMessage[size];
		}
	};

}
