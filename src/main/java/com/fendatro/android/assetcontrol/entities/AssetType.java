package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one asset type, downloaded from the server or created by a standalone import.
 */
@DatabaseTable(tableName = AssetType.TABLE_NAME)
public class AssetType {

    public static final String TABLE_NAME = "AssetType";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    /**
     * Not generated: the server's id is kept, and a standalone import sets the next free id.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public AssetType() {
    }

    /**
     * Both keys are required, and any missing key throws JSONException.
     */
    public AssetType(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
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
