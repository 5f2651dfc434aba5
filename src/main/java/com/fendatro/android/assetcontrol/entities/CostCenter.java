package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one cost center, as downloaded from the server.
 */
@DatabaseTable(tableName = CostCenter.TABLE_NAME)
public class CostCenter {

    public static final String TABLE_NAME = "CostCenter";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    /**
     * Not generated: the server's id is kept, because assets and inventories refer to it.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public CostCenter() {
    }

    /**
     * Both keys are required, and any missing key throws JSONException.
     */
    public CostCenter(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
    }
}
