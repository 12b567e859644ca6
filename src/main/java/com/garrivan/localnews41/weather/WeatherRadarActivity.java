/*
 * Shows a radar map for a place described by the XML node that launched the screen, and keeps the
 * user's last center and zoom when the screen is recreated. onCreate reads analytics fields and
 * the lat, lng and zoom attributes from the node, inflates the layout, and adds the map's zoom
 * controls. It then passes the MapView to the base class through initWeatherView.
 * onSaveInstanceState stores the live map center and zoom, onCreate reads them back into the
 * fields, and onResume applies those fields to the map before refreshing overlays and tracking the
 * page view.
 */
package com.garrivan.localnews41.weather;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.ActivityParam;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.analytics.Analytics;

import mywx.mobile.MapWeatherActivity;

import org.dom4j.Node;

public class WeatherRadarActivity extends MapWeatherActivity {

	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String ZOOM = "Zoom";

	private Analytics mAnalytics;

	private MapView mMapView;

	/**
	 * Center in microdegrees, matching the GeoPoint constructor; these fields are only assigned in
	 * onCreate.
	 */
	private int mLatitude;
	private int mLongitude;
	private int mZoom;

	private ActivityParam mParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mAnalytics = new Analytics(getApplication());

		int latitude = 0;
		int longitude = 0;
		int zoom = 7;

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			String url = bundle.getString("feed");
			if (StringUtils.isValidString(url)) {
				mAnalytics.setPageURL(url);
			}

			String hierarchy = bundle.getString("analytics_hierarchy");
			if (StringUtils.isValidString(hierarchy)) {
				mAnalytics.setHierarchy(hierarchy);
				mAnalytics.setTypeFromHierarchy(hierarchy);
			}

			mParam = Activities.getActivityParam(bundle);
			Node node = mParam.getNode();

			String title = node.valueOf("title");
			mAnalytics.setPageName(title);

			String value = node.valueOf("@lat");
			if (StringUtils.isValidString(value)) {
				// Degrees become truncated microdegrees, so "40.756" gives about 40756000; without
				// the attribute the latitude stays 0.
				latitude = (int) (Float.parseFloat(value) * 1E6);
			}

			value = node.valueOf("@lng");
			if (StringUtils.isValidString(value)) {
				longitude = (int) (Float.parseFloat(value) * 1E6);
			}

			value = node.valueOf("@zoom");
			// For example an XML zoom of 5 becomes map zoom 7, which equals the default used when
			// the attribute is absent.
			if (StringUtils.isValidString(value)) {
				// The zoom order differs between the XML and the map view.
				zoom = 12 - (int) Float.parseFloat(value);
			}
		}

		setContentView(R.layout.weather_radar_view);

		showRadar(true);

		mMapView = (MapView) findViewById(R.id.mapview);

		// Saved values win over the intent's values, so a rotated screen keeps the user's panned
		// position rather than jumping back to the feed's coordinates.
		if (savedInstanceState != null) {
			mLatitude = savedInstanceState.getInt(LATITUDE);
			mLongitude = savedInstanceState.getInt(LONGITUDE);
			mZoom = savedInstanceState.getInt(ZOOM);
			mMapView.getController().setCenter(new GeoPoint(mLatitude, mLongitude));
			mMapView.getController().setZoom(mZoom);
		} else {
			mLatitude = latitude;
			mLongitude = longitude;
			mZoom = zoom;
		}

		LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoomview);
		// The controls come from the map but are hosted in a separate layout so they sit where the
		// layout places them.
		View zoomView = mMapView.getZoomControls();

		zoomLayout.addView(zoomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mMapView.displayZoomControls(true);

		// Runs last because the base class receives a map that already has its layout, center and
		// zoom controls.
		initWeatherView(mMapView);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Each resume recenters on the stored fields, so pans made while the screen was visible
		// are dropped after a pause unless a saved state carried them.
		mMapView.getController().setCenter(new GeoPoint(mLatitude, mLongitude));
		mMapView.getController().setZoom(mZoom);
		refreshOverlays();
		mAnalytics.track();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The live map center is read here, not the fields, so a restore returns to where the user
		// actually panned and zoomed.
		GeoPoint gp = mMapView.getMapCenter();
		int latitude = gp.getLatitudeE6();
		int longitude = gp.getLongitudeE6();
		int zoom = mMapView.getZoomLevel();

		outState.putInt(LATITUDE, latitude);
		outState.putInt(LONGITUDE, longitude);
		outState.putInt(ZOOM, zoom);

		super.onSaveInstanceState(outState);
	}
}
