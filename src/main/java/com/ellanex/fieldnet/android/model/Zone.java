/*
 * Holds one zone's equipment id, zone id, name, colour string and optional coordinates. Its status
 * comes only from the colour string: "blue" gives ZONE_ON, "red" gives ZONE_ALERT, and anything
 * else gives ZONE_OFF. getBitmap picks the matching drawable resource from that status.
 */
package com.ellanex.fieldnet.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ellanex.fieldnet.android.R;

public class Zone {
	private long mEquipmentId;
    private long mZoneId;
    private String mName;
    private String mColor;

    /**
     * Boxed Double, so a zone without a position can hold null here.
     */
    private Double mLatitude;
    private Double mLongitude;

    public Zone() {
    }

	public long getEquipmentId() {
		return mEquipmentId;
	}

	public void setEquipmentId(long id) {
		mEquipmentId = id;
	}

    public long getZoneId() {
        return mZoneId;
    }

    public void setZoneId(long id) {
        mZoneId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    /**
     * Decodes a new bitmap from resources on every call, with no caching; the default branch also
     * handles ZONE_OFF.
     */
    public Bitmap getBitmap(Context context) {
    	Bitmap bitmap = null;

    	switch (getZoneStatus()) {
			case ZONE_ON:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zone_on);
				break;
			case ZONE_ALERT:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zone_alert);
				break;
			case ZONE_OFF:
			default:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zone_off);
				break;
		}

    	return bitmap;
    }

	public ZoneStatus getZoneStatus() {
		// Matching is exact and case-sensitive, so null, "Blue" or any colour other than "blue" or
		// "red" gives ZONE_OFF.
		return (getColor() == null) ? ZoneStatus.ZONE_OFF : "blue".equals(getColor()) ? ZoneStatus.ZONE_ON : "red".equals(getColor()) ? ZoneStatus.ZONE_ALERT : ZoneStatus.ZONE_OFF;
	}
}
