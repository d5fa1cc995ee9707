/*
 * Holds one equipment history entry, filled from a JSON object by parseData, with getters that
 * supply display placeholders. parseData treats each key in its own way: some fields clear on
 * null, some on a missing or null key, some change only when their key is present, and the plan
 * and water texts fall back to an empty string rather than null. getPlanStep, getPlanStepDuration
 * and getDurationDescription turn missing values into "- - -", so UI code can show them directly.
 */
package com.ellanex.fieldnet.android.model.equipment;

import android.content.Context;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.R;
import com.ellanex.fieldnet.android.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentHistory {
    private long id;
    private Date historyDate;
    private String statusSummary;
    private Double duration;
    private Double rate;
    private String rateUOM;
    private Double rateDepth;
    private String rateDepthUOM;
    private Double position;
    private String positionUOM;
    private String accessory1;
    private String accessory2;
    private String chemigation;
    private String planDescription;
    private String waterDescription;
    private String mode;
    private String planStep;
    private String planStepDuration;
    /**
     * parseData never sets this; only setOrder changes it.
     */
    private long order;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Returns the "- - -" placeholder when no plan step has been set; getPlanStepDuration does the
     * same.
     */
    public String getPlanStep() {
        return planStep == null ? "- - -" : planStep;
    }

    public void setPlanStep(String planStep) {
        this.planStep = planStep;
    }

    public String getPlanStepDuration() {
        return planStepDuration == null ? "- - -" : planStepDuration;
    }

    public void setPlanStepDuration(String planStepDuration) {
        this.planStepDuration = planStepDuration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return historyDate;
    }

    public void setDate(Date date) {
        this.historyDate = date;
    }

    public String getStatusSummary() {
        return statusSummary;
    }

    public void setStatusSummary(String statusSummary) {
        this.statusSummary = statusSummary;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public String getRateUOM() {
        return rateUOM;
    }

    public void setRateUOM(String rateUOM) {
        this.rateUOM = rateUOM;
    }

    public Double getRateDepth() {
        return rateDepth;
    }

    public void setRateDepth(Double rateDepth) {
        this.rateDepth = rateDepth;
    }

    public String getRateDepthUOM() {
        return rateDepthUOM;
    }

    public void setRateDepthUOM(String rateDepthUOM) {
        this.rateDepthUOM = rateDepthUOM;
    }

    public Double getPosition() {
        return position;
    }

    public void setPosition(Double position) {
        this.position = position;
    }

    public String getPositionUOM() {
        return positionUOM;
    }

    public void setPositionUOM(String positionUOM) {
        this.positionUOM = positionUOM;
    }

    public String getAccessory1() {
        return accessory1;
    }

    public void setAccessory1(String accessory1) {
        this.accessory1 = accessory1;
    }

    public String getAccessory2() {
        return accessory2;
    }

    public void setAccessory2(String accessory2) {
        this.accessory2 = accessory2;
    }

    public String getChemigation() {
        return chemigation;
    }

    public void setChemigation(String chemigation) {
        this.chemigation = chemigation;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }

    public String getWaterDescription() {
        return waterDescription;
    }

    public void setWaterDescription(String waterDescription) {
        this.waterDescription = waterDescription;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public boolean isOfType(String className){
        return  getClass().getName().equals(className);
    }

    public void parseData(JSONObject data) throws JSONException {
        setId(JSONUtils.getLong(data, "id"));


        // isNull covers a missing key as well as JSON null, so either one leaves the date null.
        if(data.isNull("timestamp")){
            setDate(null);
        }else{
            setDate(Utils.parseDate(data.getString("timestamp")));
        }

        setStatusSummary(JSONUtils.getString(data, "status"));
        // A null result is stored as null and later shown as "- - -" by getDurationDescription.
        Double duration = JSONUtils.getDoubleObject(data, "duration");

        if(duration == null){
            setDuration(null);
        } else {
            setDuration(duration);
        }

        // Rate and position are cleared only when the key is present with a JSON null. In any
        // other case, including a missing key, value and uom are read from the nested object
        // through JSONUtils.
        if(data.has("rate") && data.isNull("rate")){
            setRate(null);
            setRateUOM(null);
        } else {
            setRate(JSONUtils.getDouble(data, "rate", "value"));
            setRateUOM(JSONUtils.getString(data, "rate", "uom"));
        }

        // Unlike rate, depth is cleared when the key is missing as well as when it is null,
        // because isNull is true for both.
        if(data.isNull("depth")){
            setRateDepth(null);
            setRateDepthUOM(null);
        } else{
            setRateDepth(JSONUtils.getDouble(data, "depth", "value"));
            setRateDepthUOM(JSONUtils.getString(data, "depth", "uom"));
        }

        if(data.has("position") && data.isNull("position")){
            setPosition(null);
            setPositionUOM(null);
        }else{
            setPosition(JSONUtils.getDouble(data, "position", "value"));
            setPositionUOM(JSONUtils.getString(data, "position", "uom"));
        }

        if(data.isNull("acc1")){
            setAccessory1(null);
        } else{
            setAccessory1(JSONUtils.getString(data, "acc1"));
        }

        if(data.isNull("acc2")){
            setAccessory2(null);
        } else{
            setAccessory2(JSONUtils.getString(data, "acc2"));
        }

        if(data.isNull("chem")){
            setChemigation(null);
        } else{
            setChemigation(JSONUtils.getString(data, "chem"));
        }

        // Plan and water fall back to "" rather than null, so callers always get a non-null string
        // from these fields after parseData.
        if(data.isNull("plan")){
            setPlanDescription("");
        } else{
            setPlanDescription(JSONUtils.getString(data, "plan"));
        }

        if(data.isNull("water")){
            setWaterDescription("");
        } else{
            setWaterDescription(JSONUtils.getString(data, "water"));
        }

        // Mode and the plan-step fields are only assigned when their keys exist, so a reused
        // instance keeps earlier values for keys the new payload lacks.
        if(data.has("mode")){
            setMode(JSONUtils.getString(data, "mode"));
        }

        if(data.has("planStep")){
            setPlanStep(JSONUtils.getString(data, "planStep"));
        }

        if(data.has("planStepDuration")){
            setPlanStepDuration(JSONUtils.getString(data, "planStepDuration"));
        }
    }


    /**
     * Both null and zero give "- - -". Any other value is shown with one decimal place in the
     * default locale, followed by the hrs resource string; for example, 1.04 becomes "1.0" plus
     * that string.
     */
    public String getDurationDescription(Context context) {
        String description = "- - -";

        if(duration != null && duration != 0.0) {
            description = String.format("%.1f", duration) +
                    context.getString(R.string.hrs);
        }

        return description;
    }
}
