/*
 * Stores configurations across six tables: the configuration row, its available fields with a
 * requires-water flag, its ordered directions, and its plans with each plan's ordered steps and
 * editable fields. Configuration rows are keyed by the _id that SQLite assigns on insert. Plans
 * keep the identifier the caller gives them, and plan child rows point at both the configuration
 * id and the plan id. Writes run inside transactions, and update(Configuration) nests the per-plan
 * create, update and deletePlan calls inside its own transaction so that the whole change commits
 * or rolls back together. Reads rebuild the full object graph with one query per child table for
 * each configuration and each plan.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.PlanStep;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConfigurationDAO {

    /**
     * Holds editable field names per plan. Each row carries both configuration_id and
     * configuration_plan_id.
     */
    private static final String PLAN_FIELD_TABLE_NAME = "configuration_plan_fields";
    /**
     * Steps are stored with their list position in the quoted "order" column, since order is an
     * SQL keyword, and are read back sorted by it.
     */
    private static final String PLAN_STEP_TABLE_NAME = "configuration_plan_steps";
    private static final String PLAN_TABLE_NAME = "configuration_plans";
	private static final String CONFIG_FIELD_TABLE_NAME = "configuration_fields";
    /**
     * Direction names and values are kept together, one row per list index, with that index stored
     * in "order".
     */
    private static final String CONFIG_DIRECTIONS_TABLE = "configuration_directions";
    private static final String CONFIG_TABLE_NAME =
        "configurations";

    /**
     * Writes the configuration and its children in one transaction. Any exception before
     * setTransactionSuccessful rolls all of it back.
     */
    public synchronized void create(Configuration configuration,
            SQLiteDatabase db) {
		try {
            db.beginTransaction();
			// The row id returned by insert becomes the configuration's id, and every child row
			// below then references it.
			configuration.setId(db.insert(CONFIG_TABLE_NAME, null,
                values(configuration)));
			// One ContentValues is reused across the loop: each iteration overwrites name and
			// requires_water, while configuration_id stays fixed.
			ContentValues fieldValues = new ContentValues();
			fieldValues.put("configuration_id", configuration.getId());
			for (String field : configuration.getAvailableFields()) {
				fieldValues.put("name", field);
				// A field is flagged only when it also appears in the requires-water collection.
				// The isEmpty test just skips the lookup when that collection is empty.
				fieldValues.put("requires_water", !configuration
						.getRequiresWaterFields().isEmpty()
						&& configuration.getRequiresWaterFields().contains(field));
				db.insert(CONFIG_FIELD_TABLE_NAME, null, fieldValues);
			}

            ContentValues directionValues = new ContentValues();
            directionValues.put("configuration_id", configuration.getId());
            // Names and values are read at the same index, so the values list must be at least as
            // long as the names list. A shorter one throws, and the transaction rolls back.
            for (int i = 0; i < configuration.getAvailableDirectionsNames()
                    .size(); i++) {
                directionValues.put("name", configuration
                        .getAvailableDirectionsNames().get(i));
                directionValues.put("value", configuration
                        .getAvailableDirectionsValues().get(i));
                directionValues.put("\"order\"", i);
                db.insert(CONFIG_DIRECTIONS_TABLE, null, directionValues);
            }

            // Plans are inserted with the identifier they already carry; SQLite does not assign
            // one here.
            for (Plan plan : configuration.getPlans()) {
                ContentValues planValues = values(plan);
                planValues.put("identifier", plan.getId());
                planValues.put("configuration_id", configuration.getId());
                db.insert(PLAN_TABLE_NAME, null, planValues);

                ContentValues stepValues = new ContentValues();
                stepValues.put("configuration_id", configuration.getId());
                stepValues.put("configuration_plan_id", plan.getId());
                for (int i = 0; i < plan.getSteps().size(); i++) {
                    PlanStep step = plan.getSteps().get(i);
                    stepValues.put("name", step.getName());
                    stepValues.put("value", step.getValue());
                    // The loop index records the step's position, so that read can restore the
                    // list order.
                    stepValues.put("\"order\"", i);
                    db.insert(PLAN_STEP_TABLE_NAME, null, stepValues);
                }

                ContentValues planFieldValues = new ContentValues();
                planFieldValues.put("configuration_id", configuration.getId());
                planFieldValues.put("configuration_plan_id", plan.getId());

                for (String field : plan.getEditableFields()) {
                    planFieldValues.put("name", field);
                    db.insert(PLAN_FIELD_TABLE_NAME, null, planFieldValues);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one plan, with its steps and editable fields, under an existing configuration id in its
     * own transaction. update(Configuration) calls it for plans that have no stored row yet, and
     * there it runs nested in that transaction.
     */
    public synchronized void create(long configId, Plan plan,
            SQLiteDatabase db) {
        try {
            db.beginTransaction();
            ContentValues planValues = values(plan);
            planValues.put("identifier", plan.getId());
            planValues.put("configuration_id", configId);
            db.insert(PLAN_TABLE_NAME, null, planValues);

            ContentValues stepValues = new ContentValues();
            stepValues.put("configuration_id", configId);
            stepValues.put("configuration_plan_id", plan.getId());
            for (int i = 0; i < plan.getSteps().size(); i++) {
                PlanStep step = plan.getSteps().get(i);
                stepValues.put("name", step.getName());
                stepValues.put("value", step.getValue());
                stepValues.put("\"order\"", i);
                db.insert(PLAN_STEP_TABLE_NAME, null, stepValues);
            }

            ContentValues planFieldValues = new ContentValues();
            planFieldValues.put("configuration_id", configId);
            planFieldValues.put("configuration_plan_id", plan.getId());

            for (String field : plan.getEditableFields()) {
                planFieldValues.put("name", field);
                db.insert(PLAN_FIELD_TABLE_NAME, null, planFieldValues);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Looks up by exact name with a limit of one, returning the first match or null.
	 */
	public synchronized Configuration read(String name, SQLiteDatabase db) {
		List<Configuration> configurations = read("name = ?",
				new String[] { name }, "1", db);
		return configurations.isEmpty() ? null : configurations.get(0);
	}

	/**
	 * Loads every stored configuration together with all of its children.
	 */
	public List<Configuration> read(SQLiteDatabase db) {
		return read(null, null, null, db);
	}

	/**
	 * selection and selectionArgs filter only the configurations table, and limit caps how many
	 * configurations are built. For each configuration row it queries fields, directions and
	 * plans, and for each plan it queries steps and editable fields.
	 */
	private List<Configuration> read(String selection,
			String[] selectionArgs, String limit, SQLiteDatabase db) {
		Cursor configCursor = null;
		Cursor planCursor = null;
		Cursor fieldCursor = null;
        Cursor directionsCursor = null;
		List<Configuration> result = new LinkedList<Configuration>();
		try {
			configCursor = db.query(CONFIG_TABLE_NAME, new String[] { "_id",
				"name", "display_voltage", "display_temperature" }, selection,
                selectionArgs, null, null, null, limit);
			while (configCursor.moveToNext()) {
				Configuration configuration = new Configuration();
				configuration.setId(configCursor.getLong(0));
				configuration.setName(configCursor.getString(1));
                // The display flags are read as true only when the stored value is 1.
                configuration.setDisplayVoltage(configCursor.getInt(configCursor
                        .getColumnIndex("display_voltage")) == 1);
                configuration.setDisplayTemperature(configCursor
                        .getInt(configCursor
                                .getColumnIndex("display_temperature")) == 1);

				// Fields come back sorted by name, so their order can differ from the order in
				// which they were written.
				fieldCursor = db.query(CONFIG_FIELD_TABLE_NAME,
					new String[] { "name, requires_water" },
					"configuration_id = ?",
					new String[] { String.valueOf(configuration.getId()) },
					null, null, "name");
				while (fieldCursor.moveToNext()) {
					configuration.getAvailableFields().add(
						fieldCursor.getString(0));
					if (fieldCursor.getInt(1) == 1) {
						configuration.getRequiresWaterFields().add(
							fieldCursor.getString(0));
					}
				}
				// fieldCursor is closed here and reassigned for each plan's steps and fields
				// below. The finally block only closes whichever cursor was left open when an
				// exception stopped the loop.
				fieldCursor.close();

                directionsCursor = db.query(CONFIG_DIRECTIONS_TABLE,
                    new String[] { "name", "value" }, "configuration_id = ?",
                    new String[] { String.valueOf(configuration.getId()) },
                    null, null, "\"order\"");
                while (directionsCursor.moveToNext()) {
                    configuration.getAvailableDirectionsNames().add(
                        directionsCursor.getString(0));
                    configuration.getAvailableDirectionsValues().add(
                        directionsCursor.getString(1));
                }
                directionsCursor.close();

                // Plans are sorted by name, not by insertion order.
                planCursor = db.query(PLAN_TABLE_NAME, new String[] {
                        "identifier, name, icon_path" }, "configuration_id = ?",
                        new String[] { String.valueOf(configuration.getId()) }, null, null,
                        "name");
                while (planCursor.moveToNext()) {
                    Plan plan = new Plan();
                    plan.setId(planCursor.getLong(0));
                    plan.setName(planCursor.getString(1));
                    plan.setIconPath(planCursor.getString(2));
                    configuration.getPlans().add(plan);

                    // Steps are matched by both ids and sorted by the stored order index, which
                    // restores the list order that create wrote.
                    fieldCursor = db.query(PLAN_STEP_TABLE_NAME, new String[] {
                            "name", "\"value\"" }, "configuration_id = ? and configuration_plan_id = ?",
                            new String[] { String.valueOf(configuration.getId()),
                                String.valueOf(plan.getId()) }, null, null, "\"order\"");
                    while (fieldCursor.moveToNext()) {
                        plan.getSteps().add(new PlanStep(fieldCursor.getString(0),
                                fieldCursor.getString(1)));
                    }
                    fieldCursor.close();

                    fieldCursor = db.query(PLAN_FIELD_TABLE_NAME, new String[] {
                            "name" }, "configuration_id = ? and configuration_plan_id = ?",
                            new String[] { String.valueOf(configuration.getId()),
                            String.valueOf(plan.getId()) }, null, null, "name");
                    while (fieldCursor.moveToNext()) {
                        plan.getEditableFields().add(fieldCursor.getString(0));
                    }
                    fieldCursor.close();
                }
                planCursor.close();
                result.add(configuration);
			}
		} finally {
            if (directionsCursor != null && !directionsCursor.isClosed()) {
                directionsCursor.close();
            }
			if (fieldCursor != null && !fieldCursor.isClosed()) {
				fieldCursor.close();
			}
            if (planCursor != null && !planCursor.isClosed()) {
                planCursor.close();
            }
			if (configCursor != null && !configCursor.isClosed()) {
				configCursor.close();
			}
		}
		return result;
	}

    /**
     * Overwrites the configuration row, then replaces its fields and directions wholesale by
     * deleting and reinserting them. Plans are reconciled instead: the stored plan ids are loaded,
     * each plan in the object whose id is already stored is updated, the rest are created, and any
     * stored ids left over are deleted. For example, with stored plans 1 and 2 and plans 2 and 3
     * in the object, plan 2 is updated, plan 3 is created and plan 1 is deleted.
     */
    public synchronized void update(Configuration configuration, SQLiteDatabase db) {
		try {
            db.beginTransaction();

            // Only name and the two display flags are written, because the _id key is not part of
            // values.
            db.update(CONFIG_TABLE_NAME, values(configuration), "_id = ?",
                new String[] { String.valueOf(configuration.getId()) });
			db.delete(CONFIG_FIELD_TABLE_NAME, "configuration_id = ?",
                new String[] { String.valueOf(configuration.getId()) });

			ContentValues fieldValues = new ContentValues();
			fieldValues.put("configuration_id", configuration.getId());
			for (String field : configuration.getAvailableFields()) {
				fieldValues.put("name", field);
				fieldValues.put("requires_water", !configuration
						.getRequiresWaterFields().isEmpty()
						&& configuration.getRequiresWaterFields().contains(field));
				db.insert(CONFIG_FIELD_TABLE_NAME, null, fieldValues);
			}

            db.delete(CONFIG_DIRECTIONS_TABLE, "configuration_id = ?",
                    new String[] { String.valueOf(configuration.getId()) });

            ContentValues directionValues = new ContentValues();
            directionValues.put("configuration_id", configuration.getId());
            for (int i = 0; i < configuration.getAvailableDirectionsNames()
                    .size(); i++) {
                directionValues.put("name", configuration
                        .getAvailableDirectionsNames().get(i));
                directionValues.put("value", configuration
                        .getAvailableDirectionsValues().get(i));
                directionValues.put("\"order\"", i);
                db.insert(CONFIG_DIRECTIONS_TABLE, null, directionValues);
            }

            // Starts as every stored plan id for this configuration. Ids matched below are
            // removed, so what remains are the plans no longer present.
            Set<Long> planIdsToDelete = new HashSet<Long>();
            Cursor planIdCursor = null;
            try {
                planIdCursor = db.query(PLAN_TABLE_NAME,
                        new String[] { "identifier" }, "configuration_id = ?",
                        new String[] { String.valueOf(configuration.getId()) }, null, null, null);
                while (planIdCursor.moveToNext()) {
                    planIdsToDelete.add(planIdCursor.getLong(0));
                }
            } finally {
                // This cursor is local to the block, so it is closed here rather than in the outer
                // finally.
                if (planIdCursor != null) {
                    planIdCursor.close();
                }
            }

            for (Plan plan : configuration.getPlans()) {
                if (planIdsToDelete.contains(plan.getId())) {
                    // The transactions opened by update, create and deletePlan nest inside this
                    // one, so their writes commit only when this one does.
                    update(configuration.getId(), plan, db);
                    planIdsToDelete.remove(plan.getId());
                } else {
                    create(configuration.getId(), plan, db);
                }
            }

            for (Long planId : planIdsToDelete) {
                deletePlan(configuration.getId(), planId, db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates name and icon, then replaces this plan's steps and editable fields. The plan row,
     * steps and fields are all matched by configuration and plan.
     */
    public void update(long configId, Plan plan, SQLiteDatabase db) {
        // Every statement filters on the configuration id as well as the plan id, so a plan with
        // the same identifier under another configuration is left untouched.
        try {
            db.beginTransaction();
            db.update(PLAN_TABLE_NAME, values(plan), "configuration_id = ? and identifier = ?",
                    new String[] { String.valueOf(configId), String.valueOf(plan.getId()) });
            db.delete(PLAN_STEP_TABLE_NAME,
                    "configuration_id = ? and configuration_plan_id = ?",
                    new String[] { String.valueOf(configId), String.valueOf(plan.getId()) });

            ContentValues stepValues = new ContentValues();
            stepValues.put("configuration_id", configId);
            stepValues.put("configuration_plan_id", plan.getId());
            // Steps are rewritten with fresh order indexes, from 0 up to the list size minus one,
            // taken from the current list.
            for (int i = 0; i < plan.getSteps().size(); i++) {
                PlanStep step = plan.getSteps().get(i);
                stepValues.put("name", step.getName());
                stepValues.put("value", step.getValue());
                stepValues.put("\"order\"", i);
                db.insert(PLAN_STEP_TABLE_NAME, null, stepValues);
            }

            db.delete(PLAN_FIELD_TABLE_NAME,
                    "configuration_id = ? and configuration_plan_id = ?",
                    new String[] { String.valueOf(configId), String.valueOf(plan.getId()) });

            ContentValues planFieldValues = new ContentValues();
            planFieldValues.put("configuration_id", configId);
            planFieldValues.put("configuration_plan_id", plan.getId());

            for (String field : plan.getEditableFields()) {
                planFieldValues.put("name", field);
                db.insert(PLAN_FIELD_TABLE_NAME, null, planFieldValues);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Deletes the child tables before the configuration row, all in one transaction. The same
	 * one-element argument array serves every statement, binding configuration_id for the children
	 * and _id for the configuration row.
	 */
	public void delete(long configuration_id, SQLiteDatabase db) {
		try {
            db.beginTransaction();
            String[] query = new String[] {String.valueOf(configuration_id)};
            db.delete(PLAN_STEP_TABLE_NAME, "configuration_id = ?", query);
            db.delete(PLAN_FIELD_TABLE_NAME, "configuration_id = ?", query);
            db.delete(PLAN_TABLE_NAME, "configuration_id = ?", query);
            db.delete(CONFIG_FIELD_TABLE_NAME, "configuration_id = ?", query);
            db.delete(CONFIG_DIRECTIONS_TABLE, "configuration_id = ?", query);
            db.delete(CONFIG_TABLE_NAME, "_id = ?", query);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes a plan's steps and editable fields and then its row. All selections bind the configuration id
     * first and the plan id second, matching query.
     */
    public void deletePlan(long configurationId, long planId, SQLiteDatabase db) {
        // update(Configuration) calls this for plans no longer present in the object, and there it
        // runs nested in that method's transaction.
        try {
            db.beginTransaction();
            String[] query = new String[] { String.valueOf(configurationId), String.valueOf(planId)
            };
            db.delete(PLAN_STEP_TABLE_NAME, "configuration_id = ? and configuration_plan_id = ?",
                    query);
            db.delete(PLAN_FIELD_TABLE_NAME, "configuration_id = ? and configuration_plan_id = ?",
                    query);
            db.delete(PLAN_TABLE_NAME, "configuration_id = ? and identifier = ?", query);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Empties all six tables, child tables first. DAO.clean also calls it, and there it runs
	 * nested in that method's transaction.
	 */
	public void delete(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            db.delete(PLAN_STEP_TABLE_NAME, null, null);
            db.delete(PLAN_FIELD_TABLE_NAME, null, null);
            db.delete(PLAN_TABLE_NAME, null, null);
            db.delete(CONFIG_FIELD_TABLE_NAME, null, null);
            db.delete(CONFIG_DIRECTIONS_TABLE, null, null);
            db.delete(CONFIG_TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
	}

	/**
	 * Holds only the columns that update may overwrite; create leaves _id for SQLite to assign.
	 */
	private ContentValues values(Configuration configuration) {
		ContentValues values = new ContentValues();
		values.put("name", configuration.getName());
        values.put("display_voltage", configuration.getDisplayVoltage());
        values.put("display_temperature", configuration.getDisplayTemperature());
		return values;
	}

    /**
     * identifier and configuration_id are left out, so update cannot move a plan; both create
     * paths add them.
     */
    private ContentValues values(Plan plan) {
        ContentValues values = new ContentValues();
        values.put("name", plan.getName());
        values.put("icon_path", plan.getIconPath());
        return values;
    }
}
