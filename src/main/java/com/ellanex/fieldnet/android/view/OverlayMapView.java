/*
 * A MapView that detects zoom changes while redrawing. After each dispatchDraw it compares
 * getZoomLevel() with the last level drawn and fires a zoom event when they differ. oldZoomLevel
 * starts at -1, so the first draw always fires an event.
 */
package com.ellanex.fieldnet.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ellanex.fieldnet.android.event.OverlayMapViewZoomListener;
import com.google.android.maps.MapView;

public class OverlayMapView extends MapView {
	
	private int oldZoomLevel = -1;
	private OverlayMapViewZoomListener listener = null;
	
	public OverlayMapView(final Context context, final AttributeSet attributes){
		super(context, attributes);
	}
	
	public OverlayMapView(final Context context, final AttributeSet attributes, final int defStyle){
		super(context, attributes, defStyle);
	}
	
	public OverlayMapView(final Context context, final String apiKey){
		super(context, apiKey);
	}
	
	public void setZoomListener(final OverlayMapViewZoomListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		int zoom = getZoomLevel();
		if(zoom != oldZoomLevel)
			fireZoomEvent();
		oldZoomLevel = zoom;
	}
	
	/**
	 * Prints a line to standard output and passes the current zoom level to the listener, if one
	 * is set.
	 */
	protected void fireZoomEvent(){
		System.out.println("Zooming!!");
		if(listener != null){
			listener.zoomEvent(getZoomLevel());
		}
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		System.out.println("Zooming!! - onSizeChanged");
	    super.onSizeChanged(w, h, oldw, oldh);
	}
}
