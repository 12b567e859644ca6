/*
 * Shows weather radar as an HTML page loaded into a WebView, built by filling placeholders in a
 * query template taken from an XML node. setup must run first: it reads location, radius, zoom and
 * type from the node, finds the activity's zoom controls and loads the first page. For non-image
 * types, gestures and zoom buttons change mLat, mLng or mZoom and reload the page, while for
 * "image" the loaded picture is resized in place by JavaScript. For "animated" radar, each
 * finished page schedules the next frame on a Timer whose task hands fetchPage back to the
 * Handler; scroll pans are debounced on a second Timer the same way.
 */
package com.garrivan.localnews41.weather;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomControls;

import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Node;

public class RadarView extends WebView implements GestureDetector.OnGestureListener {
	/**
	 * Turns a zoom change into a new image width (120 px per zoom step) and scroll offset (60 px
	 * per step), applied through a JavaScript URL posted via mHandler; prevZoom_ and zoom_ must be
	 * set beforehand.
	 */
	class InnerJS {
		float prevZoom_;
		float zoom_;

		public void report(int currentWidth, int currentX, int currentY) {
			final int newWidth = (int) (currentWidth + (zoom_ - prevZoom_) * 120F);
			final int newX = (int) (currentX + (zoom_ - prevZoom_) * 60F);
			final int newY = (int) (currentY + (zoom_ - prevZoom_) * 60F);
			Runnable r = new Runnable() {
				public void run() {
					loadUrl(String.format(
							"javascript:(function(){document.getElementsByTagName('IMG')[0].style.width = '%d';window.scrollTo(%d,%d)})()",
							newWidth, newX, newY));
				}
			};
			mHandler.post(r);
		}
	};

	private static final int IMAGE_HEIGHT = 500;
	private static final int IMAGE_WIDTH = 500;

	private LSNActivity mActivity;
	private String mQueryTemplate;
	private float mRadius; // distance from center to edge
	private float mZoom;
	private float mLat;
	private float mLng;
	private String mType;
	/**
	 * Frame count read from the query's num parameter; zero means a single non-animated page.
	 */
	private int mFrameCount;
	/**
	 * Frame index requested by the next fetchPage; it counts down and wraps to mFrameCount - 1.
	 */
	private int mFrameNbr;
	/**
	 * Read from the query's delay parameter and multiplied by 10 to give milliseconds between
	 * frames.
	 */
	private int mFrameDelay;
	/**
	 * When the current frame's load began, so the wait for the next frame can subtract load time.
	 */
	private Date mFrameDate;
	private Timer mFrameTimer;
	private TimerTask mFrameTimerTask;
	private Timer mPanTimer;
	private TimerTask mPanTimerTask;
	private float mPanStartX;
	private float mPanStartY;
	private float mPanEndX;
	private float mPanEndY;
	private ZoomControls mZoomControls;
	private float mMaxRadius = 72F;
	/**
	 * Zoom level before a tap zoom-in, or 0 when no tap zoom is pending.
	 */
	private float mTapZoomInitialVal;
	private final Handler mHandler = new Handler();
	private final InnerJS mJSI = new InnerJS();
	private GestureDetector mGestureScanner;
	/**
	 * Maps each whole zoom level from 2 to 10 to the fraction of mMaxRadius shown; e.g. zoom 5
	 * with the default 72 gives radius 18.
	 */
	private final Map<Integer, Float> mRadarRangeSteps = new HashMap<Integer, Float>();

	public RadarView(Context context) {
		super(context);
		commonInit(context);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit(context);
	}

	private void commonInit(final Context context) {
		mPanTimer = new Timer();
		mRadarRangeSteps.put(2, 1F);
		mRadarRangeSteps.put(3, 0.5F);
		mRadarRangeSteps.put(4, 0.333333333F);
		mRadarRangeSteps.put(5, 0.25F);
		mRadarRangeSteps.put(6, 0.2083333333F);
		mRadarRangeSteps.put(7, 0.1666666667F);
		mRadarRangeSteps.put(8, 0.138888888889F);
		mRadarRangeSteps.put(9, 0.1111111111F);
		mRadarRangeSteps.put(10, 0.08333333333F);
		mGestureScanner = new GestureDetector(this);
		setBackgroundColor(Color.TRANSPARENT);
		// JavaScript is needed for the javascript: URLs used to resize and scroll the image.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			private ProgressDialog mDialog;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog appears only when not animating, so frame reloads do not
				// flash it; the null check keeps a second start from opening another.
				if (mFrameCount == 0)
					if (mDialog == null) {
						mDialog = new ProgressDialog(context);
						mDialog.setMessage(context.getString(R.string.loading));
						mDialog.show();
					}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mDialog != null) {
					// Any exception from dismiss is ignored so that the reference is still
					// cleared.
					try {
						mDialog.dismiss();
					} catch (Exception e) {
					}
					mDialog = null;
				}

				super.onPageFinished(view, url);
				if (mFrameCount > 0) {
					long delay;

					// fetchPage has already counted mFrameNbr down, so mFrameCount - 1 here means
					// the sequence just wrapped (or the first page loaded) and a 1500 ms pause
					// follows; other frames wait mFrameDelay * 10 ms, e.g. 500 ms for delay=50.
					if (mFrameNbr != mFrameCount - 1)
						delay = mFrameDelay * 10;
					else
						// last frame
						delay = 1500;

					// Time already spent since mFrameDate is subtracted, e.g. 500 ms wanted and
					// 300 ms taken leaves 200 ms; a load that took longer gets 10 ms.
					long endTime = new Date().getTime();
					if (endTime - mFrameDate.getTime() < delay)
						delay = delay - (endTime - mFrameDate.getTime());
					else
						// now
						delay = 10;

					// Cancelling the old task and timer keeps only one frame timer alive; a fresh
					// Timer is made because a cancelled one cannot schedule again.
					if (mFrameTimerTask != null)
						mFrameTimerTask.cancel();
					if (mFrameTimer != null)
						mFrameTimer.cancel();
					mFrameTimerTask = new TimerTask() {
						@Override
						public void run() {
							// The Timer thread posts fetchPage to mHandler so the WebView is
							// driven from the handler's thread.
							Runnable r = new Runnable() {
								public void run() {
									fetchPage();
								}
							};
							mHandler.post(r);
						}
					};
					mFrameTimer = new Timer();
					mFrameTimer.schedule(mFrameTimerTask, delay);
				}
			}
		});
	}

	public boolean onTouchEvent(MotionEvent me) {
		Log.d("RadarView", "onTouchEvent()");
		// The "image" type keeps WebView's own touch handling; other types route touches through
		// the gesture detector. mType is set in setup, which must run before touches arrive.
		return mType.equals("image") ? super.onTouchEvent(me) : mGestureScanner.onTouchEvent(me);
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.
	 * MotionEvent )
	 */
	public boolean onDown(MotionEvent e) {
		Log.d("RadarView", "-DOWN-");
		// Raw screen coordinates are stored as the pan origin; returning true lets the detector
		// keep receiving the gesture's later events.
		mPanStartX = e.getRawX();
		mPanStartY = e.getRawY();
		return true;
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.
	 * MotionEvent, android.view.MotionEvent, float, float)
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d("RadarView", "-FLING-");
		return true;
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onLongPress(android.view
	 * .MotionEvent)
	 */
	public void onLongPress(MotionEvent e) {
		Log.d("RadarView", "-LONG PRESS-");
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view
	 * .MotionEvent, android.view.MotionEvent, float, float)
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.d("RadarView", "-SCROLL-");
		if (mType.equals("image")) {
			return false;
		} else {
			// Only the latest end point of a drag is kept; any earlier pending pan task is dropped
			// below.
			mPanEndX = e2.getRawX();
			mPanEndY = e2.getRawY();

			if (mPanTimerTask != null)
				/*
				 * pan only if no pan event for 500ms.
				 */
				mPanTimerTask.cancel();

			mPanTimerTask = new TimerTask() {
				@Override
				public void run() {
					Runnable r = new Runnable() {
						public void run() {
							// Pixel offsets are scaled by 2.5 / IMAGE_WIDTH; e.g. dragging 200 px
							// left gives an x value of 200 * 2.5 / 500 = 1.0, and dragging down
							// gives a positive y value.
							gesturePanUrl((mPanStartX - mPanEndX) * 2.5F / IMAGE_WIDTH, (mPanEndY - mPanStartY)
									* 2.5F / IMAGE_WIDTH);
						}
					};
					mHandler.post(r);
				}
			};
			mPanTimer.schedule(mPanTimerTask, 500);

			return true;
		}
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android
	 * .view.MotionEvent)
	 */
	public void onShowPress(MotionEvent e) {
		Log.d("RadarView", "-SHOW PRESS-");
	}

	/*
	 * (non-Java doc)
	 * 
	 * @see
	 * android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view
	 * .MotionEvent)
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("RadarView", "-SINGLE TAP UP-");
		if (mType.equals("image"))
			tapZoomImage();
		else
			tapZoomUrl();
		return true;
	}

	/**
	 * Picks the first zoom from 2 to 10 whose radius (its fraction of mMaxRadius, less 1) falls
	 * below mRadius, otherwise 10; e.g. max 72 and radius 30: zoom 2 gives 71, zoom 3 gives 35,
	 * zoom 4 gives 23, so 4 is returned. The initial 4 is always overwritten because the loop body
	 * runs.
	 */
	private float calcZoomFromRadius() {
		float zoom = 4F;
		for (int z = 2; z < 11; z++) {
			Float mult = mRadarRangeSteps.get(z);
			zoom = z;
			if (mult != null) {
				float radarZoomRadius = mult * mMaxRadius - 1F;
				if (radarZoomRadius < mRadius)
					break;
			}
		}

		return zoom;
	}

	/**
	 * Builds the page from current state and loads it against the site's base URL; during
	 * animation it also stamps the load time and steps the frame index down, wrapping below 0 to
	 * mFrameCount - 1.
	 */
	public void fetchPage() {
		String htmlStr = makeURL();
		loadDataWithBaseURL(LocalWireless.getInstance().getBaseURL(mActivity.getSiteDomain()), htmlStr, "text/html",
				"latin-1", null);

		if (mFrameCount > 0) {
			mFrameDate = new Date();
			mFrameNbr--;
			if (mFrameNbr < 0)
				mFrameNbr = mFrameCount - 1;
		}
	}

	private void gesturePanUrl(float xDistance, float yDistance) {
		/*
		 * fairly tough to accurately translate a screen pan into a decent GPS
		 * movement.
		 */
		double screenInNauticalMiles = (mMaxRadius * Math.pow(0.8F, mZoom - 2F)) / 1.2F;
		mLat += (yDistance * screenInNauticalMiles) / 60F;
		mLng += (xDistance * screenInNauticalMiles) / 60F;
		fetchPage();
	}

	/**
	 * Button zooms move one whole step in the multiplier's direction (1.5 in, 0.5 out) and cancel
	 * any pending tap-zoom return.
	 */
	private void gestureZoomImage(float zoomMult) {
		mTapZoomInitialVal = 0;
		zoomImageAdjust((zoomMult > 1.0F ? 1F : -1F));
	}

	private void gestureZoomUrl(float zoomMult) {
		mTapZoomInitialVal = 0;
		zoomUrlAdjust((zoomMult > 1.0F ? 1F : -1F));
	}

	/**
	 * Returns the integer after "&name=" in the query template, read up to the next "&"; e.g.
	 * "...&num=4&delay=50&" gives 4 for num. It yields 0 if the key is absent, sits at index 0 or
	 * has no following "&", and parseInt throws on non-digits.
	 */
	private int getQueryParamValue(String param) {
		int result = 0;
		param = "&" + param + "=";
		int pos = mQueryTemplate.indexOf(param);
		if (pos > 0) {
			String substr = mQueryTemplate.substring(pos + param.length());
			pos = substr.indexOf("&");
			if (pos > 0) {
				substr = substr.substring(0, pos);
				result = Integer.parseInt(substr);
			}
		}

		return result;
	}

	private String makeURL() {
		String query = mQueryTemplate;
		// The radius comes from the step table for the whole zoom level, truncated to a whole
		// number; levels outside the table use a third of mMaxRadius.
		Float rangeMult = mRadarRangeSteps.get((int) mZoom);
		Float radius;
		if (rangeMult == null)
			radius = (float) (int) ((mMaxRadius * 24F) / 72F);
		else
			radius = (float) (int) (mMaxRadius * rangeMult);

		// Each %name% placeholder is replaced as a regex, so every occurrence is substituted.
		query = query.replaceAll("\\%type\\%", mType);
		query = query.replaceAll("\\%width\\%", Integer.toString(IMAGE_WIDTH));
		query = query.replaceAll("\\%height\\%", Integer.toString(IMAGE_HEIGHT));
		query = query.replaceAll("\\%radius\\%", Float.toString(radius));
		query = query.replaceAll("\\%zoom\\%", Float.toString(mZoom));
		query = query.replaceAll("\\%lat\\%", Float.toString(mLat));
		query = query.replaceAll("\\%lng\\%", Float.toString(mLng));
		// For an animated sequence the template's four-frame request is rewritten to fetch the
		// single frame mFrameNbr.
		if (mType.equals("animated") && mFrameCount > 0)
			query = query.replaceAll("&frame=0", "&frame=" + Integer.toString(mFrameNbr)).replaceAll("&num=4",
					"&num=1").replaceAll("&skip=4", "&skip=1");

		return LocalWireless.getInstance().getHTMLBodyFor(query, Gravity.CENTER, "black");
	}

	public void setup(LSNActivity activity, Node node) {
		mActivity = activity;
		mQueryTemplate = node.valueOf("desc");
		mType = node.valueOf("@type");
		if (mType.length() <= 0)
			mType = "image";
		String param = node.valueOf("@lat");
		mLat = param.length() > 0 ? Float.parseFloat(param) : 0F;
		param = node.valueOf("@lng");
		mLng = param.length() > 0 ? Float.parseFloat(param) : 0F;
		param = node.valueOf("@radius");
		mRadius = param.length() > 0 ? Float.parseFloat(param) : 72F;
		param = node.valueOf("@zoom");
		mZoom = param.length() > 0 ? Float.parseFloat(param) : 4F;
		param = node.valueOf("@maxradius");
		if (param.length() > 0) {
			mMaxRadius = Float.parseFloat(param);
			mZoom = calcZoomFromRadius();
		}
		if (mType.equals("image")) {
			mZoom = 2F;
		} else if (mType.equals("animated")) {
			mFrameCount = getQueryParamValue("num");
			mFrameNbr = mFrameCount;
			mFrameDelay = getQueryParamValue("delay");
		}

		mZoomControls = (ZoomControls) activity.findViewById(R.id.zoomcontrols);
		updateZoomControls();
		mZoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mType.equals("image"))
					gestureZoomImage(1.5F);
				else
					gestureZoomUrl(1.5F);
			}
		});
		mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mType.equals("image"))
					gestureZoomImage(0.5F);
				else
					gestureZoomUrl(0.5F);
			}
		});

		fetchPage();

		activity.setupAdBanners(node);
	}

	/**
	 * Changing the type does not reload the page.
	 */
	public void setType(String type) {
		this.mType = type;
	}

	/**
	 * Only the controls are refreshed; the new zoom shows on the next fetch.
	 */
	public void setZoom(float zoom) {
		this.mZoom = zoom;

		updateZoomControls();
	}

	/**
	 * mTapZoomInitialVal works as a flag because zoom never drops below 2; e.g. from 4 a tap goes
	 * to 7 and the next adds 4 - 7 = -3. Near the top the clamp applies: 9 goes to 10, then back
	 * to 9.
	 */
	private void tapZoomImage() {
		/*
		 * 1st tap zooms in by 3 steps, the next tap returns to the initial zoom
		 */
		if (mTapZoomInitialVal > 0) {
			zoomImageAdjust(mTapZoomInitialVal - mZoom);
			mTapZoomInitialVal = 0;
		} else {
			mTapZoomInitialVal = mZoom;
			zoomImageAdjust(+3F);
		}
	}

	/**
	 * Same toggle as tapZoomImage, but a level change reloads the page.
	 */
	private void tapZoomUrl() {
		/*
		 * 1st tap zooms in by 3 steps, the next tap returns to the initial zoom
		 */
		if (mTapZoomInitialVal > 0) {
			zoomUrlAdjust(mTapZoomInitialVal - mZoom);
			mTapZoomInitialVal = 0;
		} else {
			mTapZoomInitialVal = mZoom;
			zoomUrlAdjust(+3F);
		}
	}

	/**
	 * Stops the animation timer; the pan timer is cancelled when the view leaves the window.
	 */
	public void teardown() {
		if (mFrameTimer != null) {
			mFrameTimer.cancel();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mPanTimer.cancel();
	}

	private void updateZoomControls() {
		mZoomControls.setIsZoomInEnabled(mZoom < 10F);
		mZoomControls.setIsZoomOutEnabled(mZoom > 2F);
	}

	/**
	 * Clamps zoom to 2..10 and changes the page only when the whole zoom level changes; e.g. 2 to
	 * 5 widens the image by 360 px and scrolls 180 px on both axes, with |0 truncating to integers
	 * in JavaScript.
	 */
	public void zoomImageAdjust(float zoomAdj) {
		float prevZoom = mZoom;
		mZoom += zoomAdj;
		mZoom = mZoom > 10F ? 10F : mZoom;
		mZoom = mZoom < 2F ? 2F : mZoom;
		if ((int) prevZoom != (int) mZoom) {
			Log.d("ZoomImageAdjust", String.format("doing adj of %f. prev is %f, zoom is %f", zoomAdj, prevZoom,
					mZoom));
			/*
			 * the already loaded image is resized in the page, starting from
			 * its current width and scroll position
			 */
			float widthAdj = (mZoom - prevZoom) * 120F;
			float posAdj = (mZoom - prevZoom) * 60F;
			loadUrl("javascript:(function(){" +
					"var img=document.getElementsByTagName('IMG')[0];" +
					"img.style.width=''+((img.width+(" + Float.toString(widthAdj) + "))|0);" +
					"window.scrollTo(" +
					"(window.scrollX+(" + Float.toString(posAdj) + "))|0" +
					",(window.scrollY+(" + Float.toString(posAdj) + "))|0" +
					")" +
					"})()");

		}
		mZoomControls.setIsZoomInEnabled(mZoom < 10F);
		mZoomControls.setIsZoomOutEnabled(mZoom > 2F);
	}

	/**
	 * Clamps zoom to 2..10 and refetches only when the whole level changes, so the page is rebuilt
	 * with the new zoom and radius.
	 */
	private void zoomUrlAdjust(float zoomAdj) {
		float prevZoom = mZoom;
		mZoom += zoomAdj;
		mZoom = mZoom > 10F ? 10F : mZoom;
		mZoom = mZoom < 2F ? 2F : mZoom;
		updateZoomControls();
		if ((int) prevZoom != (int) mZoom)
			fetchPage();
	}
}
