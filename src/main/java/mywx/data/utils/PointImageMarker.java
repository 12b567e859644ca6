/*
 * A map overlay that draws one image at each GeoPoint in a list. In its four-argument form it
 * reports taps to a storm cell listener. That constructor pairs points with infoList by index, so
 * a point whose info is null gets a marker but never reaches the listener. populate asks
 * createItem for each index below size(). onTap tests the tap against a box centered on each point
 * and sized by the marker's bounds.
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

import mywx.data.utils.StormCell.StormCellInfo;
import mywx.data.utils.StormCell.StormCellTapListener;

public class PointImageMarker extends ItemizedOverlay<OverlayItem>
{
	private static final boolean DEBUG = true;

	private static final String TAG = "PointImageMarker";

	private ArrayList<GeoPoint> mPoints;

	private Drawable mMarker;

	private StormCellTapListener listener;

	private HashMap<GeoPoint, StormCellInfo> mGeoToStormCellInfoMap;

	public PointImageMarker(Drawable defaultMarker, ArrayList<GeoPoint> points)
	{
		super(defaultMarker);
		// This constructor leaves the listener null, so onTap returns false for every marker made
		// this way.
		this.mPoints = points;
		populate();
	}

	/**
	 * 
	 * @param defaultMarker
	 * @param points
	 * @param infoList
	 *            , the list for points
	 * @param l
	 */
	public PointImageMarker(Drawable defaultMarker, ArrayList<GeoPoint> points, ArrayList<StormCellInfo> infoList, StormCellTapListener l)
	{
		super(defaultMarker);
		mPoints = points;
		mGeoToStormCellInfoMap = new HashMap<GeoPoint, StormCell.StormCellInfo>();
		if (mPoints != null && infoList != null)
		{
			// infoList must be at least as long as points, or get throws out of the constructor.
			// Equal GeoPoints share one map entry, and the later info wins.
			for (int index = 0; index < mPoints.size(); index++)
			{
				StormCellInfo info = infoList.get(index);
				if (info != null)
				{
					mGeoToStormCellInfoMap.put(mPoints.get(index), info);
				}
			}
		}
		
		this.listener = l;
		// Center bounds put the image's middle on the point. A 20x20 image at pixel (100,100)
		// therefore takes taps only in x and y 91..109.
		mMarker = boundCenter(defaultMarker);
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, false);
	}

	@Override
	protected OverlayItem createItem(int index)
	{
		OverlayItem item = null;

		try
		{
			LOGD("create item for point marker, index = " + index + " GeoPoint = " + String.valueOf(mPoints.get(index)));

			item = new OverlayItem(mPoints.get(index), "", "");
		}
		catch (ArrayIndexOutOfBoundsException e)
		{

		}

		return item;
	}

	/**
	 * 
	 * Return the number of markers
	 * 
	 * @return
	 */
	public int size()
	{
		// A null list means no markers.
		return (mPoints != null ? mPoints.size() : 0);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		Log.d("PointImageMarker", "on Tap item ");

		if (listener != null && mPoints != null && mPoints.size() > 0 && p != null)
		{
			LOGD("touch the point = " + p.toString());
			// Convert the tapped point to screen pixels
			Point point = new Point();
			mapView.getProjection().toPixels(p, point);
			Point showPoint = new Point();

			Rect imageRect = mMarker.getBounds();
			int imageWidth = imageRect.width();
			int imageHeight = imageRect.height();

			for (GeoPoint gPoint : mPoints)
			{
				mapView.getProjection().toPixels(gPoint, showPoint);
				
				LOGD("touch point = " + point.toString() + " showPoint = " + showPoint);
				
				if (point.x > (showPoint.x - imageWidth / 2) && point.x < (showPoint.x + imageWidth / 2) && point.y > (showPoint.y - imageHeight / 2) && point.y < (showPoint.y + imageHeight / 2))
				{
					StormCellInfo info = mGeoToStormCellInfoMap.get(gPoint);
					if (info != null)
					{
						// The listener also receives the marker drawable. A false return moves on
						// to the next point.
						if(listener.onStormCellTap(info, mMarker))
						{
							return true;
						}
					}

				}
			}

		}

		return false;
	}

	private static final void LOGD(String msg)
	{
		if (DEBUG)
		{
			Log.d(TAG, msg);
		}
	}
}
