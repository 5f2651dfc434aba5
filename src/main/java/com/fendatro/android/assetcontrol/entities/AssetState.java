package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one asset state, as downloaded from the server.
 */
@DatabaseTable(tableName = AssetState.TABLE_NAME)
public class AssetState {

    public static final String TABLE_NAME = "AssetState";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    /**
     * Not generated: the server's id is kept, because assets refer to it.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public AssetState() {
    }

    /**
     * Both keys are required, and any missing key throws JSONException.
     */
    public AssetState(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Spinners show the entity through a plain ArrayAdapter, which displays toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
