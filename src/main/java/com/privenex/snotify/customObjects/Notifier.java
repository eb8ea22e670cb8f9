/*
 * Holds one catalogue sender. parseRestResponse builds it from server JSON, the copy constructor
 * copies it deeply, and it moves between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and the address is flattened into
 * three strings rather than parcelled. equals and hashCode cover every field, so two notifiers
 * match only when all values match, including the nested address and subscription. The nested
 * Address class holds plain values and has its own field-wise equality.
 */
package com.privenex.snotify.customObjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sender of the catalogue. The subscription is null while the user is not subscribed; a null
 * subscription or geo is written to a Parcel as a default instance, so after unparcelling both are
 * never null and an unsubscribed notifier has a subscription whose notifier id is "".
 */
public class Notifier implements Parcelable {

	private String id;
	private String name;
	private String description;
	private String phone;
	private String email;
	/**
	 * Parsed from a string in parseRestResponse; stays 0 when the JSON has none.
	 */
	private float score;
	/**
	 * Null until set; parseRestResponse sets it only when both geoX and geoY are present.
	 */
	private GeoInformation geo;
	private Address address;
	private Subscription subscription;
	// "1" a file catalogue, "2" an html catalogue, anything else none
	private String typeCatalog;
	private String catalogName;
	private String catalogType;
	private long catalogSize;
	private String HTMLCatalog;

	public Notifier() {
		// Leaves every field at its default, with objects null and score and catalogSize 0;
		// parseRestResponse fills it through the setters.
		super();
	}

	/**
	 * Copies every field; geo, address and subscription are copied into new instances, so changes
	 * to the copy's subscription do not reach the original.
	 */
	public Notifier(Notifier not) {
		super();
		// Strings are shared rather than copied, which is harmless because String is immutable.
		this.id = not.getId();
		this.name = not.getName();
		this.description = not.getDescription();
		this.phone = not.getPhone();
		this.email = not.getEmail();
		this.score = not.getScore();
		if (not.getGeo() != null)
			this.geo = new GeoInformation(not.getGeo().getLat(), not.getGeo().getLng());
		if (not.getAddress() != null)
			this.address = new Address(not.getAddress());
		if (not.getSubscription() != null)
			this.subscription = new Subscription(not.getSubscription());
		this.typeCatalog = not.getTypeCatalog();
		this.catalogName = not.getCatalogName();
		this.catalogType = not.getCatalogType();
		this.catalogSize = not.getCatalogSize();
		this.HTMLCatalog = not.getHTMLCatalog();
	}

	/**
	 * Reads in the order writeToParcel writes: seven strings, score, catalogSize, HTMLCatalog,
	 * geo, address, subscription.
	 */
	public Notifier(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.phone = in.readString();
		this.email = in.readString();
		this.typeCatalog = in.readString();
		this.catalogName = in.readString();
		this.catalogType = in.readString();
		// score and catalogSize come after the eight strings even though they are declared
		// earlier; changing the order on one side alone would shift every later read.
		this.score = in.readFloat();
		this.catalogSize = in.readLong();
		this.HTMLCatalog = in.readString();
		// Always present after unparcelling, because writeToParcel writes a default GeoInformation
		// when geo is null.
		this.geo = in.readParcelable(GeoInformation.class.getClassLoader());
		// Java evaluates arguments left to right, so the three reads take the address, postal code
		// and city in the order writeToParcel wrote them; a null address comes back as an Address
		// with three null fields.
		this.address = new Address(in.readString(), in.readString(), in.readString());
		// Last in the parcel; a notifier written without a subscription comes back with a default
		// Subscription instead of null.
		this.subscription = in.readParcelable(Subscription.class.getClassLoader());
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public float getScore() {
		return this.score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public GeoInformation getGeo() {
		return this.geo;
	}

	public void setGeo(GeoInformation geo) {
		this.geo = geo;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Subscription getSubscription() {
		return this.subscription;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public String getTypeCatalog() {
		return this.typeCatalog;
	}

	public void setTypeCatalog(String typeCatalog) {
		this.typeCatalog = typeCatalog;
	}

	public String getCatalogName() {
		return this.catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public String getCatalogType() {
		return this.catalogType;
	}

	public void setCatalogType(String catalogType) {
		this.catalogType = catalogType;
	}

	public long getCatalogSize() {
		return this.catalogSize;
	}

	public void setCatalogSize(long catalogSize) {
		this.catalogSize = catalogSize;
	}

	public String getHTMLCatalog() {
		return this.HTMLCatalog;
	}

	public void setHTMLCatalog(String HTMLCatalog) {
		this.HTMLCatalog = HTMLCatalog;
	}

	@Override
	public String toString() {
		// Leaves out null fields and never shows the description, phone, email, address or
		// catalogue details; e.g. a notifier with only id 7 and score 4.5 prints Notifier [id=7,
		// score=4.5, ].
		return "Notifier [" + (this.id != null ? "id=" + this.id + ", " : "")
				+ (this.name != null ? "name=" + this.name + ", " : "") + "score=" + this.score + ", "
				+ (this.geo != null ? "geo=" + this.geo + ", " : "")
				+ (this.typeCatalog != null ? "typeCatalog=" + this.typeCatalog + ", " : "")
				+ (this.subscription != null ? "subscription=" + this.subscription : "") + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
		result = prime * result + ((this.phone == null) ? 0 : this.phone.hashCode());
		result = prime * result + ((this.email == null) ? 0 : this.email.hashCode());
		// floatToIntBits is used here and in equals, so the two agree for NaN and for 0.0 versus
		// -0.0.
		result = prime * result + Float.floatToIntBits(this.score);
		result = prime * result + ((this.geo == null) ? 0 : this.geo.hashCode());
		result = prime * result + ((this.address == null) ? 0 : this.address.hashCode());
		result = prime * result + ((this.subscription == null) ? 0 : this.subscription.hashCode());
		result = prime * result + ((this.typeCatalog == null) ? 0 : this.typeCatalog.hashCode());
		result = prime * result + ((this.catalogName == null) ? 0 : this.catalogName.hashCode());
		result = prime * result + ((this.catalogType == null) ? 0 : this.catalogType.hashCode());
		// Folds the 64-bit catalogSize into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (this.catalogSize ^ (this.catalogSize >>> 32));
		result = prime * result + ((this.HTMLCatalog == null) ? 0 : this.HTMLCatalog.hashCode());
		return result;
	}

	/**
	 * Compares every field, the subscription through Subscription.equals, so a changed score,
	 * favorite or notifications flag makes two notifiers differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than using instanceof, so an instance of a subclass never
		// equals a Notifier.
		if (getClass() != obj.getClass())
			return false;
		Notifier other = (Notifier) obj;
		return same(this.id, other.id) && same(this.name, other.name)
				&& same(this.description, other.description) && same(this.phone, other.phone)
				&& same(this.email, other.email)
				&& Float.floatToIntBits(this.score) == Float.floatToIntBits(other.score)
				&& same(this.geo, other.geo) && same(this.address, other.address)
				&& same(this.subscription, other.subscription) && same(this.typeCatalog, other.typeCatalog)
				&& same(this.catalogName, other.catalogName) && same(this.catalogType, other.catalogType)
				&& this.catalogSize == other.catalogSize && same(this.HTMLCatalog, other.HTMLCatalog);
	}

	/**
	 * Null-tolerant comparison, also used by Address: two nulls are equal, and a null never equals
	 * a non-null.
	 */
	private static boolean same(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * Parses {"notifiers": {"notifier": [...]}}. Never returns null; on a JSONException the
	 * notifiers parsed so far are kept. The subscription is set only when an entry has a
	 * "suscription" object, which is read by Subscription's flat form.
	 */
	public static ArrayList<Notifier> parseRestResponse(String json) {
		ArrayList<Notifier> notifiers = new ArrayList<Notifier>();
		// A null json gives an empty list without parsing.
		if (json != null) {
			try {
				JSONObject jsob = new JSONObject(json);
				// A missing notifiers or notifier key also gives an empty list rather than an
				// error.
				if (jsob.has("notifiers")) {
					JSONObject jsobnots = jsob.getJSONObject("notifiers");
					if (jsobnots.has("notifier")) {
						JSONArray jsar = jsobnots.getJSONArray("notifier");
						// Each entry is added only after all its fields are read, so a
						// JSONException in one entry drops that entry and stops the loop.
						for (int i = 0; i < jsar.length(); i++) {
							Notifier not = new Notifier();
							JSONObject jsobnot = jsar.getJSONObject(i);
							if (jsobnot.has("id"))
								not.setId(jsobnot.getString("id"));
							if (jsobnot.has("name"))
								not.setName(jsobnot.getString("name"));
							if (jsobnot.has("description"))
								not.setDescription(jsobnot.getString("description"));
							if (jsobnot.has("phone"))
								not.setPhone(jsobnot.getString("phone"));
							if (jsobnot.has("email"))
								not.setEmail(jsobnot.getString("email"));
							// Numbers arrive as strings; a non-numeric value throws
							// NumberFormatException, which is not caught here.
							if (jsobnot.has("score"))
								not.setScore(Float.valueOf(jsobnot.getString("score")));
							// As in ProximityMessage, geoX is the latitude and geoY the longitude.
							if (jsobnot.has("geoY") && jsobnot.has("geoX"))
								not.setGeo(new GeoInformation(Double.valueOf(jsobnot.getString("geoX")), Double.valueOf(jsobnot.getString("geoY"))));
							// Every entry gets an Address even when none of the keys address, cp
							// and city is present, so getAddress is never null for parsed
							// notifiers; cp fills postal_code.
							Address address = new Address();
							if (jsobnot.has("address"))
								address.setAddress(jsobnot.getString("address"));
							if (jsobnot.has("cp"))
								address.setPostal_code(jsobnot.getString("cp"));
							if (jsobnot.has("city"))
								address.setCity(jsobnot.getString("city"));
							not.setAddress(address);
							if (jsobnot.has("typeCatalog"))
								not.setTypeCatalog(jsobnot.getString("typeCatalog"));
							if (jsobnot.has("catalogName"))
								not.setCatalogName(jsobnot.getString("catalogName"));
							if (jsobnot.has("catalogType"))
								not.setCatalogType(jsobnot.getString("catalogType"));
							// catalogSize goes through Long.valueOf, so a value with a decimal
							// point throws NumberFormatException, which is not caught here, as
							// with score.
							if (jsobnot.has("catalogSize"))
								not.setCatalogSize(Long.valueOf(jsobnot.getString("catalogSize")));
							if (jsobnot.has("htmlCatalog"))
								not.setHTMLCatalog(jsobnot.getString("htmlCatalog"));
							// The nested object is turned back into text because
							// Subscription.parseRestResponse takes a JSON string; entries without
							// the key keep a null subscription, which means not subscribed.
							if (jsobnot.has("suscription"))
								not.setSubscription(Subscription.parseRestResponse(jsobnot.getJSONObject("suscription").toString()));
							notifiers.add(not);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return notifiers;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeString(this.phone);
		dest.writeString(this.email);
		dest.writeString(this.typeCatalog);
		dest.writeString(this.catalogName);
		dest.writeString(this.catalogType);
		dest.writeFloat(this.score);
		dest.writeLong(this.catalogSize);
		dest.writeString(this.HTMLCatalog);
		if (this.geo != null)
			dest.writeParcelable(this.geo, 0);
		else
			dest.writeParcelable(new GeoInformation(), 0);
		// The address's three strings are written inline; the null branch still writes three
		// entries so that the reads after them stay aligned.
		if (this.address != null) {
			dest.writeString(this.address.getAddress());
			dest.writeString(this.address.getPostal_code());
			dest.writeString(this.address.getCity());
		} else {
			dest.writeString(null);
			dest.writeString(null);
			dest.writeString(null);
		}
		if (this.subscription != null)
			dest.writeParcelable(this.subscription, 0);
		else
			dest.writeParcelable(new Subscription(), 0);
	}

	/**
	 * Android finds this public static field by name to rebuild a Notifier from a Parcel, so it
	 * must keep its name and modifiers.
	 */
	public static final Parcelable.Creator<Notifier> CREATOR = new Parcelable.Creator<Notifier>() {

		public Notifier createFromParcel(Parcel in) {
			return new Notifier(in);
		}

		public Notifier[] newArray(int size) {
			// Used by Parcel for typed arrays; the slots start null and createFromParcel fills
			// them.
			return new Notifier[size];
		}
	};

	/**
	 * The notifier's postal address.
	 */
	public static class Address {

		private String address;
		private String postal_code;
		private String city;

		public Address() {
			super();
		}

		public Address(String address, String postal_code, String city) {
			super();
			this.address = address;
			this.postal_code = postal_code;
			this.city = city;
		}

		/**
		 * Called by Notifier's copy constructor; the strings are shared, which is harmless because
		 * they are immutable.
		 */
		public Address(Address other) {
			this(other.getAddress(), other.getPostal_code(), other.getCity());
		}

		public String getAddress() {
			return this.address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPostal_code() {
			return this.postal_code;
		}

		public void setPostal_code(String postal_code) {
			this.postal_code = postal_code;
		}

		public String getCity() {
			return this.city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Uses the same three fields as equals, so equal addresses hash alike.
			result = prime * result + ((this.address == null) ? 0 : this.address.hashCode());
			result = prime * result + ((this.postal_code == null) ? 0 : this.postal_code.hashCode());
			result = prime * result + ((this.city == null) ? 0 : this.city.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Address other = (Address) obj;
			return same(this.address, other.address) && same(this.postal_code, other.postal_code)
					&& same(this.city, other.city);
		}
	}
}
