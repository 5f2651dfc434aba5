package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one stock-control rule of a location: the minimum and maximum quantity of assets
 * of one category (field 1) or one asset type (field 2), whose id is held in value.
 */
@DatabaseTable(tableName = StockConfig.TABLE_NAME)
public class StockConfig {

    public static final String TABLE_NAME = "StockConfig";
    public static final String COL_ID = "id";
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_FIELD = "field";
    public static final String COL_VALUE = "value";
    public static final String COL_MIN_QUANTITY = "min_quantity";
    public static final String COL_MAX_QUANTITY = "max_quantity";

    /**
     * Not generated: the server's id is kept.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_LOCATION_ID)
    private long locationId;

    @DatabaseField(columnName = COL_FIELD)
    private int field;

    @DatabaseField(columnName = COL_VALUE)
    private long value;

    @DatabaseField(columnName = COL_MIN_QUANTITY)
    private int minQuantity;

    @DatabaseField(columnName = COL_MAX_QUANTITY)
    private int maxQuantity;

    public StockConfig() {
    }

    /**
     * Every key is required, and any missing key throws JSONException.
     */
    public StockConfig(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.locationId = object.getLong("LocationId");
        this.field = object.getInt("Field");
        this.value = object.getLong("Value");
        this.minQuantity = object.getInt("MinQuantity");
        this.maxQuantity = object.getInt("MaxQuantity");
    }

    /**
     * 1 when value holds a category id, 2 when it holds an asset type id.
     */
    public int getField() {
        return field;
    }
}
