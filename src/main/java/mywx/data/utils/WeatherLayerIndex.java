package mywx.data.utils;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import mywx.utils.FetchAgent;
import mywx.utils.FetchRequest;
import mywx.utils.UserLocation;

/**
 * Util class to handle get data from server. Its handle several services :
 * 1) request map images (overlay images, legend image)
 * 2) request title information of weather layers
 * 3) request point information for weather layers
 * 
 * */
public final class WeatherLayerIndex {

	/**
	 * Passed into every image URL built here.
	 */
	private int mImageScaleDown = 4;
	private FetchAgent mAsyncTask;
	private FetchRequest.FetchClient mResultTarget;
	private String mUrl;
	private MapView mMapView;
	private ArrayList<String> mIndexList;   // this is for composite image loop service, the list contains all the index for the wx images which would be needed for image generating
	private Config.SectorVars mSectorVars;
	private GeoPoint mOverlayNavPoint;
	private static final boolean DEBUG = true;
	
	/** 
     * construct method for composite image generator and looper
     * 
     * @param target notified object of results retrieved
     * @param url     base url
     * @param asyncTask asyncTask object to fetch details
     * */
	public WeatherLayerIndex(FetchRequest.FetchClient target, String url, FetchAgent asyncTask, MapView mapView) {
		mIndexList = new ArrayList<String>();
		mAsyncTask = asyncTask;
		mResultTarget = target;
		mUrl = url;
		mMapView = mapView;
	}
	
	/**
	 * construct method for map(point) information generator and legend generator
	 * 
	 * @param target  notified object of results retrieved
	 * @param sectorVar sector variable (param) for the weather information generation
	 * @param asyncTask asyncTask object to fetch details
	 * @param mapView mapView the map view on the screen, it will be used to get overlay setup of center location, 
	 *                geo pointed of center location and so on.
	 * */
	public WeatherLayerIndex(FetchRequest.FetchClient target, Config.SectorVars sectorVar, FetchAgent asyncTask, MapView mapView) {
		mIndexList = new ArrayList<String>();
		mSectorVars = sectorVar;
		mAsyncTask = asyncTask;
		mResultTarget = target;
		mMapView = mapView;
	}
	
	public int get_type() {
		return mSectorVars.type;
	}
	
	public String getSectorVar() {
		return mSectorVars.var;
	}
	
	public void setImageScaleDown(int scale) {
		mImageScaleDown = scale;
	}
	
	public int getImageScaleDown() {
		return mImageScaleDown;
	}
	
	public void getOverlayTitle(int context, UserLocation location) {
    	// Records the map center at request time, so getOverNavPoint matches the view the URL was
    	// built for.
    	mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
		mUrl = mSectorVars.getOverLayIndexUrl(mSectorVars.type);
		if(DEBUG)
    	   Log.d(TAG, "[[getOverlayTitle]] url = " + mUrl);
		mAsyncTask.execute(new FetchRequest(mUrl, FetchRequest.XMLRESPONSE, 
				                            context, location, mResultTarget));
	}
	
	/**
    * Get lengend image of the current sector from the server.
    */
	public void getLengendImage() {
    	mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
		mUrl = mSectorVars.getOverlyaLegendUrl(mSectorVars.type, mMapView);
		if(DEBUG)
	    	   Log.d(TAG, "[[getLengendImage]] url = " + mUrl);
		// Uses context -1 and no location. The result goes to the same target as the other
		// requests.
		mAsyncTask.execute(new FetchRequest(mUrl, FetchRequest.IMAGE_LENGEND, -1, null, mResultTarget));
		                                    
	}
	
	/**
	 * Returns the legend url of the NWS layer without sending a request for it.
	 * 
	 * */
	public String getNWSLegendUrl() {
		 return  mSectorVars.getOverlyaLegendUrl(mSectorVars.type, mMapView);
	}
	
	/**
	 * Request point information of a weather layer.
	 * 
	 * @param type response type of the fetch request
	 * */
	public void getOverlayPointInfo(int imageType, int type, int context, UserLocation location) {
    	mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
		if(location == null) {
			mUrl = Config.SectorVars.getOverlayPointUrl(imageType, mMapView, Config.MAP_IMAGE_PADDING, null, null);
		}
    	else {
    		mUrl = Config.SectorVars.getOverlayPointUrl(imageType, mMapView, Config.MAP_IMAGE_PADDING, location.lat, location.lon);
    	}
    	if(DEBUG)
    		Log.d(TAG, "[[getOverlayPointInfo]] url = " + mUrl);
    	mAsyncTask.execute(new FetchRequest(mUrl, type, context, location, mResultTarget));
	}
	
	public void getOverlayImage(int context, UserLocation location) {
		mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
		// Index 0 is the newest entry, since loopUrls treats the list end as the oldest. An empty
		// list passes a null index.
		String index = mIndexList.size() == 0 ? null : mIndexList.get(0);
		mUrl = mSectorVars.getOverlayImageUrl(mSectorVars.type, mMapView, Config.MAP_IMAGE_PADDING, index, mImageScaleDown);		
    	if(DEBUG)
    	   Log.d(TAG, "[[getOverlayImage]] url = " + mUrl);
    	mAsyncTask.execute(new FetchRequest(mUrl, 
				                            FetchRequest.IMGRESPONSE, 
				                            context, 
				                            location, 
				                            mResultTarget));
	}
	
	// builds the image urls for all indexes, oldest first
	public ArrayList<String> loopUrls() {
		ArrayList<String> result = new ArrayList<String>();
		synchronized(mIndexList) {
			for(int index=mIndexList.size()-1; index>=0; index--) {
			    String url = mSectorVars.getOverlayImageUrl(mSectorVars.type, mMapView, 
								                        Config.MAP_IMAGE_PADDING, mIndexList.get(index), mImageScaleDown);
				result.add(url);
			}			
		}
	    // The center is read after the URLs are built, from the same map view.
	    mOverlayNavPoint = mMapView.getProjection().fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);		
		return result;
	}
	
	public void setOverNavPoint(GeoPoint point) {
		mOverlayNavPoint = point;
	}
	
	public GeoPoint getOverNavPoint() {
		return mOverlayNavPoint;
	}
	
    /**
     * Copies into the existing list, so the object locked in loopUrls is never swapped out. A null
     * argument throws after the list is already cleared.
     */
    public void setIndexList(ArrayList<String> indexList) {
    	mIndexList.clear();
    	mIndexList.addAll(indexList);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getIndexList() {
		return mIndexList;
	}
	
	
	private static final String TAG = "WeatherLayerIndex";
}
