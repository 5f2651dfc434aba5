package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one asset condition. Conditions are offered per asset type, so each row keeps
 * the id of the asset type it belongs to.
 */
@DatabaseTable(tableName = Condition.TABLE_NAME)
public class Condition {

    public static final String TABLE_NAME = "Condition";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_ASSET_TYPE_ID = "asset_type_id";

    /**
     * Not generated: the server's id is kept, because assets refer to it.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    @DatabaseField(columnName = COL_ASSET_TYPE_ID)
    private long assetTypeId;

    public Condition() {
    }

    /**
     * Id and Name are required, and a missing one throws JSONException. A missing AssetTypeId
     * gives 0.
     */
    public Condition(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        this.assetTypeId = object.optLong("AssetTypeId");
    }

    public long getId() {
        return id;
    }

    /**
     * Spinners show the entity through a plain ArrayAdapter, which displays toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
