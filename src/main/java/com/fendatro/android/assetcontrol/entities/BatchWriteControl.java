/*
 * ORMLite entity for the BatchWriteControl table. Each item holds a serial, an article and an
 * order number, plus a read flag and a nullable inspection result. The JSON constructor fills the
 * three strings and sets the inspection result to false, and read starts false. isPlanned treats a
 * non-empty order number as planned.
 */
package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = BatchWriteControl.TABLE_NAME)
public class BatchWriteControl {

    public static final String TABLE_NAME = "BatchWriteControl";
    public static final String COL_ID = "id";
    public static final String COL_SERIAL_NUMBER = "serial_number";
    public static final String COL_ARTICLE = "article";
    public static final String COL_ORDER_NUMBER = "order_number";
    public static final String COL_READ = "read";
    public static final String COL_CORRECT_INSPECTION = "correct_inspection";

    /**
     * ORMLite assigns this id on insert, so it stays 0 until then.
     */
    @DatabaseField(columnName = COL_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = COL_SERIAL_NUMBER)
    private String serialNumber;

    @DatabaseField(columnName = COL_ARTICLE)
    private String article;

    @DatabaseField(columnName = COL_READ)
    private boolean read;

    @DatabaseField(columnName = COL_ORDER_NUMBER)
    private String orderNumber;

    /**
     * Boxed so the column can hold NULL. Objects from the no-argument constructor start with null
     * here, so callers must check before unboxing the result of isCorrectInspection.
     */
    @DatabaseField(columnName = COL_CORRECT_INSPECTION)
    private Boolean correctInspection;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public BatchWriteControl() {
    }

    /**
     * getString throws JSONException if SerialNumber, Article or OrderNumber is absent or not
     * convertible to a string.
     */
    public BatchWriteControl(JSONObject object) throws JSONException {
        this.serialNumber =  object.getString("SerialNumber");
        this.article = object.getString("Article");
        this.orderNumber = object.getString("OrderNumber");
        // Every JSON-loaded item starts as not correctly inspected, rather than null.
        this.correctInspection = false;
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

    /**
     * orderNumber must be non-null, as it is after the JSON constructor. An empty string counts as
     * unplanned.
     */
    public boolean isPlanned() { return !this.orderNumber.isEmpty();}

    public Boolean isCorrectInspection() {
        return correctInspection;
    }

    public void setCorrectInspection(Boolean correctInspection) {
        this.correctInspection = correctInspection;
    }
}
