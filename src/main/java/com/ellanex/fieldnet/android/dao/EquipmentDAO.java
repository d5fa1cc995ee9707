/*
 * Persists equipment objects in SQLite across three tables: one main row per equipment, plus
 * ordered child rows for its data fields and accessory fields, linked by equipment_id. Writes go
 * through values(), which stores the concrete class name in _type and fills only the column group
 * of the matching subclass. Reads go through load(), which instantiates that class by reflection
 * and reads the same group back; the private read then attaches the child rows. create, update and
 * both deletes each run in one transaction, so the main row and its child rows change together,
 * and update replaces child rows as a whole rather than editing them.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ellanex.fieldnet.android.model.equipment.AccessoryField;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;
import com.ellanex.fieldnet.android.model.equipment.Lateral;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages equipment data in the database.
 */
public class EquipmentDAO {

  /**
   * Main table: one row per equipment, with shared columns plus per-subclass column groups, of
   * which only the group for the row's own class is written.
   */
  public static final String TABLE_NAME = "equipment";
  /**
   * Child table of name/value/uom rows linked by equipment_id, with an "order" column holding each
   * field's list index.
   */
  public static final String DATA_FIELDS_TABLE_NAME = "equipment_data_fields";
  /**
   * Child table of name and boolean value rows linked by equipment_id, ordered the same way as the
   * data fields.
   */
  public static final String ACCESSORY_FIELDS_TABLE_NAME = "equipment_accessory";

  /**
   * Records the equipment data in the database.
   * 
   * @param equipment The equipment to record in the database.
   * @param db The database to update.
   */
  public void create(Equipment equipment, SQLiteDatabase db) {
    // The main insert and both child inserts share one transaction: if any step throws,
    // setTransactionSuccessful is skipped and endTransaction in finally rolls all of them back.
    try {
      db.beginTransaction();
      ContentValues values = values(equipment);
      // values() leaves identifier out, so the key is set only here on insert; update reuses
      // values() and never rewrites it.
      values.put("identifier", equipment.getId());
      db.insert(TABLE_NAME, null, values);
      // Child rows take their order column from each field's list position, starting at 0.
      createDataFields(equipment.getId(), equipment.getDataFields(), db);
      createAccessoryFields(equipment.getId(), equipment.getAccessoryFields(), db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Finds an equipment by its identifier.
   * 
   * @param identifier The identifier of the equipment.
   * @param db The database with the equipment list.
   * @return Returns the equipment with the given identifier or <code>null</code> otherwise.
   */
  public Equipment read(long identifier, SQLiteDatabase db) {
    // Limit "1" caps the query at one row; with no match the list is empty and null is returned,
    // and a row whose class cannot be loaded is skipped, which also gives null.
    List<Equipment> list = read("identifier = ?", new String[] { String.valueOf(identifier) }, "1", db);
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * Finds all equipments in the given group.
   * 
   * @param groupId The group identifier.
   * @param db The database with the equipment list.
   * @return Returns an equipment list.
   */
  public List<Equipment> readByGroup(long groupId, SQLiteDatabase db) {
    // Group membership lives in the equipment_equipment_groups link table; the subquery picks the
    // ids linked to groupId, and the result is sorted by title with no limit.
    return read("identifier in (select equipment_id from equipment_equipment_groups where equipment_group_id = ?)", new String[] {
      String.valueOf(groupId) }, null, db);
  }

  /**
   * Returns a list of all equipment identifiers in the database.
   * 
   * @param db The database with the equipment list.
   * @return Returns the identifier list.
   */
  public List<Long> readIds(SQLiteDatabase db) {
    // Reads only the identifier column, so no objects are built and no child tables are queried;
    // no ORDER BY is given, so the order is whatever the query returns.
    Cursor cursor = null;
    try {
      cursor = db.query(TABLE_NAME, new String[] { "identifier" }, null, null, null, null, null, null);
      List<Long> list = new LinkedList<Long>();
      while (cursor.moveToNext())
        list.add(cursor.getLong(0));
      return list;
    } finally {
      // Closed in finally so the cursor is released even if reading a row throws.
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Returns an equipment list.
   * 
   * @param db The database with the equipment list.
   * @return Returns an equipment list.
   */
  public List<Equipment> read(SQLiteDatabase db) {
    // Null selection and null limit read every row, sorted by title, each with its child fields
    // attached.
    return read(null, null, null, db);
  }

  /**
   * Finds all equipments of the given type.
   * 
   * @param type The type of the equipment.
   * @param db The database with the equipment list.
   * @return Returns an equipment list.
   */
  public List<Equipment> read(String type, SQLiteDatabase db) {
    // _type holds the fully qualified class name written by values(), so type must be in that
    // form, as from getClass().getName(), not a short label.
    return read("_type = ?", new String[] { type }, null, db);
  }

  /**
   * Loads an equipment from a cursor.
   * 
   * @param cursor The cursor.
   * @return Returns an equipment.
   */
  public Equipment load(Cursor cursor) {
    // Expects the cursor to sit on a row that includes all columns, as the private read queries
    // with a null column list. Child fields are not loaded here, and null is returned when the
    // stored class cannot be found or instantiated.
    Equipment equipment;
    try {
      String type = cursor.getString(cursor.getColumnIndex("_type"));
      // Reflection needs a public no-argument constructor on the stored class;
      // ClassNotFoundException, InstantiationException or IllegalAccessException is logged below
      // and becomes a null result.
      equipment = (Equipment) Class.forName(type).newInstance();
      equipment.setId(cursor.getLong(cursor.getColumnIndex("identifier")));
      equipment.setTitle(cursor.getString(cursor.getColumnIndex("title")));
      equipment.setSubtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
      equipment.setDriver(cursor.getString(cursor.getColumnIndex("driver")));
      equipment.setCommStatusDescription(cursor.getString(cursor.getColumnIndex("comm_status_description")));
      equipment.setStatusSummary(cursor.getString(cursor.getColumnIndex("status_summary")));
      // Latitude and longitude are nullable: the isNull check keeps a missing coordinate as null
      // instead of taking whatever getDouble returns for a null column.
      equipment.setLatitude(cursor.isNull(cursor.getColumnIndex("latitude")) ? null : cursor.getDouble(cursor.getColumnIndex("latitude")));
      equipment.setLongitude(cursor.isNull(cursor.getColumnIndex("longitude")) ? null : cursor.getDouble(cursor.getColumnIndex("longitude")));
      equipment.setColor(cursor.getString(cursor.getColumnIndex("color")));
      // The timestamp is stored as epoch milliseconds from Date.getTime(), so a stored 1000
      // becomes a Date one second after the epoch.
      if (cursor.isNull(cursor.getColumnIndex("last_updated_at")))
        equipment.setLastUpdatedAt(null);
      else
        equipment.setLastUpdatedAt(new Date(cursor.getLong(cursor.getColumnIndex("last_updated_at"))));
      // Only the column group matching the runtime class is read; the branches are exclusive, and
      // a class matching none of them keeps just the shared fields.
      if (equipment instanceof Pivot) {
        Pivot pivot = (Pivot) equipment;
        // values() binds booleans as 1 or 0, so 1 maps back to true and other stored values to
        // false.
        pivot.setPartial(cursor.getInt(cursor.getColumnIndex("pivot_partial")) == 1);
        pivot.setPartialEnd(cursor.getDouble(cursor.getColumnIndex("pivot_partial_end")));
        pivot.setPartialStart(cursor.getDouble(cursor.getColumnIndex("pivot_partial_start")));
        pivot.setDirectionDescription(cursor.getString(cursor.getColumnIndex("pivot_direction_description")));
        pivot.setLength(cursor.getDouble(cursor.getColumnIndex("pivot_length")));
        // Position is nullable and guarded like the coordinates; partial start and end, length and
        // trail values are read without a null check.
        pivot.setPosition(cursor.isNull(cursor.getColumnIndex("pivot_position")) ? null : cursor.getDouble(cursor.getColumnIndex("pivot_position")));
        pivot.setPositionUom(cursor.getString(cursor.getColumnIndex("pivot_position_uom")));
        pivot.setServicePosition(cursor.isNull(cursor.getColumnIndex("pivot_service_position")) ? null : cursor.getDouble(cursor
          .getColumnIndex("pivot_service_position")));
        pivot.setServicePositionUom(cursor.getString(cursor.getColumnIndex("pivot_service_position_uom")));
        pivot.setTrailStart(cursor.getDouble(cursor.getColumnIndex("pivot_trail_start")));
        pivot.setTrailStop(cursor.getDouble(cursor.getColumnIndex("pivot_trail_stop")));
        pivot.setPlanId(cursor.isNull(cursor.getColumnIndex("pivot_plan_id")) ? null : cursor.getLong(cursor.getColumnIndex("pivot_plan_id")));
        pivot.setPlanStepValue(cursor.getString(cursor.getColumnIndex("pivot_plan_step_value")));
        pivot.setDepthConversionFactor(cursor.getDouble(cursor.getColumnIndex("pivot_depth_conversion_factor")));
        pivot.setDepthUom(cursor.getString(cursor.getColumnIndex("pivot_depth_uom")));
        pivot.setRate(cursor.isNull(cursor.getColumnIndex("pivot_rate")) ? null : cursor.getDouble(cursor.getColumnIndex("pivot_rate")));
        // Water and repeat-service-stop are three-state: a null column stays null, 1 is true, any
        // other stored number is false.
        pivot.setWater(cursor.isNull(cursor.getColumnIndex("pivot_water")) ? null : cursor.getInt(cursor.getColumnIndex("pivot_water")) == 1);
        pivot.setRepeatServiceStop(cursor.isNull(cursor.getColumnIndex("pivot_repeat_service_stop")) ? null : cursor.getInt(cursor
          .getColumnIndex("pivot_repeat_service_stop")) == 1);
        pivot.setDuration(cursor.isNull(cursor.getColumnIndex("pivot_duration_hours")) ? null : cursor.getDouble(cursor
          .getColumnIndex("pivot_duration_hours")));
        pivot.setDirectionOption(cursor.getString(cursor.getColumnIndex("pivot_direction_option")));
        pivot.setEndGunCount(cursor.getInt(cursor.getColumnIndex("pivot_endgun_count")));
        // The column holds the disabled flag written from getManualAlignmentDisabled, so any
        // positive value means manual alignment is disabled.
        pivot.setManualAlignmentDisabled(cursor.getInt(cursor.getColumnIndex("pivot_manual_alignment")) > 0);
        pivot.setMaLabel(cursor.getString(cursor.getColumnIndex("ma_label")));
        pivot.setMaValue(cursor.getString(cursor.getColumnIndex("ma_value")));
      } else if (equipment instanceof Lateral) {
        Lateral lateral = (Lateral) equipment;
        lateral.setDirectionDescription(cursor.getString(cursor.getColumnIndex("lateral_direction")));
        // Lateral columns mirror the pivot ones under a lateral_ prefix, with the same nullable
        // guards, plus angle and the size fields below.
        lateral.setPosition(cursor.isNull(cursor.getColumnIndex("lateral_position")) ? null : cursor.getDouble(cursor.getColumnIndex("lateral_position")));
        lateral.setPositionUom(cursor.getString(cursor.getColumnIndex("lateral_position_uom")));
        lateral.setServicePosition(cursor.isNull(cursor.getColumnIndex("lateral_service_position")) ? null : cursor.getDouble(cursor
          .getColumnIndex("lateral_service_position")));
        lateral.setServicePositionUom(cursor.getString(cursor.getColumnIndex("lateral_service_position_uom")));
        lateral.setTrailStart(cursor.getDouble(cursor.getColumnIndex("lateral_trail_start")));
        lateral.setTrailStop(cursor.getDouble(cursor.getColumnIndex("lateral_trail_stop")));
        lateral.setAngle(cursor.getDouble(cursor.getColumnIndex("lateral_angle")));
        lateral.setPlanId(cursor.isNull(cursor.getColumnIndex("lateral_plan_id")) ? null : cursor.getLong(cursor.getColumnIndex("lateral_plan_id")));
        lateral.setPlanStepValue(cursor.getString(cursor.getColumnIndex("lateral_plan_step_value")));
        lateral.setDepthConversionFactor(cursor.getDouble(cursor.getColumnIndex("lateral_depth_conversion_factor")));
        lateral.setDepthUom(cursor.getString(cursor.getColumnIndex("lateral_depth_uom")));
        lateral.setRate(cursor.isNull(cursor.getColumnIndex("lateral_rate")) ? null : cursor.getDouble(cursor.getColumnIndex("lateral_rate")));
        lateral.setWater(cursor.isNull(cursor.getColumnIndex("lateral_water")) ? null : cursor.getInt(cursor.getColumnIndex("lateral_water")) == 1);
        lateral.setRepeatServiceStop(cursor.isNull(cursor.getColumnIndex("lateral_repeat_service_stop")) ? null : cursor.getInt(cursor
          .getColumnIndex("lateral_repeat_service_stop")) == 1);
        lateral.setDuration(cursor.isNull(cursor.getColumnIndex("lateral_duration_hours")) ? null : cursor.getDouble(cursor
          .getColumnIndex("lateral_duration_hours")));
        lateral.setDirectionOption(cursor.getString(cursor.getColumnIndex("lateral_direction_option")));

        // Hose stop positions are stored as JSON array text such as [10.0, 20.5]; a null column
        // leaves the lateral's own array as it is.
        if (!cursor.isNull(cursor.getColumnIndex("lateral_hose_stop_positions"))) {
          // A parse failure is logged and swallowed, so the equipment still loads, just without
          // stop positions.
          try {
            JSONArray hosePositions = new JSONArray(cursor.getString(cursor.getColumnIndex("lateral_hose_stop_positions")));

            // Each element is read with getDouble in stored order, so the array comes back with
            // the same length and sequence it was written with.
            double[] positions = new double[hosePositions.length()];
            for (int i = 0; i < hosePositions.length(); i++)
              positions[i] = hosePositions.getDouble(i);
            lateral.setHoseStopPositions(positions);
          } catch (JSONException e) {
            Log.e("EquipmentDAO", "JSON Error pulling hose stop positions from database: " + e.getMessage(), e);
          } catch (Exception e) {
            Log.e("EquipmentDAO", "Error pulling hose stop positions from database: " + e.getMessage(), e);
          }
        }
        // Height and width in meters, and the separate map dimensions, are read without null
        // checks.
        lateral.setHeightMeters(cursor.getDouble(cursor.getColumnIndex("lateral_height")));
        lateral.setWidthMeters(cursor.getDouble(cursor.getColumnIndex("lateral_width")));
        lateral.setMapHeightMeters(cursor.getDouble(cursor.getColumnIndex("lateral_map_height")));
        lateral.setMapWidthMeters(cursor.getDouble(cursor.getColumnIndex("lateral_map_width")));

        // A null pump type defaults to 0.
        lateral.setPumpType(cursor.isNull(cursor.getColumnIndex("lateral_pump_type")) ? 0 : cursor.getInt(cursor.getColumnIndex("lateral_pump_type")));

      } else if (equipment instanceof GeneralIO) {
        GeneralIO generalIO = (GeneralIO) equipment;
        generalIO.setType(cursor.getString(cursor.getColumnIndex("general_type")));
        // general_enabled follows the 1-for-true rule of the values() binding.
        generalIO.setEnabled(cursor.getInt(cursor.getColumnIndex("general_enabled")) == 1);
        generalIO.setIconPath(cursor.getString(cursor.getColumnIndex("general_icon_path")));
      } else if (equipment instanceof PumpStation) {
        PumpStation pumpStation = (PumpStation) equipment;
        // pump_enabled follows the same 1-for-true rule.
        pumpStation.setEnabled(cursor.getInt(cursor.getColumnIndex("pump_enabled")) == 1);
        pumpStation.setDashboardFieldName(cursor.getString(cursor.getColumnIndex("pump_dashboard_field_name")));
        pumpStation.setStatusDescription(cursor.getString(cursor.getColumnIndex("pump_status_description")));
      } else if (equipment instanceof DripControll) {
        DripControll dripControll = (DripControll) equipment;
        // Drip flags use > 0, so any positive stored value counts as true.
        dripControll.setDepthUom(cursor.getString(cursor.getColumnIndex("drip_depth_uom")));
        dripControll.setRunFilter(cursor.getInt(cursor.getColumnIndex("drip_run_filter")) > 0);
        dripControll.setRunTPP(cursor.getInt(cursor.getColumnIndex("drip_run_tpp")) > 0);

      }
    } catch (InstantiationException e) {
      // Each reflection failure is logged under this class name and reported as null, which the
      // private read skips.
      Log.e(getClass().getName(), e.getMessage(), e);
      return null;
    } catch (IllegalAccessException e) {
      Log.e(getClass().getName(), e.getMessage(), e);
      return null;
    } catch (ClassNotFoundException e) {
      Log.e(getClass().getName(), e.getMessage(), e);
      return null;
    }
    return equipment;
  }

  /**
   * Shared query path for every public list reader: selects all columns with the given where
   * clause and parameters, sorts by title, and applies limit when not null. For each row it builds
   * the object with load and then runs two more queries to attach data and accessory fields, so a
   * list of n loaded items costs 2n extra queries.
   */
  private List<Equipment> read(String where, String[] params, String limit, SQLiteDatabase db) {
    Cursor cursor = null;
    try {
      cursor = db.query(TABLE_NAME, null, where, params, null, null, "title", limit);
      List<Equipment> list = new LinkedList<Equipment>();
      while (cursor.moveToNext()) {
        Equipment equipment = load(cursor);
        // Rows whose class cannot be instantiated are skipped instead of ending the read, so the
        // list can be shorter than the row count.
        if (equipment == null)
          continue;
        // Children are attached while the outer cursor is still open; each helper opens and closes
        // its own cursor.
        addDataFields(equipment, db);
        addAccessoryFields(equipment, db);
        list.add(equipment);
      }
      return list;
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Updates the equipment data in the database.
   * 
   * @param equipment The equipment to update in the database.
   * @param db The database to be updated.
   */
  public void update(Equipment equipment, SQLiteDatabase db) {
    // Rewrites the row's columns and replaces all child rows in one transaction; a failure
    // anywhere rolls back both the row update and the child deletes.
    try {
      db.beginTransaction();
      // values() carries no identifier, so the where clause picks the row and the key stays as it
      // is. Only the columns values() puts are touched, so columns of other subclass groups keep
      // their stored values.
      db.update(TABLE_NAME, values(equipment), "identifier = ?", new String[] { String.valueOf(equipment.getId()) });

      // Old child rows are deleted before reinsertion so removed or reordered fields leave no
      // stale rows and order values restart at 0.
      db.delete(DATA_FIELDS_TABLE_NAME, "equipment_id = ?", new String[] { String.valueOf(equipment.getId()) });
      db.delete(ACCESSORY_FIELDS_TABLE_NAME, "equipment_id = ?", new String[] { String.valueOf(equipment.getId()) });

      createDataFields(equipment.getId(), equipment.getDataFields(), db);
      createAccessoryFields(equipment.getId(), equipment.getAccessoryFields(), db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes the equipment with the given identifier from the database.
   * 
   * @param identifier The equipment identifier to delete.
   * @param db The database to be updated.
   */
  public void delete(long identifier, SQLiteDatabase db) {
    // Link rows and child rows go first, then the equipment row, all in one transaction so a
    // failure leaves every table as it was.
    try {
      db.beginTransaction();
      db.delete("equipment_equipment_groups", "equipment_id = ?", new String[] { String.valueOf(identifier) });
      db.delete(DATA_FIELDS_TABLE_NAME, "equipment_id = ?", new String[] { String.valueOf(identifier) });
      db.delete(ACCESSORY_FIELDS_TABLE_NAME, "equipment_id = ?", new String[] { String.valueOf(identifier) });
      db.delete(TABLE_NAME, "identifier = ?", new String[] { String.valueOf(identifier) });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes all equipments from the database.
   * 
   * @param db The database to be updated.
   */
  public void delete(SQLiteDatabase db) {
    // Empties the link table, both child tables and the main table; a null where clause matches
    // every row.
    try {
      db.beginTransaction();
      db.delete("equipment_equipment_groups", null, null);
      db.delete(DATA_FIELDS_TABLE_NAME, null, null);
      db.delete(ACCESSORY_FIELDS_TABLE_NAME, null, null);
      db.delete(TABLE_NAME, null, null);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Converts an equipment to ContentValues format.
   * 
   * @param equipment The equipment.
   * @return Returns a ContentValues to insert or update the database.
   */
  public ContentValues values(Equipment equipment) {
    // Shared columns are put for every equipment, subclass columns only for the first matching
    // class below. Null getter results are stored as SQL NULL, which load turns back into null for
    // the guarded columns.
    ContentValues values = new ContentValues();
    // load passes this fully qualified name to Class.forName, so renaming or moving an equipment
    // class leaves existing rows unloadable until they are rewritten.
    values.put("_type", equipment.getClass().getName());
    values.put("title", equipment.getTitle());
    values.put("subtitle", equipment.getSubtitle());
    values.put("driver", equipment.getDriver());
    values.put("comm_status_description", equipment.getCommStatusDescription());
    values.put("status_summary", equipment.getStatusSummary());
    values.put("latitude", equipment.getLatitude());
    values.put("longitude", equipment.getLongitude());
    values.put("color", equipment.getColor());
    // Stored as epoch milliseconds, or NULL when no date is set.
    values.put("last_updated_at", equipment.getLastUpdatedAt() == null ? null : equipment.getLastUpdatedAt().getTime());

    // Populate subclass data
    if (equipment instanceof Pivot) {
      Pivot pivot = (Pivot) equipment;
      // ContentValues booleans are bound as 1 or 0, matching the == 1 test in load.
      values.put("pivot_partial", pivot.isPartial());
      values.put("pivot_partial_end", pivot.getPartialEnd());
      values.put("pivot_partial_start", pivot.getPartialStart());
      values.put("pivot_direction_description", pivot.getDirectionDescription());
      values.put("pivot_length", pivot.getLength());
      values.put("pivot_position", pivot.getPosition());
      values.put("pivot_position_uom", pivot.getPositionUom());
      values.put("pivot_service_position", pivot.getServicePosition());
      values.put("pivot_service_position_uom", pivot.getServicePositionUom());
      values.put("pivot_trail_start", pivot.getTrailStart());
      values.put("pivot_trail_stop", pivot.getTrailStop());
      values.put("pivot_plan_id", pivot.getPlanId());
      values.put("pivot_plan_step_value", pivot.getPlanStepValue());
      values.put("pivot_depth_conversion_factor", pivot.getDepthConversionFactor());
      values.put("pivot_depth_uom", pivot.getDepthUom());
      values.put("pivot_rate", pivot.getRate());
      values.put("pivot_water", pivot.isWater());
      values.put("pivot_repeat_service_stop", pivot.getRepeatServiceStop());
      values.put("pivot_duration_hours", pivot.getDuration());
      values.put("pivot_direction_option", pivot.getDirectionOption());
      values.put("pivot_endgun_count", pivot.getEndGunCount());
      // Stores the disabled flag; load reads it back with > 0.
      values.put("pivot_manual_alignment", pivot.getManualAlignmentDisabled());
      values.put("ma_label", pivot.getMaLabel());
      values.put("ma_value", pivot.getMaValue());
    } else if (equipment instanceof Lateral) {
      Lateral lateral = (Lateral) equipment;
      values.put("lateral_direction", lateral.getDirectionDescription());
      values.put("lateral_position", lateral.getPosition());
      values.put("lateral_position_uom", lateral.getPositionUom());
      values.put("lateral_service_position", lateral.getServicePosition());
      values.put("lateral_service_position_uom", lateral.getServicePositionUom());
      values.put("lateral_trail_start", lateral.getTrailStart());
      values.put("lateral_trail_stop", lateral.getTrailStop());
      values.put("lateral_angle", lateral.getAngle());
      values.put("lateral_plan_id", lateral.getPlanId());
      values.put("lateral_plan_step_value", lateral.getPlanStepValue());
      values.put("lateral_depth_conversion_factor", lateral.getDepthConversionFactor());
      values.put("lateral_depth_uom", lateral.getDepthUom());
      values.put("lateral_rate", lateral.getRate());
      values.put("lateral_water", lateral.isWater());
      values.put("lateral_repeat_service_stop", lateral.getRepeatServiceStop());
      values.put("lateral_duration_hours", lateral.getDuration());
      values.put("lateral_direction_option", lateral.getDirectionOption());
      // A non-empty array is written as JSON: Arrays.toString gives text like [10.0, 20.5], which
      // JSONArray parses and toString serialises again. If that throws, the error is logged and
      // the column is left out of values, so an update keeps the previously stored positions.
      if (lateral.getHoseStopPositions().length > 0) {
        try {
          JSONArray hoseStops = new JSONArray(Arrays.toString(lateral.getHoseStopPositions()));
          values.put("lateral_hose_stop_positions", hoseStops.toString());
        } catch (Exception e) {
          Log.e("EquipmentDAO", "Error converting hose stop positions to json array: " + e.getMessage(), e);
        }
      } else {
        // This branch runs only for an empty array, so the column is written as NULL, which load
        // skips.
        values.put("lateral_hose_stop_positions", lateral.getHoseStopPositions().length == 0 ? null : new JSONArray(
          Arrays.asList(lateral.getHoseStopPositions())).toString());
      }
      // Dimensions in meters are stored as plain doubles and read back without null checks.
      values.put("lateral_height", lateral.getHeightMeters());
      values.put("lateral_width", lateral.getWidthMeters());
      values.put("lateral_map_height", lateral.getMapHeightMeters());
      values.put("lateral_map_width", lateral.getMapWidthMeters());

      values.put("lateral_pump_type", lateral.getPumpType());
    } else if (equipment instanceof GeneralIO) {
      GeneralIO generalIO = (GeneralIO) equipment;
      values.put("general_type", generalIO.getType());
      // Bound as 1 or 0 and read back by load with == 1.
      values.put("general_enabled", generalIO.isEnabled());
      values.put("general_icon_path", generalIO.getIconPath());
    } else if (equipment instanceof PumpStation) {
      PumpStation pumpStation = (PumpStation) equipment;
      values.put("pump_enabled", pumpStation.isEnabled());
      values.put("pump_dashboard_field_name", pumpStation.getDashboardFieldName());
      values.put("pump_status_description", pumpStation.getStatusDescription());
    } else if (equipment instanceof DripControll) {
      DripControll dripControll = (DripControll) equipment;
      values.put("drip_depth_uom", dripControll.getDepthUom());
      // Bound as 1 or 0; load reads these flags with > 0.
      values.put("drip_run_filter", dripControll.isRunFilter());
      values.put("drip_run_tpp", dripControll.isRunTPP());
    }

    return values;
  }

  /**
   * Inserts one row per field with its list index as order, so fields [a, b, c] get orders 0, 1,
   * 2. It deletes nothing and opens no transaction itself; create and update wrap it in theirs.
   */
  public void createDataFields(long equipmentId, List<DataField> dataFields, SQLiteDatabase db) {
    for (int i = 0; i < dataFields.size(); i++)
      db.insert(DATA_FIELDS_TABLE_NAME, null, values(equipmentId, dataFields.get(i), i));
  }

  /**
   * Appends the stored fields, sorted by order, to the list returned by getDataFields, so that
   * list must be mutable and any fields already in it stay ahead of the loaded ones.
   */
  public void addDataFields(Equipment equipment, SQLiteDatabase db) {
    List<DataField> dataFields = equipment.getDataFields();
    Cursor cursor = null;
    try {
      // "order" is quoted because ORDER is an SQL keyword; sorting on it restores the list order
      // the rows were written in.
      cursor = db.query(DATA_FIELDS_TABLE_NAME, new String[] { "name", "value", "uom" }, "equipment_id = ?", new String[] { String.valueOf(equipment.getId()) },
        null, null, "\"order\"");
      while (cursor.moveToNext())
        dataFields.add(new DataField(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Builds one child row; the quoted key makes the insert target the order column.
   */
  private ContentValues values(long equipmentId, DataField dataField, int order) {
    ContentValues values = new ContentValues();
    values.put("equipment_id", equipmentId);
    values.put("name", dataField.getName());
    values.put("value", dataField.getValue());
    values.put("uom", dataField.getUom());
    values.put("\"order\"", order);
    return values;
  }

  /**
   * Same pattern as createDataFields for accessory fields: one row per field, order from list
   * index, no deletion or transaction of its own.
   */
  public void createAccessoryFields(long equipmentId, List<AccessoryField> dataFields, SQLiteDatabase db) {
    for (int i = 0; i < dataFields.size(); i++)
      db.insert(ACCESSORY_FIELDS_TABLE_NAME, null, values(equipmentId, dataFields.get(i), i));
  }

  /**
   * Same pattern as addDataFields: rows sorted by order are appended to the list returned by
   * getAccessoryFields.
   */
  public void addAccessoryFields(Equipment equipment, SQLiteDatabase db) {
    List<AccessoryField> accessoryFields = equipment.getAccessoryFields();
    Cursor cursor = null;
    try {
      cursor = db.query(ACCESSORY_FIELDS_TABLE_NAME, new String[] { "name", "value" }, "equipment_id = ?", new String[] { String.valueOf(equipment.getId()) },
        null, null, "\"order\"");
      while (cursor.moveToNext())
        accessoryFields.add(new AccessoryField(cursor.getString(0), cursor.getInt(1) == 1));
    } finally {
      if (cursor != null && !cursor.isClosed())
        cursor.close();
    }
  }

  /**
   * Accessory rows have no uom column; the boolean value is bound as 1 or 0.
   */
  private ContentValues values(long equipmentId, AccessoryField dataField, int order) {
    ContentValues values = new ContentValues();
    values.put("equipment_id", equipmentId);
    values.put("name", dataField.getName());
    values.put("value", dataField.getValue());
    values.put("\"order\"", order);
    return values;
  }

}
