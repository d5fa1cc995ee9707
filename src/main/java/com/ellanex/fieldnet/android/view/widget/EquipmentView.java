/*
 * Contract for views that render an Equipment model: they are configured from it, draw into a
 * canvas with dirty bounds, and carry a detail level and border width.
 */
package com.ellanex.fieldnet.android.view.widget;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.ellanex.fieldnet.android.model.equipment.Equipment;

public interface EquipmentView {
	public enum EquipmentDetailLevel {
		LIST,
		DETAIL,
		MAP,
	}
	
	public void configureFromEquipment(Equipment equipment);
	public void onDraw(Canvas canvas, RectF dirtyBounds);
	
	public EquipmentDetailLevel getDetailLevel();
	public void setDetailLevel(EquipmentDetailLevel detailLevel);
	
	public void setBorderWidth(int borderWidth);
}
