/*
 * Stores gauges for an equipment in SQLite across three tables: one row per gauge, plus colour
 * bands and markers that point back to it through gauge_id. Writes build ContentValues with the
 * private values helpers and store each child's list index in the order column, so read can
 * rebuild the lists in the same sequence by sorting on it. create and update write a gauge and its
 * children inside one transaction, and update replaces the children by deleting and reinserting
 * them. Each delete overload removes markers and colours before gauges, because its filters find
 * gauge ids in the gauges table.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.GaugeColor;
import com.ellanex.fieldnet.android.model.GaugeMarker;

import java.util.LinkedList;
import java.util.List;

public class GaugeDAO {

	private final String GAUGES_TABLE_NAME = "gauges";
	private final String COLORS_TABLE_NAME = "gauge_colors";
	private final String MARKERS_TABLE_NAME = "gauge_markers";

	public void create(long equipmentId, Gauge gauge, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			ContentValues gaugeValues = values(gauge);
			gaugeValues.put("equipment_id", equipmentId);
			
			// insert returns the new row id, or -1 on failure, and that id is stored on the gauge
			// so the child rows below can carry it as gauge_id; the gauge insert therefore has to
			// come first.
			gauge.setId(database.insert(GAUGES_TABLE_NAME, null, gaugeValues));

			// The loop index becomes the order column: for colours [red, green] the rows get order
			// 0 and 1, and read sorts on that column to restore the list.
			for (int i = 0; i < gauge.getColors().size(); i++) {
				GaugeColor color = gauge.getColors().get(i);
				ContentValues colorValues = values(gauge.getId(), color, i);

				database.insert(COLORS_TABLE_NAME, null, colorValues);
			}

			for (int i = 0; i < gauge.getMarkers().size(); i++) {
				GaugeMarker marker = gauge.getMarkers().get(i);
				ContentValues markerValues = values(gauge.getId(), marker, i);

				database.insert(MARKERS_TABLE_NAME, null, markerValues);
			}
			
			// Without this flag endTransaction rolls back, so an exception in any insert leaves
			// none of this gauge's rows behind.
			database.setTransactionSuccessful();			
		} finally {
			database.endTransaction();
		}
	}

	public List<Gauge> read(long equipmentId, SQLiteDatabase database) {
		Cursor gaugeCursor = null;
		Cursor markerCursor = null;
		Cursor colorCursor = null;

		try {
			// The getters below read columns by position in this projection: 0 _id, 1 title, 2
			// value, 3 min, 4 max.
			gaugeCursor = database.query(GAUGES_TABLE_NAME, new String[] {
					"_id", "title",
					"value", "min",
					"max" },
					"equipment_id = ?",
					new String[] { String.valueOf(equipmentId) }, null, null,
					null);

			LinkedList<Gauge> gauges = new LinkedList<Gauge>();

			while (gaugeCursor.moveToNext()) {
				Gauge gauge = new Gauge();

				gauge.setId(gaugeCursor.getLong(0));
				gauge.setTitle(gaugeCursor.getString(1));
				gauge.setValue(gaugeCursor.getDouble(2));
				gauge.setMin(gaugeCursor.getDouble(3));
				gauge.setMax(gaugeCursor.getDouble(4));
		
				// One colour query and one marker query run for each gauge; ordering by the quoted
				// order column (order is an SQL keyword) returns the rows in the sequence create
				// or update wrote them.
				colorCursor = database
						.query(COLORS_TABLE_NAME,
								new String[] { "color",
										"min",
										"max" },
								"gauge_id = ?",
								new String[] { String.valueOf(gauge.getId()) },
								null, null, "\"order\"");

				while (colorCursor.moveToNext()) {
					GaugeColor color = new GaugeColor(
							colorCursor.getString(0), colorCursor
									.getDouble(1), colorCursor
									.getDouble(2));
					gauge.getColors().add(color);
				}
				
				// Closed here because the variable is reused for the next gauge.
				colorCursor.close();

				markerCursor = database.query(MARKERS_TABLE_NAME, new String[] {
						"\"value\"",
						"label",
						"fill_color",
						"stroke_color" },
						"gauge_id = ?",
						new String[] { String.valueOf(gauge.getId()) }, null, null, "\"order\"");

				while (markerCursor.moveToNext()) {
					GaugeMarker marker = new GaugeMarker(
							markerCursor.getDouble(0),
							markerCursor.getString(1),
							markerCursor.getString(2),
							markerCursor.getString(3));
					gauge.getMarkers().add(marker);
				}
				
				markerCursor.close();

				gauges.add(gauge);
			}

			return gauges;

		} finally {
			// Runs on a normal return and on an exception; the isClosed checks skip cursors the
			// loop has already closed and close any that an exception left open.
			if (markerCursor != null && !markerCursor.isClosed()) {
				markerCursor.close();
			}
			if (colorCursor != null && !colorCursor.isClosed()) {
				colorCursor.close();
			}
			if (gaugeCursor != null && !gaugeCursor.isClosed()) {
				gaugeCursor.close();
			}
		}
	}

	public void update(Gauge gauge, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// Only title, value, min and max change; equipment_id keeps its value from create,
			// since values(gauge) leaves it out.
			database.update(GAUGES_TABLE_NAME, values(gauge),
					"_id = ?",
					new String[] { String.valueOf(gauge.getId()) });

			// Children are deleted and rewritten rather than updated in place, so a shorter colour
			// or marker list leaves no stale rows and the order values restart at 0.
			database.delete(COLORS_TABLE_NAME,
					"gauge_id = ?",
					new String[] { String.valueOf(gauge.getId()) });

			for (int i = 0; i < gauge.getColors().size(); i++) {
				GaugeColor color = gauge.getColors().get(i);
				ContentValues values = values(gauge.getId(), color, i);

				database.insert(COLORS_TABLE_NAME, null, values);
			}

			database.delete(MARKERS_TABLE_NAME,
					"gauge_id = ?",
					new String[] { String.valueOf(gauge.getId()) });

			for (int i = 0; i < gauge.getMarkers().size(); i++) {
				GaugeMarker marker = gauge.getMarkers().get(i);
				ContentValues values = values(gauge.getId(), marker, i);

				database.insert(MARKERS_TABLE_NAME, null, values);
			}
			
			database.setTransactionSuccessful();			
		} finally {
			database.endTransaction();
		}
	}

	public void delete(long equipmentId, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// An equipment can have several gauges, so match every one of them
			database.delete(MARKERS_TABLE_NAME, "gauge_id in (select _id from " + GAUGES_TABLE_NAME + " where equipment_id = ?)",
					new String[] { String.valueOf(equipmentId) });
			database.delete(COLORS_TABLE_NAME, "gauge_id in (select _id from " + GAUGES_TABLE_NAME + " where equipment_id = ?)",
					new String[] { String.valueOf(equipmentId) });
			// Gauges go last: the subqueries above find child rows through these gauge rows, and
			// deleting the gauges first would leave the children unmatched.
			database.delete(GAUGES_TABLE_NAME, "equipment_id = ?",
					new String[] { String.valueOf(equipmentId) });
			
			database.setTransactionSuccessful();			
		} finally {
			database.endTransaction();
		}
	}
	
	public void delete(long equipmentId, long id, SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// The scalar subquery yields the gauge id only if the gauge belongs to equipmentId;
			// for a gauge of another equipment it yields NULL, gauge_id = NULL matches nothing,
			// and none of the three deletes removes a row.
			database.delete(MARKERS_TABLE_NAME, "gauge_id = (select _id from " + GAUGES_TABLE_NAME + " where equipment_id = ? and _id = ?)",
					new String[] { String.valueOf(equipmentId), String.valueOf(id) });
			database.delete(COLORS_TABLE_NAME, "gauge_id = (select _id from " + GAUGES_TABLE_NAME + " where equipment_id = ? and _id = ?)",
					new String[] { String.valueOf(equipmentId), String.valueOf(id) });
			database.delete(GAUGES_TABLE_NAME, "equipment_id = ? and _id = ?", 
					new String[] { String.valueOf(equipmentId), String.valueOf(id) });
			
			database.setTransactionSuccessful();			
		} finally {
			database.endTransaction();
		}
	}

	public void delete(SQLiteDatabase database) {
		try {
			database.beginTransaction();
			
			// Child tables are emptied before gauges, in the same order as the other delete
			// methods.
			database.delete(MARKERS_TABLE_NAME, null, null);
			database.delete(COLORS_TABLE_NAME, null, null);
			database.delete(GAUGES_TABLE_NAME, null, null);
			
			database.setTransactionSuccessful();			
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Shared by create and update; it holds no _id or equipment_id, and create adds equipment_id
	 * itself.
	 */
	private ContentValues values(Gauge gauge) {
		ContentValues values = new ContentValues();

		values.put("title", gauge.getTitle());
		values.put("value", gauge.getValue());
		values.put("max", gauge.getMax());
		values.put("min", gauge.getMin());

		return values;
	}

	/**
	 * The column name order is quoted because it is an SQL keyword; read sorts on the same quoted
	 * name.
	 */
	private ContentValues values(long gaugeId, GaugeColor color, int order) {
		ContentValues values = new ContentValues();

		values.put("gauge_id", gaugeId);
		values.put("color", color.getColor());
		values.put("\"order\"", order);
		values.put("max", color.getMax());
		values.put("min", color.getMin());

		return values;
	}

	private ContentValues values(long gaugeId, GaugeMarker marker, int order) {
		ContentValues values = new ContentValues();

		values.put("gauge_id", gaugeId);
		values.put("value",
				marker.getValue());
		values.put("fill_color",
				marker.getFillColor());
		values.put("label", marker.getLabel());
		values.put("\"order\"",
				order);
		values.put("stroke_color",
				marker.getStrokeColor());

		return values;
	}
}
