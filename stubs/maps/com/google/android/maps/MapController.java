// Plain stand-in for the device's Maps library (com.google.android.maps): no tiles, no network.
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	/** Closest zoom at which the spans fit the view; (0,0) gives the closest allowed. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = view.getWidth() > 0 ? view.getWidth() : MapView.TILE, h = view.getHeight() > 0 ? view.getHeight() : MapView.TILE;
		double lat = Math.abs(latSpanE6) / 1E6 / Math.cos(Math.toRadians(view.centre.getLatitudeE6() / 1E6)), lon = Math.abs(lonSpanE6) / 1E6;
		int z = MapView.MAX_ZOOM;
		while (z > 1 && (lon / 360 * MapView.worldPx(z) > w || lat / 360 * MapView.worldPx(z) > h)) {
			z--;
		}
		setZoom(z);
	}

	public void animateTo(GeoPoint point) {
		view.centre = point;
		view.invalidate();
	}

	public void animateTo(GeoPoint point, Runnable then) {
		animateTo(point);
		view.post(then);
	}

	public int setZoom(int zoom) {
		view.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoom));
		view.invalidate();
		return view.zoom;
	}

	public boolean zoomIn() {
		return view.zoom != setZoom(view.zoom + 1);
	}
}
