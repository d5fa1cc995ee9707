// Plain stand-in for the device's Maps library (com.google.android.maps): no tiles, no network.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	float metersToEquatorPixels(float meters);
}
