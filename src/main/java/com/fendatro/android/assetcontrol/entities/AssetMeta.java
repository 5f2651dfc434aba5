package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one additional key/value field of an asset.
 */
@DatabaseTable(tableName = AssetMeta.TABLE_NAME)
public class AssetMeta {

    public static final String TABLE_NAME = "AssetMeta";
    public static final String COL_ID = "id";
    public static final String COL_ASSET_ID = "asset_id";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";

    /**
     * Not generated: ids come from the server or from the next-id count of a standalone import.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_ASSET_ID)
    private long assetId;

    @DatabaseField(columnName = COL_KEY)
    private String key;

    @DatabaseField(columnName = COL_VALUE)
    private String value;

    public AssetMeta() {
    }

    /**
     * Id, AssetId and Key are required, and a missing one throws JSONException. A missing Value
     * gives "".
     */
    public AssetMeta(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.assetId = object.getLong("AssetId");
        this.key = object.getString("Key");
        this.value = object.optString("Value");
    }

    public AssetMeta(long id, long assetId, String key, String value) {
        this.id = id;
        this.assetId = assetId;
        this.key = key;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
