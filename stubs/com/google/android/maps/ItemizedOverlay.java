/* Stand-in for Google Maps v1's ItemizedOverlay (the maps add-on is not served by any registry): draws the
   default marker, placed by its bounds, at the point of each item, and hit-tests taps against it. Only the
   members LocalNews calls. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * Items are drawn in list order here, whereas the Maps library's default ranks them by
	 * latitude.
	 */
	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}

	/**
	 * The shadow flag is ignored here, so every call draws the plain marker, whereas the library
	 * draws a marker shadow when it is true.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point pt = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(getIndexToDraw(i));
			if (item != null) {
				mapView.getProjection().toPixels(item.getPoint(), pt);
				canvas.save();
				canvas.translate(pt.x, pt.y);
				mDefaultMarker.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point pt = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			if (item != null) {
				mapView.getProjection().toPixels(item.getPoint(), pt);
				if (mDefaultMarker.getBounds().contains(tap.x - pt.x, tap.y - pt.y) && onTap(i)) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
