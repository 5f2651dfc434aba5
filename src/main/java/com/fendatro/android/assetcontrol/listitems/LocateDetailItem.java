package com.fendatro.android.assetcontrol.listitems;

/**
 * One tag being located: the asset it belongs to, its EPC as read (header included) and as stored
 * on the asset (shortEpc), and the last locate percent measured for it.
 */
public class LocateDetailItem {

    private final long assetId;
    private final String epc;
    private final String shortEpc;
    private double porcentage;

    /**
     * Set on the row being located alone.
     */
    public boolean isSelected;

    public LocateDetailItem(long assetId, String epc, String shortEpc) {
        this.assetId = assetId;
        this.epc = epc;
        this.shortEpc = shortEpc;
    }

    public long getAssetId() {
        return assetId;
    }

    public String getEpc() {
        return epc;
    }

    public String getShortEpc() {
        return shortEpc;
    }

    public double getPorcentage() {
        return porcentage;
    }

    public void setPorcentage(double porcentage) {
        this.porcentage = porcentage;
    }
}
