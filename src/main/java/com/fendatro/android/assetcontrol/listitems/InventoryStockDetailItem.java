package com.fendatro.android.assetcontrol.listitems;

/**
 * One row of a stock inventory: a counted group (a category, an asset type or a single serial
 * number) with the quantity found and the minimum and maximum expected. A min of 0 means no target.
 */
public class InventoryStockDetailItem {

    private long id;
    private String description;
    private int qty;
    private int min;
    private int max;

    public InventoryStockDetailItem(long id, String description, int qty, int min, int max) {

        this.id = id;
        this.description = description;
        this.qty = qty;
        this.min = min;
        this.max = max;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getQty() {
        return qty;
    }

    public int getMin() {
        return min;
    }
}
