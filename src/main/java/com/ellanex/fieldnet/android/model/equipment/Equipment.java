/*
 * Base model for any piece of field equipment: it holds identity, title, position, communication
 * status and color, plus two name-keyed lists of data fields and accessory fields. Subclasses
 * implement parseIconData and parseDetailData for their own payloads, while parseGeneralData and
 * parseGeneralDetailData read the fields every kind shares. The protected setDataField and
 * setAccessoryField overloads update an entry by name, add it if missing, and remove it when given
 * a null JSON object. getDataField and getAccessoryField look entries up by linear scan and return
 * null when no name matches.
 */
package com.ellanex.fieldnet.android.model.equipment;

import com.ellanex.fieldnet.android.JSONUtils;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.model.CommStatus;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Equipment {
    /**
     * Identifiers for equipment events; they are only declared here.
     */
    public static final String EQUIPMENT_UPDATE = "EQUIPMENT_UPDATE";
    public static final String EQUIPMENT_DETAIL_UPDATE = "EQUIPMENT_DETAIL_UPDATE";
    public static final String EQUIPMENT_DELETE = "EQUIPMENT_DELETE";

    private long id;
    private String title;
    private String subtitle;
    private String driver;
    private String commStatusDescription;
    private String statusSummary;
    private Date lastUpdatedAt;
    private Double latitude;
    private Double longitude;
    private String color;

    /**
     * Package-private and returned directly by getDataFields, so callers share the live list.
     * Names stay unique because setDataField updates an existing entry in place instead of adding
     * a duplicate.
     */
    List<DataField> dataFields = new LinkedList<DataField>();
    List<AccessoryField> accessoryFields = new LinkedList<AccessoryField>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getCommStatusDescription() {
        return commStatusDescription;
    }

    public void setCommStatusDescription(String commStatusDescription) {
        this.commStatusDescription = commStatusDescription;
    }

    public String getStatusSummary() {
        return statusSummary;
    }

    public void setStatusSummary(String statusSummary) {
        this.statusSummary = statusSummary;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    /**
     * Every equipment is 12.0 by 12.0 unless a subclass overrides these.
     */
    public double getWidth(){
        return 12.0;
    }

    public double getHeight(){
        return 12.0;
    }

    /**
     * Compares the fully qualified runtime class name exactly, so passing a superclass name
     * returns false for a subclass instance.
     */
    public boolean isOfType(String className){
        return  getClass().getName().equals(className);
    }

    public abstract void parseIconData(JSONObject iconData) throws JSONException;
    public abstract void parseDetailData(JSONObject data) throws JSONException;

    /**
     * Case-sensitive mapping of the server's communication string; null or any other text, such as
     * "Green", yields GRAY.
     */
    public CommStatus getCommStatus(){
        if(commStatusDescription == null){
            return CommStatus.GRAY;
        }
        if("green".equals(commStatusDescription)){
            return CommStatus.GREEN;
        }else if("red".equals(commStatusDescription)){
            return CommStatus.RED;
        }else if("yellow".equals(commStatusDescription)){
            return CommStatus.YELLOW;
        }
        return CommStatus.GRAY;
    }

    /**
     * Returns the first entry whose name matches exactly; callers such as DripControll read null
     * as "never stored".
     */
    public DataField getDataField(String name){
        for(DataField dataField : dataFields){
            if(dataField.getName().equals(name)){
                return dataField;
            }
        }
        return null;
    }

    public List<DataField> getDataFields(){
        return dataFields;
    }


    public AccessoryField getAccessoryField(String name){
        for(AccessoryField accessoryField : accessoryFields){
            if(accessoryField.getName().equals(name)){
                return accessoryField;
            }
        }

        return null;
    }

    public List<AccessoryField> getAccessoryFields(){
        return  accessoryFields;
    }


    /**
     * A present but null name leaves the previous title in place. Latitude and longitude are
     * overwritten on every call from the nested geographical object.
     */
    public void parseGeneralData(JSONObject data) throws JSONException {
        String name = null;

        if(data.has("name")){
            name = JSONUtils.getString(data, "name") ;
        }

        if(name != null){
            setTitle(name);
        }

        if(data.has("subtitle")){
            setSubtitle(JSONUtils.getString(data, "subtitle"));
        }

        setLatitude(JSONUtils.getDoubleObject(data, "geographical", "latitude"));
        setLongitude(JSONUtils.getDoubleObject(data, "geographical", "longitude"));
    }

    public void parseGeneralDetailData(JSONObject data)  throws JSONException{
        setDriver(JSONUtils.getString(data, "driver"));

        // org.json's isNull is true both for an explicit null and for a missing key, so either one
        // clears the date; otherwise Utils.parseDate parses the string.
        if(data.isNull("updated")){
            setLastUpdatedAt(null);
        }else{
            setLastUpdatedAt(Utils.parseDate(data.getString("updated")));
        }

        // Summary and communication come from the nested status object; the communication value
        // feeds getCommStatus.
        setStatusSummary(JSONUtils.getString(data, "status", "summary"));
        setCommStatusDescription(JSONUtils.getString(data, "status", "communication"));
        setLatitude(JSONUtils.getDoubleObject(data, "geographical", "latitude"));
        setLongitude(JSONUtils.getDoubleObject(data, "geographical", "longitude"));
    }

    protected void setDataField(String name, String value, String uom) {
        DataField dataField = getDataField(name);

        if (dataField == null) {
            dataFields.add(new DataField(name, value, uom));
        } else {
            dataField.setValue(value);
            dataField.setUom(uom);
        }
    }

    /**
     * A null attributes object deletes the named field, which makes getters such as
     * DripControll.getCurrentDemand fall back to "". Otherwise value and uom are read as strings
     * and stored by name, updating an existing entry or adding one.
     */
    protected void setDataField(String name, JSONObject attributes) throws JSONException {
        if (attributes == null) {
            DataField field = getDataField(name);

            if (field != null) {
                dataFields.remove(field);
            }
        } else {
            String value = JSONUtils.getString(attributes, "value");
            String uom = JSONUtils.getString(attributes, "uom");

            setDataField(name, value, uom);
        }
    }

    protected void setAccessoryField(String name, boolean value) {
        AccessoryField accessoryField = getAccessoryField(name);

        if (accessoryField == null) {
            accessoryFields.add(new AccessoryField(name, value));
        } else {
            accessoryField.setValue(value);
        }
    }

    /**
     * Same add, update or remove rule as setDataField, with the value read as a boolean.
     */
    protected void setAccessoryField(String name, JSONObject attributes) throws JSONException {
        if (attributes == null) {
            AccessoryField field = getAccessoryField(name);

            if (field != null) {
                accessoryFields.remove(field);
            }
        } else {
            boolean value = JSONUtils.getBoolean(attributes, "value");
            setAccessoryField(name, value);
        }
    }
}
