package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Stored row for one inventory (audit): its state (1 pending, 2 in process, 3 finished), the
 * location, responsible, category and cost center it covers, and what the finished audit sends
 * back.
 */
@DatabaseTable(tableName = Inventory.TABLE_NAME)
public class Inventory {

    public static final String TABLE_NAME = "Inventory";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_INVENTORY_STATE_ID = "inventory_state_id";
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_RESPONSIBLE_ID = "responsible_id";
    public static final String COL_CATEGORY_ID = "category_id";
    public static final String COL_COST_CENTER_ID = "cost_center_id";
    public static final String COL_STOCK_CONTROL = "stock_control";
    public static final String COL_PLANNED = "planned";
    public static final String COL_INVENTORY_DATE = "inventory_date";
    public static final String COL_SIGNATURE_FILE_NAME = "signature_file_name";
    public static final String COL_INVENTORY_USER_ID = "inventory_user_id";

    /**
     * Not generated: ids come from the server or are set locally with the next free id.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    @DatabaseField(columnName = COL_INVENTORY_STATE_ID)
    private long inventoryStateId;

    @DatabaseField(columnName = COL_LOCATION_ID)
    private long locationId;

    @DatabaseField(columnName = COL_RESPONSIBLE_ID)
    private long responsibleId;

    @DatabaseField(columnName = COL_CATEGORY_ID)
    private long categoryId;

    @DatabaseField(columnName = COL_COST_CENTER_ID)
    private long costCenterId;

    @DatabaseField(columnName = COL_STOCK_CONTROL)
    private boolean stockControl;

    @DatabaseField(columnName = COL_PLANNED)
    private boolean planned;

    @DatabaseField(columnName = COL_INVENTORY_DATE)
    private Date inventoryDate;

    @DatabaseField(columnName = COL_SIGNATURE_FILE_NAME)
    private String signatureFileName;

    @DatabaseField(columnName = COL_INVENTORY_USER_ID)
    private long inventoryUserId;

    public Inventory() {
    }

    /**
     * Id, Name, InventoryStateId and Planned are required, and a missing one throws
     * JSONException. Missing ids give 0 and a missing StockControl gives false. The date and
     * signature stay null until the inventory is finished.
     */
    public Inventory(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        this.inventoryStateId = object.getLong("InventoryStateId");
        this.locationId = object.optLong("LocationId");
        this.responsibleId = object.optLong("ResponsibleId");
        this.categoryId = object.optLong("CategoryId");
        this.costCenterId = object.optLong("CostCenterId");
        this.planned = object.getBoolean("Planned");
        this.stockControl = object.optBoolean("StockControl");
        this.inventoryUserId = object.optLong("InventoryUserId");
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

    public long getInventoryStateId() {
        return inventoryStateId;
    }

    public void setInventoryStateId(long inventoryStateId) {
        this.inventoryStateId = inventoryStateId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public boolean isStockControl() {
        return stockControl;
    }

    public void setStockControl(boolean stockControl) {
        this.stockControl = stockControl;
    }

    /**
     * The stock audit's own inventories are the ones AmesudLocationSelectionActivity creates:
     * stock control with location 0.
     */
    public boolean isStockAudit() {
        return stockControl && locationId == 0;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public Date getInventoryDate() {
        return inventoryDate;
    }

    public void setInventoryDate(Date inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public String getSignatureFileName() {
        return signatureFileName;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    public long getInventoryUserId() {
        return inventoryUserId;
    }
}
