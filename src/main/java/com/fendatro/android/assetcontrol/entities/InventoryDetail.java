package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Stored row for one asset in one inventory: the location where it was recorded, its detail
 * state and the time of the last change.
 */
@DatabaseTable(tableName = InventoryDetail.TABLE_NAME)
public class InventoryDetail {

    public static final String TABLE_NAME = "InventoryDetail";
    public static final String COL_ID = "id";
    public static final String COL_INVENTORY_ID = "inventory_id";
    public static final String COL_ASSET_ID = "asset_id";
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_INVENTORY_DETAIL_STATE_ID = "inventory_detail_state_id";
    public static final String COL_DATE = "date";
    public static final String COL_REMARKS = "remarks";

    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COL_INVENTORY_ID)
    private long inventoryId;

    @DatabaseField(columnName = COL_ASSET_ID)
    private long assetId;

    @DatabaseField(columnName = COL_LOCATION_ID)
    private long locationId;

    @DatabaseField(columnName = COL_INVENTORY_DETAIL_STATE_ID)
    private long inventoryDetailStateId;

    /**
     * Stored as text in the form SQLite's datetime('now') writes, so rows updated by raw SQL read
     * back, and MAX(date) compares as text in time order. The precision is one second.
     */
    @DatabaseField(columnName = COL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    private Date date;

    @DatabaseField(columnName = COL_REMARKS)
    private String remarks;

    public InventoryDetail() {
    }

    /**
     * date and remarks may be null.
     */
    public InventoryDetail(long id, long inventoryId, long assetId, long locationId, long inventoryDetailStateId, Date date, String remarks) {
        this.id = id;
        this.inventoryId = inventoryId;
        this.assetId = assetId;
        this.locationId = locationId;
        this.inventoryDetailStateId = inventoryDetailStateId;
        this.date = date;
        this.remarks = remarks;
    }

    public long getId() {
        return id;
    }

    public long getAssetId() {
        return assetId;
    }

    public void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getInventoryDetailStateId() {
        return inventoryDetailStateId;
    }

    public void setInventoryDetailStateId(long inventoryDetailStateId) {
        this.inventoryDetailStateId = inventoryDetailStateId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
