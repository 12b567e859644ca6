package mywx.data.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Implementation of weather layer overlay, weather layer image has been draw
 * directly on the bitmap.
 */
public class WeatherOverlay extends ItemizedOverlay<OverlayItem> {

	private GeoPoint navPoint;
	private BitmapDrawable mOrgImage;

	public WeatherOverlay(BitmapDrawable defaultMarker, GeoPoint p, int alpha) {
		super(defaultMarker);
		// The alpha value (0 to 255) is set on the shared drawable itself. boundCenter then
		// centers the image on navPoint.
		defaultMarker.setAlpha(alpha);
		navPoint = p;
		
        boundCenter(defaultMarker);
	    mOrgImage = defaultMarker;
		
		// the item must be populated before the overlay is used
		populate();
	}
	
	public Bitmap getOrgBt() {    // the bitmap of the overlay image
		return mOrgImage != null ? mOrgImage.getBitmap() : null;		
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		// Ignores the shadow flag and always draws the plain image.
		super.draw(canvas, mapView, false);
	}

	@Override
	protected boolean onTap(int index) {
		// Taps and touches are not consumed, so they reach the overlays beneath.
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) { return false;}
	
	@Override
	protected OverlayItem createItem(int i) {
		return (new OverlayItem(navPoint, "", ""));
	}

	@Override
	public int size() {
		
		// Always exactly one item, so createItem is only asked for index 0.
		return (1);
	}
	
	public GeoPoint getGeoPoint() {
		return navPoint;
	}
}
