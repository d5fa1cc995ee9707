// Plain stand-in for the device's Maps library (com.google.android.maps): no tiles, no network.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Web-Mercator over a plain background; the world is 256*2^(zoom-1) px wide. */
public class MapView extends FrameLayout {
	static final int TILE = 256, MAX_ZOOM = 21;
	GeoPoint centre = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private float downX, downY;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			double w = worldPx(zoom);
			out.x = (int) Math.round(x(in, w) - x(centre, w) + getWidth() / 2.0);
			out.y = (int) Math.round(y(in, w) - y(centre, w) + getHeight() / 2.0);
			return out;
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldPx(zoom) / 40075016.0);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	public MapView(Context context, String apiKey) {
		// The API key is ignored here, whereas the library's MapView uses it to load map tiles.
		this(context, null, 0);
	}

	static double worldPx(int zoom) {
		return TILE * Math.pow(2, zoom - 1);
	}

	private static double x(GeoPoint p, double w) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * w;
	}

	private static double y(GeoPoint p, double w) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * w;
	}

	GeoPoint fromPixels(int px, int py) {
		double w = worldPx(zoom), wx = px - getWidth() / 2.0 + x(centre, w), wy = py - getHeight() / 2.0 + y(centre, w);
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / w))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / w * 360 - 180) * 1E6));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** No zoom buttons in the stand-in. */
	public void setBuiltInZoomControls(boolean on) {}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Fills a single plain colour where the library's MapView draws map or satellite tiles.
		canvas.drawColor(satellite ? 0xFF34452F : 0xFFEAE6DC);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return false;
		}
		// Only taps are recognised here; a drag does not pan the map as it does in the library's
		// MapView.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			performClick();
		}
		return true;
	}

	/** Taps the overlays, top-most first, at the last touch point. */
	@Override
	public boolean performClick() {
		super.performClick();
		GeoPoint p = fromPixels((int) downX, (int) downY);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				break;
			}
		}
		return true;
	}
}
