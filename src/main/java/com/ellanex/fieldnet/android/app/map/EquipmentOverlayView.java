/*
 * Pairs an Equipment with the EquipmentView that EquipmentOverlay draws for it. The GeoPoint is
 * computed once in microdegrees and never follows later changes to the equipment. The constructor
 * configures the view from the equipment and sets MAP detail before any drawing happens.
 */
package com.ellanex.fieldnet.android.app.map;

import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.view.widget.EquipmentView;
import com.google.android.maps.GeoPoint;

public class EquipmentOverlayView {
    private final Equipment equipment;
    private final GeoPoint point;
    private final EquipmentView view;

    public EquipmentOverlayView(Equipment equipment, EquipmentView view) {
        this.equipment = equipment;
        this.point = new GeoPoint((int) (equipment.getLatitude() * 1E6), (int) (equipment
                .getLongitude() * 1E6));
        this.view = view;
        this.view.configureFromEquipment(equipment);
        this.view.setDetailLevel(EquipmentView.EquipmentDetailLevel.MAP);
    }

    public Equipment getEquipment() {
        return equipment;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public EquipmentView getView() {
        return view;
    }
}
