/*
 * Draws each registered EquipmentOverlayView as a rectangle sized from its equipment's real width
 * and height in meters, centred on its projected point. Nothing is drawn below zoom level 10, and
 * rectangles lying wholly outside the map view are skipped. Views are keyed by a Long id in a map
 * guarded by synchronizing on that map. draw iterates over a snapshot copy, so adds and removes
 * from other threads never disturb an iteration in progress.
 */
package com.ellanex.fieldnet.android.app.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EquipmentOverlay extends Overlay {
    private static final int DETAIL_ZOOM_LEVEL = 10;

    private final Map<Long, EquipmentOverlayView> overlays = new HashMap<Long, EquipmentOverlayView>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        // Below zoom 10 only the base overlay drawing from super.draw runs.
        if (mapView.getZoomLevel() < DETAIL_ZOOM_LEVEL) {
            return;
        }
        for (EquipmentOverlayView mapOverlay : getViews()) {
            Projection projection = mapView.getProjection();

            // Width and Height in "Pixels" of Equipment
            int w = EquipmentOverlay.metersToRadius((float) mapOverlay.getEquipment().getWidth(),
                    mapView, mapOverlay.getEquipment().getLatitude());
            int h = EquipmentOverlay.metersToRadius((float) mapOverlay.getEquipment().getHeight(),
                    mapView, mapOverlay.getEquipment().getLatitude());

            Point pt = new Point();
            projection.toPixels(mapOverlay.getPoint(), pt);

            // The rectangle is centred on the projected point, so half the width and height extend
            // on each side.
            float leftX = pt.x - (w / 2.0f);
            float topY = pt.y - (h / 2.0f);
            float rightX = pt.x + (w / 2.0f);
            float bottomY = pt.y + (h / 2.0f);

            // Only rectangles fully outside the view are skipped; a partial overlap is still
            // drawn.
            if (rightX < 0 || leftX > mapView.getWidth() || bottomY < 0
                    || topY > mapView.getHeight()) {
                continue;
            }

            // Translating lets the view draw in local coordinates from 0,0 to w,h, and restore
            // undoes the translation before the next view is drawn.
            canvas.save();
            canvas.translate(leftX, topY);
            // This conversion uses the equator scale and is not divided by the latitude's cosine,
            // unlike w and h.
            mapOverlay.getView().setBorderWidth((int)  projection.metersToEquatorPixels(35.0f)); //35 meter border
            mapOverlay.getView().onDraw(canvas, new RectF(0f, 0f, w, h));
            canvas.restore();
        }
    }

    /**
     * Returns a snapshot copy of the current Equipment overlay views.
     */
    public Collection<EquipmentOverlayView> getViews() {
        synchronized (overlays) {
            // Returning a copy lets callers iterate without holding the lock.
            return new ArrayList<EquipmentOverlayView>(overlays.values());
        }
    }

    public void addView(Long eid, EquipmentOverlayView mapOverlay) {
        synchronized (overlays) {
            // A second put with the same id replaces the earlier view.
            overlays.put(eid, mapOverlay);
        }
    }

    public EquipmentOverlayView getView(Long eid) {
        synchronized (overlays) {
            return overlays.get(eid);
        }
    }

    public void removeView(Long eid) {
        synchronized (overlays) {
            overlays.remove(eid);
        }
    }

    public void clear() {
        synchronized (overlays) {
            overlays.clear();
        }
    }

    /**
     * Scales equator pixels by 1/cos(latitude) for Mercator stretching, so at 60 degrees, where
     * cos is 0.5, 100 pixels becomes 200. The result is truncated to int.
     */
    public static int metersToRadius(float meters, MapView map, double latitude) {
        return (int) (map.getProjection().metersToEquatorPixels(meters) * (1 / Math.cos(Math
                .toRadians(latitude))));
    }
}
