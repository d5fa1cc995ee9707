/*
 * A map overlay that keeps annotations keyed by id, guarding every access with a lock on the map.
 * draw takes a snapshot of the annotations and calls each one's own draw with the map's projection
 * and context, so where and how each appears is up to the annotation.
 */
package com.ellanex.fieldnet.android.app.map;

import android.graphics.Canvas;

import com.pelsarix.android.map.Annotation;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ZoneOverLay extends Overlay {
	
	/**
	 * Ids are unique keys: adding under an existing id replaces the earlier annotation.
	 */
	private final Map<Long, Annotation> overlays = new HashMap<Long, Annotation>();
	
	public void addAnnotation(Long id, Annotation annotation) {
		synchronized(overlays) {
			overlays.put(id, annotation);
		}
	}
	
	public Annotation getAnnotation(Long id) {
		synchronized(overlays) {
			return overlays.get(id);
		}
	}
	
	public Collection<Annotation> getAnnotations() {
		synchronized(overlays) {
			// A copy is returned so callers, draw included, iterate without holding the lock while
			// other threads add or remove entries.
			return new ArrayList<Annotation>(overlays.values());
		}
	}
	
	public void removeAnnotation(Long id) {
		synchronized(overlays) {
			overlays.remove(id);
		}
	}
	
	public void clear() {
		synchronized(overlays) {
			overlays.clear();
		}
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The HashMap gives no iteration order, so annotations that overlap have no fixed stacking
		// order.
		super.draw(canvas, mapView, shadow);
		for (Annotation overlay : getAnnotations()) {
			overlay.draw(canvas, mapView.getProjection(), mapView.getContext());
		}
	}
	
}
