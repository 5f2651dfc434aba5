package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stored row for one shipping of assets from an origin location to a destination location.
 * Shippings from the server keep their positive ids; shippings created on the device count down
 * from -1 until they are sent.
 */
@DatabaseTable(tableName = Shipping.TABLE_NAME)
public class Shipping {

    public static final String TABLE_NAME = "Shipping";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_CREATED_DATE = "created_date";
    public static final String COL_RECEIVED_DATE = "received_date";
    public static final String COL_ORIGIN_LOCATION_ID = "origin_location_id";
    public static final String COL_DESTINATION_LOCATION_ID = "destination_location_id";
    public static final String COL_IS_SYNCING = "is_syncing";

    /**
     * Not generated: the server's ids and the local negative ids are both set explicitly.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    /**
     * Stored as epoch milliseconds, because ShippingRepository reads the column as DATE_LONG.
     */
    @DatabaseField(columnName = COL_CREATED_DATE, dataType = DataType.DATE_LONG)
    private Date createdDate;

    /**
     * Null while the shipping has not been received.
     */
    @DatabaseField(columnName = COL_RECEIVED_DATE)
    private Date receivedDate;

    @DatabaseField(columnName = COL_ORIGIN_LOCATION_ID)
    private long originLocationId;

    @DatabaseField(columnName = COL_DESTINATION_LOCATION_ID)
    private long destinationLocationId;

    @DatabaseField(columnName = COL_IS_SYNCING)
    private boolean syncing;

    public Shipping() {
    }

    /**
     * Id, Name, CreatedDate, OriginLocationId and DestinationLocationId are required, and a
     * missing one throws JSONException. CreatedDate uses the "yyyyMMddHHmmss" form of the other
     * dates the app exchanges; text in another form also throws JSONException. The received date
     * stays null.
     */
    public Shipping(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        try {
            this.createdDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    .parse(object.getString("CreatedDate"));
        } catch (ParseException e) {
            throw new JSONException("CreatedDate: " + e.getMessage());
        }
        this.originLocationId = object.getLong("OriginLocationId");
        this.destinationLocationId = object.getLong("DestinationLocationId");
    }

    /**
     * A shipping made on the device; its id comes from ShippingRepository.getNextShippingId.
     */
    public Shipping(long id, String name, Date createdDate, long originLocationId, long destinationLocationId) {
        this.id = id;
        this.name = name;
        this.createdDate = createdDate;
        this.originLocationId = originLocationId;
        this.destinationLocationId = destinationLocationId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public long getOriginLocationId() {
        return originLocationId;
    }

    public long getDestinationLocationId() {
        return destinationLocationId;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }
}
