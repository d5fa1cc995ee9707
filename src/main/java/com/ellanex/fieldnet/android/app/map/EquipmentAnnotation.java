/*
 * Wraps an Equipment as a tappable map annotation placed at the equipment's latitude and longitude
 * in microdegrees. Title and subtitle are read from whichever equipment is current. A tap posts an
 * EQUIPMENT_ANNOTATION_CLICKED notification carrying that equipment through the shared
 * NotificationCenter. updateFromEquipment swaps in new equipment and moves the point.
 */
package com.ellanex.fieldnet.android.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelsarix.android.map.Annotation;
import com.pelsarix.android.os.Notification;
import com.pelsarix.android.os.NotificationCenter;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.google.android.maps.GeoPoint;

public class EquipmentAnnotation extends Annotation {
    public static final String EQUIPMENT_ANNOTATION_CLICKED = "EQUIPMENT_ANNOTATION_CLICKED";

    private final Drawable icon;
    private Equipment equipment;

    public EquipmentAnnotation(Drawable icon, Equipment equipment, Bitmap defaultMarker) {
        // Degrees are scaled by 1E6 and truncated toward zero, so a latitude of 41.5 becomes
        // 41500000.
        super(new GeoPoint(
                (int) (equipment.getLatitude() * 1E6), (int) (equipment.getLongitude() * 1E6)),
                defaultMarker);
        this.icon = icon;
        this.equipment = equipment;
    }
    
    public Equipment getEquipment() {
        return equipment;
    }
    
    public String getTitle() {
        return equipment.getTitle();
    }
    
    public String getSubtitle() {
        return equipment.getSubtitle();
    }
    
    public Drawable getIcon() {
        return icon;
    }

    public boolean canTap() {
        return true;
    }
    
    public void onTap(Context context) {
        // Observers of this name receive the equipment held at tap time, which may be one swapped
        // in by updateFromEquipment.
        NotificationCenter.getInstance().postNotification(new com.pelsarix.android.os.Notification(EQUIPMENT_ANNOTATION_CLICKED, equipment));
    }

	public void updateFromEquipment(Equipment updateEquipment) {
		this.equipment = updateEquipment;
		
        // The point is recomputed from the new equipment so the marker follows it; the icon is
        // left unchanged.
        setPoint(new GeoPoint(
                (int) (equipment.getLatitude() * 1E6), (int) (equipment.getLongitude() * 1E6)));
	}

	public boolean getVisibility() {
		return true;
	}
}
