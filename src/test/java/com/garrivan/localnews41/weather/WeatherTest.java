/*
 * Tests the weather screens: the five-day forecast, the animated radar page in a WebView and the
 * interactive radar map. It also checks the mywx classes behind the map directly. Screens are
 * reached from the launched app's tab at index 1 or built from intents. start() keeps an
 * ActivityController so a test can pause the screen at its end and stop its timers. The page tests
 * read the last loaded HTML through image(). The map tests read the image URLs that
 * WeatherLayerIndex writes to the log, through imageQuery() and query(), so they follow the
 * requests the code makes.
 */
package com.garrivan.localnews41.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.AppHarness;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNewsActivity;
import com.garrivan.localnews41.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import mywx.data.utils.Config;
import mywx.data.utils.NWS;
import mywx.data.utils.WeatherLayerIndex;
import mywx.data.utils.WeatherOverlay;
import mywx.mobile.MapWeatherActivity;
import mywx.utils.FetchRequest;
import mywx.utils.TimeZoneUtils;
import mywx.utils.UnitConvert;
import mywx.utils.UserLocation;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import standin.Weather;

/** J12 (five-day forecast), J13 (radar view), J14 (interactive radar map) and the rules they rest on. */
public class WeatherTest extends AppHarness {

	@Test
	public void fiveDayForecastShowsFiveDaysOfTheWeatherPlace() {
		LSNActivity weather = tab(launch(), 1);
		tapRow((ListView) weather.findViewById(R.id.categoryList), "5-Day Forecast");
		FiveDayForecastActivity forecast = next(weather);

		// Each row holds one day's views in the order name, high, low, sky text, icon.
		int[][] days = { { R.id.day1_name, R.id.day1_hi, R.id.day1_lo, R.id.day1_forecast, R.id.day1_icon },
				{ R.id.day2_name, R.id.day2_hi, R.id.day2_lo, R.id.day2_forecast, R.id.day2_icon },
				{ R.id.day3_name, R.id.day3_hi, R.id.day3_lo, R.id.day3_forecast, R.id.day3_icon },
				{ R.id.day4_name, R.id.day4_hi, R.id.day4_lo, R.id.day4_forecast, R.id.day4_icon },
				{ R.id.day5_name, R.id.day5_hi, R.id.day5_lo, R.id.day5_forecast, R.id.day5_icon } };
		assertEquals("Today", text(forecast, days[0][0]));
		// the first day's high and low are labelled, the others bare
		assertEquals("High " + Weather.high("Springfield", 0) + "°", text(forecast, days[0][1]));
		assertEquals("Low " + Weather.low("Springfield", 0) + "°", text(forecast, days[0][2]));
		for (int day = 1; day < 5; day++) {
			// Only the first day's name is fixed; the others are checked just to be non-empty.
			assertTrue(text(forecast, days[day][0]).length() > 0);
			assertEquals(String.valueOf(Weather.high("Springfield", day)), text(forecast, days[day][1]));
			assertEquals(String.valueOf(Weather.low("Springfield", day)), text(forecast, days[day][2]));
			assertEquals(Weather.sky("Springfield", day), text(forecast, days[day][3]));
		}
		for (int[] day : days) {
			ImageView icon = (ImageView) forecast.findViewById(day[4]);
			// An icon shows the refresh drawable until its image arrives, so the loop waits for
			// that to change and then expects a loaded bitmap.
			await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_menu_refresh);
			assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		}
	}

	@Test
	public void animatedRadarZoomsPansReloadsAndStepsThroughItsFrames() {
		LSNActivity weather = tab(launch(), 1);
		tapRow((ListView) weather.findViewById(R.id.categoryList), "Animated Radar");
		// start() is used rather than next() so the controller stays at hand to pause the page at
		// the end.
		ActivityController<RadarViewActivity> controller = start(weather);
		RadarViewActivity radar = controller.get();
		WebView page = (WebView) radar.findViewById(R.id.webview);
		assertEquals("Animated Radar", text(radar, R.id.view_title));
		assertTrue(image(page), image(page).contains("lat=39.8&lng=-89.64&radius=48.0&zoom=4.0&"));

		ZoomControls zoom = (ZoomControls) radar.findViewById(R.id.zoomcontrols);
		zoom.getChildAt(1).performClick(); // zoom in
		// Zoom in narrows the radius from 48 to 36 and raises the zoom from 4 to 5 in the reloaded
		// image URL.
		assertTrue(image(page), image(page).contains("&radius=36.0&zoom=5.0&"));

		// dragging the picture down and to the left moves the radar north and east
		long t = SystemClock.uptimeMillis();
		// The finger goes from (200,200) to (100,300) in two moves, a shift of 100 pixels each
		// way. The await then waits for the re-centred page to load.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 250, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
		await(() -> !image(page).contains("lat=39.8&"));
		// The regex keeps only the value of the src attribute, so Uri can read the new lat and lng
		// from it.
		Uri moved = Uri.parse(image(page).replaceFirst(".*src=\"([^\"]*)\".*", "$1"));
		assertTrue(Float.parseFloat(moved.getQueryParameter("lat")) > 39.8f);
		assertTrue(Float.parseFloat(moved.getQueryParameter("lng")) > -89.64f);

		Object shown = shadowOf(page).getLastLoadDataWithBaseURL();
		RoboMenu menu = new RoboMenu(radar);
		// The menu has to be prepared before item 2 can be found. Picking Refresh loads the page
		// again with data different from what was shown.
		radar.onPrepareOptionsMenu(menu);
		radar.onOptionsItemSelected(menu.findItem(2)); // Refresh
		assertNotEquals(shown, shadowOf(page).getLastLoadDataWithBaseURL());

		// each loaded frame asks for the next one, counting down the four frames to the newest (0) and around again
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		for (int step = 0; step < 2; step++) {
			int frame = Integer.parseInt(image(page).replaceFirst(".*&frame=(\\d+)&.*", "$1"));
			// Worked steps: frame 1 asks for (1 + 3) % 4 = 0, the newest, and frame 0 asks for 3,
			// wrapping around.
			String next = "&frame=" + (frame + 3) % 4 + "&num=1&skip=1&";
			await(() -> image(page).contains(next));
		}
		// Stopping the load callbacks and pausing the controller end the cycle, so no timer runs
		// after the test.
		shadowOf(page).performNoPageLoadClientCallbacks();
		controller.pause();
	}

	@Test
	public void radarTemplateTakesTheLeafValuesAndAnImageRadarZoomsInThePage() throws Exception {
		LocalNewsActivity main = launch();
		// The template arrives as escaped text inside desc, so after XML parsing it is a literal
		// img tag with %name% placeholders.
		String template = "&lt;img src=\"/r.png?t=%type%&amp;w=%width%&amp;h=%height%&amp;r=%radius%&amp;z=%zoom%"
				+ "&amp;la=%lat%&amp;lo=%lng%\"&gt;";
		// the zoom comes from the radius within the largest radius
		RadarViewActivity radar = radar(main, "<radar type=\"radar\" lat=\"40.5\" lng=\"-88.25\" radius=\"48\" "
				+ "maxradius=\"144\"><title>R</title><desc>" + template + "</desc></radar>");
		// Radius 48 within maxradius 144 gives zoom 4.0, which fits 144 / 48 + 1. The leaf's type,
		// lat and lng are copied in as given.
		assertEquals("<img src=\"/r.png?t=radar&w=500&h=500&r=48.0&z=4.0&la=40.5&lo=-88.25\">",
				image((WebView) radar.findViewById(R.id.webview)));

		// without a type the radar is a plain image: widest radius, and zooming scales the loaded picture
		radar = radar(main, "<radar lat=\"40.5\" lng=\"-88.25\" radius=\"48\" maxradius=\"144\"><title/><desc>" + template
				+ "</desc></radar>");
		WebView page = (WebView) radar.findViewById(R.id.webview);
		// With no type, t becomes image and the radius becomes the widest, 144, giving zoom 2.0 by
		// the same 144 / 144 + 1.
		assertEquals("<img src=\"/r.png?t=image&w=500&h=500&r=144.0&z=2.0&la=40.5&lo=-88.25\">", image(page));
		// An empty title falls back to the radar string.
		assertEquals(getString(R.string.radar), text(radar, R.id.view_title));
		Object shown = shadowOf(page).getLastLoadDataWithBaseURL();
		((ZoomControls) radar.findViewById(R.id.zoomcontrols)).getChildAt(1).performClick();
		// Zooming an image radar leaves the loaded HTML as it was and runs JavaScript in the page
		// instead.
		assertEquals(shown, shadowOf(page).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
	}

	@Test
	public void interactiveRadarDrawsTheLatestFrameForTheMapZoomsAndLoops() throws Exception {
		LSNActivity weather = tab(launch(), 1);
		tapRow((ListView) weather.findViewById(R.id.categoryList), "Interactive Radar");
		ActivityController<WeatherRadarActivity> controller = start(weather);
		WeatherRadarActivity radar = controller.get();
		MapView map = (MapView) radar.findViewById(R.id.mapview);
		TextView stamp = (TextView) radar.findViewById(R.id.timestamp);

		// the map opens on the radar's place; its zoom counts the other way
		assertEquals(39.8, map.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(-89.64, map.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
		// The feed's zoom 4 shows as map level 12 - 4 = 8.
		assertEquals(12 - 4, map.getZoomLevel());
		// The timestamp and the WeatherOverlay in the first overlay slot appear once the first
		// frame has loaded.
		await(() -> stamp.length() > 0 && map.getOverlays().get(0) instanceof WeatherOverlay);
		assertEquals(View.VISIBLE, radar.findViewById(R.id.splitimage).getVisibility()); // the legend
		// The stamp is the time parameter of the last image request, formatted with no zone passed
		// in.
		assertEquals(TimeZoneUtils.formatMapTimeStampToLocal(imageQuery().get("time"), null, null), stamp.getText().toString());

		// zooming out asks for the image of the wider map, one level from the feed's zoom
		double latUpper = Double.parseDouble(imageQuery().get("latupper"));
		((ZoomControls) map.getZoomControls()).getChildAt(0).performClick();
		assertEquals(7, map.getZoomLevel());
		await(() -> Double.parseDouble(imageQuery().get("latupper")) > latUpper);
		// The width is a quarter of the map width plus 32 pixels on each side, (width + 64) / 4;
		// the padded-map test below works it through with numbers.
		assertEquals(String.valueOf((map.getWidth() + 64) / 4), imageQuery().get("width"));

		// play loops the frames from older ones; pause holds one
		String latest = stamp.getText().toString();
		ImageView play = (ImageView) radar.findViewById(R.id.loop_bt);
		// Play swaps the button to the pause drawable and starts moving the stamp away from the
		// latest frame.
		play.performClick();
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		await(() -> !stamp.getText().toString().equals(latest));
		play.performClick();
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// idleFor waits in real time because the loop is timed that way. The first 3200 ms lets a
		// frame already due finish, then 1200 ms without change shows that pause holds.
		idleFor(3200); // the frame on screen may still finish its time
		String held = stamp.getText().toString();
		idleFor(1200);
		assertEquals(held, stamp.getText().toString());
		controller.pause();
	}

	@Test
	public void alertFlagsShowForTheMapCentreUntilAnAnswerWithoutThem() throws Exception {
		LSNActivity weather = tab(launch(), 1);
		tapRow((ListView) weather.findViewById(R.id.categoryList), "Interactive Radar");
		ActivityController<WeatherRadarActivity> controller = start(weather);
		WeatherRadarActivity radar = controller.get();
		// an answer of alert flags lists them beside the map
		String flags = "<alerts><item color=\"FF0000\" name=\"Tornado Warning\"/><item color=\"00FF00\" name=\"Flood Watch\"/></alerts>";
		// Calling onFetchSuccess directly with the NWS flag context feeds it the parsed alerts as
		// a finished request would.
		radar.onFetchSuccess(new FetchRequest("", FetchRequest.XMLRESPONSE, FetchRequest.CONTEXT_NWS_FLAG, (Object) null, radar), xml(flags));
		// Idling runs the list update posted to the main thread before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) radar.findViewById(R.id.alertflag);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tornado Warning", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
		controller.pause();

		// the flags of a place go when its next answer has none
		NWS nws = new NWS();
		UserLocation place = new UserLocation(null, "39.8", "-89.64");
		nws.updateAlertFlag(place, xml(flags));
		nws.updateAlertFlag(place, xml("<alerts/>"));
		assertNull(nws.getAlertFlagItem(place));
	}

	@Test
	public void mapKeepsItsPlaceWhenTheLocationChooserReturns() {
		ActivityController<MapWeatherActivity> controller = Robolectric.buildActivity(MapWeatherActivity.class).create();
		MapWeatherActivity activity = controller.get();
		// The layout is set and initWeatherView called before start and resume, so the map exists
		// when the screen resumes.
		activity.setContentView(R.layout.weather_radar_view);
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		activity.initWeatherView(map);
		controller.start().resume();
		// the user moves the map, opens the location chooser and comes back
		GeoPoint place = new GeoPoint(39800000, -89640000);
		map.getController().setCenter(place);
		controller.pause();
		// A cancelled result with request code 1 and no data must leave the centre set before the
		// pause.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertEquals(place, map.getMapCenter());
		controller.pause();
	}

	@Test
	public void mapTimesAreLabelledWithTheirZoneAndMissingReadingsPassThrough() {
		// Tokyo is nine hours ahead, so 20:00 in the stamp becomes 5:00 AM the next day. The stamp
		// is read as UTC and labelled with the zone's full name.
		assertEquals("5:00 AM, Fri, Dec 11 Japan Standard Time",
				TimeZoneUtils.formatMapTimeStampToLocal("2026-12-10T20:00:00", TimeZone.getTimeZone("Asia/Tokyo"), null));
		// Empty readings come back empty instead of failing to parse.
		assertEquals("", UnitConvert.Precip("", false, true));
		assertEquals("", UnitConvert.Barom("", false, true));
	}

	@Test
	public void radarImageIsAskedForThePaddedMapAndDrawnOverItFramesOldestFirst() {
		MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
		// Laying the map out at 320 by 480 gives its projection a size without an activity.
		map.layout(0, 0, 320, 480);
		map.getController().setCenter(new GeoPoint(39800000, -89640000));
		map.getController().setZoom(7);
		WeatherLayerIndex index = new WeatherLayerIndex(null, new Config.SectorVars(Config.SectorVars.RADAR_VARS), null, map);
		// the layer index lists its frames newest first
		index.setIndexList(new ArrayList<String>(List.of("2026-12-10T20:20:00", "2026-12-10T20:10:00", "2026-12-10T20:00:00")));

		// loopUrls reverses the index order, so the frames play oldest first.
		List<String> urls = index.loopUrls();
		List<String> times = new ArrayList<String>();
		for (String url : urls) {
			times.add(query(url).get("time"));
		}
		assertEquals(List.of("2026-12-10T20:00:00", "2026-12-10T20:10:00", "2026-12-10T20:20:00"), times);

		// a quarter-size image of the map and 32 pixels around it, whose top and bottom latitudes fall on those edges
		Map<String, String> q = query(urls.get(0));
		// Worked numbers: (320 + 64) / 4 = 96 and (480 + 64) / 4 = 136.
		assertEquals("96", q.get("width"));
		assertEquals("136", q.get("height"));
		double lonCenter = Double.parseDouble(q.get("loncenter"));
		Point top = map.getProjection().toPixels(geo(Double.parseDouble(q.get("latupper")), lonCenter), null);
		Point bottom = map.getProjection().toPixels(geo(Double.parseDouble(q.get("latlower")), lonCenter), null);
		// The upper and lower latitudes project 32 pixels beyond the map, to -32 and 480 + 32 =
		// 512, in the centre column x = 160.
		assertEquals(new Point(160, -32), top);
		assertEquals(new Point(160, 512), bottom);

		// the overlay, the image scaled back up, is centred on the map: it covers exactly that area
		Bitmap image = Bitmap.createScaledBitmap(Bitmap.createBitmap(96, 136, Bitmap.Config.ARGB_8888), 96 * 4, 136 * 4, true);
		// At density 160, the drawable's size in pixels matches the bitmap's.
		image.setDensity(160);
		BitmapDrawable drawable = new BitmapDrawable(image);
		WeatherOverlay overlay = new WeatherOverlay(drawable, index.getOverNavPoint(), 100);
		Point centre = map.getProjection().toPixels(overlay.getGeoPoint(), null);
		Rect covered = new Rect(drawable.getBounds());
		// Offsetting the drawable's bounds by the overlay's centre pixel gives the area it covers:
		// 384 wide from -32 to 352 and 544 tall from -32 to 512.
		covered.offset(centre.x, centre.y);
		assertEquals(new Rect(-32, -32, 352, 512), covered);
	}

	/** Like next(), keeping the controller to pause the screen at the end (its timers and loop stop then). */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> start(Activity from) {
		// The intent is taken off the queue of started activities. Its component class is then
		// built with setup(), which runs the screen from create through resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found fails the test as an assertion instead of a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	private static RadarViewActivity radar(Activity parent, String leaf) throws Exception {
		// The leaf string is parsed, and its root element is handed over as a feed node would be.
		Intent intent = Activities.createRadarViewActivityWithNode(parent,
				DocumentHelper.parseText(leaf).getRootElement(), "android.newsfeed.example");
		return Robolectric.buildActivity(RadarViewActivity.class, intent).setup().get();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The <img> of the radar page last loaded. */
	private static String image(WebView page) {
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// Takes from the first <img up to the next > inclusive, so only the tag itself is
		// compared.
		return html.substring(html.indexOf("<img"), html.indexOf('>', html.indexOf("<img")) + 1);
	}

	/** The query of the radar image the map asked for last (mywx logs each request). */
	private static Map<String, String> imageQuery() {
		String url = null;
		// Every request is logged, so scanning to the end keeps the last one. The substring from
		// http drops the log prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WeatherLayerIndex")) {
			if (item.msg.startsWith("[[getOverlayImage]] url = ")) {
				url = item.msg.substring(item.msg.indexOf("http"));
			}
		}
		return query(url);
	}

	private static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	private static Map<String, String> query(String url) {
		Uri uri = Uri.parse(url);
		Map<String, String> query = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			query.put(name, uri.getQueryParameter(name));
		}
		return query;
	}

	private static GeoPoint geo(double lat, double lon) {
		// Rounds degrees to microdegrees, the unit GeoPoint stores; 39.8 becomes 39800000.
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	private static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The main looper is idled every 20 ms of wall time, so timers that wait on real time can
		// fire in between.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
