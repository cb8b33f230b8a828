/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that is not rebuilt here:
 * a view with no tiles that shows its overlays' markers and its children over a plain background,
 * projecting points linearly from its center and span onto its size. Touches go to the overlays,
 * and a short touch is a tap on the point under it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_SPAN_E6 = 1000;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	GeoPoint center = new GeoPoint(0, 0);
	int latitudeSpanE6 = 180000000;
	int longitudeSpanE6 = 360000000;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint point, Point out) {
			Point result = out != null ? out : new Point();
			result.x = width() / 2 + (int) ((long) (point.getLongitudeE6() - center.getLongitudeE6()) * width() / longitudeSpanE6);
			result.y = height() / 2 - (int) ((long) (point.getLatitudeE6() - center.getLatitudeE6()) * height() / latitudeSpanE6);
			return result;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(center.getLatitudeE6() - (int) ((long) (y - height() / 2) * latitudeSpanE6 / height()),
					center.getLongitudeE6() + (int) ((long) (x - width() / 2) * longitudeSpanE6 / width()));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	void moveTo(GeoPoint newCenter, int latitudeSpan, int longitudeSpan) {
		center = newCenter;
		latitudeSpanE6 = Math.max(MIN_SPAN_E6, latitudeSpan);
		longitudeSpanE6 = Math.max(MIN_SPAN_E6, longitudeSpan);
		requestLayout();
		invalidate();
	}

	private int width() {
		return Math.max(1, getWidth());
	}

	private int height() {
		return Math.max(1, getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = 0;
			int top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point at = projection.toPixels(params.point, null);
				// BOTTOM_CENTER: the middle of the child's bottom edge on the point
				left = at.x - child.getMeasuredWidth() / 2;
				top = at.y - child.getMeasuredHeight();
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		return params instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center, LayoutParams.BOTTOM_CENTER);
	}

	/**
	 * Places a child of the map at a point; MODE_MAP keeps it there as the map moves.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = 81;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
