/*
 * ORMLite entity for the Picking table: one item to pick, with serial, article and order number
 * plus read and removed flags. The JSON constructor copies the three strings and leaves both flags
 * false. isPlanned reports whether the order number is non-empty.
 */
package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Picking.TABLE_NAME)
public class Picking {

    public static final String TABLE_NAME = "Picking";
    public static final String COL_ID = "id";
    public static final String COL_SERIAL_NUMBER = "serial_number";
    public static final String COL_REMOVED = "removed";
    public static final String COL_ARTICLE = "article";
    public static final String COL_ORDER_NUMBER = "order_number";
    public static final String COL_READ = "read";

    /**
     * ORMLite assigns this id on insert, so it stays 0 until then.
     */
    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COL_SERIAL_NUMBER)
    private String serialNumber;

    @DatabaseField(columnName = COL_ARTICLE)
    private String article;

    /**
     * Tracked separately from read. Both start false and change only through their setters.
     */
    @DatabaseField(columnName = COL_REMOVED)
    private boolean removed;

    @DatabaseField(columnName = COL_READ)
    private boolean read;

    @DatabaseField(columnName = COL_ORDER_NUMBER)
    private String orderNumber;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public Picking() {
    }

    /**
     * getString throws JSONException if SerialNumber, Article or OrderNumber is absent or not
     * convertible to a string.
     */
    public Picking(JSONObject object) throws JSONException {
        this.serialNumber =  object.getString("SerialNumber");
        this.article = object.getString("Article");
        this.orderNumber = object.getString("OrderNumber");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * orderNumber must be non-null, as it is after the JSON constructor. An empty string counts as
     * unplanned.
     */
    public boolean isPlanned() { return !this.orderNumber.isEmpty(); }
}
