package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one asset in a shipping, with a flag for whether it was read.
 */
@DatabaseTable(tableName = ShippingDetail.TABLE_NAME)
public class ShippingDetail {

    public static final String TABLE_NAME = "ShippingDetail";
    public static final String COL_ID = "id";
    public static final String COL_SHIPPING_ID = "shipping_id";
    public static final String COL_ASSET_ID = "asset_id";
    public static final String COL_READ = "read";

    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COL_SHIPPING_ID)
    private long shippingId;

    @DatabaseField(columnName = COL_ASSET_ID)
    private long assetId;

    @DatabaseField(columnName = COL_READ)
    private boolean read;

    public ShippingDetail() {
    }

    /**
     * AssetId is required, and a missing one throws JSONException. The shipping id comes from the
     * enclosing shipping, and the read flag starts false.
     */
    public ShippingDetail(JSONObject object, long shippingId) throws JSONException {
        this.shippingId = shippingId;
        this.assetId = object.getLong("AssetId");
    }

    /**
     * A detail added on the device for an asset read into a shipping made there.
     */
    public ShippingDetail(long shippingId, long assetId) {
        this.shippingId = shippingId;
        this.assetId = assetId;
    }

    public long getAssetId() {
        return assetId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
