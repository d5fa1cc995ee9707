/*
 * Applies a configuration payload from the server to local storage. The drivers object becomes
 * Configuration rows keyed by name, each with its option fields, direction labels and values,
 * plans, data-rule flags and water-requiring checkboxes. The gpioTypes object becomes GPIOType
 * rows keyed by type. Both sections are written in one transaction that also deletes stored rows
 * absent from the payload. manualAlignLegal is saved to preferences outside that transaction.
 * After a run that is not cancelled, the UI is notified, and icon downloads for plans and GPIO
 * types are queued, which read back what was saved here.
 */
package com.ellanex.fieldnet.android.operation.parser;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsarix.android.os.Operation;
import com.pelsarix.android.os.OperationException;
import com.pelsarix.android.os.OperationQueue;
import com.ellanex.fieldnet.android.AndroidUtils;
import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.dao.ConfigurationDAO;
import com.ellanex.fieldnet.android.dao.DAO;
import com.ellanex.fieldnet.android.dao.GPIOTypeDAO;
import com.ellanex.fieldnet.android.model.Configuration;
import com.ellanex.fieldnet.android.model.GPIOType;
import com.ellanex.fieldnet.android.model.Plan;
import com.ellanex.fieldnet.android.model.PlanStep;
import com.ellanex.fieldnet.android.operation.net.GPIOIconsOperation;
import com.ellanex.fieldnet.android.operation.net.PlanIconsOperation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationParser extends Operation {

    private final JSONObject data;

    public ConfigurationParser(JSONObject data, Activity context) {
        super(context);

        this.data = data;
    }

    @Override
    public void main() throws OperationException {
        SQLiteDatabase db = DAO.getInstance().getDatabase(getContext());
        ConfigurationDAO dao = DAO.getInstance().getDAO(ConfigurationDAO.class);
        // Names seen in drivers; after the loop, any stored configuration whose name is missing
        // from this set is deleted.
        Set<String> foundNames = new HashSet<String>();

        // Each top-level section is read on its own, so a missing or malformed drivers, gpioTypes
        // or manualAlignLegal entry is logged and the other sections are still processed.
        JSONObject configData = null;
        try {
            configData = data.getJSONObject("drivers");
        } catch (JSONException e) {
            Log.w(getClass().getName(), "Error trying to get configuration driver data: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error trying to get configuration driver data: " + e.getMessage(), e);
        }

        JSONObject gpioData = null;
        try {
            gpioData = data.getJSONObject("gpioTypes");
        } catch (JSONException e) {
            Log.w(getClass().getName(), "Error trying to get configuration GPIO data: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error trying to get configuration GPIO data: " + e.getMessage(), e);
        }
        
        try {
            // The legal text goes to preferences under LEGAL_ENG, outside the transaction, so it
            // is kept even if the database work later rolls back.
            String legal = data.getString("manualAlignLegal");
            AndroidUtils.getInstance().savePreferences(getContext(), "LEGAL_ENG", legal);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Error trying to get configuration manualAlignLegal data: " + e.getMessage(), e);
        } 
        
        try {
            // One transaction covers configurations and GPIO types. Returning on cancel here skips
            // setTransactionSuccessful, so endTransaction discards every change made so far.
            db.beginTransaction();
            if (configData != null && configData.length() > 0) {
                for (Iterator<String> iter = configData.keys(); iter.hasNext(); ) {
                    if (isCancelled()){
                        return;
                    }
    
                    try {
                        String configName = iter.next();
                        // If this value is not an object, the exception fires before the name is
                        // added to foundNames, so any stored configuration with that name is
                        // deleted in the removal pass.
                        JSONObject configItem = configData.getJSONObject(configName);

                        boolean create = false;
                        // Once the name is recorded, a later JSONException for this item keeps the
                        // stored row but leaves it un-updated, because the catch below only logs.
                        foundNames.add(configName);
                        Configuration configuration = dao.read(configName, db);
                        if (configuration == null) {
                            create = true;
                        }
                        if (create) {
                            configuration = new Configuration();
                            configuration.setName(configName);
                        }

                        // Each list is cleared before it is refilled, so entries the server
                        // dropped do not linger. A missing or null options key leaves the list
                        // empty.
                        configuration.getAvailableFields().clear();
                        if (configItem.has("options") && !configItem.isNull("options")) {
                            JSONArray availableFields = configItem.getJSONArray("options");
                            for (int i = 0; i < availableFields.length(); i++) {
                                configuration.getAvailableFields().add(availableFields.getString(i));
                                yield();
                            }
                        }

                        configuration.getAvailableDirectionsValues().clear();
                        configuration.getAvailableDirectionsNames().clear();
                        if (configItem.has("directionOptions") && !configItem.isNull("directionOptions")) {
                            JSONArray availableDirections = configItem.getJSONArray("directionOptions");
                            for (int i = 0; i < availableDirections.length(); i++) {
                                // Names and values are added in pairs, so an entry with label L
                                // and value V puts L and V at the same index in both lists.
                                configuration.getAvailableDirectionsNames().add(availableDirections.getJSONObject(i).getString("label"));
                                configuration.getAvailableDirectionsValues().add(availableDirections.getJSONObject(i).getString("value"));
                                yield();
                            }
                        }

                        parsePlans(configItem, configuration);
                        parseDataRules(configItem, configuration);

                        // Only the three named checkbox rules are read. A field is added when its
                        // rule has requiresWater set to true; a rule object without that key
                        // throws, and this item is skipped.
                        configuration.getRequiresWaterFields().clear();
                        if (configItem.has("optionRules") && !configItem.isNull("optionRules")) {
                            JSONObject optionRules = configItem.optJSONObject("optionRules");
                            if (optionRules != null) {
                                if (optionRules.has("chemicalCheckbox") && !optionRules.isNull("chemicalCheckbox")) {
                                    JSONObject fieldRules = optionRules.getJSONObject("chemicalCheckbox");
                                    if (fieldRules.getBoolean("requiresWater")) {
                                        configuration.getRequiresWaterFields().add("chemicalCheckbox");
                                    }
                                }
                                if (optionRules.has("acc1Checkbox") && !optionRules.isNull("acc1Checkbox")) {
                                    JSONObject fieldRules = optionRules.getJSONObject("acc1Checkbox");
                                    if (fieldRules.getBoolean("requiresWater")) {
                                        configuration.getRequiresWaterFields().add("acc1Checkbox");
                                    }
                                }
                                if (optionRules.has("acc2Checkbox") && !optionRules.isNull("acc2Checkbox")) {
                                    JSONObject fieldRules = optionRules.getJSONObject("acc2Checkbox");
                                    if (fieldRules.getBoolean("requiresWater")) {
                                        configuration.getRequiresWaterFields().add("acc2Checkbox");
                                    }
                                }
                            }
                        }
    
                        if (create) {
                            dao.create(configuration, db);
                        } else {
                            dao.update(configuration, db);
                        }
                    } catch (JSONException e) {
                        Log.e(getClass().getName(), e.getMessage(), e);
                    }
                    yield();
                }
    
                // The deletion pass is skipped if the run was cancelled during the last loop step.
                // Otherwise a partial foundNames would remove configurations that were simply
                // never reached.
                if (!isCancelled()){
                    for (Configuration configuration : dao.read(db)) {
                        if (isCancelled()){
                            return;
                        }
                        
                        if (!foundNames.contains(configuration.getName())) {
                            dao.delete(configuration.getId(), db);
                        }
                        yield();
                    }
                }
            } else {
                Log.w(getClass().getName(), "The configuration driver data is missing.");
            }
            
            // GPIO parse errors are logged and do not stop the configuration changes from being
            // committed.
            if (gpioData != null && gpioData.length() > 0) {
                try {
                    parseGPIOTypes(gpioData, db);
                } catch (JSONException e) {
                    Log.e(getClass().getName(), "Error trying to parse GPIO Types data: " + e.getMessage(), e);
                }
            } else {
                Log.w(getClass().getName(), "The configuration GPIO data is missing.");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Skipped when cancelled, even in the case where parseGPIOTypes returned early and the
        // transaction was still committed.
        if (!isCancelled()){
            getContext().sendBroadcast(new Intent("CONFIGURATION_UPDATE"));
            OperationQueue.getNetworkQueue().addOperation(new PlanIconsOperation(getContext()));
            OperationQueue.getNetworkQueue().addOperation(new GPIOIconsOperation(getContext()));
        }
    }

    /**
     * Merges the plans array into the configuration's in-memory plan list. Plans are matched by
     * id, new ones are appended, and their fields are overwritten. Plans whose id is absent are
     * removed. A missing or null plans key leaves the existing plans untouched, and a cancel
     * returns before any plan is removed.
     */
    private void parsePlans(JSONObject configItem, Configuration configuration) throws JSONException {
        Set<Long> foundIds = new HashSet<Long>();
        if (configItem.has("plans") && !configItem.isNull("plans")) {
            JSONArray plansArray = configItem.getJSONArray("plans");
            for (int i = 0; i < plansArray.length(); i++) {
                if (isCancelled()){
                    return;
                }
                
                JSONObject planItem = plansArray.getJSONObject(i);
                long id = planItem.getLong("id");
                foundIds.add(id);

                Plan plan = configuration.getPlan(id);
                if (plan == null) {
                    plan = new Plan();
                    plan.setId(id);
                    configuration.getPlans().add(plan);
                }

                plan.setName(planItem.getString("name"));
                plan.getSteps().clear();
                // stepsDef and options are required on every plan. getJSONArray throws when either
                // is absent, which aborts the whole configuration item in the caller.
                JSONArray steps = planItem.getJSONArray("stepsDef");
                if (steps != null && steps.length() > 0) {
                    for (int j = 0; j < steps.length(); j++) {
                        JSONObject step = steps.getJSONObject(j);
                        PlanStep planStep = new PlanStep(step.getString("label"), step.getString("value"));
                        plan.getSteps().add(planStep);
                    }

                }

                plan.setIconPath(JSONUtils.getString(planItem, "icon"));

                plan.getEditableFields().clear();
                JSONArray editableFields = planItem.getJSONArray("options");
                for (int j = 0; j < editableFields.length(); j++) {
                    plan.getEditableFields().add(editableFields.getString(j));
                }
            }

            // Example: with stored plans 1, 2 and 3 and a payload of 1 and 3, plans 1 and 3 are
            // updated and plan 2 is removed; the loop stops early if cancelled.
            for (Iterator<Plan> iter = configuration.getPlans().iterator(); iter.hasNext() && !isCancelled();) {
                Plan plan = iter.next();
                if (!foundIds.contains(plan.getId())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Each flag falls back to false when its key is absent or null. A missing or non-object
     * dataRules leaves both stored flags as they were, since optJSONObject returns null.
     */
    private void parseDataRules(JSONObject configItem, Configuration configuration) throws JSONException {
        JSONObject optionRules = configItem.optJSONObject("dataRules");
        if (optionRules != null) {
            if (optionRules.has("displayVoltage") && !optionRules.isNull("displayVoltage")) {
                configuration.setDisplayVoltage(optionRules.getBoolean("displayVoltage"));
            } else {
                configuration.setDisplayVoltage(false);
            }
            if (optionRules.has("displayTemperature") && !optionRules.isNull("displayTemperature")) {
                configuration.setDisplayTemperature(optionRules.getBoolean("displayTemperature"));
            } else {
                configuration.setDisplayTemperature(false);
            }
        }
    }

    /**
     * Upserts GPIO types keyed by the trimmed type string rather than the JSON key, then deletes
     * stored types missing from the payload. A cancel returns normally, so the caller still
     * commits whatever was written before it.
     */
    private void parseGPIOTypes(JSONObject gpioTypes, SQLiteDatabase db) throws JSONException {
        GPIOTypeDAO gpioTypeDAO = DAO.getInstance().getDAO(GPIOTypeDAO.class);
        Set<String> foundTypes = new HashSet<String>();
        for (Iterator<String> iter = gpioTypes.keys(); iter.hasNext();) {
            if (isCancelled()){
                return;
            }
            
            String key = iter.next();
            JSONObject gpioItem = gpioTypes.getJSONObject(key);
            // Trimming makes types that differ only by surrounding spaces match the same stored
            // row.
            String type = gpioItem.getString("type").trim();
            foundTypes.add(type);

            boolean create = false;
            GPIOType gpioType = gpioTypeDAO.read(type, db);
            if (gpioType == null) {
                create = true;
            }
            if (gpioType == null) {
                gpioType = new GPIOType();
                gpioType.setType(type);
            }
            gpioType.setDescription(gpioItem.getString("description").trim());
            gpioType.setIconPath(JSONUtils.getString(gpioItem, "icon").trim());

            if (create) {
                gpioTypeDAO.create(gpioType, db);
            } else {
                gpioTypeDAO.update(gpioType, db);
            }
        }

        // Runs only after every key has been processed, so foundTypes is complete when rows are
        // deleted by type.
        for (GPIOType gpioType : gpioTypeDAO.read(db)) {
            if (isCancelled()){
                return;
            }
            
            if (!foundTypes.contains(gpioType.getType())) {
                gpioTypeDAO.delete(gpioType.getType(), db);
            }
            yield();
        }
    }
}
