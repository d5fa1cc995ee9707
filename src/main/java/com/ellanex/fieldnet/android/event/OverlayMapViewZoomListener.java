package com.ellanex.fieldnet.android.event;

/**
 * Event listener which listens for changes in the map zoom level.
 *
 */
public interface OverlayMapViewZoomListener
{
	/**
	 * Receives the map zoom level as an int each time it changes.
	 */
	void zoomEvent(int zoom);
}
