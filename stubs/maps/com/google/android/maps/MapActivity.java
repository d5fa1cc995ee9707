// Plain stand-in for the device's Maps library (com.google.android.maps): no tiles, no network.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
