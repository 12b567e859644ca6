/*
 * Reports the device position to one registered listener, as two-decimal strings labelled "Current
 * Location", through a process-wide singleton. getCurrentLocation tries GPS and then the network
 * provider. A cached last-known fix is reported at once and returns true; a provider with no
 * cached fix gets the inner listener registered for updates. The first update then reports the fix
 * and unregisters that listener. The listener must be set before calling for a cached fix to be
 * delivered.
 */
package mywx.data.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.DecimalFormat;

public  class CurrentLocationService{
	
	/**
	 * Created on first getInstance call and kept for the process; the first context passed is the
	 * one used.
	 */
	private static CurrentLocationService gCurrentLocation = null;
	private	Context	mContext = null;

	private CurrentLocationService(Context context){
		mContext = context;
    	mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    	mLocationLinster = new MyLocationListener();
	}
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	static public CurrentLocationService getInstance(Context context){
		if( gCurrentLocation == null )
			gCurrentLocation = new CurrentLocationService(context);
		return	gCurrentLocation;
	}

	private LocationManager mLocationManager;
    private MyLocationListener mLocationLinster;
    private LocationChangedListener mLocationChangedListener;
    public interface LocationChangedListener {
    		public void locationChanged(String label, String latitude, String longitude);
    }
    
    public boolean getCurrentLocation(){
    		Location location;
    		// GPS is tried first; when it only registers for updates, execution still falls
    		// through to the network check, so both providers can end up feeding the same
    		// listener.
    		if ( mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
    			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	
    			if (location == null)
    			{
    				Log.d("ForecastCoMobile", "use GPS to get the location" );
    				// Asks for updates every 1000 ms with no minimum distance; the inner listener
    				// stops them after the first fix.
    				mLocationManager.requestLocationUpdates (
    						LocationManager.GPS_PROVIDER,
    						1000,
    						(float) 0.0,
    						mLocationLinster);
    			}
    			else if( mLocationChangedListener != null ){
    				// Formats to two decimals, e.g. -73.987 becomes "-73.99" and 40.7568 becomes
    				// "40.76".
    				DecimalFormat decfmt = new DecimalFormat("##0.00");
    				mLocationChangedListener.locationChanged(
    						"Current Location",
    						decfmt.format(location.getLatitude()),
    						decfmt.format(location.getLongitude()));
    				return true;
    			}
    		}
    		
    		// Reached also when GPS had a cached fix but no listener was set, in which case the
    		// network fix is likewise not reported.
    		if ( mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ){
    			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	
    			if (location == null)
    			{
    				Log.d("ForecastCoMobile", "use network to get the location" );
    				mLocationManager.requestLocationUpdates (
    						LocationManager.NETWORK_PROVIDER,
    						1000,
    						(float) 0.0,
    						mLocationLinster);
    			}
    			else if( mLocationChangedListener != null ){
    				DecimalFormat decfmt = new DecimalFormat("##0.00");
    				mLocationChangedListener.locationChanged(
    						"Current Location",
    						decfmt.format(location.getLatitude()),
    						decfmt.format(location.getLongitude()));
    				return true;
    			}
    		}
    
    		// False covers both "updates requested, result comes later" and "no provider enabled",
    		// so callers cannot tell them apart.
    		return false;
    }

 
	public	void	setLocationChangedListener(
			LocationChangedListener listener){
		mLocationChangedListener = listener;
	}

    private class MyLocationListener implements LocationListener
    {

        public void onLocationChanged (Location location)
        {
        	Log.d("ForecastCoMobile", "+++++++++ find current location = "+
        		location.getLatitude() + " - " + location.getLongitude());
        	
        	if ( mLocationChangedListener != null ){
        		DecimalFormat decfmt = new DecimalFormat("##0.00");
				mLocationChangedListener.locationChanged(
						"Current Location",
						decfmt.format(location.getLatitude()),
						decfmt.format(location.getLongitude()) );
			}
			// Unregisters the shared listener from every provider it was added to, so one fix from
			// either source stops all pending updates.
			mLocationManager.removeUpdates(mLocationLinster);
        }

        public void onProviderDisabled (String provider)
        {
        }

        public void onProviderEnabled (String provider)
        {
        }

        public void onStatusChanged (String provider, int status, Bundle extras)
        {
        }
    }


	
}
