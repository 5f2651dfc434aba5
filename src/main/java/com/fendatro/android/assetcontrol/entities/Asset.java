/*
 * Maps one asset to an OrmLite table: each COL_ constant names the column of its annotated field,
 * and OrmLite fills those fields when it reads rows. The JSONObject constructor turns a server
 * record into a row. The two local flags change only through their setters. Getters and setters
 * pass the fields through unchanged.
 */
package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one asset: its tags, texts and the ids of its type, state, responsible, location,
 * category, brand, condition and cost center, plus two local flags used by synchronization and
 * inventories.
 */
@DatabaseTable(tableName = Asset.TABLE_NAME)
public class Asset {

    public static final String TABLE_NAME = "Asset";
    public static final String COL_ID = "id";
    public static final String COL_EPC1 = "epc1";
    public static final String COL_EPC2 = "epc2";
    public static final String COL_CODE = "code";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_REMARKS = "remarks";
    public static final String COL_ASSET_TYPE_ID = "asset_type_id";
    public static final String COL_ASSET_STATE_ID = "asset_state_id";
    public static final String COL_RESPONSIBLE_ID = "responsible_id";
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_CATEGORY_ID = "category_id";
    public static final String COL_BRAND_ID = "brand_id";
    public static final String COL_CONDITION_ID = "condition_id";
    public static final String COL_COST_CENTER_ID = "cost_center_id";
    /**
     * These two columns have no JSON counterpart and hold local state only.
     */
    public static final String COL_PENDING_SYNCHRONIZATION = "pending_synchronization";
    public static final String COL_CREATED_IN_INVENTORY = "created_in_inventory";

    /**
     * Not generated: ids come from the server or are handed out locally with setId, and a
     * generated id would ignore them.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_EPC1)
    private String epc1;

    @DatabaseField(columnName = COL_EPC2)
    private String epc2;

    @DatabaseField(columnName = COL_CODE)
    private String code;

    @DatabaseField(columnName = COL_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = COL_REMARKS)
    private String remarks;

    /**
     * The reference ids are plain longs, not foreign objects, so OrmLite stores only the numbers
     * and nothing checks that a matching row exists.
     */
    @DatabaseField(columnName = COL_ASSET_TYPE_ID)
    private long assetTypeId;

    @DatabaseField(columnName = COL_ASSET_STATE_ID)
    private long assetStateId;

    @DatabaseField(columnName = COL_RESPONSIBLE_ID)
    private long responsibleId;

    @DatabaseField(columnName = COL_LOCATION_ID)
    private long locationId;

    @DatabaseField(columnName = COL_CATEGORY_ID)
    private long categoryId;

    @DatabaseField(columnName = COL_BRAND_ID)
    private long brandId;

    @DatabaseField(columnName = COL_CONDITION_ID)
    private long conditionId;

    @DatabaseField(columnName = COL_COST_CENTER_ID)
    private long costCenterId;

    @DatabaseField(columnName = COL_PENDING_SYNCHRONIZATION)
    private boolean pendingSynchronization;

    @DatabaseField(columnName = COL_CREATED_IN_INVENTORY)
    private boolean createdInInventory;

    /**
     * OrmLite needs a no-argument constructor to create instances when it reads rows.
     */
    public Asset() {
    }

    /**
     * Only Id is required, and a missing Id throws JSONException. A missing text key gives "" and
     * a missing id key gives 0; a JSON null text reads as the literal "null", which the queries
     * treat like an empty value. Both local flags start false.
     */
    public Asset(JSONObject object) throws JSONException {
        // getLong also coerces strings: "42" gives 42 and "42.9" truncates to 42, while a
        // non-numeric value throws JSONException just like a missing key.
        this.id = object.getLong("Id");
        // For a non-string value, optString returns its string form instead of "", so a JSON
        // number 7 becomes "7".
        this.code = object.optString("Code");
        this.description = object.optString("Description");
        this.epc1 = object.optString("Epc1");
        this.epc2 = object.optString("Epc2");
        this.remarks = object.optString("Remarks");
        // optLong falls back to 0 for a non-numeric value as well, without throwing, so a bad
        // reference id never aborts the row.
        this.assetStateId = object.optLong("AssetStateId");
        this.assetTypeId = object.optLong("AssetTypeId");
        this.responsibleId = object.optLong("ResponsibleId");
        this.locationId = object.optLong("LocationId");
        this.categoryId = object.optLong("CategoryId");
        this.brandId = object.optLong("BrandId");
        this.conditionId = object.optLong("ConditionId");
        this.costCenterId = object.optLong("CostCenterId");
    }

    public long getId() {
        return id;
    }

    /**
     * Because the id column is not generated, the id must be set before the row is created, or it
     * is stored as 0.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getEpc1() {
        return epc1;
    }

    public void setEpc1(String epc1) {
        this.epc1 = epc1;
    }

    public String getEpc2() {
        return epc2;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(long assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public long getAssetStateId() {
        return assetStateId;
    }

    public long getResponsibleId() {
        return responsibleId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getBrandId() {
        return brandId;
    }

    public long getConditionId() {
        return conditionId;
    }

    public void setConditionId(long conditionId) {
        this.conditionId = conditionId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    /**
     * Only the in-memory flag changes; the database sees it once the object is saved again.
     */
    public void setPendingSynchronization(boolean pendingSynchronization) {
        this.pendingSynchronization = pendingSynchronization;
    }

    public boolean isCreatedInInventory() {
        return createdInInventory;
    }

    /**
     * As with the synchronization flag, the stored row keeps its old value until the object is
     * saved.
     */
    public void setCreatedInInventory(boolean createdInInventory) {
        this.createdInInventory = createdInInventory;
    }
}
