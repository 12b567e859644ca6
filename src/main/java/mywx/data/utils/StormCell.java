/*
 * Parses storm cell data from JSON into StormCellInfo objects, caches them per UserLocation, and
 * turns a cached list into map markers grouped by icon value. updateInfo fills the cache, and it
 * must run for a location before getPointImageMaker can return anything for it. containLocation
 * checks for a cached location, and clear empties the whole cache. Each PointImageMarker gets the
 * listener held at the moment it is built, so call setStormCellTapListener before
 * getPointImageMaker. parsedDetailInfo is static and works apart from the cache.
 */
package mywx.data.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;

import mywx.utils.UserLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The utility class to parse storm cell data, and supply following functions:
 * 
 * 1. interface to get image maker list
 * 
 * 2. listener for storm cell tap event
 * 
 * 
 * */
public class StormCell {
    
	/**
	 * Logging switch; while it is true, every parse and marker build writes its data to the debug
	 * log.
	 */
	private static final boolean DEBUG = true;
    
	/**
	 * JSON keys read for each storm cell object in updateInfo; each one must be present or the
	 * whole update is dropped.
	 */
	private static final String ID = "id";
    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String PROJLAT = "projlat";
    private static final String PROJLON = "projlon";
    private static final String ICON = "icon";
    private static final String ATTRIBUTES = "attributes";
    
    // data cache for storm cell data
    // for each location, there's a data list for storm cell on that location
    private HashMap<UserLocation, ArrayList<StormCellInfo>> mStormData = new HashMap<UserLocation, ArrayList<StormCellInfo>>();
    
    /**
     * Passed into each marker when it is built, so replacing it later does not reach markers
     * already built.
     */
    private StormCellTapListener mStormCellTapListener; 
    private Context mContext;
    
    /**
     * One parsed storm cell; every field keeps the raw string from the JSON, and lat, lon and icon
     * become numbers only when markers are built.
     */
    public final class StormCellInfo {
    	public String id;
    	public String lat;
    	public String lon;
    	public String projlat;
    	public String projlon;
    	public String icon;
    	public String attributes;
    	public String detailInfo;
    	
    	@Override
    	public String toString() {
    		return "id = " + id + " lat = " + lat + " lon = " + lon + " icon = " + icon + " attributes = " + attributes;
    	}
    }
    
    /**
     * Handed unchanged to each PointImageMarker built by getPointImageMaker.
     */
    public interface StormCellTapListener {
    	public boolean onStormCellTap(StormCellInfo info, Drawable drawable);
    }
    
    /**
     * The context is used later to look up marker drawables by name, so it must not be null when
     * getPointImageMaker builds markers.
     */
    public StormCell(Context context) {
    	mContext = context;
    }
    
    public void setStormCellTapListener(StormCellTapListener listener) {
    	mStormCellTapListener = listener;
    }
    
    /**
     * Joins the strings of a JSON array from index 1 onward into newline-separated lines and skips
     * empty ones; element 0 is never used. For example, ["x","a","","b"] gives "a\nb". Returns
     * null for null input, for invalid JSON, or when no non-empty string follows element 0.
     */
    public static String parsedDetailInfo(String data) {
    	String ret = null;
    	if(data != null) {
    		try {
    			if(DEBUG)
    				Log.d(TAG, " ((((( detail data = " + data + " )))))");
    			JSONArray array;
    			array = new JSONArray(data);
    			StringBuilder builder = new StringBuilder();
    			for(int index=1; index<array.length(); index++) {
    				String info = array.getString(index);
    				if(info != null && !info.equals(""))
    					builder.append(info).append("\n");
    			}
    			// Each appended piece is at least one character plus a newline, so any output is
    			// two or more long; cutting the last character removes only the trailing newline.
    			if(builder.length() > 1)
    				ret = builder.substring(0, builder.length()-1);     			
    		}
    		catch(JSONException e) {
    			Log.d(TAG, e.getMessage());
    		}
    	}
    	return ret;
    }
    
    /**
     * Parses a JSON array of storm cell objects into a list for the location. Nothing is stored
     * when data or location is null, when the array is empty, or when any object lacks one of the
     * seven keys, because getString then throws and the catch skips the put.
     */
    public void updateInfo(String data, UserLocation location) {
    	if(data != null && location != null) {
    		try {
    			if(DEBUG)
    				Log.d(TAG, " ^^^^^ begin parse the storm cell info ^^^^^^ ");
    			ArrayList<StormCellInfo> result = new ArrayList<StormCellInfo>();
    			JSONArray array = new JSONArray(data);
    			if(DEBUG)
    				Log.d(TAG, "the json position count = " + array.length());
    			for(int index=0; index<array.length(); index++) {
    				JSONObject obj = array.getJSONObject(index);
    				StormCellInfo info = new StormCellInfo();
    				info.id = obj.getString(ID);
    				info.lat = obj.getString(LAT);
    				info.lon = obj.getString(LON);
    				info.projlat = obj.getString(PROJLAT);
    				info.projlon = obj.getString(PROJLON);
    				info.icon = obj.getString(ICON);
    				info.attributes = obj.getString(ATTRIBUTES);
    				result.add(info);
    				if(DEBUG)
    					Log.d(TAG, " after parsed, one storm cell info = " + info.toString());
    			}
    			if(result.size() > 0) {
    				if(DEBUG)
    					Log.d(TAG, "++++++ add a location with storm cell +++++++");
					// Replaces any earlier list for this location; when nothing is stored, an
					// earlier list stays in place.
					mStormData.put(location, result);
        		}         	
                
    		}
    		catch(JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * A null location gives false without a lookup.
     */
    public boolean containLocation(UserLocation location) {
    	return location != null? mStormData.containsKey(location) : false;
    }
    
    /**
     * After this, getPointImageMaker returns null for every location until updateInfo runs again.
     */
    public void clear() {
    	mStormData.clear();
    }
    
    /**
     * Builds one PointImageMarker for each icon value from 0 to 6 found in the location's cached
     * list, in that order, each with the points and the cells of that value. Returns null for a
     * null or uncached location, and an empty list when no cell has an icon in that range.
     */
    public ArrayList<PointImageMarker> getPointImageMaker(UserLocation location) {
    	if(DEBUG)
    		Log.d(TAG, " get the point image marker list ");
    	if(location == null)
    		return null;
    	else {
    		if(mStormData.containsKey(location)) {
    			ArrayList<PointImageMarker> markers = new ArrayList<PointImageMarker>();
    			// 1) get the storm cell point list
    			ArrayList<StormCellInfo> list = mStormData.get(location);
    			
    			// Point list N and info list N are filled side by side, so index i of one matches
    			// index i of the other. Each stays null until a cell with icon N turns up, which
    			// is how a value with no cells gets no marker.
    			ArrayList<GeoPoint> point0List = null;
    			ArrayList<GeoPoint> point1List = null;
    			ArrayList<GeoPoint> point2List = null;
    			ArrayList<GeoPoint> point3List = null;
    			ArrayList<GeoPoint> point4List = null;
    			ArrayList<GeoPoint> point5List = null;
    			ArrayList<GeoPoint> point6List = null;
    			ArrayList<StormCellInfo> info0List = null;
    			ArrayList<StormCellInfo> info1List = null;
    			ArrayList<StormCellInfo> info2List = null;
    			ArrayList<StormCellInfo> info3List = null;
    			ArrayList<StormCellInfo> info4List = null;
    			ArrayList<StormCellInfo> info5List = null;
    			ArrayList<StormCellInfo> info6List = null;
    			
    		    for(StormCellInfo info : list) {
    		    	if(DEBUG)
    		    		Log.d(TAG, " find one point = " + info.icon);
    		    	// Cells with a null icon, or with an icon value outside 0 to 6, are left off
    		    	// every marker.
    		    	if(info.icon != null) {
    		    		switch(Integer.valueOf(info.icon)) {
    		    		case 0:
    		    			if(point0List == null)
    		    				point0List = new ArrayList<GeoPoint>();
    		    			// GeoPoint takes whole microdegrees, so degrees are multiplied by one
    		    			// million and cut to int: lat "35.5" becomes 35500000.
    		    			point0List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info0List == null)
    		    				info0List = new ArrayList<StormCellInfo>();
    		    			info0List.add(info);
    		    			break;
    		    		case 1:
    		    			if(point1List == null)
    		    				point1List = new ArrayList<GeoPoint>();
    		    			point1List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info1List == null)
    		    				info1List = new ArrayList<StormCellInfo>();
    		    			info1List.add(info);
    		    			break;
    		    		case 2:
    		    			if(point2List == null)
    		    				point2List = new ArrayList<GeoPoint>();
    		    			point2List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info2List == null)
    		    				info2List = new ArrayList<StormCellInfo>();
    		    			info2List.add(info);
    		    			break;
    		    		case 3:
    		    			if(point3List == null)
    		    				point3List = new ArrayList<GeoPoint>();
    		    			point3List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info3List == null)
    		    				info3List = new ArrayList<StormCellInfo>();
    		    			info3List.add(info);
    		    			break;
    		    		case 4:
    		    			if(point4List == null)
    		    				point4List = new ArrayList<GeoPoint>();
    		    			point4List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info4List == null)
    		    				info4List = new ArrayList<StormCellInfo>();
    		    			info4List.add(info);
    		    			break;
    		    		case 5:
    		    			if(point5List == null)
    		    				point5List = new ArrayList<GeoPoint>();
    		    			point5List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info5List == null)
    		    				info5List = new ArrayList<StormCellInfo>();
    		    			info5List.add(info);
    		    			break;
    		    		case 6:
    		    			if(point6List == null)
    		    				point6List = new ArrayList<GeoPoint>();
    		    			point6List.add(new GeoPoint((int)(Float.parseFloat(info.lat) * 1E6), (int)(Float.parseFloat(info.lon) * 1E6)));
    		    			if(info6List == null)
    		    				info6List = new ArrayList<StormCellInfo>();
    		    			info6List.add(info);
    		    			break;
    		    		default:
    		    			break;
    		    		}
    		    	} 
    		    }
    		    
    		    // add point list into image marker
    		    Resources res = mContext.getResources();
    		    // Each drawable is found by name, "storm" followed by the icon value, among this
    		    // app's drawable resources.
    		    String packageName = mContext.getPackageName();
    		    if(point0List != null)
    		        markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm0", "drawable", packageName)), point0List, info0List, mStormCellTapListener));
    		    if(point1List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm1", "drawable", packageName)), point1List, info1List, mStormCellTapListener));
    		    if(point2List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm2", "drawable", packageName)), point2List, info2List, mStormCellTapListener));
    		    if(point3List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm3", "drawable", packageName)), point3List, info3List, mStormCellTapListener));
    		    if(point4List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm4", "drawable", packageName)), point4List, info4List, mStormCellTapListener));
    		    if(point5List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm5", "drawable", packageName)), point5List, info5List, mStormCellTapListener));
    		    if(point6List != null)
        		    markers.add(new PointImageMarker(res.getDrawable(res.getIdentifier("storm6", "drawable", packageName)), point6List, info6List, mStormCellTapListener));
    		    if(DEBUG)
    		    	Log.d(TAG, " the point count = " + markers.size());
    		    
    			return markers;
    		}
    		return null;
    	}
    }
    
    /**
     * Declared last but static, so the logging calls above can use it.
     */
    private static final String TAG = "StormCell";
}
