/*
 * Maps one row of the AmesudInventory table through ORMLite: a serial number with theoretical and
 * actual location ids and a found flag. An object comes either from JSON, which sets the serial
 * and the theoretical location, or from a bare serial with both locations null. The COL_ constants
 * name the columns for queries.
 */
package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = AmesudInventory.TABLE_NAME)
public class AmesudInventory {

    public static final String TABLE_NAME = "AmesudInventory";
    public static final String COL_ID = "id";
    public static final String COL_SERIAL_NUMBER = "serial_number";
    public static final String COL_ACTUAL_LOCATION_ID = "actual_location_id";
    public static final String COL_THEORETICAL_LOCATION_ID = "theoretical_location_id";
    public static final String COL_FOUND = "found";

    /**
     * ORMLite assigns the id on insert, so it stays 0 until then.
     */
    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COL_SERIAL_NUMBER)
    private String serialNumber;

    @DatabaseField(columnName = COL_THEORETICAL_LOCATION_ID)
    private Long theoreticalLocationId;

    @DatabaseField(columnName = COL_ACTUAL_LOCATION_ID)
    private Long actualLocationId;
    
    @DatabaseField(columnName = COL_FOUND)
    private boolean found;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public AmesudInventory() {
    }

    /**
     * getString and getLong throw JSONException when SerialNumber or TheoreticalLocationId is
     * missing or has the wrong type. actualLocationId stays null and found stays false.
     */
    public AmesudInventory(JSONObject object) throws JSONException {
        this.serialNumber = object.getString("SerialNumber");
        this.theoreticalLocationId = object.getLong("TheoreticalLocationId");
    }

    /**
     * Both location ids stay null and found stays false until the setters change them.
     */
    public AmesudInventory(String serialNumber){
        this.serialNumber = serialNumber;
        this.theoreticalLocationId = null;
        this.actualLocationId = null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Long getTheoreticalLocationId() {
        return theoreticalLocationId;
    }

    public void setTheoreticalLocationId(Long theoreticalLocationId) {
        this.theoreticalLocationId = theoreticalLocationId;
    }

    public Long getActualLocationId() {
        return actualLocationId;
    }

    public void setActualLocationId(Long actualLocationId) {
        this.actualLocationId = actualLocationId;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}
