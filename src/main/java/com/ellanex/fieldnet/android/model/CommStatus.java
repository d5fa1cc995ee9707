/*
 * Lists four colour values for a communication status, with no behaviour attached.
 */
package com.ellanex.fieldnet.android.model;

public enum CommStatus {
	GREEN, RED, YELLOW, GRAY;
}
