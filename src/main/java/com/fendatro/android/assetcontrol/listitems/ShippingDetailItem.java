package com.fendatro.android.assetcontrol.listitems;

/**
 * One row of a shipping: its assets that share a description and code, how many the shipping
 * holds and how many of them were read.
 */
public class ShippingDetailItem {

    private String description;
    private String packageCode;
    private int qty;
    private int readQty;

    public ShippingDetailItem(String description, String packageCode) {
        this.description = description;
        this.packageCode = packageCode;
    }

    /**
     * Counts one more asset of the row, and one more read when it was read.
     */
    public void addAsset(boolean read) {
        qty++;
        if (read)
            readQty++;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public int getQty() {
        return qty;
    }

    public int getReadQty() {
        return readQty;
    }
}
