/* Stand-in for Google Maps v1's OverlayItem (the maps add-on is not served by any registry): one item of
   an ItemizedOverlay, at a point (the title and snippet are read by nothing in LocalNews). Only the members
   LocalNews calls. */
package com.google.android.maps;

public class OverlayItem {

	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
