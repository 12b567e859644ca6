/* Stand-in for Google Maps v1's Overlay (the maps add-on is not served by any registry): something the
   MapView draws over the map and offers taps to. Only the members LocalNews calls. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
