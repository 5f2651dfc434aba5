/*
 * Read-only view model of one asset for display. Related rows appear as resolved names rather than
 * ids. The short constructor serves the consult list and the long one the detail screen, and each
 * getter returns a stored field unchanged.
 */
package com.fendatro.android.assetcontrol.listitems;

/**
 * One asset as shown on screen, with the names of its type, state, location and the other related
 * rows instead of their ids. Both constructors take the type before the state.
 */
public class AssetItem {

    /**
     * Asset id; the consult list uses it as the row id that opens the detail.
     */
    private long id;
    /**
     * First EPC; the short constructor stores its single epc here.
     */
    private String epc1;
    private String epc2;
    private String code;
    private String description;
    private String remarks;
    private String type;
    private String state;
    private String responsible;
    private String location;
    private String category;
    private String condition;
    private String costCenter;
    /**
     * Boxed, so it stays null, rather than false, when the short constructor builds the item.
     */
    private Boolean createdInInventory;

    /**
     * Short form used by the asset consult list. The fields it does not take stay null.
     */
    public AssetItem(long id, String epc, String code, String description, String assetType, String assetState, String location, String category) {

        // Remarks, responsible, condition, cost center and epc2 are not set here, so their getters
        // return null for consult rows.
        this.id = id;
        this.epc1 = epc;
        this.code = code;
        this.description = description;
        this.type = assetType;
        this.state = assetState;
        this.location = location;
        this.category = category;
    }

    /**
     * The full form used for the detail screen; its argument order runs type, state, responsible,
     * location, and the fields are assigned in that same order.
     */
    public AssetItem(long id, String epc1, String epc2, String code, String description, String remarks, String assetType, String assetState, String responsible, String location, String category, String condition, String costCenter, Boolean createdInInventory) {

        this.id = id;
        this.epc1 = epc1;
        this.epc2 = epc2;
        this.code = code;
        this.description = description;
        this.remarks = remarks;
        this.type = assetType;
        this.state = assetState;
        this.responsible = responsible;
        this.location = location;
        this.category = category;
        this.condition = condition;
        this.costCenter = costCenter;
        this.createdInInventory = createdInInventory;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public String getResponsible() {
        return responsible;
    }

    public String getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public String getCondition() {
        return condition;
    }

    public String getCostCenter() {
        return costCenter;
    }
}
