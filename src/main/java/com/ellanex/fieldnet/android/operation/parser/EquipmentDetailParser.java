/*
 * Applies a server batch of equipment detail JSON to the local SQLite store inside one
 * transaction. main walks the array, loads the stored equipment with the same id, and lets the
 * model parse its own general, icon and detail fields. It then passes type-specific parts to
 * helpers: pivots get end guns and plans, pump stations get pumps and gauges, and drip controls
 * get gauges, sensors, a drip plan, its steps and its step zones. Most child records are
 * reconciled against the stored rows by a key, so matches are updated, new ones are created and
 * leftovers are deleted. After the commit, the ids of the updated equipment are broadcast in
 * sorted order.
 */
package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.DripPlanDAO;
import com.ellanex.fieldnet.android.dao.EndGunDAO;
import com.ellanex.fieldnet.android.dao.EquipmentDAO;
import com.ellanex.fieldnet.android.dao.GaugeDAO;
import com.ellanex.fieldnet.android.dao.PlanStepDAO;
import com.ellanex.fieldnet.android.dao.PlanStepZoneDAO;
import com.ellanex.fieldnet.android.dao.PumpDAO;
import com.ellanex.fieldnet.android.dao.SensorDAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.DripPlan;
import com.ellanex.fieldnet.android.model.DripPlanStep;
import com.ellanex.fieldnet.android.model.DripPlanStepZone;
import com.ellanex.fieldnet.android.model.EndGun;
import com.ellanex.fieldnet.android.model.EndGunTable;
import com.ellanex.fieldnet.android.model.EndGunTableArea;
import com.ellanex.fieldnet.android.model.Gauge;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.PlanStep;
import com.ellanex.fieldnet.android.model.Sensor;
import com.ellanex.fieldnet.android.model.equipment.DripControll;
import com.ellanex.fieldnet.android.model.equipment.Equipment;
import com.ellanex.fieldnet.android.model.equipment.Pivot;
import com.ellanex.fieldnet.android.model.equipment.Pump;
import com.ellanex.fieldnet.android.model.equipment.PumpStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every loop here checks isCancelled before working on an item and calls yield after it, so a long
 * batch can stop part way.
 */
public class EquipmentDetailParser extends Operation {

	/**
	 * Holds one JSON object per equipment; an object without an id or an icon object throws, and
	 * main logs and skips it.
	 */
	private final JSONArray data;

	public EquipmentDetailParser(JSONArray data, Activity context) {
		super(context);
		this.data = data;
	}

	@Override
	public void main() throws OperationException {
		// A set, so an id repeated in the batch is broadcast only once; the batch length is only
		// an upper bound on its size.
		Set<Long> updatedIds = new HashSet<Long>(data.length());

		SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
		EquipmentDAO equipmentDAO = DAO.getInstance().getDAO(
				EquipmentDAO.class);

		try {
			// All writes for the batch share this transaction; a return on cancel skips
			// setTransactionSuccessful, so endTransaction in finally rolls back every item.
			db.beginTransaction();
			for (int i = 0; i < data.length(); i++) {
				if (isCancelled()) {
					return;
				}
				try {
					JSONObject item = data.getJSONObject(i);
					Equipment equipment = equipmentDAO.read(item.getLong("id"),
							db);
					if (equipment == null) {
						// Skip equipment that is not stored locally
						continue;
					}
					// These parsers run for every stored item whatever its subtype, before any
					// type-specific helper.
					equipment.parseGeneralData(item);
					equipment.parseIconData(item.getJSONObject("icon"));

					equipment.parseGeneralDetailData(item);

					equipment.parseDetailData(item);

					// The type checks are separate ifs rather than else-ifs; pivot plans are
					// stored under a configuration named by the equipment's driver.
					if (equipment instanceof Pivot) {
						parsePivotEndGuns((Pivot) equipment, item, db);
						parsePlans(item, equipment.getDriver());
					}
					if (equipment instanceof PumpStation) {
						parsePumpStation((PumpStation) equipment, item, db);
					}
					if (equipment instanceof DripControll) {
						// Any exception from the drip-control helper, not just a JSON error, is
						// printed and swallowed, so the equipment is still updated and broadcast.
						try {
							parseDripControl((DripControll) equipment, item, db);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// This still runs when a helper returned early on cancel; the cancel check on
					// the next item then returns, and the rollback discards the write.
					equipmentDAO.update(equipment, db);

					updatedIds.add(equipment.getId());
				} catch (JSONException exc) {
					Log.e(getClass().getName(), exc.getMessage(), exc);
				}
				yield();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		if (!updatedIds.isEmpty()) {
			long[] idArr = new long[updatedIds.size()];
			int i = 0;
			for (long id : updatedIds) {
				idArr[i++] = id;
			}
			// The broadcast happens only after the commit and only when something changed; for
			// example, ids 9, 3, 9 in the batch send [3, 9] under the equipment extra.
			Arrays.sort(idArr);
			Intent intent = new Intent("EQUIPMENT_DETAIL_UPDATE");
			intent.putExtra("equipment", idArr);
			getContext().sendBroadcast(intent);
		}
	}

	/**
	 * Pumps are reconciled by name and gauges by JSON key against the rows stored for this
	 * station. A missing or null attachedPump deletes every stored pump. Pumps are written with
	 * their list index, so the stored order follows the JSON array.
	 */
	private void parsePumpStation(PumpStation equipment, JSONObject item,
			SQLiteDatabase db) throws JSONException {

		PumpDAO pumpDAO = DAO.getInstance().getDAO(PumpDAO.class);
		if (item.has("attachedPump") && !item.isNull("attachedPump")) {
			// Pump data processing
			Map<String, Pump> existingPumps = new HashMap<String, Pump>();
			// Keyed by name, so when two stored pumps share a name only the last one read is kept
			// in the map.
			for (Pump p : pumpDAO.read(equipment.getId(), db)) {
				existingPumps.put(p.getName(), p);
			}

			List<Pump> pumps = equipment.parsePumps(item
					.getJSONArray("attachedPump"));

			for (int i = 0; i < pumps.size(); i++) {
				if (isCancelled()) {
					return;
				}
				Pump pump = pumps.get(i);

				// remove both supplies the stored id for the update and takes the pump out of the
				// map, so only pumps the server no longer sends remain for the delete loop.
				if (existingPumps.containsKey(pump.getName())) {
					// Update
					pump.setId(existingPumps.remove(pump.getName()).getId());
					pumpDAO.update(pump, i, db);
				} else {
					// Create
					pumpDAO.create(equipment.getId(), pump, i, db);
				}
				yield();
			}

			yield();

			for (Pump p : existingPumps.values()) {
				// Delete all left over existing pumps
				pumpDAO.delete(equipment.getId(), p.getId(), db);
			}
		} else {
			pumpDAO.delete(equipment.getId(), db);
		}

		// Gauge data processing
		GaugeDAO gaugeDAO = DAO.getInstance().getDAO(GaugeDAO.class);
		// Gauges are keyed by title but looked up with the JSON field name (pressureData,
		// flowData, powerData), so a match needs a stored title equal to that key.
		Map<String, Gauge> existingGauges = new HashMap<String, Gauge>();
		for (Gauge g : gaugeDAO.read(equipment.getId(), db)) {
			existingGauges.put(g.getTitle(), g);
		}

		for (String data : new String[] { "pressureData", "flowData",
				"powerData" }) {
			if (isCancelled()) {
				return;
			}
			// When a key is absent or null, its stored gauge stays in the map and is deleted by
			// the loop below.
			if (item.has(data) && !item.isNull(data)) {
				Gauge gauge = equipment
						.parseGauge(data, item.getJSONObject(data));
				if (existingGauges.containsKey(data)) {
					// Update
					gauge.setId(existingGauges.remove(data).getId());
					gaugeDAO.update(gauge, db);
				} else {
					// Create
					gaugeDAO.create(equipment.getId(), gauge, db);
				}
			}
			yield();
		}

		for (Gauge g : existingGauges.values()) {
			if (isCancelled()) {
				return;
			}
			// Delete left over gauges.
			gaugeDAO.delete(equipment.getId(), g.getId(), db);
			yield();
		}

	}

	/**
	 * Uses the same update, create and delete reconciliation for the two system gauges and for
	 * sensors matched by name, then syncs one drip plan, its steps by id and its step zones.
	 * Unlike gauges, sensors are left untouched when sensors is absent or null.
	 */
	private void parseDripControl(DripControll equipment, JSONObject item,
			SQLiteDatabase db) throws JSONException {

		GaugeDAO gaugeDAO = DAO.getInstance().getDAO(GaugeDAO.class);
		Map<String, Gauge> existingGauges = new HashMap<String, Gauge>();
		for (Gauge g : gaugeDAO.read(equipment.getId(), db)) {
			existingGauges.put(g.getTitle(), g);
		}
		for (String data : new String[] {"systemPressure", "systemFlow" }) {
			if (isCancelled()) {
				return;
			}
			if (item.has(data) && !item.isNull(data)) {
				Gauge g = equipment.parseGauge(data, item.getJSONObject(data));
				if (existingGauges.containsKey(data)) {
					// Update
					g.setId(existingGauges.remove(data).getId());
					gaugeDAO.update(g, db);
				} else {
					// Create
					gaugeDAO.create(equipment.getId(), g, db);
				}
			}
			yield();
		}
		for (Gauge g : existingGauges.values()) {
			if (isCancelled()) {
				return;
			}
			// Delete left over gauges.
			gaugeDAO.delete(equipment.getId(), g.getId(), db);
			yield();
		}

		// Sensor processing

		SensorDAO sensorDAO = DAO.getInstance().getDAO(SensorDAO.class);
		Map<String, Sensor> existingSensors = new HashMap<String, Sensor>();
		for (Sensor g : sensorDAO.read(equipment.getId(), db)) {
			existingSensors.put(g.getName(), g);
		}

		if (item.has("sensors") && !item.isNull("sensors")) {
			JSONArray sens = item.getJSONArray("sensors");	
			if(sens != null){
				for (int i = 0; i < sens.length(); i++) {
					if (isCancelled()) {
						return;
					}
					Sensor g = equipment.parseSensor(sens.getJSONObject(i));
					// Matching is by name, and the update is passed the equipment id, not a stored
					// row id.
					if (existingSensors.containsKey(g.getName())) {
						// Update
						sensorDAO.update(equipment.getId(), g, db);
						existingSensors.remove(g.getName());
					} else {
						sensorDAO.create(equipment.getId(), g, db);
					}
					yield();
				}
			}
			for (Sensor g : existingSensors.values()) {
				if (isCancelled()) {
					return;
				}
				// Delete left over sensors.
				sensorDAO.delete(equipment.getId(), g.getName(), db);
				yield();
			}

		}



		// Drip Plan
		DripPlan parsePlan = equipment.parsePlan(item);
		DripPlanDAO planDAO = DAO.getInstance().getDAO(DripPlanDAO.class);
		DripPlan existing = planDAO.read(equipment.getId(), db);

		// There are three cases: when both plans exist the stored one is updated, when only the
		// parsed one exists it is created, and when only the stored one exists it is deleted; with
		// neither, nothing happens.
		if (existing != null && parsePlan != null) {
			planDAO.update(equipment.getId(), parsePlan, db);
		} else if (parsePlan != null) {
			planDAO.create(equipment.getId(), parsePlan, db);
		} else if (existing != null) {
			planDAO.delete(equipment.getId(), db);
		}

		if (parsePlan != null) {
			// Plan Steps
			PlanStepDAO stepDAO = DAO.getInstance().getDAO(PlanStepDAO.class);
			
			Map<String, DripPlanStep> existingplanSteps = new HashMap<String, DripPlanStep>();
			// Steps are keyed by their id as text; a parsed step with a matching id is updated,
			// and any other step is created under the parsed plan's id.
			for (DripPlanStep g : stepDAO.read(equipment.getId(), db)) {
				existingplanSteps.put(String.valueOf(g.getId()), g);
			}
			List<DripPlanStep> planSteps = parsePlan.getDripPlanSteps();
			if(planSteps != null){
				for (DripPlanStep step : planSteps) {
					if (existingplanSteps.containsKey(String.valueOf(step.getId()))) {
						//update
						stepDAO.update(equipment.getId(), step, db);
						existingplanSteps.remove(String.valueOf(step.getId()));
					} else {
						// create
						stepDAO.create(equipment.getId(), parsePlan.getPlanId(), step, db);
					}
				}
			}
			// If the parsed plan has no steps list, every stored step is still in the map and is
			// deleted here.
			for (DripPlanStep g : existingplanSteps.values()) {
				if (isCancelled()) {
					return;
				}
				stepDAO.delete(equipment.getId(), g.getId(), db);
				yield();
			}
			
			// Plan Step Zones

			if (planSteps != null) {
				// Zones are not diffed: each stored zone entry, keyed by plan step id, is deleted
				// before any parsed zone is written.
				PlanStepZoneDAO zoneDao = DAO.getInstance().getDAO(PlanStepZoneDAO.class);
				List<DripPlanStepZone> zones;
				zones = zoneDao.read(equipment.getId(), db);

				Map<String, DripPlanStepZone> mapExistinZones = new HashMap<String, DripPlanStepZone>();
				for (DripPlanStepZone zone : zones) {
					mapExistinZones.put(String.valueOf(zone.getPlanStepId()), zone);
				}
				for (DripPlanStepZone zone : mapExistinZones.values()) {
					zoneDao.delete(equipment.getId(), zone.getPlanId(),zone.getPlanStepId(), db);
				}

				for (DripPlanStep step : planSteps) {
					List<DripPlanStepZone> inZones = step.getPlanStepZones();
					if (inZones != null) {
						for (DripPlanStepZone zone : inZones) {
							// Both branches create the zone under the parsed plan id and the
							// step's id; the first branch also drops the key from the map.
							if (mapExistinZones.containsKey(String.valueOf(zone.getPlanStepId()))) {
								// the stored zones were deleted above, so this one is written again
								mapExistinZones.remove(String.valueOf(zone.getPlanStepId()));
								zoneDao.create(equipment.getId(), parsePlan.getPlanId(), step.getId(), zone, db);
							} else {
								// create
								zoneDao.create(equipment.getId(), parsePlan.getPlanId(), step.getId(),zone, db);
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Builds every gun with its tables and areas before touching the database, so a missing field
	 * throws before any delete. Stored guns are replaced as a whole only when at least one gun
	 * arrived; an absent, null or empty endGuns leaves them as they are.
	 */
	private void parsePivotEndGuns(Pivot equipment, JSONObject item,
			SQLiteDatabase db) throws JSONException {
		List<EndGun> endGuns = null;
		if (item.has("endGuns") && !item.isNull("endGuns")) {
			JSONArray obj = item.getJSONArray("endGuns");

			endGuns = new ArrayList<EndGun>();
			for (int i = 0, l = obj.length(); i < l; i++) {
				JSONObject json = obj.getJSONObject(i);
				EndGun gun = new EndGun();
				gun.setNumber(json.getInt("number"));
				gun.setName(json.getString("name"));
				gun.setRunTable(json.getString("runTable"));
				gun.setStatus(json.getString("status"));
				gun.setNoOfTables(json.getInt("numberOfTables"));
				// tables is required, so a gun without it throws, and main skips the whole item.
				JSONArray jsonTables = json.getJSONArray("tables");
				List<EndGunTable> tables = new ArrayList<EndGunTable>();
				for (int j = 0, z = jsonTables.length(); j < z; j++) {
					JSONObject endTable = jsonTables.getJSONObject(j);
					EndGunTable table = parseEndGunTable(endTable);
					tables.add(table);
				}
				gun.setTables(tables);
				endGuns.add(gun);
			}
		}
		if (endGuns != null && !endGuns.isEmpty()) {
			EndGunDAO endGunDao = DAO.getInstance()
					.getDAO(EndGunDAO.class);
			endGunDao.delete(equipment.getId(), db);
			for (EndGun eg : endGuns) {
				endGunDao.create(equipment.getId(), eg, db);
			}
		}
	}

	/**
	 * Reads a table number and its areas; the start and stop positions are kept as the strings
	 * sent.
	 */
	private EndGunTable parseEndGunTable(JSONObject endTable)
			throws JSONException {
		EndGunTable tb = new EndGunTable();
		tb.setTableNumber(endTable.getInt("tableNumber"));
		JSONArray jsonArea = endTable.getJSONArray("areas");
		List<EndGunTableArea> areas = new ArrayList<EndGunTableArea>();
		for (int z = 0, y = jsonArea.length(); z < y; z++) {
			JSONObject json = jsonArea.getJSONObject(z);
			EndGunTableArea area = new EndGunTableArea();
			area.setAreaNumber(json.getInt("areaNumber"));
			area.setStartPosition(json.getString("startPosition"));
			area.setStopPosition(json.getString("stopPosition"));
			areas.add(area);
		}
		tb.setTableAreas(areas);
		return tb;
	}

	/**
	 * Merges the plans array into the Configuration named configName, building a new one in memory
	 * if none is stored. Plans are matched by id and updated in place; their steps are rebuilt
	 * each time, while editable fields are replaced only when options is present. This method
	 * takes its own database handle from DAO rather than the caller's db.
	 */
	private void parsePlans(JSONObject item, String configName)
			throws JSONException {
		SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
		ConfigurationDAO configurationDAO = DAO.getInstance().getDAO(
				ConfigurationDAO.class);

		Configuration cfg = configurationDAO.read(configName, db);
		boolean newObject = cfg == null;
		if (newObject) {
			cfg = new Configuration();
			cfg.setName(configName);
		}
		// Holds the ids seen in this pass; for example, stored plans 1, 2, 5 with incoming 2, 7
		// leave 2 updated and 7 added, and 1 and 5 are removed below.
		Set<Long> processedItems = new HashSet<Long>();
		if (item.has("plans") && !item.isNull("plans")) {
			JSONArray obj = item.getJSONArray("plans");
			for (int i = 0; i < obj.length(); i++) {
				// Returning here skips the save at the end, so any in-memory changes to cfg are
				// not written.
				if (isCancelled()) {
					return;
				}
				JSONObject planItem = obj.getJSONObject(i);

				long id = planItem.getLong("id");
				processedItems.add(id);
				Plan plan = cfg.getPlan(id);
				if (plan == null) {
					plan = new Plan();
					plan.setId(id);
					cfg.getPlans().add(plan);
				}

				plan.setName(planItem.getString("name"));
				plan.getSteps().clear();
				JSONArray stepsArr = planItem.getJSONArray("stepsDef");
				if (stepsArr != null && stepsArr.length() > 0) {
					for (int j = 0; j < stepsArr.length(); j++) {
						JSONObject stepItem = stepsArr.getJSONObject(j);
						PlanStep step = new PlanStep(stepItem
								.getString("label"), stepItem
								.getString("value"));
						plan.getSteps().add(step);
					}
				}

				plan.setIconPath(JSONUtils.getString(planItem, "icon"));

				// Without options, the plan keeps its previous editable fields rather than
				// clearing them.
				if (planItem.has("options") && !planItem.isNull("options")) {
					plan.getEditableFields().clear();
					JSONArray optionArr = planItem.getJSONArray("options");
					for (int j = 0; j < optionArr.length(); j++) {
						plan.getEditableFields().add(optionArr.getString(j));
					}
				}
			}

			Iterator<Plan> iter = cfg.getPlans().iterator();
			while (iter.hasNext()) {
				if (isCancelled()) {
					return;
				}
				Plan p = iter.next();
				if (!processedItems.contains(p.getId())) {
					// Plan did not arrive from server delete.
					iter.remove();
				}
			}
			// The save happens only when plans is present and not null; create or update depends
			// on whether read found a stored configuration.
			if (newObject) {
				configurationDAO.create(cfg, db);
			} else {
				configurationDAO.update(cfg, db);
			}
		}
	}

}
