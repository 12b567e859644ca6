/*
 * Shows weather layers over a map: radar, cloud and forecast images, NWS images, storm-cell and
 * lightning points, and the user's location markers. Each layer is switched on in mMapOverlaysOn,
 * and a REFRESH_OVERLAYS message sends a SHOW_* message for each enabled layer. Those start
 * per-layer WeatherLayerIndex objects, kept in mOverlaysInfo, which issue fetches through the
 * shared FetchAgent. Results come back through onFetchSuccess and onFetchError, which build
 * overlays and post REFRESH_* messages, so mHandler makes every change to the map's overlay list.
 * The loop animation fills mLoopRequestsMap and mLoopImagesMap, and LoopThread then replays the
 * frames. initWeatherView must run before onResume, because onResume uses the popup, controller,
 * overlay list and pin bitmap that it creates.
 */
package mywx.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import mywx.data.utils.Config;
import mywx.data.utils.CurrentLocationService;
import mywx.data.utils.Lightning;
import mywx.data.utils.MapMarkers;
import mywx.data.utils.NWS;
import mywx.data.utils.PointImageMarker;
import mywx.data.utils.StormCell;
import mywx.data.utils.WeatherLayerIndex;
import mywx.data.utils.WeatherOverlay;
import mywx.utils.FetchAgent;
import mywx.utils.FetchRequest;
import mywx.utils.TimeZoneUtils;
import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapWeatherActivity extends MapActivity implements FetchRequest.FetchClient,
    StormCell.StormCellTapListener, MapSelectDialog.MapOverlaySelect, MapMarkers.OverlayTouchListener,
    CurrentLocationService.LocationChangedListener {
    private static final String TAG = "MyWxMapActivity";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PLAYLOOP = false;

    public static final String MYWEATHER_LABLENAME = "Current Location";

    /**
     * Layer indexes into both mMapOverlaysOn and mOverlaysInfo. OVERLAY_END is the last valid
     * index, not a count, so those arrays are sized OVERLAY_END + 1 = 7.
     */
    public static final int OVERLAY_BEGIN = 0;
    public static final int RADAR_OVERLAY_INDEX = 0;
    public static final int CLOUD_OVERLAY_INDEX = 1;
    public static final int FORECAST_OVERLAY_INDEX = 2;
    public static final int NWS_OVERLAY_INDEX = 3;
    public static final int STORM_OVERLAY_INDEX = 4;
    public static final int LIGHT_OVERLAY_INDEX = 5;
    public static final int HURRICANE_OVERLAY_INDEX = 6;
    public static final int OVERLAY_END = 6;

    /**
     * Fallback factor for makeWeatherOverlay, used when a layer reports a scale-down of 0. The
     * fetched bitmap's width and height are multiplied by it, so with 4 a 100x100 image becomes
     * 400x400.
     */
    private static int weatherLayerScaleDown = 4;

    /**
     * True from playLoop until cancelLoop. While it is set, makeWeatherOverlay keeps each source
     * bitmap, because the loop shows the same frame bitmaps again on every pass.
     */
    private boolean mLooping;
    /**
     * Message codes for mHandler, here and in the block further down. Every value from 0x5E to
     * 0x76 that is used is distinct, so the handler's switch can tell them apart.
     */
    private static final int HIDE_PROGRESSBAR = 0x75;
    private static final int SHOW_SEARCH_LOCATION = 0x5E;
    private static final int SEARCH_LOCATION = 0x5F;
    private static final int MAP_SHOW_LOCATION_TAP = 0x60;

    /**
     * While true, LoopThread waits in one-second sleeps and newly fetched loop frames are stored
     * without being shown. The play button, pauseAnimation and cancelLoop change it.
     */
    private boolean mLoopingPaused;
    private UserLocation mCurrentLocation;
    private UserLocation mCurrentMapCenterLocation; //map center locaton, not current location
    /**
     * Recomputed in onResume from selectedLocation. Every timestamp is formatted into this zone
     * before it is shown.
     */
    private TimeZone mLocationTimeZone;
    /**
     * Set in initWeatherView and cleared first thing in onDestroy. Both fetch callbacks ignore any
     * result that arrives while it is false.
     */
    private boolean mMapAvilible;
    /**
     * True when radar, cloud or forecast is on. SHOW_NWS writes its "NWS" label only when no image
     * layer already owns the label.
     */
    private boolean mShowImageOverlay;

    /**
     * The newest location search. When a newer search starts, this one's body gets "cancel" =
     * "true", and onFetchSuccess then drops its result.
     */
    private FetchRequest mSearchRq;
    /**
     * Set by setSelectedLocationToCurrent. The next locationChanged clears it and uses that fix
     * once.
     */
    private boolean pendingLocation;

    private View mTitleView;
    private boolean mAlertFlagListShow;
    private ListView mAlertFlagListView;
    /**
     * Locations handed in through setUserLocations. onResume reads them when it rebuilds both
     * marker overlays, so they must be set before the activity resumes.
     */
    private List<UserLocation> locations;

    /**
     * Rebuilds the whole weather display; runs on the UI thread through the REFRESH_OVERLAYS
     * handler case. It clears the legend and label, stops any loop, makes forecast exclusive,
     * cancels pending fetches, restacks the markers and posts one SHOW_* message per enabled
     * layer. Only the radar, cloud, lightning, forecast and storm flags are checked here.
     */
    private void sendOverlayRefreshRequest() {
        if (mLengedView != null) {
            mLengedView.setVisibility(View.GONE);
        }
        if (mMapShowInfo != null) {
            mMapShowInfo.setText("");
        }

        // A running loop owns the image overlay and the frame bitmaps, so it is stopped without a
        // second refresh (false) before new layers load.
        if (mLooping) {
            cancelLoop(false);
        }

        {
            dumpOverlayOns();
            // A chosen forecast type replaces radar and cloud. For example, with
            // mForecastSelectIndex = 2 the flags become radar false, cloud false and forecast
            // true. With -1 the forecast flag is forced off, even if the select dialog set it.
            if (mForecastSelectIndex >= 0) {
                mMapOverlaysOn[RADAR_OVERLAY_INDEX] = false;
                mMapOverlaysOn[CLOUD_OVERLAY_INDEX] = false;
                mMapOverlaysOn[FORECAST_OVERLAY_INDEX] = true;
            } else {
                mMapOverlaysOn[FORECAST_OVERLAY_INDEX] = false;
            }
            dumpOverlayOns();
        }

        {
            StringBuilder saved = new StringBuilder();
            for (int index = 0; index < mMapOverlaysOn.length; index++) {
                saved.append(mMapOverlaysOn[index] ? 1 : 0);
                saved.append(";");
            }
        }

        // Outstanding fetches are cancelled before the SHOW_* messages below queue new ones
        // through the same agent.
        mASyncTask.cancel(true);


        // Refresh images
        overlays.remove(mapMarkers);
        overlays.remove(mapSelectMarker);
        // Removing and then re-adding moves both marker overlays to the end of the list. The map
        // draws overlays in list order, and REFRESH_IMAGE_OVERLAY inserts weather images at index
        // 0, so the markers stay on top.
        overlays.add(mapMarkers);
        overlays.add(mapSelectMarker);

        postRefreshOverlay();


        if (mMapOverlaysOn[RADAR_OVERLAY_INDEX] ||
            mMapOverlaysOn[CLOUD_OVERLAY_INDEX] ||
            mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
            mShowImageOverlay = true;
        } else {
            mShowImageOverlay = false;
        }

        // Each SHOW_* is posted rather than called, so the start* methods run later on the
        // handler, in the order posted.
        if (mMapOverlaysOn[RADAR_OVERLAY_INDEX]) {

            mHandler.sendEmptyMessage(SHOW_RADAR);
        }
        if (mMapOverlaysOn[CLOUD_OVERLAY_INDEX]) {
            mHandler.sendEmptyMessage(SHOW_CLOUD);
        }

        if (mMapOverlaysOn[LIGHT_OVERLAY_INDEX]) {
            mHandler.sendEmptyMessage(SHOW_LIGHTING);
        }

        if (mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
            mHandler.sendEmptyMessage(SHOW_FORECAST);
        }

        if (mMapOverlaysOn[STORM_OVERLAY_INDEX]) {
            mHandler.sendEmptyMessage(SHOW_STORM_CELL);
        }


        // Timestamp and play button appear only for radar, cloud or forecast, the only layers
        // playLoop can animate.
        if (!mMapOverlaysOn[RADAR_OVERLAY_INDEX] &&
            !mMapOverlaysOn[CLOUD_OVERLAY_INDEX] &&
            !mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
            mTimeStampView.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
        } else {
            mTimeStampView.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    private TextView mPopupMsg;
    private TextView mPopupLabel;
    private View mPopupView;

    /**
     * Legend image. Hidden on every refresh, and shown again by SHOW_LENGEHD when a legend
     * drawable is found.
     */
    private ImageView mLengedView;

    /**
     * Location that drives the timezone, the marker overlays and the storm and lightning requests.
     * Set by setSelectedLocation or by a pending locationChanged.
     */
    private UserLocation selectedLocation;
    /**
     * Builds the UI around an existing map view: the inflated "map" layout, a hidden popup, zoom
     * and touch handlers, the play button, default layer flags, the storm dialog and a half-size
     * selection pin. Must run before onResume.
     */
    public void initWeatherView(MapView newMapView) {
        String packageName = getPackageName();
        Resources res = getResources();
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Layouts, ids and drawables here are looked up by name with getIdentifier, which returns
        // 0 when a name is absent.
        View weather = li.inflate(res.getIdentifier("map", "layout", packageName),
            (ViewGroup) newMapView.getParent());

        mLengedView = ((ImageView) weather.findViewById(res.getIdentifier("splitimage", "id", packageName)));

        //initialize Alert Flag ListView
        mAlertFlagListView = (ListView) findViewById(
            res.getIdentifier("alertflag", "id", packageName));

        // From here on, fetch callbacks are processed. onDestroy clears this flag again.
        mMapAvilible = true;

        mapView = newMapView;
        // Satellite view starts on or off according to Config.hybridMapPermitted; the map-type
        // menu can change it later.
        mapView.setSatellite(Config.hybridMapPermitted);

        mc = mapView.getController();

        mPopupView = getLayoutInflater().inflate(res.getIdentifier("map_popup", "layout", packageName), null);
        mPopupLabel = ((TextView) mPopupView.findViewById(res.getIdentifier("map_label", "id", packageName)));
        mPopupMsg = ((TextView) mPopupView.findViewById(res.getIdentifier("map_add_text", "id", packageName)));

        // Add the layer as a View, and set the layout params
        mapView.addView(mPopupView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, null, 81));

        // Added to the map view but hidden; onResume hides it again.
        mPopupView.setVisibility(View.GONE);

        // use the builtin zoom controls of the map view
        zoomControls = (ZoomControls) mapView.getZoomControls();
        // Each zoom button restacks the markers, changes zoom by one step, stops any loop and then
        // requests a full reload for the new zoom.
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                LOGD("***** click zoom in button ******");
                clearMapOverlayer();
                LOGD("after the clear map over lay");
                // Clamped to 18. At level 18, zooming in stays at 18.
                zoomLevel = Math.min(mapView.getZoomLevel() + 1, 18);
                mc.setZoom(zoomLevel);
                cancelLoop(false);

                LOGD("reload overlay because the zoom in action");
                mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                LOGD("***** click zoom out button ******");
                clearMapOverlayer();
                LOGD("after the clear map over lay");
                // Clamped to 4. At level 4, zooming out stays at 4.
                zoomLevel = Math.max(mapView.getZoomLevel() - 1, 4);
                mc.setZoom(zoomLevel);
                cancelLoop(false);

                LOGD("reload overlay because the zoom out action");
                mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
            }
        });

        // OnGestureListener overrides nothing, so the detector's callbacks keep their default
        // results and touches normally reach the switch below.
        mGestureDetector = new GestureDetector(this, new OnGestureListener());

        mapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
            public boolean onTouch(View v, MotionEvent event) {
                LOGD("[[MapView::onTouch]]");
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                // eventCount counts MOVE events since the last DOWN. An UP with a count above 0
                // means the map was dragged.
                switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    eventCount++;
                    break;
                case MotionEvent.ACTION_DOWN:
                    eventCount = 0;
                    break;

                case MotionEvent.ACTION_UP:
                    if (eventCount == 0) {
                    }
                    // On release, a drag or an active loop leads to a reload, so layers are
                    // fetched for the new viewport.
                    mTouchHandleByLongPressed = false;
                    // the map was dragged or a loop is running: reload the overlays
                    if (eventCount > 0 || mLooping) {
                        cancelLoop(false);

                        mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
                    }
                    break;
                }
                // Returning false lets the map view also handle the event, which is what makes
                // dragging pan the map.
                return false;
            }
        });

        Drawable loop = getResources().getDrawable(
            res.getIdentifier("loop", "drawable", packageName));
        // Pivots on the centre of the "loop" drawable: one full turn every 5000 ms, linear,
        // repeating without end.
        mRotateAnimation = new RotateAnimation(0, 360,
            loop.getIntrinsicWidth() / 2, loop.getIntrinsicHeight() / 2);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(5000);
        mRotateAnimation.setInterpolator(new LinearInterpolator());

        mPlayButton = (ImageView) findViewById(res.getIdentifier("loop_bt", "id", packageName));
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
                    // The first tap starts the loop. Later taps only toggle the pause, and the
                    // icon shows the action the next tap will take.
                    if (!mLooping) {
                        mPlayButton.setImageResource(getResources().getIdentifier("pause",
                            "drawable", getPackageName()));
                        playLoop();
                    } else {
                        mLoopingPaused = !mLoopingPaused;
                        if (mLoopingPaused) {
                            mPlayButton.setImageResource(getResources().getIdentifier("play",
                                "drawable", getPackageName()));
                        } else {
                            mPlayButton
                                .setImageResource(getResources().getIdentifier("pause",
                                    "drawable", getPackageName()));
                        }
                    }
                }
            });
        }

        // The map view's live overlay list. Every add or remove below changes what the map draws.
        overlays = mapView.getOverlays();

        // Radar starts switched on; the other flags keep their current values.
        loadOverlayOnStatus();

        stormCell.setStormCellTapListener(this);
        initStormCellDialog();
        dumpOverlayOns();

		{
			mProgressView = findViewById(res.getIdentifier("progress_large",
					"id", packageName));
			mTimeStampView = (TextView) findViewById(res.getIdentifier("timestamp",
					"id", packageName));

			// The progress view starts hidden; START_PROGRESSBAR shows it when a loop begins
			// fetching.
			mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
		}

        Bitmap pin =
            ((BitmapDrawable) getResources().getDrawable(
                res.getIdentifier("select_mark", "drawable", packageName))).getBitmap();
        // Halves the pin, so for example a 40x60 bitmap becomes 20x30. mapSelectMarker uses it in
        // onResume.
        mSelectedPin =
            Bitmap.createScaledBitmap(pin, (int) (pin.getWidth() * .5),
                (int) (pin.getHeight() * .5), true);
        // Marks the bitmap as default density, so wrapping it in a BitmapDrawable does not rescale
        // it again.
        mSelectedPin.setDensity(DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Required by MapActivity; this map never shows a route.
     */
    @Override
	protected boolean isRouteDisplayed() {
        return false;
    }

    private LinearLayout linearLayout;
    private MapView mapView;
    private MapController mc;
    private GestureDetector mGestureDetector;
    private ZoomControls zoomControls;
    /**
     * Starting zoom for initMap. The zoom buttons overwrite it with the clamped level.
     */
    private int zoomLevel = 7;

    private Lightning lightning = new Lightning();
    /**
     * One agent shared by layer requests, loop frames, searches and storm details. cancel(true) on
     * it affects all of them at once.
     */
    private FetchAgent mASyncTask = new FetchAgent(4);

    private StormCell stormCell = new StormCell(this);
    /**
     * Both are recreated in onResume from locations and selectedLocation, and kept at the top of
     * the overlay list.
     */
    private MapMarkers mapMarkers,mapSelectMarker;
    private PointImageMarker lightningMarkers;
    /**
     * Storm markers now on the map. REFRESH_STORM removes each of them before adding the
     * replacements.
     */
    private ArrayList<PointImageMarker> mStormCellMarkers;

    private List<Overlay> overlays;

    private NWS nws = new NWS();

    private RotateAnimation mRotateAnimation;
    private View mProgressView;
    private TextView mTimeStampView;
    private ImageView mPlayButton;
    private Bitmap mSelectedPin;

    private int mTouchX;
    private int mTouchY;
    /**
     * Alpha passed to each new WeatherOverlay. The contrast dialog sets it to 50, 100 or 190;
     * overlays already on the map keep their alpha until they are rebuilt.
     */
    private int overlayAlpha = 100;
    private boolean mTouchHandleByLongPressed;

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LOGD("========== oncreate Map view =============");
        // Window features must be requested before any content view is set, which is why this
        // happens in onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Recomputes the timezone, re-centers the map unless returning from a result, rebuilds both
     * marker overlays and then requests a full layer reload.
     */
    @Override
	public void onResume() {
        super.onResume();
        LOGD("[[onResume]]");

        mLocationTimeZone = null;
        mLocationTimeZone = TimeZoneUtils.getTimeZoneByLocation(this, selectedLocation);
        mPopupView.setVisibility(View.GONE);
        dumpOverlayOns();
        initMap();

        //update locations markers.
        mapMarkers =
            new MapMarkers(getResources().getDrawable(
                getResources().getIdentifier("locationmarker", "drawable", getPackageName())),
                    locations, selectedLocation, false);
        mapSelectMarker = new MapMarkers(new BitmapDrawable(mSelectedPin),locations, selectedLocation,true);
        mapMarkers.setOverlayTouchListener(this);
        // Lets onFetchSuccess handle image responses again; onPause blocks them.
        mStopDrawImage = false;

        // Refresh images
        overlays.remove(mapMarkers);
        overlays.remove(mapSelectMarker);
        overlays.add(mapMarkers);
        overlays.add(mapSelectMarker);
        postRefreshOverlay();

        mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
    }

    /**
     * postInvalidate may be called from any thread; it schedules a redraw of the map and its
     * overlays.
     */
    private void postRefreshOverlay() {
        mapView.postInvalidate();
    }

	/**
	 * Image responses that arrive while paused are dropped via mStopDrawImage. The markers are
	 * removed here and re-added in onResume.
	 */
	@Override
    public void onPause() {
        super.onPause();
        mStopDrawImage = true;

        overlays.remove(mapMarkers);
        overlays.remove(mapSelectMarker);

        cancelLoop(false);
    }

	/**
	 * Stops the loop and every pending fetch, so nothing keeps loading while the activity is not
	 * visible.
	 */
	@Override
    public void onStop() {
        super.onStop();
        cancelLoop(false);
        mASyncTask.cancel(true);
    }

	/**
	 * Tears the activity down: marks the map unavailable, cancels fetches, clears internal map
	 * references and stops the loop.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the fetches are cancelled, so callbacks still in flight are ignored.
        mMapAvilible = false;

        mASyncTask.cancel(true);

        // Now clear the references
        try {
            // Private fields of MapActivity and MapView are cleared by reflection. Each name must
            // match a declared field exactly, or getDeclaredField throws; the empty catch then
            // skips every later field in this block.
            Field fMapInActivity = MapActivity.class.getDeclaredField("mMap");
            AccessibleObject.setAccessible(new AccessibleObject[] { fMapInActivity }, true);
            fMapInActivity.set(this, null);

            Field fMapInView = MapView.class.getDeclaredField("mMap");
            AccessibleObject.setAccessible(new AccessibleObject[] { fMapInView }, true);
            fMapInView.set(mapView, null);

            Field fConverterInView = MapView.class.getDeclaredField("mConverter");
            AccessibleObject.setAccessible(new AccessibleObject[] { fConverterInView }, true);
            fConverterInView.set(mapView, null);

            Field fControllerInView = MapView.class.getDeclaredField("mController");
            AccessibleObject.setAccessible(new AccessibleObject[] { fControllerInView }, true);
            fControllerInView.set(mapView, null);

            Field fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
            AccessibleObject.setAccessible(new AccessibleObject[] { fZoomHelperInView }, true);
            fZoomHelperInView.set(mapView, null);
        } catch (Exception x) {
        }

        cancelLoop(false);

        LOGD("     destroy");
    }

    /**
     * Set in onActivityResult, which Android calls before onResume when returning from
     * ChooseLocationActivity. The next initMap then keeps the current map position and clears the
     * flag.
     */
    private boolean mUsingActivityResult;

    private void initMap() {

        if (!mUsingActivityResult) {
            LOGD("[[initMap]] move to point of the city list item");
            // Fixed starting center, given in microdegrees as GeoPoint expects.
            mc.setCenter(new GeoPoint(43075200, -89405300));

            mc.setZoom(zoomLevel);
        } else {
            LOGD("[[initMap]] hold the point of the map");
            mUsingActivityResult = false;
        }
    }

    private AlertDialog mStormCellInfoDialog;
    private Drawable mStormCellTitleIcon;

    /**
     * The storm-cell dialog is built once and reused. showStormCellInfo resets its text to "wait",
     * and REFRESH_MAP_TAP_INFO later replaces that with the fetched details.
     */
    private void initStormCellDialog() {
        Resources res = getResources();
        String packageName = getPackageName();

        mStormCellInfoDialog = new AlertDialog.Builder(this).setIcon(
            res.getIdentifier("icon", "drawable", packageName)).setTitle(
            res.getIdentifier("storm_cell", "string", packageName)).setMessage(
            res.getIdentifier("wait", "string", packageName)).setPositiveButton(
            res.getIdentifier("ok", "string", packageName),
            new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked OK */
                    mStormCellInfoDialog.dismiss();
                }
            }).create();
    }

	/**
	 * Sets the play item to "Stop" or "Play" from mLooping. The menu must contain the "mapplay"
	 * item, since findItem's result is used directly.
	 */
	public boolean onPrepareMenu(Menu menu) {
        int resId = getResources().getIdentifier("mapplay", "id", getPackageName());

        if (mLooping) {
            menu.findItem(resId).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            menu.findItem(resId).setTitle("Stop");
        } else {
            menu.findItem(resId).setIcon(android.R.drawable.ic_menu_rotate);
            menu.findItem(resId).setTitle("Play");
        }

        return true;
    }

	/**
	 * Menu items are matched by ids resolved by name. Each branch stops any running loop, except
	 * play, which toggles it.
	 */
	public void onItemClick(final MenuItem item) {
        int mapFindId = getResources().getIdentifier("mapfind", "id", getPackageName());
        int mapContrastId = getResources().getIdentifier("mapcontrast", "id", getPackageName());
        int mapTypeId = getResources().getIdentifier("maptype", "id", getPackageName());
        int mapPlayId = getResources().getIdentifier("mapplay", "id", getPackageName());

        int menuItemId = item.getItemId();
        if (menuItemId == mapFindId) {
            cancelLoop(false);

           Intent myIntent = new Intent();
           myIntent.setClassName("mywx.mobile", "mywx.mobile.ChooseLocationActivity");

           // Request code 1. The chosen location comes back through onActivityResult.
           startActivityForResult(myIntent, 1);
        } else if (menuItemId == mapContrastId) {
            cancelLoop(false);

            Dialog dialog = new AlertDialog.Builder(this).setTitle(
                getResources().getIdentifier("overlayContrast", "string", getPackageName()))
                .setItems(
                    getResources().getIdentifier("contrast", "array", getPackageName()),
                    new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row index in the "contrast" array, mapped to an alpha
                            // by setOverlayAlphaIndex.
                            setOverlayAlphaIndex(which);

                            mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
                        }
                    }).create();

            dialog.show();

        } else if (menuItemId == mapTypeId) {
            cancelLoop(false);

            Dialog typeDialog = new AlertDialog.Builder(this).setTitle(
                getResources().getIdentifier("maptype", "string", getPackageName()))
                .setItems(
                    getResources().getIdentifier("maptype", "array", getPackageName()),
                    new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Row 0 is the map view and row 1 is satellite; any other row changes
                            // nothing.
                            switch (which) {
                            case 0:
                                mapView.setSatellite(false);
                                break;
                            case 1:
                                mapView.setSatellite(true);
                                break;
                            }
                        }
                    }).create();
            typeDialog.show();
        } else if (menuItemId == mapPlayId) {
            if (mLooping) {
                item.setIcon(android.R.drawable.ic_menu_rotate);
                mPlayButton
                    .setImageResource(getResources().getIdentifier("play", "drawable", getPackageName()));
                // true posts REFRESH_OVERLAYS, so the still images come back after the loop stops.
                cancelLoop(true);
            } else {
                item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                mPlayButton.setImageResource(getResources().getIdentifier("pause",
                    "drawable", getPackageName()));
                playLoop();
            }
        }
    }

    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
    }

    private static final int REFRESH_MAP_TAP_INFO = 0x61;
    private static final int MAP_SHOW_ITEM_TAP = 0x62;
    private static final int REFRESH_IMAGE_OVERLAY = 0x63;
    private static final int REFRESH_STORM = 0x64;
    private static final int REFRESH_LIGHTING = 0x65;
    private static final int REFRESH_ALERT = 0x66;
    private static final int FORECAST_TYPE_SELECTED = 0x68;
    private static final int SHOW_FORECAST_SUBLIST = 0x69;
    private static final int SHOW_NWS = 0x6A;
    private static final int SHOW_LIGHTING = 0x6B;
    private static final int SHOW_STORM_CELL = 0x6D;
    private static final int SHOW_HURRICANE_TRACKER = 0x6C;
    private static final int SHOW_CLOUD = 0x6F;
    private static final int SHOW_RADAR = 0x6E;
    private static final int SHOW_FORECAST = 0x70;

    private static final int SHOW_LENGEHD = 0x71;


    private static final int REFRESH_OVERLAYS = 0x73;
    private static final int SHOW_ALERT_FLAG_LIST = 0x72;
    private static final int START_PROGRESSBAR = 0x74;
    private static final int SET_TIMESTAMP = 0x76;

    /**
     * Created on the UI thread with that thread's looper, so handleMessage always runs there.
     * Background fetch callbacks and LoopThread send messages here instead of touching views.
     */
    private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

			case SHOW_ALERT_FLAG_LIST : {
				// The adapter takes its alert list from mCurrentMapCenterLocation when it is
				// constructed.
				mAlertFlagListView.setAdapter(new AlertFlagListAdapter());
				break;
			}
			case REFRESH_OVERLAYS : {
				sendOverlayRefreshRequest();
				break;
			}
			case START_PROGRESSBAR : {
				if (mProgressView != null) {
					mProgressView.setVisibility(View.VISIBLE);
				}
				break;
			}
			case HIDE_PROGRESSBAR : {
				if (mProgressView != null) {
					mProgressView.setVisibility(View.GONE);
				}
				break;
			}
            // Replaces the dialog's "wait" text with the detail fetched for the tapped cell.
            case REFRESH_MAP_TAP_INFO:
				mStormCellInfoDialog.setMessage(((StormCell.StormCellInfo) msg.obj).detailInfo);
				break;
            // Shows the dialog at once, then fetches the cell's detail. The response arrives as a
            // STREAM_RESPONSE with CONTEXT_STORM_INFO.
            case MAP_SHOW_ITEM_TAP:
                try {
                    showStormCellInfo(null, mStormCellTitleIcon);
                    StormCell.StormCellInfo cell = (StormCell.StormCellInfo) msg.obj;
                    if (cell.attributes != null) {
                        // encode only the value after the last '='
                        int index = cell.attributes.lastIndexOf("=");
                        // For attributes "a=b&id=x y", the last '=' splits off "x y", giving
                        // "a=b&id=x+y". If there is no '=', index is -1 and the whole string is
                        // encoded.
                        String url = cell.attributes.substring(0, index + 1)
                            + URLEncoder.encode(cell.attributes.substring(index + 1), "UTF-8");
                        FetchRequest rq = new FetchRequest(Config.getStormCellDetailUrl(url), FetchRequest.STREAM_RESPONSE, FetchRequest.CONTEXT_STORM_INFO,
                            cell, MapWeatherActivity.this);
                        mASyncTask.execute(rq);
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, e.getMessage());
                }
                break;
            // If stormCell already holds data for the selected location, the markers are simply
            // redrawn; otherwise a new storm request is made.
            case SHOW_STORM_CELL:
                if (stormCell.containLocation(selectedLocation)) {
                    mHandler.sendEmptyMessage(REFRESH_STORM);
                } else {
                    startStromCellPointOverlay();
                }
                break;
            case SHOW_RADAR:
                if (mMapShowInfo != null) {
                    mMapShowInfo.setText("Radar");
                }
                startWeatherOverlayTitle(RADAR_OVERLAY_INDEX);
                break;
            case SHOW_CLOUD:
                if (mMapShowInfo != null) {
                    mMapShowInfo.setText("Cloud");
                }
                startWeatherOverlayTitle(CLOUD_OVERLAY_INDEX);
                break;

            case SHOW_LIGHTING:
                startLightingPointOverlay();
                break;
            case SHOW_HURRICANE_TRACKER:
                showHurricaneSelectList();
                break;
            case SHOW_FORECAST:

                // -1 means no forecast type is chosen, so nothing is requested.
                if (mForecastSelectIndex != -1) {
                    String title = getForecastOverlayNameByIndex(mForecastSelectIndex);

                    if (title != null && mMapShowInfo != null) {
                        mMapShowInfo.setText(title);
                    }
                    startWeatherOverlayTitle(FORECAST_OVERLAY_INDEX);
                }
                break;
            case SHOW_FORECAST_SUBLIST:
                showForecastSelectList();
                break;

            case SHOW_NWS:

                // Image layers own the label, so "NWS" is written only when none of them is on.
                if (mMapShowInfo != null && !mShowImageOverlay) {
                    mMapShowInfo.setText("NWS");
                }
                startNWSOverlay();

                break;
            // Picks the legend of the first enabled image layer (radar, then cloud, then forecast)
            // in the variant for the current orientation.
            case SHOW_LENGEHD:
                Configuration conf = getResources().getConfiguration();
                boolean isLandScape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
                int resource = 0;

                if (mMapOverlaysOn[RADAR_OVERLAY_INDEX]) {
                    resource = getLegendResouces(RADAR_OVERLAY_INDEX, isLandScape);
                } else if (mMapOverlaysOn[CLOUD_OVERLAY_INDEX]) {
                    resource = getLegendResouces(CLOUD_OVERLAY_INDEX, isLandScape);
                } else if (mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
                    resource = getLegendResouces(FORECAST_OVERLAY_INDEX, isLandScape);
                }

                // 0 means no layer matched or the drawable name was not found, so the legend stays
                // hidden.
                if (resource != 0) {
                    mLengedView.setBackgroundResource(resource);
                    mLengedView.setVisibility(View.VISIBLE);
                }

                break;
            case SET_TIMESTAMP:

                // The raw index string is reformatted into the location's local time.
                if (msg.obj != null) {
                    mTimeStampView.setText(TimeZoneUtils.formatMapTimeStampToLocal(
                        (String) msg.obj, mLocationTimeZone, selectedLocation));
                }
                break;
            case REFRESH_IMAGE_OVERLAY:

                try {
                    int type = msg.arg1;
                    // arg1 holds the layer index. Its previous overlay is removed and its bitmap
                    // recycled before the new one replaces it.
                    OverlayInfo oi = mOverlaysInfo[type];
                    if (oi.overlay != null) {
                        overlays.remove(oi.overlay);
                        Bitmap bt = oi.overlay.getOrgBt();
                        if (bt != null && !bt.isRecycled()) {
                            bt.recycle();
                            bt = null;
                        }
                    }
                    oi.overlay = (WeatherOverlay) msg.obj;
                    // Inserted at index 0, so it is drawn under every marker overlay.
                    overlays.add(0, oi.overlay);
                    postRefreshOverlay();
                } catch (Exception e) {
                    Log.d(TAG, "===== refresh image overlay error. MSG : " + e.getMessage()
                        + " =====");
                }

                break;
            case REFRESH_STORM:
                if (mStormCellMarkers != null) {
                    for (PointImageMarker p : mStormCellMarkers) {
                        overlays.remove(p);
                    }
                }

                // Markers are rebuilt for the selected location; an empty list simply leaves no
                // storm markers.
                mStormCellMarkers = stormCell.getPointImageMaker(selectedLocation);
                if (mStormCellMarkers.size() > 0) {
                    for (PointImageMarker point : mStormCellMarkers) {
                        overlays.add(point);
                    }
                }

                postRefreshOverlay();
                break;
            case REFRESH_LIGHTING:
                try {

                    if (lightningMarkers != null) {
                        overlays.remove(lightningMarkers);
                    }
                    overlays.remove(mapMarkers);
                    overlays.remove(mapSelectMarker);
                    // The markers are restacked and lightning is added last, so lightning points
                    // draw above the location markers.
                    overlays.add(mapSelectMarker);
                    overlays.add(mapMarkers);
                    lightningMarkers = new PointImageMarker(getResources().
                        getDrawable(getResources().getIdentifier(
                            "lightning", "drawable", getPackageName())),
                            lightning.getLightningLocations());
                    if (lightningMarkers != null) {
                        LOGD("         add lighing info to overlay");
                        overlays.add(lightningMarkers);
                    }
                    LOGD("After add lighting : " + Config.getCurrentTime());
                    postRefreshOverlay();
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
            }
        }

    };

    /**
     * Resets the reused dialog to "wait", sets the icon when one is given and shows it.
     */
    private void showStormCellInfo(StormCell.StormCellInfo info, Drawable icon) {
        mStormCellInfoDialog.setMessage(getString(getResources().getIdentifier("wait", "string",
            getPackageName())));

        if (icon != null) {
            mStormCellInfoDialog.setIcon(icon);
        }

        mStormCellInfoDialog.show();
    }

    /**
     * Hurricane tracking opens its own activity instead of a map layer.
     */
    private void showHurricaneSelectList() {
        Intent intent = new Intent();
        intent.setClassName("mywx.mobile", "mywx.mobile.HurricaneActivity");

        startActivity(intent);
    }

    private AlertDialog mSelectDialog;
    /**
     * Chosen forecast type; -1 means none. It indexes the "forecastlist" array and selects the
     * forecast sector vars and legend.
     */
    private int mForecastSelectIndex = -1;

    /**
     * The dialog is created with the previous choice checked, and the field is reset to -1
     * afterwards. If the previous choice was 3 and the user presses OK without tapping a row, the
     * refresh sees -1 and forecast is turned off.
     */
    private void showForecastSelectList() {
        mSelectDialog = new AlertDialog.Builder(this).setIcon(
            getResources().getIdentifier("icon", "drawable", getPackageName())).setTitle(
            getResources().getIdentifier("forecastselect", "string", getPackageName()))
            .setSingleChoiceItems(
                getResources().getIdentifier("forecastlist", "array", getPackageName()),
                mForecastSelectIndex, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each tap stores its row at once; OK only triggers the refresh.
                        mForecastSelectIndex = whichButton;
                    }
                }).setNegativeButton(
                getResources().getIdentifier("ok", "string", getPackageName()),
                new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
                    }
                }).create();
        mForecastSelectIndex = -1;
        mSelectDialog.show();
    }

    /**
     * Reverse-looks-up the place under a screen point. lat and lon travel in the request body, so
     * parseSearchLocation can use them when the reply names no city.
     */
    private void searchLocationByPoint(Point pt) {
        GeoPoint point = mapView.getProjection().fromPixels(pt.x, pt.y);
        // GeoPoint holds microdegrees, so for example 47500000 becomes 47.5.
        float lat = (float) (point.getLatitudeE6() / 1e6);
        float lon = (float) (point.getLongitudeE6() / 1e6);

        String url =
            Config.getSearchLocationUrl(String.valueOf(lat), String.valueOf(lon));

        HashMap<String, String> data =
            new HashMap<String, String>();
        data.put("lat", String.valueOf(lat));
        data.put("lon", String.valueOf(lon));
        data.put("cancel", "false");

        // mark the previous search as cancelled
        if (mSearchRq != null) {
            mSearchRq.getBody().put("cancel", "true");
        }

        // Replaces the tracked search; its result is used only while its own "cancel" entry is
        // still "false".
        mSearchRq =
            new FetchRequest(url, FetchRequest.XMLRESPONSE, FetchRequest.CONTEXT_SEARCH_LOCATION,
                data, this);
        mASyncTask.execute(mSearchRq);
    }


    /**
     * Geocodes the map center and hands the name and coordinates to addLocationToMainView.
     */
    private void AddCenterAsLocation() {
        GeoPoint gPoint = mapView.getMapCenter();
        Geocoder geoCoder = new Geocoder(this);
        float lat = (float) (gPoint.getLatitudeE6() / 1E6);
        float lon = (float) (gPoint.getLongitudeE6() / 1E6);
        String address = "";
        List<Address> addresses = null;
        try {
            // On IOException addresses stays null and the fallback name below is used.
            addresses = geoCoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses != null && addresses.size() > 0) {
            // Joins address lines from index 0 up to, but not including, getMaxAddressLineIndex(),
            // with ", " between them.
            for (int index = 0; index < addresses.get(0).getMaxAddressLineIndex(); index++) {
                if (index > 0) {
                    address += ", ";
                }
                address += addresses.get(0).getAddressLine(index);
            }
        }

        if (address.length() == 0) {
            address = "Quick Glance";
        }

        addLocationToMainView(address, Float.toString(lat), Float.toString(lon));
    }

    /**
     * Maps a layer index to its sector settings. Forecast uses mForecastSelectIndex directly, and
     * the hurricane index or any unknown index returns null.
     */
    private Config.SectorVars makeSectorVarsByOverLayIndex(int index) {

        Config.SectorVars vars = null;

        switch (index) {

        case RADAR_OVERLAY_INDEX:
            vars = new Config.SectorVars(Config.SectorVars.RADAR_VARS);
            break;

        case CLOUD_OVERLAY_INDEX:
            vars = new Config.SectorVars(Config.SectorVars.CLOUD_VARS);
            break;

        case FORECAST_OVERLAY_INDEX:
            vars = new Config.SectorVars(mForecastSelectIndex);
            break;

        case NWS_OVERLAY_INDEX:
            vars = new Config.SectorVars(Config.SectorVars.NWS);
            break;

        case STORM_OVERLAY_INDEX:
            vars = new Config.SectorVars(Config.SectorVars.STORM_CELL);
            break;

        case LIGHT_OVERLAY_INDEX:
            vars = new Config.SectorVars(Config.SectorVars.LIGHTING);
            break;
        }
        return vars;
    }

    private void startRequest(FetchRequest rq) {
        mASyncTask.execute(rq);
    }

    /**
     * Both are keyed by frame number 0..n-1. The request map holds every frame requested; the
     * image map fills as frames arrive.
     */
    private SparseArray<Bitmap> mLoopImagesMap = new SparseArray<Bitmap>();
    private SparseArray<FetchRequest> mLoopRequestsMap = new SparseArray<FetchRequest>();
    /**
     * Layer being animated; it picks the timestamp list in loopShowOneFrame and the context used
     * to redisplay frames.
     */
    private int mCurrentLoopOverlay = -1;

    /**
     * Per-layer state stored in mOverlaysInfo. IMAGE_TYPE marks bitmap layers and DTAT_TYPE marks
     * point layers.
     */
    private final class OverlayInfo {
        public static final int DTAT_TYPE = 0;
        public static final int IMAGE_TYPE = 1;
        private WeatherLayerIndex index;
        private PointImageMarker points;
        private ArrayList<Bitmap> overlayImages;
        private Object dataObject;
        private WeatherOverlay overlay;
        private int type;
    }

    /**
     * Slots start null and are filled by the start* methods. The image branches of onFetchSuccess
     * and playLoop read a slot directly, so its layer must have been started first.
     */
    private OverlayInfo[] mOverlaysInfo =
        new OverlayInfo[OVERLAY_END + 1];

    /**
     * Creates the layer's index once, shows the cached newest timestamp, asks for the index list,
     * then posts the legend. The reply goes through onFetchSuccess to generateOverlayIndices,
     * which fetches the image.
     */
    private void startWeatherOverlayTitle(int index) {
        OverlayInfo oi = mOverlaysInfo[index];
        if (oi == null) {
            oi = new OverlayInfo();
            oi.type = OverlayInfo.IMAGE_TYPE;
            oi.index = new WeatherLayerIndex(this, makeSectorVarsByOverLayIndex(index), mASyncTask, mapView);
            mOverlaysInfo[index] = oi;
        } else {
            // Forecast sector vars depend on mForecastSelectIndex, so its index is rebuilt on
            // every call, dropping the cached index list.
            if (index == FORECAST_OVERLAY_INDEX) {
                oi.index = new WeatherLayerIndex(this, makeSectorVarsByOverLayIndex(index),mASyncTask,mapView);
            }
        }

        if (index == NWS_OVERLAY_INDEX) {
            oi.index.setImageScaleDown(4);
        }

        // The timestamp shown is the first entry cached from the previous fetch; an empty list
        // leaves the old text.
        if (oi.index.getIndexList().size() > 0) {
            mTimeStampView.setText(TimeZoneUtils.formatMapTimeStampToLocal(oi.index.getIndexList()
                .get(0), mLocationTimeZone, selectedLocation));
        }

        oi.index.getOverlayTitle(getContextByOverlayIndex(index), null);
        mHandler.sendEmptyMessage(SHOW_LENGEHD);
    }

    /**
     * NWS skips the index step: its image is requested directly, with scale factor 2, and arrives
     * under CONTEXT_NWS.
     */
    private void startNWSOverlay() {
        OverlayInfo oi = mOverlaysInfo[NWS_OVERLAY_INDEX];
        if (oi == null) {
            oi = new OverlayInfo();
            oi.type = OverlayInfo.IMAGE_TYPE;
            oi.index =
                new WeatherLayerIndex(
                    this, makeSectorVarsByOverLayIndex(NWS_OVERLAY_INDEX), mASyncTask, mapView);
            oi.index.setImageScaleDown(2);
            mOverlaysInfo[NWS_OVERLAY_INDEX] = oi;
        }
        oi.index.getOverlayImage(getContextByOverlayIndex(NWS_OVERLAY_INDEX), null);
    }

    /**
     * Lightning's index is created once. The reply arrives as XML under CONTEXT_LIGHTING, updates
     * lightning and posts REFRESH_LIGHTING.
     */
    private void startLightingPointOverlay() {
        OverlayInfo oi = mOverlaysInfo[LIGHT_OVERLAY_INDEX];
        if (oi == null) {
            oi = new OverlayInfo();
            oi.type = OverlayInfo.DTAT_TYPE;
            oi.index = new WeatherLayerIndex(this, makeSectorVarsByOverLayIndex(LIGHT_OVERLAY_INDEX), mASyncTask, mapView);
            mOverlaysInfo[LIGHT_OVERLAY_INDEX] = oi;
        }
        oi.index.getOverlayPointInfo(Config.SectorVars.LIGHTING, getRequestTitleTypeByOverlayIndex(LIGHT_OVERLAY_INDEX),
            getContextByOverlayIndex(LIGHT_OVERLAY_INDEX), selectedLocation);
    }

    private void startStromCellPointOverlay() {
        // Unlike lightning, storm state is rebuilt on every call, replacing the slot. The reply
        // arrives as a stream under CONTEXT_STORM.
        OverlayInfo oi = new OverlayInfo();
        oi.type = OverlayInfo.DTAT_TYPE;
        oi.index = new WeatherLayerIndex(this, makeSectorVarsByOverLayIndex(STORM_OVERLAY_INDEX), mASyncTask, mapView);
        mOverlaysInfo[STORM_OVERLAY_INDEX] = oi;

        oi.index.getOverlayPointInfo(Config.SectorVars.STORM_CELL, getRequestTitleTypeByOverlayIndex(STORM_OVERLAY_INDEX),
            getContextByOverlayIndex(STORM_OVERLAY_INDEX), selectedLocation);
    }

    /**
     * Ignored once onDestroy has run. Otherwise any error text is toasted, and a failed loop frame
     * is dropped; the loop ends when none remain.
     */
    @Override
	public void onFetchError(FetchRequest rq, String errorReport) {
        if (mMapAvilible) {

            if (errorReport != null) {
                final String msg = errorReport;
				// runOnUiThread runs the toast directly when already on the UI thread, and posts
				// it otherwise.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT);
						t.show();
					}
				});
            }

            switch (rq.getResponseType()) {
            case FetchRequest.IMGRESPONSE:
                // a loop frame failed
                if (rq.getContext() == FetchRequest.CONTEXT_MAP_LOOPADD) {
                    // After removal, the image map can equal the request map in size, but the loop
                    // thread starts only when a frame arrives. If the last outstanding frame
                    // fails, the request map is empty and the loop is cancelled with a refresh.
                    mLoopRequestsMap.remove((Integer) rq.getIndex());
                    if (mLoopRequestsMap.size() == 0) {
                        mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
                        cancelLoop(true);
                    }
                }
                break;
            }
        }
    }

    /**
     * Routes a result by response type, then by context. XML brings searches, alert flags, index
     * lists and lightning; images bring layer pictures and loop frames; streams bring storm data.
     * All UI changes are handed to mHandler.
     */
    @Override
	public void onFetchSuccess(FetchRequest rq, Object obj) {
        LOGD("[[onFetchSuccess]], request : <<<<<<");

        if (mMapAvilible) {
            switch (rq.getResponseType()) {
				case FetchRequest.XMLRESPONSE:
					switch (rq.getContext()) {
					// location search result
					case FetchRequest.CONTEXT_SEARCH_LOCATION : {

						// A search superseded by a newer one is dropped here.
						if (rq.getBody().get("cancel").equals("false")) {
							UserLocation loc = parseSearchLocation(rq, obj);

							if (loc != null) {
								Message msg = new Message();
								msg.obj = loc;
								msg.what = SHOW_SEARCH_LOCATION;
								mHandler.sendMessage(msg);
							}
						}
					}
						break;
					// alert flags
					case FetchRequest.CONTEXT_NWS_FLAG : {
						// Alerts are tied to the map center at the time the reply arrives, and the
						// adapter later reads that same location.
						GeoPoint center = mapView.getMapCenter();
						this.mCurrentMapCenterLocation = new UserLocation(null, String.valueOf(center.getLatitudeE6() / 1E6),
								String.valueOf(center.getLongitudeE6() / 1E6));
						nws.updateAlertFlag(this.mCurrentMapCenterLocation, obj);
						mHandler.sendEmptyMessage(SHOW_ALERT_FLAG_LIST);

					}
						break;
					// radar index
					case FetchRequest.CONTEXT_RADAR :
						generateOverlayIndices(obj, RADAR_OVERLAY_INDEX);
					break;
				// cloud index
				case FetchRequest.CONTEXT_CLOUD :
					generateOverlayIndices(obj, CLOUD_OVERLAY_INDEX);
					break;
					// forecast index
					case FetchRequest.CONTEXT_FORECAST : {
						generateOverlayIndices(obj, FORECAST_OVERLAY_INDEX);
						
					}
						break;

					// lightning points
					case FetchRequest.CONTEXT_LIGHTING : {
						// For lightning the request's index carries the location it was made for.
						UserLocation loc = (UserLocation) rq.getIndex();
						lightning.Update(loc, obj);
						mHandler.sendEmptyMessage(REFRESH_LIGHTING);
					}
						break;
					}
                break;
            case FetchRequest.IMGRESPONSE:

                // Set by onPause; image replies that arrive while paused are discarded and their
                // bitmaps are not used.
                if (!mStopDrawImage) {
                    // a loop frame arrived
                    if (rq.getContext() == FetchRequest.CONTEXT_MAP_LOOPADD) {
                        // The frame number is the request's index. Its context is still
                        // CONTEXT_MAP_LOOPADD here, so the switch below ignores it;
                        // loopShowOneFrame changes the context and calls back in to draw it.
                        mLoopImagesMap.put((Integer) rq.getIndex(), (Bitmap) obj);
                        LOGD("fetch success show on frame : " + rq.getIndex());
                        if (!mLoopingPaused) {
                            loopShowOneFrame((Integer) rq.getIndex());
                        }

                        // When every requested frame has arrived (for example 10 of 10), the
                        // replay thread starts once and the progress bar hides.
                        if (mLoopImagesMap.size() == mLoopRequestsMap.size()) {
                            if (mLoopThread == null) {
                                mLoopThread = new LoopThread();
                            }
                            mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
                        }
                    }

                    WeatherOverlay overlay;
                    OverlayInfo oi;
                    Message msg;
                    switch (rq.getContext()) {
					case FetchRequest.CONTEXT_FORECAST :
						oi = mOverlaysInfo[FORECAST_OVERLAY_INDEX];
						overlay = makeWeatherOverlay((Bitmap) obj,
								oi.index.getOverNavPoint(), oi.index
										.getImageScaleDown());
						// null means the bitmap was missing or scaling ran out of memory; the
						// previous overlay then stays.
						if (overlay != null) {
							msg = new Message();
							msg.obj = overlay;
							msg.what = REFRESH_IMAGE_OVERLAY;
							msg.arg1 = FORECAST_OVERLAY_INDEX;
							mHandler.sendMessage(msg);
						}

						break;

					case FetchRequest.CONTEXT_RADAR :
                        oi = mOverlaysInfo[RADAR_OVERLAY_INDEX];
                        overlay = makeWeatherOverlay((Bitmap) obj, oi.index.getOverNavPoint(),oi.index.getImageScaleDown());
                        if (overlay != null) {
                            Log.d(TAG, "[[onFetchSuccess]] overlay != null, refresh the radar overlay image");
                            msg = new Message();
                            msg.obj = overlay;
                            msg.what = REFRESH_IMAGE_OVERLAY;
                            msg.arg1 = RADAR_OVERLAY_INDEX;
                            mHandler.sendMessage(msg);
                        }
                        break;
					case FetchRequest.CONTEXT_CLOUD :
                        oi = mOverlaysInfo[CLOUD_OVERLAY_INDEX];
                        overlay = makeWeatherOverlay((Bitmap) obj, oi.index.getOverNavPoint(),oi.index.getImageScaleDown());
                        if (overlay != null) {
                            msg = new Message();
                            msg.obj = overlay;
                            msg.what = REFRESH_IMAGE_OVERLAY;
                            msg.arg1 = CLOUD_OVERLAY_INDEX;
                            mHandler.sendMessage(msg);
                        }
                        break;
                        case FetchRequest.CONTEXT_NWS:
                            oi = mOverlaysInfo[NWS_OVERLAY_INDEX];
                            overlay = makeWeatherOverlay((Bitmap) obj, oi.index.getOverNavPoint(),oi.index.getImageScaleDown());
                            if (overlay != null) {
                                msg = new Message();
                                msg.obj = overlay;
                                msg.what = REFRESH_IMAGE_OVERLAY;
                                msg.arg1 = NWS_OVERLAY_INDEX;
                                mHandler.sendMessage(msg);
                            }
                        break;
                        case FetchRequest.CONTEXT_HURRICANE:
                        oi = mOverlaysInfo[HURRICANE_OVERLAY_INDEX];
                        overlay = makeWeatherOverlay((Bitmap) obj, oi.index.getOverNavPoint(),oi.index.getImageScaleDown());
                        if (overlay != null) {
                            msg = new Message();
                            msg.obj = overlay;
                            msg.what = REFRESH_IMAGE_OVERLAY;
                            msg.arg1 = HURRICANE_OVERLAY_INDEX;
                            mHandler.sendMessage(msg);
                        }
                        break;
                    }
                }
                break;

            case FetchRequest.STREAM_RESPONSE:

                switch (rq.getContext()) {
                // storm cell points
                case FetchRequest.CONTEXT_STORM:
                    // Markers are redrawn only when the new data covers the location the request
                    // was made for.
                    stormCell.updateInfo((String) obj, (UserLocation) rq.getIndex());
                    if (stormCell.containLocation((UserLocation) rq.getIndex())) {
                        mHandler.sendEmptyMessage(REFRESH_STORM);
                    }
                    break;
                // storm cell detail
                case FetchRequest.CONTEXT_STORM_INFO:
                    // If the detail cannot be parsed, the dialog keeps its "wait" text.
                    String value = StormCell.parsedDetailInfo((String) obj);
                    if (value != null) {
                        ((StormCell.StormCellInfo) rq.getIndex()).detailInfo = value;

                        Message tempMs = new Message();
                        tempMs.obj = rq.getIndex();
                        tempMs.what = REFRESH_MAP_TAP_INFO;
                        mHandler.sendMessage(tempMs);
                    }
                    break;
                }

                break;
            }
        }
    }

    /**
     * Scales a fetched bitmap into a WeatherOverlay anchored at navPoint with the current alpha.
     * It returns null for a null bitmap or on OutOfMemoryError.
     */
    private WeatherOverlay makeWeatherOverlay(Bitmap bitmap, GeoPoint navPoint, int scaledown) {
        // The source bitmap is recycled right away unless it is still needed by the loop.
        WeatherOverlay overlay = null;
        if (bitmap != null) {
            try {
                int scale;
                // 0 selects weatherLayerScaleDown. Any other value is used as is, so a 256x256
                // bitmap with scale 2 becomes 512x512.
                if (scaledown == 0) {
                    scale = weatherLayerScaleDown;
                } else {
                    scale = scaledown;
                }

                Bitmap resizedBitmap =
                    Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight()
                        * scale, true);
                resizedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                // Outside a loop the source bitmap is recycled at once. During a loop it stays in
                // mLoopImagesMap to be shown again.
                if (!mLooping) {
                    bitmap.recycle();
                    bitmap = null;
                }
                overlay =
                    new WeatherOverlay(new BitmapDrawable(resizedBitmap), navPoint,
                        overlayAlpha);
            } catch (java.lang.OutOfMemoryError ex) {
                Log.d(TAG, "Out of memory error : " + ex.getMessage());
            }
        }

        return overlay;
    }

    /**
     * Turns an index XML reply into a layer's list of frame names, shows the first one and fetches
     * that layer's image. Any failure, such as an empty slot, is only logged.
     */
    private void generateOverlayIndices(Object obj, int type) {

        try {
            ArrayList<String> indices = new ArrayList<String>();
            Document doc = (Document) obj;
            NodeList nl = doc.getDocumentElement().getElementsByTagName("radarfile");
            // at most 48 frames
            if (type == RADAR_OVERLAY_INDEX || type == CLOUD_OVERLAY_INDEX) {
                // Radar and cloud keep document order, capped at Config.MAX_OVERLAY_TIME_STAMP
                // entries.
                for (int index = 0; index < nl.getLength() && index < Config.MAX_OVERLAY_TIME_STAMP; index++) {
                    String attr = ((Element) nl.item(index)).getAttribute("name");
                    indices.add(attr);
                }
            } else if (type == FORECAST_OVERLAY_INDEX) {
                // Forecast reads from the end backwards. With elements n0..n4 and a cap of 3, the
                // list is [n4, n3, n2]. Any other type gets an empty list.
                for (int index = nl.getLength() - 1; index >= 0 && indices.size() < Config.MAX_OVERLAY_TIME_STAMP; index--) {
                    String attr = ((Element) nl.item(index)).getAttribute("name");
                    indices.add(attr);
                }
            }

            OverlayInfo oi = mOverlaysInfo[type];

            oi.index.setIndexList(indices);

            if (indices.size() > 0) {
                Message msg = new Message();
                msg.what = SET_TIMESTAMP;
                msg.obj = indices.get(0);
                mHandler.sendMessage(msg);
            }

            // The image request arrives back in onFetchSuccess under this layer's context.
            mOverlaysInfo[type].index.getOverlayImage(getContextByOverlayIndex(type), null);
        } catch (Exception e) {
            Log.d(TAG, " error for load overlay info : " + type + " MSG : " + e.getMessage());
        }
    }

    /**
     * Starts a loop for the first enabled image layer (radar, then cloud, then forecast) and
     * requests every frame. If already looping, it cancels instead. The chosen layer's slot must
     * already hold an index.
     */
    private void playLoop() {
        if (mMapOverlaysOn[RADAR_OVERLAY_INDEX]
                               || mMapOverlaysOn[CLOUD_OVERLAY_INDEX] ||
                               mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
            if (!mLooping) {
                mLooping = true;

                OverlayInfo oi = null;
                if (mMapOverlaysOn[RADAR_OVERLAY_INDEX]) {
                    oi = mOverlaysInfo[RADAR_OVERLAY_INDEX];
                    mCurrentLoopOverlay = RADAR_OVERLAY_INDEX;
                } else if (mMapOverlaysOn[CLOUD_OVERLAY_INDEX]) {
                    oi = mOverlaysInfo[CLOUD_OVERLAY_INDEX];
                    mCurrentLoopOverlay = CLOUD_OVERLAY_INDEX;
                } else if (mMapOverlaysOn[FORECAST_OVERLAY_INDEX]) {
                    oi = mOverlaysInfo[FORECAST_OVERLAY_INDEX];
                    mCurrentLoopOverlay = FORECAST_OVERLAY_INDEX;
                }
                mHandler.sendEmptyMessage(START_PROGRESSBAR);
                // Frame URLs come from the layer's index. Each request is stored under its frame
                // number before it starts, so mLoopRequestsMap.size() is the frame count.
                ArrayList<String> urls = oi.index.loopUrls();

                if (mCurrentLoopOverlay !=  FORECAST_OVERLAY_INDEX) {
                    for (int index = 0; index < urls.size(); index++) {
                        FetchRequest rq =
                            new FetchRequest(urls.get(index),
                                FetchRequest.IMGRESPONSE, FetchRequest.CONTEXT_MAP_LOOPADD,
                                index, this);

                        mLoopRequestsMap.put(index, rq);
                        startRequest(rq);
                    }
                }
                // forecast frames are requested in reverse order
                if (mCurrentLoopOverlay ==  FORECAST_OVERLAY_INDEX) {
                    // Forecast URLs are keyed in reverse. With 3 URLs, url 2 gets frame 0, url 1
                    // frame 1 and url 0 frame 2.
                    for (int index = urls.size() -1; index >= 0; index--) {
                        FetchRequest rq =
                            new FetchRequest(urls.get(index),
                                FetchRequest.IMGRESPONSE, FetchRequest.CONTEXT_MAP_LOOPADD,
                                urls.size() - 1 - index, this);
                        mLoopRequestsMap.put(urls.size() - 1 - index, rq);
                        startRequest(rq);
                    }
                }
            } else {
                cancelLoop(true);
            }

        }
    }

    /**
     * Restacks the markers, plus lightning when that layer is on, so they sit at the top before
     * the map is redrawn.
     */
    private void clearMapOverlayer() {
        LOGD("---- clear current overlayter image -----");
        overlays.remove(mapMarkers);
        overlays.remove(mapSelectMarker);
        overlays.add(mapMarkers);
        overlays.add(mapSelectMarker);

        if (lightningMarkers != null && mMapOverlaysOn[LIGHT_OVERLAY_INDEX]) {
            overlays.remove(lightningMarkers);
            overlays.add(lightningMarkers);
        }

        postRefreshOverlay();
    }

    /**
     * Stops fetching, then joins the loop thread before the frame bitmaps are recycled, so the
     * thread cannot show a recycled frame. It then resets the pause state and the play icon.
     */
    private void cancelLoop(boolean refresh) {
        mASyncTask.cancel(true);
        mLooping = false;
        if (mLoopThread != null) {
            // teardown returns null, which clears the field.
            mLoopThread = mLoopThread.teardown();
        }
        if (refresh) {
            mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
        }
        // Clearing the request map ends the thread's frame loop, since it iterates up to that
        // map's size.
        mLoopRequestsMap.clear();
        for (int index = 0; index < mLoopImagesMap.size(); index++) {
            Bitmap bt = mLoopImagesMap.valueAt(index);
            if (bt != null && !bt.isRecycled()) {
                bt.recycle();
                bt = null;
            }
        }

        mLoopImagesMap.clear();
        mHandler.sendEmptyMessage(HIDE_PROGRESSBAR);
        mPlayButton.setImageResource(getResources().getIdentifier("play", "drawable",
            getPackageName()));
        mLoopingPaused = false;
    }

    /**
     * Shows one stored frame: it picks the frame's timestamp, posts it, then feeds the bitmap back
     * through onFetchSuccess under the layer's own context. LoopThread calls it off the UI thread,
     * so all view changes go through mHandler.
     */
    private void loopShowOneFrame(int index) {

        FetchRequest rq = mLoopRequestsMap.get(index);
        // Switching away from CONTEXT_MAP_LOOPADD makes onFetchSuccess treat the bitmap as a
        // normal image for this layer.
        rq.changeContext(getContextByOverlayIndex(mCurrentLoopOverlay));

        String time = null;
        // Radar and cloud frames map to their index list in reverse. With 4 frames, frame 0 uses
        // entry 3.
        int timeIndex = mLoopRequestsMap.size() - index - 1;
        switch (mCurrentLoopOverlay) {
        case RADAR_OVERLAY_INDEX: {
            if (mOverlaysInfo[RADAR_OVERLAY_INDEX].index.getIndexList().size() > timeIndex) {
                time = mOverlaysInfo[RADAR_OVERLAY_INDEX].index.getIndexList().get(timeIndex);
            }
            break;
        }
        case CLOUD_OVERLAY_INDEX: {
            if (mOverlaysInfo[CLOUD_OVERLAY_INDEX].index.getIndexList().size() > timeIndex) {
                time = mOverlaysInfo[CLOUD_OVERLAY_INDEX].index.getIndexList().get(timeIndex);
            }
            break;
        }
        case FORECAST_OVERLAY_INDEX : {
            // Forecast frames were already keyed in reverse by playLoop, so the frame number is
            // used directly.
            if (mOverlaysInfo[FORECAST_OVERLAY_INDEX].index.getIndexList().size() > index) {
                time = mOverlaysInfo[FORECAST_OVERLAY_INDEX].index.getIndexList().get(index);
            }
            break;
        }
        }

        // A frame with no matching timestamp is not shown at all.
        if (time != null) {
            Message msg = new Message();
            msg.what = SET_TIMESTAMP;
            msg.obj = time;
            mHandler.sendMessage(msg);

            onFetchSuccess(rq, mLoopImagesMap.get(index));
        }
    }

    /**
     * Returns from ChooseLocationActivity. The map position is kept even when no usable data comes
     * back; a location is added only when the lat, lon and label extras are all present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGD("[[onActivityResult]] entry into");
        mUsingActivityResult = true;
        if (data != null && data.getExtras() != null) {
            if (data.getExtras().getString("lat") != null && data.getExtras().getString("lon") != null
                    && data.getExtras().getString("label") != null) {
				LOGD("[[onActivityResult]] there is effecive lat-lon, loc = "
						+ data.getStringExtra("label") + " lat = "
						+ data.getStringExtra("lat") + " lon = "
						+ data.getStringExtra("lon"));
				addLocationToMainView(data.getExtras().getString("label"), data
						.getExtras().getString("lat"), data.getExtras()
						.getString("lon"));
            }
        }
    }

    /**
     * Logs only when DEBUG is true, which it is not, so these calls print nothing.
     */
    private static final void LOGD(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }

    /**
     * Stores the icon and posts MAP_SHOW_ITEM_TAP so the dialog is shown on the UI thread. It
     * returns true even when info is null.
     */
    @Override
	public boolean onStormCellTap(StormCell.StormCellInfo info, Drawable icon) {
        if (info != null) {
            mStormCellTitleIcon = icon;
            Message msg = new Message();
            msg.what = MAP_SHOW_ITEM_TAP;
            msg.obj = info;
            mHandler.sendMessage(msg);
        }
        return true;
    }

    public void addLocationToMainView(String local, String lat, String lon) {
    	
    }

    public void setUserLocations(List<UserLocation> aLocations) {
    	locations = aLocations;
    }

    
	@Override
    public boolean onOverlayTouch(UserLocation location, GeoPoint point) {
      return false; 
    }

    /**
     * Maps a layer index to the fetch context its replies carry; an unknown index gives 0.
     */
    private int getContextByOverlayIndex(int index) {
        int context;
        switch (index) {
        case RADAR_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_RADAR;
            break;
        case CLOUD_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_CLOUD;
            break;
        case FORECAST_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_FORECAST;
            break;
        case NWS_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_NWS;
            break;
        case STORM_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_STORM;
            break;
        case LIGHT_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_LIGHTING;
            break;
        case HURRICANE_OVERLAY_INDEX:
            context = FetchRequest.CONTEXT_HURRICANE;
            break;
        default:
            context = 0;
            break;
        }
        return context;
    }

    /**
     * Response type of a layer's first request: XML for most layers, an image for NWS and a stream
     * for storm cells; an unknown index gives 0.
     */
    private int getRequestTitleTypeByOverlayIndex(int index) {
        int type;
        switch (index) {
        case RADAR_OVERLAY_INDEX:
        case CLOUD_OVERLAY_INDEX:
        case FORECAST_OVERLAY_INDEX:
        case LIGHT_OVERLAY_INDEX:
        case HURRICANE_OVERLAY_INDEX:
            type = FetchRequest.XMLRESPONSE;
            break;
        case NWS_OVERLAY_INDEX:
            type = FetchRequest.IMGRESPONSE;
            break;
        case STORM_OVERLAY_INDEX:
            type = FetchRequest.STREAM_RESPONSE;
            break;
        default:
            type = 0;
            break;
        }
        return type;
    }

    /**
     * Replaced as a whole by onOverlaySelectConfirm. Any array assigned here must cover every
     * index up to LIGHT_OVERLAY_INDEX, since sendOverlayRefreshRequest reads those slots.
     */
    private boolean[] mMapOverlaysOn = new boolean[OVERLAY_END+1];

	private TextView mMapShowInfo;

    /**
     * True between onPause and onResume, while image replies are discarded.
     */
    private boolean mStopDrawImage;


	private View mMapSettingsBt;

    /**
     * Created in onFetchSuccess once all frames have arrived, and set back to null by teardown.
     */
    private LoopThread mLoopThread = null;

    private MapSelectDialog mMapSelectDialog;
    /**
     * Replays the stored frames in order, over and over, until teardown. It starts itself in its
     * constructor.
     */
    private class LoopThread extends Thread {

        /**
         * volatile, because teardown writes it on the UI thread while run reads it on this thread.
         */
        private volatile boolean runnable = false;

        public LoopThread() {
            runnable = true;
            LOGD(" loop thread starting. . .");
            start();
        }

        public LoopThread teardown() {
            runnable = false;
            // Clearing the pause first lets run leave its one-second wait loop, so the join below
            // can finish.
            mLoopingPaused = false;
            LOGD(" loop thread pausing. . .");
            boolean retry = true;
            // join is retried after an interrupt, so teardown returns only once the thread has
            // ended.
            while (retry) {
                try {
                    join();
                    retry = false;
                } catch (InterruptedException e) {
                    LOGD(" loop thread theardown interrupted");
                }
            }
            mLoopThread = null;
            LOGD(" loop thread stopped");
            return null;
        }

        @Override
        public void run() {
            int index = 0;

            try {
                while (runnable) {
                    for (index = 0; index < mLoopRequestsMap.size(); index++) {

                        LOGD("Loop thread show one frame : " + index);
                        loopShowOneFrame(index);

                        // While paused the thread stays on the current frame, checking once a
                        // second.
                        while (mLoopingPaused) {
                            Thread.sleep(1000);
                        }

                        // hold the last frame longer
                        int delay = index == (mLoopImagesMap.size() - 1) ? 60 : 10;
                        // Each step sleeps 50 ms and checks runnable. The last frame is held 60
                        // steps (3000 ms) and the others 10 steps (500 ms).
                        for (int i = 0; i < delay && runnable; i++) {
                            Thread.sleep(50);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "[[LoopThread]] run : " + e.getMessage());
            }
        }
    }

    private int eventCount = 0;

    private int overlaytype = 0;

    /**
     * Takes the dialog's whole flag array, replacing the current one, then reloads every layer.
     */
    @Override
	public void onOverlaySelectConfirm() {

        mMapOverlaysOn = mMapSelectDialog.getSelectedArray();

        mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
    }

    /**
     * Radar or cloud clears the forecast choice. Forecast and hurricane open their own choosers
     * and return true; every other position returns false.
     */
    @Override
	public boolean onOverlayItemSelect(int position) {
        switch (position) {

        case RADAR_OVERLAY_INDEX:
            mForecastSelectIndex = -1;
            break;
        case CLOUD_OVERLAY_INDEX:
            mForecastSelectIndex = -1;
            break;
        case FORECAST_OVERLAY_INDEX:
            mHandler.sendEmptyMessage(SHOW_FORECAST_SUBLIST);
            return true;

        case HURRICANE_OVERLAY_INDEX:
            mHandler.sendEmptyMessage(SHOW_HURRICANE_TRACKER);
            return true;
        }

        return false;
    }

    /**
     * get the forecast overlay name by index.
     *
     * @param index position in the forecast list
     * @return the name, or null if the index is out of range
     */
    private String getForecastOverlayNameByIndex(int index) {
        String[] overlayList =
            getResources().getStringArray(
                getResources().getIdentifier("forecastlist", "array", getPackageName()));

        String title = null;
        if (index >= 0 && index < overlayList.length) {
            title = overlayList[index];
        }
        return title;
    }

    /**
     * Only radar is switched on; the other flags keep their values.
     */
    private void loadOverlayOnStatus() {
        mMapOverlaysOn[RADAR_OVERLAY_INDEX] = true;
    }

    /**
     * Finds the legend drawable for a layer and orientation. Forecast legends follow
     * mForecastSelectIndex 0..7; anything else, or a missing drawable name, gives 0, and
     * SHOW_LENGEHD then leaves the legend hidden.
     */
    private int getLegendResouces(int overlayIndex, boolean isLandScape) {

        Resources res = getResources();
        String pckg = getPackageName();

        switch (overlayIndex) {
        case RADAR_OVERLAY_INDEX:
            return !isLandScape ? res.getIdentifier("radar_portrait",
                "drawable", pckg) : res.getIdentifier("radar_landscape",
                "drawable", pckg);
        case CLOUD_OVERLAY_INDEX:
            return !isLandScape ? res.getIdentifier("clouds_portrait",
                "drawable", pckg) : res.getIdentifier("clouds_landscape",
                "drawable", pckg);
        case FORECAST_OVERLAY_INDEX:
            switch (mForecastSelectIndex) {
            case 0:
                return !isLandScape ? res.getIdentifier("sky_portrait",
                    "drawable", pckg) : res.getIdentifier("sky_landscape",
                    "drawable", pckg);
            case 1:
                return !isLandScape ? res.getIdentifier("rain_portrait",
                    "drawable", pckg) : res.getIdentifier("rain_landscape",
                    "drawable", pckg);
            case 2:
                return !isLandScape ? res.getIdentifier("snow_portrait",
                    "drawable", pckg) : res.getIdentifier("snow_landscape",
                    "drawable", pckg);
            case 3:
                return !isLandScape ? res.getIdentifier("ice_portrait",
                    "drawable", pckg) : res.getIdentifier("ice_landscape",
                    "drawable", pckg);
            case 4:
                return !isLandScape ? res.getIdentifier("temp_portrait",
                    "drawable", pckg) : res.getIdentifier("temp_landscape",
                    "drawable", pckg);
            case 5:
                return !isLandScape ? res
                    .getIdentifier("feelslike_portrait", "drawable",
                        pckg) : res.getIdentifier("feelslike_landscape",
                    "drawable", pckg);
            case 6:
                return !isLandScape ? res.getIdentifier(
                    "humidity_portrait", "drawable", pckg) : res
                    .getIdentifier("humidity_landscape", "drawable",
                        pckg);
            case 7:
                return !isLandScape ? res.getIdentifier("wind_portrait",
                    "drawable", pckg) : res.getIdentifier("wind_landscape",
                    "drawable", pckg);
            }
        }
        return 0;
    }

    private void dumpOverlayOns() {
    }

    /**
     * Positions 0, 1 and 2 give alphas 50, 100 and 190. Any other position throws inside the try
     * and leaves overlayAlpha unchanged.
     */
    private void setOverlayAlphaIndex(int position) {
        try {
            int[] alphas = new int[] { 50, 100, 190 };
            overlayAlpha = alphas[position];
        } catch (Exception ignored) {
        }
    }

    /**
     * Get location from the response.
     */
	private UserLocation parseSearchLocation(FetchRequest req, Object obj) {
		UserLocation uLoc = null;
		if (req != null && obj != null) {
			try {
				Document doc = (Document) obj;
				// The city comes from the first "match" element. Parse errors fall through to the
				// fallback below.
				NodeList nl = doc.getElementsByTagName("match");

				if (nl != null && nl.getLength() > 0) {
					String city = ((Element) nl.item(0)).getAttribute("city");
					if (city != null) {
						uLoc = new UserLocation(city, req.getBody()
								.get("lat"), req.getBody().get("lon"));
					}
				}
			} catch (Exception e) {
			}
		}

		// Without a city, the location is named "Quick Glance" and uses the coordinates from the
		// request body.
		if (uLoc == null) {
			uLoc = new UserLocation("Quick Glance", req.getBody().get(
					"lat"), req.getBody().get("lon"));
		}

		return uLoc;
	}

	/**
	 * Does nothing while a loop is running; use pauseAnimation or the play button to control a
	 * running loop.
	 */
	public void playAnimation() {
		if (!mLooping) {
			playLoop();
		}
	}

	/**
	 * Only sets the flag. LoopThread holds its current frame, and the play button toggles the flag
	 * back.
	 */
	public void pauseAnimation() {
		mLoopingPaused = true;
	}
	
	public boolean isAnimated() {
		return mLooping;
	}
	
	public void setSelectedLocation(UserLocation loc) {
		this.selectedLocation = loc;
	}
	
	public void setCenterToSelectedLocation() {
		// Converts decimal degrees to microdegrees, so "47.5" becomes 47500000; the int cast
		// truncates any finer part. selectedLocation must be set and its lat and lon must be
		// numeric.
		GeoPoint gp = new GeoPoint((int)(Double.parseDouble(selectedLocation.lat) * 1000000), (int)(Double.parseDouble(selectedLocation.lon) * 1000000));
		Log.d("MapWeatherActivity","setCenterToSelectedLocation");
		mc.setCenter(gp);
	}
	
	/**
	 * Registers for location updates and asks for one fix. The next locationChanged selects that
	 * fix, centers on it and unregisters.
	 */
	public void setSelectedLocationToCurrent() {
		CurrentLocationService cls = CurrentLocationService.getInstance(this);
		pendingLocation = true;
		cls.setLocationChangedListener(this);
		cls.getCurrentLocation();
	}

	public void refreshOverlays() {
		mHandler.sendEmptyMessage(REFRESH_OVERLAYS);
	}


	/**
	 * Only sets the flag; it takes effect on the next refresh.
	 */
	public void showRadar(boolean bIsOn) {
		mMapOverlaysOn[RADAR_OVERLAY_INDEX] = bIsOn;
	}
	
	
	@Override
	public void locationChanged(String locationName, String lat, String lon) {
		// Every update is kept as mCurrentLocation. Only a pending request also changes the
		// selection and the map center.
		mCurrentLocation = new UserLocation(locationName,lat,lon);
		if (pendingLocation) {
			pendingLocation=false;
			setSelectedLocation(mCurrentLocation);
			CurrentLocationService.getInstance(this).setLocationChangedListener(null);
			setCenterToSelectedLocation();
		}
	}
	
    /**
     * Lists the NWS alerts for the map center captured when the adapter is built. Rows are
     * disabled, so they can't be selected.
     */
    private class AlertFlagListAdapter extends BaseAdapter {
		private ArrayList<NWS.AlertItem> alertItemList;

		public AlertFlagListAdapter() {
			UserLocation loc = mCurrentMapCenterLocation;
			if (loc != null) {
				alertItemList = nws.getAlertFlagItem(loc);
			}
		}

		@Override
		public int getCount() {
			return alertItemList != null ? alertItemList.size() : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// A recycled row is reused; a new one is inflated only when none is given.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater
						.from(MapWeatherActivity.this);
				view = inflater.inflate(getResources().getIdentifier(
						"alertflag_item", "layout", getPackageName()), parent,
						false);
			}

			ImageView icon = (ImageView) view.findViewById(getResources()
					.getIdentifier("icon", "id", getPackageName()));
			TextView text = (TextView) view.findViewById(getResources()
					.getIdentifier("text", "id", getPackageName()));

			NWS.AlertItem ai = alertItemList.get(position);
			// Adding 0xFF000000 sets the alpha byte to opaque for a 24-bit colour, so 0xFF0000
			// becomes 0xFFFF0000, opaque red.
			icon.setBackgroundColor(ai.color + 0xFF000000);
			text.setText(ai.text);

			return view;
		}
	}

}
