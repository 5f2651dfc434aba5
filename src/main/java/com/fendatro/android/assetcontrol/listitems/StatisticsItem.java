package com.fendatro.android.assetcontrol.listitems;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the sent or received statistics the server returns: an asset code and description
 * with the quantity counted for them.
 */
public class StatisticsItem {

    private String code;
    private String description;
    private int quantity;

    /**
     * Throws JSONException when the server object lacks Code, Description or Quantity.
     */
    public StatisticsItem(JSONObject object) throws JSONException {

        this.code = object.getString("Code");
        this.description = object.getString("Description");
        this.quantity = object.getInt("Quantity");
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }
}
