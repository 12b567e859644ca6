/* Stand-in for Google Maps v1's MapView (the maps add-on is not served by any registry): a renderer without
   map tiles. It keeps a centre and a zoom level, draws its overlays in order over a blank background, pans
   when dragged, offers taps to the overlays (topmost first) and places child views at their GeoPoints.
   Only the members LocalNews calls. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final int mTouchSlop;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private ZoomControls mZoomControls;
	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	/** No tiles are drawn, so the map mode changes nothing. */
	public void setSatellite(boolean on) {
	}

	/** The same ZoomControls on every call, not attached: the caller places it and sets its listeners. */
	public View getZoomControls() {
		if (mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
		}
		return mZoomControls;
	}

	public void displayZoomControls(boolean takeFocus) {
		getZoomControls().setVisibility(VISIBLE);
		if (takeFocus) {
			mZoomControls.requestFocus();
		}
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	void moveTo(GeoPoint center, int zoom) {
		mCenter = center;
		mZoom = zoom;
		requestLayout();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (Overlay overlay : mOverlays.toArray(new Overlay[0])) {
			// Each overlay is drawn once, with shadow false. Google Maps v1 draws every overlay
			// twice: first with shadow true, then again with shadow false.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX;
			float dy = event.getY() - mLastY;
			if (!mDragging && Math.hypot(dx, dy) < mTouchSlop) {
				return true;
			}
			mDragging = true;
			mLastX = event.getX();
			mLastY = event.getY();
			moveTo(mProjection.fromPixels(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy)), mZoom);
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
				for (int i = overlays.length - 1; i >= 0 && !overlays[i].onTap(p, this); i--) {
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// the alignment names which point of the child sits on the GeoPoint (without one: on the map's frame)
			Rect anchor = new Rect(0, 0, getWidth(), getHeight());
			if (lp.point != null) {
				Point p = mProjection.toPixels(lp.point, null);
				anchor.set(p.x, p.y, p.x, p.y);
			}
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(), anchor, frame);
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
