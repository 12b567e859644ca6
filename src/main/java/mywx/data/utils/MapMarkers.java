/*
 * A map overlay that puts a marker on user locations and passes marker taps to a listener. The
 * constructor fills the list with either just the selected location or every other location, then
 * calls populate, which asks createItem for each index below size(). createItem turns each
 * location's string coordinates into a microdegree GeoPoint and records which location it came
 * from. onTap hit-tests the tap against those recorded points and gives the listener the location
 * and a point at the top of its marker.
 */
package mywx.data.utils;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mywx.utils.UserLocation;

public class MapMarkers extends ItemizedOverlay<OverlayItem>
{
	private static final boolean DEBUG = true;

	private static final String TAG = "MapMarkers";

	private ArrayList<UserLocation> mUserLocation;

	// Marker drawable, used for hit testing taps on a marker
	private Drawable mMarkDrawable;

	/**
	 * Filled only as createItem runs, so onTap can find only markers that have already been
	 * created.
	 */
	private HashMap<GeoPoint, UserLocation> mGeoToLocMap;
	// Overlay Tap Event Listener
	private OverlayTouchListener mTouchListener;

	public void setOverlayTouchListener(OverlayTouchListener touchListener)
	{
		this.mTouchListener = touchListener;
	}

	private boolean mIsSelectedMark;

	public MapMarkers(Drawable defaultMarker, List<UserLocation> allLocations, UserLocation selectedLocation, boolean isSelected)
	{
		super(defaultMarker);
		// Bottom-center bounds put the image's bottom middle on the point, which is why onTap
		// checks half the width on each side and the full height above.
		mMarkDrawable = boundCenterBottom(defaultMarker);
		this.mIsSelectedMark = isSelected;
		this.mUserLocation = new ArrayList<UserLocation>();
		this.mGeoToLocMap = new HashMap<GeoPoint, UserLocation>();
		// In unselected mode, a null selectedLocation gives no markers at all. The exclusion
		// compares references, not equals.
		if (!isSelected)
		{
			if (selectedLocation != null && allLocations.size() > 0)
			{
				for (UserLocation loc : allLocations)
				{
					if (loc != selectedLocation)
					{
						LOGD("[[MapMarkers::MapMarkers]] add unSelected location, label = " + loc.label);
						this.mUserLocation.add(loc);
					}
				}
			}
		}
		else
		{
			if (selectedLocation != null)
			{
				LOGD("[[MapMarkers::MapMarkers]] add selected location, label = " + selectedLocation.label);
				this.mUserLocation.add(selectedLocation);
			}
		}
		// Must come after mUserLocation is filled, since it sizes the items from size() and builds
		// them through createItem.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// The shadow flag is always replaced with false, so no shadow pass is drawn.
		super.draw(canvas, mapView, false);
	}

	@Override
	protected OverlayItem createItem(int index)
	{
		OverlayItem ret = null;

		try
		{
			UserLocation location = mUserLocation.get(index);

			LOGD("[[MapMarkers::createItem]] index = " + index + "  label = " + location.label);

			// A lat or lon string that is not a number throws NumberFormatException, which this
			// catch does not handle.
			ret = new OverlayItem(new GeoPoint((int) (Double.parseDouble(location.lat) * 1e6), (int) (Double.parseDouble(location.lon) * 1e6)), location.label, location.label);
			mGeoToLocMap.put(ret.getPoint(), location);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{

		}

		return ret;
	}

	@Override
	public int getIndexToDraw(int drawingOrder)
	{
		// Items are drawn in index order, so later locations are painted over earlier ones.
		return drawingOrder;
	}

	/**
	 * 
	 * Return the number of markers
	 * 
	 * @return
	 */
	public int size()
	{
		return mUserLocation.size();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		LOGD("[[MapMarkers::onTap]]");

		if (mTouchListener != null)
		{
			// Convert the tapped point to screen pixels
			Point point = new Point();
			mapView.getProjection().toPixels(p, point);
			Point pinShowPoint = new Point();

			Rect imageRect = mMarkDrawable.getBounds();
			int imageWidth = imageRect.width();
			int imageHeight = imageRect.height();

			Set<GeoPoint> allGeoPoints = mGeoToLocMap.keySet();
			for (GeoPoint geo : allGeoPoints)
			{
				mapView.getProjection().toPixels(geo, pinShowPoint);
				// Strict bounds exclude the edges. For a pin at pixel (100,200) with a 20x30
				// image, a tap must fall in x 91..109 and y 171..199.
				if (point.x > (pinShowPoint.x - imageWidth / 2) && point.x < (pinShowPoint.x + imageWidth / 2) && point.y > (pinShowPoint.y - imageHeight) && point.y < (pinShowPoint.y))
				{
					// the point to show is the top center of the marker image
					GeoPoint showGeoPoint = mapView.getProjection().fromPixels(pinShowPoint.x, pinShowPoint.y - imageHeight);

					// If the listener returns false, the loop goes on, so overlapping markers can
					// each be offered the tap. HashMap keySet order is not defined.
					if(mTouchListener.onOverlayTouch(mGeoToLocMap.get(geo), showGeoPoint))
					{
						return true;
					}

				}
			}

		}
		return false;
	}

	// Overlay Touch Event Listener interface
	public interface OverlayTouchListener
	{

		/**
		 * 
		 * Called when a marker is tapped
		 * 
		 * @param location
		 * @param actualShowPoint
		 *            , the point above the tapped marker where it should be shown
		 * @return true/false, true means the event has been taken
		 */
		boolean onOverlayTouch(UserLocation location, GeoPoint actualShowPoint);

	}

	private static final void LOGD(String msg)
	{
		if (DEBUG)
		{
			Log.d(TAG, msg);
		}
	}

}
