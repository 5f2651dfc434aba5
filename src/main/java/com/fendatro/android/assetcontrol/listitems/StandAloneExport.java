/*
 * Holds one audit result line as plain mutable fields, filled through setters after the default
 * constructor and read back through the matching getters. No value is checked, trimmed or derived,
 * and any field left unset reads as null.
 */
package com.fendatro.android.assetcontrol.listitems;

/**
 * One line of a standalone audit result file: the asset's EPC, its own three location levels,
 * description and type, the audit result, and the three levels of the location where it was
 * audited.
 */
public class StandAloneExport {

    /**
     * Fields are declared in the same order as the columns listed in the class comment.
     */
    private String epc;
    /**
     * The asset's own three levels; the inventoryLocation fields hold where it was audited, so the
     * two sets are kept apart.
     */
    private String locationOne;
    private String locationTwo;
    private String locationThree;
    private String description;
    private String assetType;
    /**
     * Free text: nothing here limits which result values are allowed.
     */
    private String result;
    private String inventoryLocationOne;
    private String inventoryLocationTwo;
    private String inventoryLocationThree;

    public String getEpc() {
        return epc;
    }

    /**
     * Stores the value as given, so an empty or null EPC is kept as is.
     */
    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getLocationOne() {
        return locationOne;
    }

    public void setLocationOne(String locationOne) {
        this.locationOne = locationOne;
    }

    public String getLocationTwo() {
        return locationTwo;
    }

    public void setLocationTwo(String locationTwo) {
        this.locationTwo = locationTwo;
    }

    public String getLocationThree() {
        return locationThree;
    }

    public void setLocationThree(String locationThree) {
        this.locationThree = locationThree;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getInventoryLocationOne() {
        return inventoryLocationOne;
    }

    /**
     * Pairs with setLocationOne at the same level, but for the audit location.
     */
    public void setInventoryLocationOne(String inventoryLocationOne) {
        this.inventoryLocationOne = inventoryLocationOne;
    }

    public String getInventoryLocationTwo() {
        return inventoryLocationTwo;
    }

    public void setInventoryLocationTwo(String inventoryLocationTwo) {
        this.inventoryLocationTwo = inventoryLocationTwo;
    }

    public String getInventoryLocationThree() {
        return inventoryLocationThree;
    }

    public void setInventoryLocationThree(String inventoryLocationThree) {
        this.inventoryLocationThree = inventoryLocationThree;
    }
}
