/*
 * Holds one subscription that links a user ID to a notifier ID, with a score, two metadata strings
 * and five flags, and moves it between JSON, Android parcels and copies. parseRestResponse builds
 * an instance from a REST body in either a wrapped or a flat JSON form, and asks SessionInfo to
 * decide the notifications flag. writeToParcel and the Parcel constructor must write and read the
 * fields in the same order, and CREATOR sends every parcel read through that constructor. equals
 * and hashCode both cover all ten fields, so instances with matching values act as one key in
 * hash-based collections.
 */
package com.privenex.snotify.customObjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.privenex.snotify.Logger;
import com.privenex.snotify.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Parcelable{
	
	
	private String userId;
	private String notifierId;
	/**
	 * Comes from suscriptionScore, which is sent as a string and parsed with Float.valueOf; equals
	 * compares it by bits.
	 */
	private float score;
	private boolean granted;
	
	private boolean blocked;
	private boolean favorite;
	
	private boolean adds;
	private String metadata1;
	private String metadata2;
	/**
	 * Not sent by the server: parseRestResponse sets it to the opposite of
	 * SessionInfo.isNotAllowedNotifier for the notifier ID, and it stays false when no notifier ID
	 * is present.
	 */
	private boolean notifications;
	
	
	
	
	

	public boolean isFavorite() {
		return this.favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isAdds() {
		return this.adds;
	}

	public void setAdds(boolean adds) {
		this.adds = adds;
	}

	public boolean isGranted() {
		return this.granted;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}

	public boolean isBlocked() {
		return this.blocked;
	}





	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}


	public String getMetadata1() {
		return this.metadata1;
	}

	public void setMetadata1(String mtd) {
		this.metadata1 = mtd;
	}
	
	public String getMetadata2() {
		return this.metadata2;
	}

	public void setMetadata2(String mtd) {
		this.metadata2 = mtd;
	}

	public float getScore() {
		return this.score;
	}
	
	public void setScore(float score) {
		this.score = score;
	}
	public String getNotifierId() {
		return this.notifierId;
	}
	
	public void setNotifierId(String notifierId) {
		this.notifierId = notifierId;
	}
	
	

	public String getUserId() {
		return this.userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	

	public boolean isNotifications() {
		return this.notifications;
	}

	public void setNotifications(boolean notifications) {
		this.notifications = notifications;
	}

	/**
	 * Copies every field through the getters; the strings are shared references, and String is
	 * immutable.
	 */
	public Subscription(Subscription subs) {
		super();
		this.userId = subs.getUserId();
		this.notifierId = subs.getNotifierId();
		this.score = subs.getScore();
		this.metadata1 = subs.getMetadata1();
		this.metadata2= subs.getMetadata2();
		this.granted=subs.isGranted();
		this.blocked=subs.isBlocked();
		this.adds=subs.isAdds();
		this.favorite=subs.isFavorite();
		this.notifications=subs.isNotifications();
	}

	public Subscription() {
		super();
	}

	@Override
	public String toString() {
		// A null string field is left out entirely rather than printed as null, so the field set
		// in the output varies between instances.
		return "Subscription [favorite=" + this.favorite + ", adds=" + this.adds + ", "
				+ (this.metadata1 != null ? "metadata1=" + this.metadata1 + ", " : "")
				+ (this.metadata2 != null ? "metadata2=" + this.metadata2 + ", " : "") + "score=" + this.score + ", "
				+ (this.notifierId != null ? "notifierId=" + this.notifierId + ", " : "")
				+ (this.userId != null ? "userId=" + this.userId + ", " : "") + "notifications=" + this.notifications
				+ ", granted=" + this.granted + ", blocked=" + this.blocked + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; the field order
		// differs from equals, but both cover the same ten fields, which keeps equal objects at
		// equal hashes.
		result = prime * result + (this.adds ? 1231 : 1237);
		result = prime * result + (this.blocked ? 1231 : 1237);
		result = prime * result + (this.favorite ? 1231 : 1237);
		result = prime * result + (this.granted ? 1231 : 1237);
		result = prime * result + ((this.metadata1 == null) ? 0 : this.metadata1.hashCode());
		result = prime * result + ((this.metadata2 == null) ? 0 : this.metadata2.hashCode());
		result = prime * result + (this.notifications ? 1231 : 1237);
		result = prime * result + ((this.notifierId == null) ? 0 : this.notifierId.hashCode());
		// floatToIntBits matches the comparison in equals, so NaN scores hash alike and 0.0f and
		// -0.0f hash apart.
		result = prime * result + Float.floatToIntBits(this.score);
		result = prime * result + ((this.userId != null) ? this.userId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because of the getClass test, an instance of a subclass never equals a Subscription,
		// even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		Subscription other = (Subscription) obj;
		if (this.adds != other.adds)
			return false;
		if (this.blocked != other.blocked)
			return false;
		if (this.favorite != other.favorite)
			return false;
		if (this.granted != other.granted)
			return false;
		if (this.metadata1 == null) {
			if (other.metadata1 != null)
				return false;
		} else if (!this.metadata1.equals(other.metadata1))
			return false;
		if (this.metadata2 == null) {
			if (other.metadata2 != null)
				return false;
		} else if (!this.metadata2.equals(other.metadata2))
			return false;
		if (this.notifications != other.notifications)
			return false;
		if (this.notifierId == null) {
			if (other.notifierId != null)
				return false;
		} else if (!this.notifierId.equals(other.notifierId))
			return false;
		// Comparing bits rather than using == makes two NaN scores equal and 0.0f unequal to
		// -0.0f, in line with hashCode.
		if (Float.floatToIntBits(this.score) != Float.floatToIntBits(other.score))
			return false;
		if (this.userId == null) {
			if (other.userId != null)
				return false;
		} else if (!this.userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * Returns null when json is null, when the wrapped form lacks "suscription", or when the flat
	 * form lacks "suscriptionUserID". A JSONException is printed and whatever was built before it
	 * is returned, so a partly filled object can come back.
	 */
	public static Subscription parseRestResponse(String json) {
		Subscription sub = null;
		if (json != null) {
			try {
				JSONObject jsob = new JSONObject(json);

				// wrapped form: {"suscriptions": {"suscription": {...}}}
				if (jsob.has("suscriptions")) {
					JSONObject jsobsubs = jsob.getJSONObject("suscriptions");
					if (jsobsubs.has("suscription")) {
						// In the wrapped form the object is created as soon as the inner object
						// exists, even if it carries no user ID.
						JSONObject jsobsub = jsobsubs.getJSONObject("suscription");
						sub = new Subscription();
						if (jsobsub.has("suscriptionUserID")) {
							sub.setUserId(jsobsub.getString("suscriptionUserID"));
						}
						if (jsobsub.has("suscriptionNotifierID")) {
							sub.setNotifierId(jsobsub.getString("suscriptionNotifierID"));
							// notifications becomes !isNotAllowedNotifier(id): an ID that
							// SessionInfo reports as not allowed gives false.
							if (!SessionInfo.isNotAllowedNotifier(jsobsub.getString("suscriptionNotifierID"))) {
								sub.setNotifications(true);
							} else {
								sub.setNotifications(false);
							}
						}
						if (jsobsub.has("suscriptionScore")) {
							sub.setScore(Float.valueOf(jsobsub.getString("suscriptionScore")));
						}
						if (jsobsub.has("granted")) {
							// Flags arrive as strings: only "1" gives true, any other value such
							// as "0" or "true" gives false, and an absent key leaves the default
							// false.
							if (jsobsub.getString("granted").equals("1"))
								sub.setGranted(true);
							else
								sub.setGranted(false);
						}
						if (jsobsub.has("blocked")) {
							if (jsobsub.getString("blocked").equals("1"))
								sub.setBlocked(true);
							else
								sub.setBlocked(false);
						}

						if (jsobsub.has("favorite")) {
							if (jsobsub.getString("favorite").equals("1"))
								sub.setFavorite(true);
							else
								sub.setFavorite(false);
						}
						if (jsobsub.has("adds")) {
							if (jsobsub.getString("adds").equals("1"))
								sub.setAdds(true);
							else
								sub.setAdds(false);
						}
						if (jsobsub.has("metadata1")) {
							sub.setMetadata1(jsobsub.getString("metadata1"));
						}
						if (jsobsub.has("metadata2")) {
							sub.setMetadata2(jsobsub.getString("metadata2"));
						}
					}
				} else {
					// This branch is taken whenever "suscriptions" is missing, so the log line
					// appears even when no subscription gets built.
					Logger.i("Subscription", "Has subscription");
					// The flat form needs suscriptionUserID before it creates anything; the
					// remaining keys are handled exactly as in the wrapped branch.
					if (jsob.has("suscriptionUserID")) {
						sub = new Subscription();
						sub.setUserId(jsob.getString("suscriptionUserID"));
						if (jsob.has("suscriptionNotifierID")) {
							sub.setNotifierId(jsob.getString("suscriptionNotifierID"));
							if (!SessionInfo.isNotAllowedNotifier(jsob.getString("suscriptionNotifierID"))) {
								sub.setNotifications(true);
							} else {
								sub.setNotifications(false);
							}
						}
						if (jsob.has("suscriptionScore")) {
							sub.setScore(Float.valueOf(jsob.getString("suscriptionScore")));
						}
						if (jsob.has("granted")) {
							if (jsob.getString("granted").equals("1"))
								sub.setGranted(true);
							else
								sub.setGranted(false);
						}
						if (jsob.has("blocked")) {
							if (jsob.getString("blocked").equals("1"))
								sub.setBlocked(true);
							else
								sub.setBlocked(false);
						}

						if (jsob.has("favorite")) {
							if (jsob.getString("favorite").equals("1"))
								sub.setFavorite(true);
							else
								sub.setFavorite(false);
						}
						if (jsob.has("adds")) {
							if (jsob.getString("adds").equals("1"))
								sub.setAdds(true);
							else
								sub.setAdds(false);
						}
						if (jsob.has("metadata1")) {
							sub.setMetadata1(jsob.getString("metadata1"));
						}
						if (jsob.has("metadata2")) {
							sub.setMetadata2(jsob.getString("metadata2"));
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sub;
	}

	/**
	 * Reads in the order writeToParcel writes: two strings, a float, two strings, then five
	 * booleans. Null strings were written as "", so they come back as empty strings, and such a
	 * copy is not equals to its source.
	 */
	public Subscription(Parcel in){
	    // an empty parcel leaves every field at its default
	    if(in.dataSize() == 0)
	    {
	    }else
	    {
				this.userId = in.readString();
				this.notifierId = in.readString();
				this.score = in.readFloat();
				this.metadata1 = in.readString();
				this.metadata2 = in.readString();
				// readValue yields a boxed Boolean, which is unboxed when it is assigned to the
				// primitive field.
				this.granted = (Boolean) in.readValue(boolean.class.getClassLoader());
				this.blocked = (Boolean) in.readValue(boolean.class.getClassLoader());
				this.favorite = (Boolean) in.readValue(boolean.class.getClassLoader());
				this.adds = (Boolean) in.readValue(boolean.class.getClassLoader());
				this.notifications = (Boolean) in.readValue(boolean.class.getClassLoader());
	    }
	}



	@Override
	public int describeContents() {
		// Nothing here holds a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null string is written as "" so that every slot is still written and the reader's
		// fixed order holds.
		if (this.userId != null)
			dest.writeString(this.userId);
		else
			dest.writeString("");
		
		if (this.notifierId != null)
			dest.writeString(this.notifierId);
		else
			dest.writeString("");
		
		dest.writeFloat(this.score);
		if (this.metadata1 != null)
			dest.writeString(this.metadata1);
		else
			dest.writeString("");
		if (this.metadata2 != null)
			dest.writeString(this.metadata2);
		else
			dest.writeString("");
		
		// writeValue tags each Boolean with its type so that readValue in the Parcel constructor
		// can rebuild it.
		dest.writeValue(Boolean.valueOf(this.granted));
		dest.writeValue(Boolean.valueOf(this.blocked));
		dest.writeValue(Boolean.valueOf(this.favorite));
		dest.writeValue(Boolean.valueOf(this.adds));
		dest.writeValue(Boolean.valueOf(this.notifications));
	}
	/**
	 * Android looks up this static field by name to rebuild instances; each read goes through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		@Override
		public Subscription createFromParcel(Parcel in) {
			return new Subscription(in);
		}

		@Override
		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};

}
