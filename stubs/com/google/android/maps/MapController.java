/* Stand-in for Google Maps v1's MapController (the maps add-on is not served by any registry): moves the
   centre and zoom level of its MapView. Only the members LocalNews calls. */
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), Math.max(1, Math.min(21, zoomLevel)));
		return mMapView.getZoomLevel();
	}
}
