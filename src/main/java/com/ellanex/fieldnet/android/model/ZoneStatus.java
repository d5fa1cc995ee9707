/*
 * Three zone states that Zone derives from its colour string.
 */
package com.ellanex.fieldnet.android.model;

public enum ZoneStatus {
    ZONE_OFF, ZONE_ON, ZONE_ALERT
}
