/*
 * Display row for one inventory detail during an audit, holding the detail id, its asset id and
 * the asset's labels. The additional fields are not constructor arguments. They stay null until
 * setAssetMetas is called on the finished row.
 */
package com.fendatro.android.assetcontrol.listitems;

import com.fendatro.android.assetcontrol.entities.AssetMeta;

import java.util.List;

/**
 * One inventory detail row as listed during an audit: the detail, its asset and the asset's
 * additional fields, which are attached after the row is built.
 */
public class InventoryDetailItem {

    private long detailId;
    private long assetId;
    private String epc1;
    private String epc2;
    private String description;
    private String assetType;
    private long detailStateId;
    private boolean createdInInventory;
    /**
     * Null until setAssetMetas runs; the constructor never sets it.
     */
    private List<AssetMeta> assetMetas;

    public InventoryDetailItem(long detailId, long assetId, String epc1, String epc2, String description, String assetType, long detailStateId, boolean createdInInventory) {

        this.detailId = detailId;
        this.assetId = assetId;
        this.epc1 = epc1;
        this.epc2 = epc2;
        this.description = description;
        this.assetType = assetType;
        this.detailStateId = detailStateId;
        this.createdInInventory = createdInInventory;
    }

    public long getDetailId() {
        return detailId;
    }

    public String getEpc1() {
        return epc1;
    }

    public String getDescription() {
        return description;
    }

    public String getAssetType() {
        return assetType;
    }

    public long getAssetId() {
        return assetId;
    }

    /**
     * Stores the given list as is, replacing any earlier one.
     */
    public void setAssetMetas(List<AssetMeta> assetMetas) {
        this.assetMetas = assetMetas;
    }
}
