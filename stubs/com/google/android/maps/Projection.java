/* Stand-in for Google Maps v1's Projection (the maps add-on is not served by any registry): Web Mercator
   with 256-pixel tiles at the map's zoom level, the map centre at the middle of the view. Only the members
   LocalNews calls. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		GeoPoint center = mMapView.getMapCenter();
		double wx = worldX(center) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(center) + y - mMapView.getHeight() / 2.0;
		double lon = wx / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / size))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mMapView.getMapCenter();
		out.x = (int) Math.round(worldX(in) - worldX(center) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(center) + mMapView.getHeight() / 2.0);
		return out;
	}

	private double worldSize() {
		return 256.0 * (1 << mMapView.getZoomLevel());
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
	}
}
