/*
 * Tests the DAO layer against an SQLite database under Robolectric: migrations, the unread alert
 * count, clean, drip step zones and configuration plans. setUp calls open before each test, and
 * open drops DAO's cached handle by reflection before asking for the database again. The helpers
 * configuration, equipment and alert build minimal model objects and store them through the
 * matching DAO.
 */
package com.ellanex.fieldnet.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ellanex.fieldnet.android.model.Alert;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.DripPlan;
import com.ellanex.fieldnet.android.model.DripPlanStep;
import com.ellanex.fieldnet.android.model.DripPlanStepZone;
import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.model.EndGunTable;
import com.ellanex.fieldnet.android.model.EndGunTableArea;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.GaugeColor;
import com.ellanex.fieldnet.android.model.NotificationSetting;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.PlanStep;
import com.ellanex.fieldnet.android.model.Schedule;
import com.ellanex.fieldnet.android.model.SchedulePlan;
import com.ellanex.fieldnet.android.model.Settings;
import com.ellanex.fieldnet.android.model.equipment.DataField;
import com.ellanex.fieldnet.android.model.equipment.GeneralIO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DAOTest {
	private final DAO dao = DAO.getInstance();
	private SQLiteDatabase db;

	// DAO keeps one database for the process; each test opens its own.
	private SQLiteDatabase open() throws Exception {
		Field field = DAO.class.getDeclaredField("database");
		field.setAccessible(true);
		// With the field null, the next getDatabase call cannot return the earlier handle.
		field.set(dao, null);
		return dao.getDatabase(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() throws Exception {
		db = open();
	}

	@Test
	public void migrationsRunOnce() throws Exception {
		// There must be one row in schema_migrations for each file in the db assets folder.
		// Reopening after close must add no rows.
		int files = RuntimeEnvironment.getApplication().getAssets().list("db").length;
		assertEquals(files, DatabaseUtils.queryNumEntries(db, "schema_migrations"));
		db.close();
		assertEquals(files, DatabaseUtils.queryNumEntries(open(), "schema_migrations"));
	}

	@Test
	public void unreadCountSkipsViewedAndUnknownEquipment() {
		// Three alerts: an unread one for stored equipment 5, a viewed one, and one for equipment
		// 9, which was never stored. Only the first counts, which gives 1.
		equipment(5);
		alert(1, 5, false);
		alert(2, 5, true);
		alert(3, 9, false);
		assertEquals(1, dao.getDAO(AlertDAO.class).readUnreadCount(db));
	}

	@Test
	public void cleanEmptiesTables() {
		equipment(5);
		alert(1, 5, false);
		Gauge gauge = new Gauge();
		gauge.getColors().add(new GaugeColor("#ff0000", 0, 1));
		dao.getDAO(GaugeDAO.class).create(5, gauge, db);
		Settings settings = new Settings();
		settings.setUsername("u");
		settings.getNotifications().add(new NotificationSetting("n", "N", true));
		dao.getDAO(SettingsDAO.class).create(settings, db);
		dao.getDAO(PlanStepDAO.class).create(5, 3, new DripPlanStep(), db);
		dao.getDAO(DripPlanDAO.class).create(5, new DripPlan(), db);
		dao.getDAO(PlanStepZoneDAO.class).create(5, 3, 42, new DripPlanStepZone(), db);
		EndGun endGun = new EndGun();
		endGun.setTables(new ArrayList<EndGunTable>());
		dao.getDAO(EndGunDAO.class).create(5, endGun, db);
		dao.getDAO(EndGunDAO.class).createEndGunTable(5, 1, "1", Arrays.asList(new EndGunTableArea()), db);
		new ManageScheduleDAO().create(5, new Schedule(), db);
		new SchedulePlanDAO().create(5, new SchedulePlan(), db);

		dao.clean(db);

		assertTrue(dao.getDAO(EquipmentDAO.class).read(db).isEmpty());
		assertTrue(dao.getDAO(AlertDAO.class).read(db).isEmpty());
		assertTrue(dao.getDAO(GaugeDAO.class).read(5, db).isEmpty());
		assertNull(dao.getDAO(SettingsDAO.class).readFirst(db));
		assertTrue(dao.getDAO(PlanStepDAO.class).read(5, db).isEmpty());
		// These tables are counted directly, since the test reads no DAO for them.
		for (String table : new String[] { "equipment_data_fields", "gauge_colors", "notification_settings", "equipment_drip_plan",
				"drip_plan_step_zones", "endgun", "endgun_tables", "manage_schedules", "schedule_plans" }) {
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
		}
	}

	@Test
	public void stepZonesFoundUnderServerStepId() {
		DripPlanStep step = new DripPlanStep();
		step.setId(42);
		dao.getDAO(PlanStepDAO.class).create(5, 3, step, db);
		PlanStepZoneDAO zones = dao.getDAO(PlanStepZoneDAO.class);
		zones.create(5, 3, step.getId(), new DripPlanStepZone(), db);
		assertEquals(1, zones.read(5, 42, db).size());
	}

	@Test
	public void planChangesStayInTheirOwnConfiguration() {
		ConfigurationDAO configurations = dao.getDAO(ConfigurationDAO.class);
		Configuration first = configuration("first");
		configurations.create(first, db);
		configurations.create(configuration("second"), db);
		Plan plan = first.getPlans().get(0);
		plan.setName("Corn");
		plan.getSteps().add(new PlanStep("Stage 1", "1"));
		configurations.update(first, db);
		assertEquals("Wheat", configurations.read("second", db).getPlan(1).getName());

		first.getPlans().clear();
		configurations.update(first, db);
		plan.getSteps().clear();
		first.getPlans().add(plan);
		configurations.update(first, db);
		assertTrue(configurations.read("first", db).getPlan(1).getSteps().isEmpty());
	}

	@Test
	public void newConfigurationKeepsItsPlanSteps() {
		Configuration configuration = configuration("first");
		configuration.getPlans().get(0).getSteps().add(new PlanStep("Stage 1", "1"));
		dao.getDAO(ConfigurationDAO.class).create(configuration, db);
		// A step added before the first create must be stored along with the configuration.
		assertEquals("Stage 1", dao.getDAO(ConfigurationDAO.class).read("first", db).getPlan(1).getSteps().get(0).getName());
	}

	/**
	 * Builds one plan with id 1, named Wheat, which the tests read back through getPlan(1).
	 */
	private Configuration configuration(String name) {
		Configuration configuration = new Configuration();
		configuration.setName(name);
		Plan plan = new Plan();
		plan.setId(1);
		plan.setName("Wheat");
		configuration.getPlans().add(plan);
		return configuration;
	}

	private void equipment(long id) {
		GeneralIO equipment = new GeneralIO();
		equipment.setId(id);
		equipment.setTitle("io");
		equipment.getDataFields().add(new DataField("Power", "1", "kW"));
		dao.getDAO(EquipmentDAO.class).create(equipment, db);
	}

	private void alert(long id, long equipmentId, boolean viewed) {
		Alert alert = new Alert();
		alert.setId(id);
		alert.setEquipmentId(equipmentId);
		alert.setDate(new Date());
		alert.setViewed(viewed);
		dao.getDAO(AlertDAO.class).create(alert, db);
	}
}
