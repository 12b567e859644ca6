/*
 * Wraps the system location service in one process-wide instance: the constructor registers itself
 * as that instance and picks a provider, and the other methods go through that manager and
 * provider. On a device the best enabled provider for coarse accuracy is chosen. On an emulator
 * fine accuracy is asked for, and requestLocationUpdates answers from the GPS provider's last fix
 * or a fixed location instead. getInstance returns null until a LocationLookup is built, and
 * release must run before another can be built.
 */
package com.telvarix.android.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.telvarix.apex.device.DeviceUtils;
import com.telvarix.apex.diagnostics.Require;

public class LocationLookup {
	private final static String TAG = LocationLookup.class.getName();
	
	private static LocationLookup sInstance;
	
	public static LocationLookup getInstance() {
		return sInstance;
	}
	
	public static void release() {
		sInstance = null;
	}

	private final LocationManager mManager;
	private final String mProvider;

	public LocationLookup(Context context) {
		// Fails if an instance already exists, so release() must come first.
		Require.state(sInstance == null, "LocationLookup is a singleton");
		sInstance = this;
		
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!DeviceUtils.isEmulator()) {
			Log.d(TAG, "not on emulator");
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			// With enabledOnly true, getBestProvider returns only a currently enabled provider, or
			// null when none matches, so mProvider may be null.
			mProvider = mManager.getBestProvider(crit, true);
		} else {
			Log.d(TAG, "on emulator");
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			mProvider = mManager.getBestProvider(crit, true);
		}
	}
	
	public boolean enabled() {
		// On an emulator this is always true; elsewhere a provider must have been found and still
		// be enabled.
		return DeviceUtils.isEmulator() ||  (mProvider != null && mManager.isProviderEnabled(mProvider));
	}
	
	public LocationManager getManager() {
		return mManager;
	}
	
	public void removeUpdates(LocationListener listener) {
		mManager.removeUpdates(listener);
	}
	
	public Location getLastKnownLocation() {
		return mManager.getLastKnownLocation(mProvider);
	}
	
	public Location requestLocationUpdates(LocationListener listener) {
		Location location;
		if (!DeviceUtils.isEmulator()) {
            Log.d("LocationLookup", "mProvider isn't null, doing updates");
            // Minimum time 1 ms and distance 1 m, so the listener hears nearly every fix;
            // removeUpdates with the same listener stops it.
            mManager.requestLocationUpdates(mProvider, 1, 1, listener);
            // Returns the cached fix at once, possibly null; fresh fixes reach only the listener.
            location = mManager.getLastKnownLocation(mProvider);
		} else {
			location = mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				Log.d(TAG, String.format("immediately returning mock location %f,%f", location.getLongitude(), location.getLatitude()));
			} else {
				// Used only when the emulator has no GPS fix; no listener is registered in this
				// branch.
				location = new Location(LocationManager.GPS_PROVIDER);
				location.setLongitude(-71.347828);
				location.setLatitude(42.774032);
				Log.d(TAG, "immediately returning mock-mock location");
			}
		}
		return location;
	}
}
