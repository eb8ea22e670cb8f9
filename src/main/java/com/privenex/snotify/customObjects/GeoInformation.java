package com.privenex.snotify.customObjects;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel layout is lng then lat, while the two-argument constructor takes lat first. The
 * Parcel constructor and writeToParcel must keep the same order.
 */
public class GeoInformation implements Parcelable {

	private double lng;
	private double lat;

	public GeoInformation(double lat, double lng) {
		super();
		this.lng = lng;
		this.lat = lat;
	}

	public GeoInformation() {
		super();
	}

	public GeoInformation(Parcel in) {
		lng = in.readDouble();
		lat = in.readDouble();
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	@Override
	public String toString() {
		return "GeoInformation [lng=" + lng + ", lat=" + lat + "]";
	}

	/**
	 * Bit patterns are hashed to match equals, so 0.0 and -0.0 differ and NaN equals NaN.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(lat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lng);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoInformation other = (GeoInformation) obj;
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
			return false;
		return true;
	}

	/**
	 * Get current Location. Obtains geo for gps and network and returns the best
	 * @param ctx The context
	 * @return GeoInformation corresponding to the current position
	 */
	public static GeoInformation getMyLocation(Context ctx) {
		// Falls back to a fixed position when neither provider has a fix. It never returns null,
		// and callers cannot tell the fallback from a real fix.
		GeoInformation geo = new GeoInformation();

		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location location_gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location location_net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// The GPS fix is passed as the new one, so on equal time and accuracy the network fix
		// wins.
		if (location_gps != null && location_net != null) {
			Location location = getBetterLocation(location_gps, location_net);
			geo.setLng(location.getLongitude());
			geo.setLat(location.getLatitude());
		} else {
			if (location_gps != null) {
				geo.setLng(location_gps.getLongitude());
				geo.setLat(location_gps.getLatitude());
			} else if (location_net != null) {
				geo.setLng(location_net.getLongitude());
				geo.setLat(location_net.getLatitude());
			} else {
				// default position when no location is known
				geo.setLng(-0.04494990000000598);
				geo.setLat(39.9844579);
			}
		}

		return geo;
	}

	/**
	 * Get current location
	 * @param ctx The context
	 * @return the best last known location, or null if none is known
	 */
	public static Location getLocation(Context ctx) {

		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location location_gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location location_net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	
		Location location = null;
		
		if (location_gps != null && location_net != null) {
			location = getBetterLocation(location_gps, location_net);
		} else {
			if (location_gps != null) {
				location = location_gps;
			} else if (location_net != null) {
				location = location_net;
			}
		}

		return location;
		
	}

	public static void removeUpdates(Context context, LocationListener listener) {

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(listener);
		
	}
	
	public static void requestLocationUpdates(Context context, LocationListener listener) {
		
		// 5 * 60 * 1000 = 300000 ms (five minutes), and 800 m. Both providers report to the same
		// listener, which removeUpdates stops together.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// min time in msec, min distance in metres
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 60 * 1000, 800f, listener);
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5 * 60 * 1000, 800f, listener);
		
	}

	/**
	 * 120000 ms, compared against differences of Location.getTime() values, which are in
	 * milliseconds.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * With a null currentBestLocation, newLocation is returned as is.
	 */
	public static Location getBetterLocation(Location newLocation, Location currentBestLocation) {

		Location resultLocation = newLocation;

		if (currentBestLocation != null) {

			// Check whether the new location fix is newer or older
			long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If new is significantly newer (newer than 120 seconds),
			// use the new
			// location.
			// If it's significantly older (-120 seconds), keep the old one.
			if (isSignificantlyNewer) {
				resultLocation = newLocation;
			} else if (isSignificantlyOlder) {
				resultLocation = currentBestLocation;
			} else {
				// They are within 120 seconds, from now on compare
				// accuracy.
				int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same
				// provider
				boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

				// If the new one is more accurate than the old one,
				// then use the new.
				// If the new one is less accurate, then we try to
				// keep it if it is more recent and not too much less accurate. 
				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					resultLocation = newLocation;
				} else if (isNewer && !isLessAccurate) {
					// A newer fix of equal accuracy also replaces the old one.
					resultLocation = newLocation;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					// From the same provider, a newer fix up to 200 m less accurate is still
					// taken; for example, 150 m against 50 m gives 100.
					resultLocation = newLocation;
				} else {
					resultLocation = currentBestLocation;
				}
			}
		}

		return resultLocation;

	}

	/**
	 * Checks whether two providers are the same
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		return (provider1.equals(provider2));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lng);
		dest.writeDouble(lat);		
	}
	
	public static final Parcelable.Creator<GeoInformation> CREATOR = new Parcelable.Creator<GeoInformation>() {
		
		public GeoInformation createFromParcel(Parcel in) {			
			GeoInformation gi=null;
			// An empty parcel yields a default-constructed instance instead of reading two
			// doubles.
			if (in.dataSize()!=0)
				gi = new GeoInformation(in);
			else
				gi = new GeoInformation();
			return gi;
		}

		public GeoInformation[] newArray(int size) {
			return new GeoInformation[size];
		}
	};
	
}
