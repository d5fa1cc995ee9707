/*
 * Acts as a process-wide registry that hands out one shared instance of each table DAO and one
 * lazily opened database connection. The first getDatabase call creates the database through the
 * nested helper, whose onOpen applies any SQL files in the assets "db" folder that are not yet
 * listed in schema_migrations. Later calls return the same connection. clean empties every table
 * through the DAOs inside a single transaction.
 */
package com.ellanex.fieldnet.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DAO {

	/**
	 * Built eagerly when the class loads, so the DAO map is filled before any caller can ask for
	 * it.
	 */
	private static final DAO INSTANCE = new DAO();

	public static DAO getInstance() {
		return INSTANCE;
	}

	/**
	 * Keyed by DAO class; getDAO casts the looked-up value back to that class.
	 */
	private final Map<Class, Object> daos = new HashMap<Class, Object>();

	private SQLiteDatabase database;

	private DAO() {
		daos.put(AlertDAO.class, new AlertDAO());
		daos.put(ConfigurationDAO.class, new ConfigurationDAO());
		daos.put(GPIOTypeDAO.class, new GPIOTypeDAO());
		daos.put(EquipmentDAO.class, new EquipmentDAO());
		daos.put(EquipmentGroupDAO.class, new EquipmentGroupDAO());
		daos.put(EquipmentHistoryDAO.class, new EquipmentHistoryDAO());
		daos.put(GaugeDAO.class, new GaugeDAO());
		daos.put(ImageDataDAO.class, new ImageDataDAO());
		daos.put(PumpDAO.class, new PumpDAO());
        daos.put(SettingsDAO.class, new SettingsDAO());
        daos.put(TranslationsDAO.class, new TranslationsDAO());
		daos.put(ZoneDAO.class, new ZoneDAO());
        daos.put(SensorDAO.class, new SensorDAO());
        daos.put(PlanStepDAO.class, new PlanStepDAO());
        daos.put(DripPlanDAO.class, new DripPlanDAO());
        daos.put(PlanStepZoneDAO.class, new PlanStepZoneDAO());
        daos.put(EndGunDAO.class, new EndGunDAO());
	}

	/**
	 * Synchronized so that concurrent first calls open only one connection. The helper keeps the
	 * context passed on that first call and uses it to read migration assets.
	 */
	public synchronized SQLiteDatabase getDatabase(final Context context) {
		if (database == null) {
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			database = databaseHelper.getWritableDatabase();
            try {
                database.enableWriteAheadLogging();
            } catch (NoSuchMethodError e) {
                // write-ahead logging not available on this platform
            }
        }
		return database;
	}

	/**
	 * Returns null for a class the constructor did not register. The cast is unchecked because the
	 * map stores Object values.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDAO(Class<T> daoType) {
		return (T) daos.get(daoType);
	}

    /**
     * Each DAO's delete that opens its own transaction nests it inside this one, so the whole wipe
     * commits or rolls back together. ManageScheduleDAO and SchedulePlanDAO are not in the
     * registry, so fresh instances are made for them.
     */
    public void clean(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            getDAO(AlertDAO.class).delete(db);
            getDAO(ConfigurationDAO.class).delete(db);
            getDAO(GPIOTypeDAO.class).delete(db);
            getDAO(EquipmentDAO.class).delete(db);
            getDAO(EquipmentGroupDAO.class).delete(db);
            getDAO(EquipmentHistoryDAO.class).delete(db);
            getDAO(GaugeDAO.class).delete(db);
            getDAO(ImageDataDAO.class).delete(db);
            getDAO(PumpDAO.class).delete(db);
            getDAO(SettingsDAO.class).delete(db);
            getDAO(TranslationsDAO.class).delete(db);
            getDAO(ZoneDAO.class).delete(db);
            getDAO(SensorDAO.class).delete(db);
            getDAO(PlanStepDAO.class).delete(db);
            getDAO(DripPlanDAO.class).delete(db);
            getDAO(PlanStepZoneDAO.class).delete(db);
            getDAO(EndGunDAO.class).delete(db);
            new ManageScheduleDAO().delete(db);
            new SchedulePlanDAO().delete(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	private class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "fn3.sqlite";

		private final Context context;

		public DatabaseHelper(Context context) {
			// The version stays 1, so schema changes come from the asset migrations in onOpen
			// rather than from onUpgrade.
			super(context, DB_NAME, null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(getClass().getName(), "creating database");

			// Only the bookkeeping table is created here. All other tables come from migrations
			// run in onOpen, which follows onCreate on a new database.
			db.execSQL("CREATE TABLE schema_migrations ("
				+ "migrated_files VARCHAR"
				+ ");");			
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);

			// Holds the names of migration files already applied; any file whose name is in this
			// set is skipped.
			Set<String> migratedFiles = new HashSet<String>();
			Cursor cursor = db.query("schema_migrations",
				new String[] { "migrated_files" }, null, null, null, null,
				null);

			while (cursor.moveToNext()) {
				migratedFiles.add(cursor.getString(0));
			}

			cursor.close();

			try {
				ContentValues values = new ContentValues();

				final String[] migrationFiles = context.getAssets().list("db");
				// Sorting uses string comparison, so file names need equal-width numbering:
				// "10.sql" would run before "2.sql".
				Arrays.sort(migrationFiles);
				for (String file : migrationFiles) {
					if (!migratedFiles.contains(file)) {
						InputStream in = null;
						StringBuilder buffer;
						try {
							in = context.getAssets().open(String
									.format("db/%s", file));
							buffer = new StringBuilder();
							final byte[] read = new byte[256];
							int len;
							final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

							// Reads the whole asset in 256-byte chunks; read returns -1 at the end
							// of the stream, which ends the loop.
							while ((len = in.read(read)) > 0) {
								bytes.write(read, 0, len);
							}
							buffer.append(new String(bytes.toByteArray()));
						} finally {
							if (in != null) {
								in.close();
							}
						}

						Log.i(getClass().getName(), "running migration " + file
								+ ": " + buffer);

                        // Running the script and recording its name share one transaction. A
                        // script that fails is therefore not recorded, and it runs again the next
                        // time the database is opened.
                        try {
                            db.beginTransaction();
    						db.execSQL(buffer.toString());
	    					values.put("migrated_files", file);
							db.insert("schema_migrations", null, values);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
					}
				}
			} catch (IOException e) {
				// An unreadable asset stops the remaining migrations for this open, while those
				// already recorded stay applied.
				Log.e(getClass().getName(), "error reading migrations", e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
