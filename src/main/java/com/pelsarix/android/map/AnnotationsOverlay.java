/*
 * Map overlay that keeps keyed annotations, draws them each frame and manages one open popup. A
 * tap is first checked against the open popup, then against the bounds each annotation recorded in
 * its last draw, which selects or switches the popup; a tap elsewhere closes it. When the
 * selection is equipment with a DripControll, its zone annotations in each ZoneOverLay are shown
 * and the map pans and zooms toward it. The previous controller's zones are hidden first.
 */
package com.pelsarix.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ellanex.fieldnet.android.app.map.EquipmentAnnotation;
import com.ellanex.fieldnet.android.app.map.ZoneAnnotation;
import com.ellanex.fieldnet.android.app.map.ZoneOverLay;
import com.ellanex.fieldnet.android.model.Zone;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationsOverlay extends Overlay {
	
	/**
	 * Guarded by its own monitor; readers take copies, so the draw and tap loops iterate without
	 * holding the lock.
	 */
	private final Map<Long, Annotation> overlays = new HashMap<Long, Annotation>();
	private final AnnotationPopup popup;
	/**
	 * The annotation whose popup is shown, or null when none is open.
	 */
	private Annotation popupAnnotation;
	/**
	 * The controller whose zones are shown, kept so they can be hidden when the selection changes.
	 */
	private Annotation dripAnnotation;
	GeoPoint geoPoint;

	public AnnotationsOverlay(Context context) {
		super();
		popup = new AnnotationPopup(context);
	}

	public void addAnnotation(Long key, Annotation annotation) {
		synchronized (overlays) {
			overlays.put(key, annotation);
		}
	}

	public Annotation getAnnotation(Long key) {
		synchronized (overlays) {
			return overlays.get(key);
		}
	}

	public Collection<Annotation> getAnnotations() {
		synchronized (overlays) {
			return new ArrayList<Annotation>(overlays.values());
		}
	}

	public void removeAnnotation(Long key) {
		Annotation removed;
		synchronized (overlays) {
			removed = overlays.remove(key);
		}
		// Only identity with the open popup matters; removing any other key leaves the popup open.
		if (removed != null && removed == popupAnnotation) {
			popupAnnotation = null;
			popup.clear();
		}
	}

	public void clear() {
		synchronized (overlays) {
			overlays.clear();
		}
		popupAnnotation = null;
		popup.clear();
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow) {

		// call the parent function
		super.draw(canvas, mapView, shadow);

		// draw all of the annotations
		for (Annotation annotation : getAnnotations()) {
			// Annotations are drawn before the popup, so their bounds are fresh and the popup
			// paints on top of them.
			annotation.draw(canvas, mapView.getProjection(), mapView.getContext());
		}

		// draw the popup if present
		if (popupAnnotation != null) {

			// get the point on the screen
			Point screenPoint = new Point();
			mapView.getProjection().toPixels(popupAnnotation.getPoint(), screenPoint);

			// draw the popup view onto the map
			popup.drawPopup(popupAnnotation, canvas, screenPoint, mapView.getContext());
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {

		// remember the last tapped location
		this.geoPoint = geoPoint;
		
		// get the point on the screen
		Point screenPoint = new Point();
		mapView.getProjection().toPixels(geoPoint, screenPoint);

		// check to see if a popup was tapped and if so, then invoke it
		if (popupAnnotation != null && popup.getBounds() != null && popup.getBounds().contains(screenPoint.x, screenPoint.y)) {
			mapView.invalidate();
			popupAnnotation.onTap(mapView.getContext());
			return true;
		} else {
			for (Annotation annotation : getAnnotations()) {
				// A hidden annotation keeps the bounds of its last visible draw, so it is skipped.
				if (annotation.getVisibility() && annotation.getBounds() != null && annotation.getBounds().contains(screenPoint.x, screenPoint.y)) {
					// A tap on the marker that already owns the popup falls through to later
					// annotations. If none matches, the step after the loop closes the popup.
					if (popupAnnotation == null || popupAnnotation != annotation) {
						popup.clear();
						if (popupAnnotation == null) {							
							popupAnnotation = annotation;
							clearDripZones(mapView);
							updateZoneOverLays(mapView, true);
						}else {
							// clear previous drip zones
							clearDripZones(mapView);
							// show the new drip zones
							popupAnnotation = annotation;
							updateZoneOverLays(mapView, true);
						}
						mapView.invalidate();
						return true;
					}
				}
			}
			// The tap is consumed only when a popup was closed, so an empty-map tap with nothing
			// open stays available to other overlays.
			if (popupAnnotation != null) {
				popupAnnotation = null;
				popup.clear();
				mapView.invalidate();
				return true;
			}
		}
		return false;
	}
	private void updateZoneOverLays(MapView mapView, boolean zonesVisibility) {
		
		if (popupAnnotation instanceof EquipmentAnnotation) {				
			EquipmentAnnotation equipAnnotation = (EquipmentAnnotation)popupAnnotation;
			if (equipAnnotation.getEquipment() instanceof DripControll){						
				// get the drip controller
				dripAnnotation = popupAnnotation;
				DripControll dripControll = (DripControll)equipAnnotation.getEquipment();
				
				// show the zone overlays
				displayZoneOverLays(mapView, dripControll, zonesVisibility);
				
				// zoom to the zones by gradually zooming in
				zoomToZones(mapView, dripControll);		
			}
		}
	}

	private void zoomToZones(final MapView mapView, DripControll dripControll) {
		final MapController mapController = mapView.getController();
		
		// animate to the point
		GeoPoint geoPoint = new GeoPoint((int)(dripControll.getLatitude() * 1E6), (int)(dripControll.getLongitude() * 1E6));
		mapController.animateTo(geoPoint, new Runnable() {// after animation completed									
			public void run() {				
				// zoom to animate 
				int currentZoomLevel = mapView.getZoomLevel();
				long delay = 0;
				// One zoomIn is posted for each level below 17, spaced 350 ms apart; from level 14
				// this schedules three steps, at 0, 350 and 700 ms.
				while (currentZoomLevel++ < 17){
					mapView.getHandler().postDelayed(new Runnable() {						
						@Override
						public void run() {
							mapController.zoomIn();							
						}
					}, delay);
					delay += 350;
				}
			}
		});				
	}

	private void clearDripZones(MapView mapView) {				
		if (dripAnnotation != null){
			// These casts rely on dripAnnotation being set only to an EquipmentAnnotation that
			// holds a DripControll.
			EquipmentAnnotation equipAnnotation = (EquipmentAnnotation)dripAnnotation;
			DripControll dripControll = (DripControll)equipAnnotation.getEquipment();
			
			// hide the zone overlays
			displayZoneOverLays(mapView, dripControll, false);
			dripAnnotation = null;
		}		
	}
	
	private void displayZoneOverLays(MapView mapView, DripControll dripControll, boolean isShown) {
		List<Overlay> overLays = mapView.getOverlays();
		for (Overlay overlay : overLays){				
			if (overlay instanceof ZoneOverLay){						
				if (dripControll.getZones() != null) {
					for (Zone zone : dripControll.getZones()){
						ZoneOverLay zoneOverLay = (ZoneOverLay)(overlay);
						// Each zone id is looked up in every ZoneOverLay on the map, and the cast
						// expects each result to be a ZoneAnnotation.
						ZoneAnnotation zoneAnnotation = (ZoneAnnotation)zoneOverLay.getAnnotation(zone.getZoneId());
						zoneAnnotation.setVisibility(isShown);													
					}	
				}
			}	
		}
	}
	
}
