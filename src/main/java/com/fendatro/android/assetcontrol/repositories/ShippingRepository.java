/*
 * Builds ShippingItem lists from raw SQL that joins each shipping to its origin and destination
 * Location rows. It also manages the is_syncing flag that marks shippings waiting to upload. The
 * filters for the send and receive lists depend on Application.mustSelectShippingLocation(), and
 * otherwise on the laundry location id and a boolean resource. New ids from getNextShippingId are
 * negative. Raw rows are mapped by column position, so the SELECT order, the DataType array and
 * the row indexes must change together.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.listitems.ShippingItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShippingRepository extends GenericRepository<Shipping> {

    public ShippingRepository(Context context) {
        super(context, Shipping.class);
    }

    public List<ShippingItem> findSendPendings(boolean excludeLaundryFromFilter) {



        String selectQuery = "";



        // Both branches list shippings that are not yet received, not syncing, have at least one
        // ShippingDetail row and a valid origin. Only the second branch adds the laundry
        // condition.
        if(Application.mustSelectShippingLocation()){


            selectQuery ="SELECT s.id, s.name, s.created_date, l1.full_name, l2.full_name FROM Shipping s " +
                    " INNER JOIN Location l1 ON s.origin_location_id = l1.id" +
                    " INNER JOIN Location l2 ON s.destination_location_id = l2.id " +
                    "WHERE s.received_date IS NULL " +
                    "AND s.is_syncing = 0 " +
                    "AND s.id IN (SELECT DISTINCT shipping_id FROM ShippingDetail) " +
                    "AND l1.valid = 1 ";



        }else {

            selectQuery =  "SELECT s.id, s.name, s.created_date, l1.full_name, l2.full_name FROM Shipping s " +
                    " INNER JOIN Location l1 ON s.origin_location_id = l1.id" +
                    " INNER JOIN Location l2 ON s.destination_location_id = l2.id " +
                    "WHERE s.received_date IS NULL " +
                    "AND s.is_syncing = 0 " +
                    "AND s.id IN (SELECT DISTINCT shipping_id FROM ShippingDetail) " +
                    "AND l1.valid = 1 " +
                    " AND (" +getQueryOfLaundryLocationFilter(excludeLaundryFromFilter)+ ")";


        }



        List<ShippingItem> shippings = new ArrayList<>();
        try {
            // DATE_LONG turns created_date into a Date that is cast directly. The other columns go
            // through the inherited value helpers. A failed query yields an empty list, not null.
            GenericRawResults<Object[]> results = dao.queryRaw(selectQuery, new DataType[]{DataType.LONG, DataType.STRING, DataType.DATE_LONG, DataType.STRING, DataType.STRING});
            for (Object[] row : results) {
                long id = getLongValueOrEmpty(row, 0);
                String name = getStringValueOrEmpty(row, 1);
                Date created = (Date) row[2];
                String originLocation = getStringValueOrEmpty(row, 3);
                String destinationLocation = getStringValueOrEmpty(row, 4);
                // ShippingItem takes origin before destination, matching columns 3 and 4.
                shippings.add(new ShippingItem(id, name, created, originLocation, destinationLocation));
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return shippings;
    }

    private String getQueryOfLaundryLocationFilter(boolean excludeLaundryFromFilter) {

        // Excluding keeps shippings that neither leave from nor go to the laundry location.
        // Otherwise only shippings going to it are kept. For example, a laundry id of 7 gives "
        // s.origin_location_id != 7 AND s.destination_location_id != 7".
        if(excludeLaundryFromFilter){
            return " s.origin_location_id != "+Location.GetLaundryId()+" AND s.destination_location_id != "+Location.GetLaundryId();
        }else{
            return " s.destination_location_id = "+Location.GetLaundryId();
        }

    }

    public List<ShippingItem> findReceivePendings() {

        String selectQuery = "";

        // Unlike the send list, this one does not filter on received_date. The received date is
        // read back as a string and set on each item.
        if(Application.mustSelectShippingLocation()){

            // In this branch only shippings with positive ids are listed, so those numbered by
            // getNextShippingId are left out.
            selectQuery ="SELECT s.id, s.name, s.created_date, s.received_date, l.full_name, lo.full_name FROM Shipping s " +
                    " INNER JOIN Location l ON s.destination_location_id = l.id " +
                    "INNER JOIN Location lo ON s.origin_location_id = lo.id " +
                    "WHERE s.is_syncing = 0 " +
                    "AND l.valid = 1 " +
                    " AND s.id IN (SELECT DISTINCT shipping_id FROM ShippingDetail) " +
                    "AND s.id > 0";




        }else{


            boolean receptionFilterByLaundryId = context.getResources().getBoolean(R.bool.reception_filter_by_laundry_id);
            String laundryFilter;

            // With the resource flag off, the condition compares origin_location_id with itself.
            // That holds for every row with a non-null origin, so no origin filter applies.
            if(receptionFilterByLaundryId){
                laundryFilter = String.valueOf(Location.GetLaundryId());
            }else{
                laundryFilter = "origin_location_id";
            }

            selectQuery = "SELECT s.id, s.name, s.created_date, s.received_date, l.full_name, lo.full_name FROM Shipping s " +
                    " INNER JOIN Location l ON s.destination_location_id = l.id " +
                    "INNER JOIN Location lo ON s.origin_location_id = lo.id " +
                    "WHERE s.is_syncing = 0 " +
                    "AND l.valid = 1 " +
                    " AND s.id IN (SELECT DISTINCT shipping_id FROM ShippingDetail) " +
                    "AND s.origin_location_id = " +laundryFilter;

        }




        List<ShippingItem> shippings = new ArrayList<>();
        try {
            GenericRawResults<Object[]> results = dao.queryRaw(selectQuery, new DataType[]{DataType.LONG, DataType.STRING,
                    DataType.DATE_LONG, DataType.STRING, DataType.STRING, DataType.STRING});
            for (Object[] row : results) {
                long id = getLongValueOrEmpty(row, 0);
                String name = getStringValueOrEmpty(row, 1);
                Date created = (Date) row[2];
                String received_date = getStringValueOrEmpty(row, 3);
                // Here the destination is column 4 and the origin column 5, the reverse of the
                // send query's order.
                String destinationLocation = getStringValueOrEmpty(row, 4);
                String originLocation = getStringValueOrEmpty(row, 5);
                ShippingItem shippingItem = new ShippingItem(id, name, created, originLocation, destinationLocation);
                shippingItem.setReceivedDate(received_date);
                shippings.add(shippingItem);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return shippings;
    }

    public long getNextShippingId() {
        try {
            // Looks at the smallest id. No rows, or a positive smallest id, give -1. Otherwise the
            // result is one below it: ids -3, 4 and 9 give -4. New ids therefore count down and
            // stay below 0. A failed query gives 0.
            Shipping lastShipping = dao.queryBuilder().orderBy("id", true).queryForFirst();
            if (lastShipping == null || lastShipping.getId() > 0)
                return -1;
            return lastShipping.getId() - 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public ShippingItem getShippingItemById(long id) {
        // The id is a long, concatenated straight into the WHERE clause.
        String selectQuery = "SELECT s.name, s.created_date, l1.full_name, l2.full_name FROM Shipping s " +
                " INNER JOIN Location l1 ON s.origin_location_id = l1.id" +
                " INNER JOIN Location l2 ON s.destination_location_id = l2.id " +
                "WHERE s.id = " + id;
        try {
            GenericRawResults<Object[]> results = dao.queryRaw(selectQuery, new DataType[]{DataType.STRING, DataType.DATE_LONG, DataType.STRING, DataType.STRING});
            // Only the first row is used. Returns null when no shipping matches or the query
            // fails.
            Object[] row = results.getFirstResult();
            if (row != null) {
                String name = getStringValueOrEmpty(row, 0);
                Date created = (Date) row[1];
                String originLocation = getStringValueOrEmpty(row, 2);
                String destinationLocation = getStringValueOrEmpty(row, 3);
                return new ShippingItem(id, name, created, originLocation, destinationLocation);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first shipping with is_syncing set, or null when there is none or the query
     * fails.
     */
    public Shipping findNextToUpload() {
        try {
            // Only shippings flagged for sending.
            return dao.queryBuilder().where().eq("is_syncing", true).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean areShippingsCurrentlySyncing() {
        try {
            // Loads every syncing row just to test whether there is at least one. A failed query
            // answers false.
            return dao.queryBuilder().where().eq("is_syncing", true).query().size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void fixAllInterruptedSynchronizations() {
        try {
            // Clears the flag on every shipping. findNextToUpload then finds nothing, and all
            // shippings meet the is_syncing = 0 condition of the send and receive lists again.
            dao.executeRaw("UPDATE Shipping SET is_syncing = 0");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
