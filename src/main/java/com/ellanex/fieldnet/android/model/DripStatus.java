/*
 * Lists four colour values for a drip status, with no behaviour attached.
 */
package com.ellanex.fieldnet.android.model;

public enum DripStatus {
	BLUE, RED, ORANGE, GRAY;
}
