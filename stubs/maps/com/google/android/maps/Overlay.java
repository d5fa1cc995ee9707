// Plain stand-in for the device's Maps library (com.google.android.maps): no tiles, no network.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
