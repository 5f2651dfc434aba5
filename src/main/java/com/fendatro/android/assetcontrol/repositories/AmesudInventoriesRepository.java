/*
 * Reads and writes inventory-check rows that pair a serial number with a theoretical location, an
 * actual location and a found flag, using the shared DAO from GenericRepository. Raw SQL queries
 * turn the rows of one or more theoretical locations into InventoryStockDetailItem entries.
 * Query-builder lookups find unfound entries by serial number, test whether a serial was already
 * found and count found entries by actual location. saveAll stores only entries whose theoretical
 * location has no rows yet, using the emptiness check defined here. Errors are printed and turned
 * into fallback values instead of being thrown.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.fendatro.android.assetcontrol.entities.AmesudInventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AmesudInventoriesRepository extends GenericRepository<AmesudInventory> {

    public AmesudInventoriesRepository(Context context) {
        super(context, AmesudInventory.class);
    }

    public List<InventoryStockDetailItem> getInventoryStockDetailItems(long locationId) {
        List<InventoryStockDetailItem> items = new ArrayList<>();
        // Rows are chosen by theoretical location, not by the actual location that the counting
        // methods below use.
        String sql = "SELECT S.id " + ",S.serial_number " + ",S.found FROM \"AmesudInventory\" S WHERE S.theoretical_location_id = " + locationId;

        try (GenericRawResults<Object[]> results = dao.queryRaw(sql, new DataType[]{
                    DataType.LONG,//s.id
                    DataType.STRING,//s.serial
                    DataType.BOOLEAN,//s.found
                    DataType.INTEGER,//fake_size
                    DataType.INTEGER//fake_size
            })) {

            // Column 2 is read as BOOLEAN and mapped to 1 or 0, and the last two item arguments
            // are always 1. If an exception occurs partway through, the items already added are
            // still returned, and try-with-resources closes the results either way.
            for (Object[] result : results) {
                long assetId = getLongValueOrEmpty(result, 0);
                String serialNumber = getStringValueOrEmpty(result, 1);
                int found = (Boolean) result[2] ? 1 : 0;
                items.add(new InventoryStockDetailItem(assetId, serialNumber, found, 1, 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    public List<InventoryStockDetailItem> getInventoryStockDetailItemsFor(List<Location> locations) {
        List<String> ids = new ArrayList<>();
        for (Location location : locations) {
            // Each id becomes its decimal text, so locations 3 and 7 yield the clause "IN (3,7)".
            ids.add(String.format("%s", location.getId()));
        }

        String locationIds = TextUtils.join(",", ids);

        List<InventoryStockDetailItem> items = new ArrayList<>();
        String sql = "SELECT S.id " + ",S.serial_number " + ",S.found FROM \"AmesudInventory\" S WHERE S.theoretical_location_id IN (" +locationIds + ")" ;

        try (GenericRawResults<Object[]> results = dao.queryRaw(sql, new DataType[]{
                    DataType.LONG,//s.id
                    DataType.STRING,//s.serial
                    DataType.BOOLEAN,//s.found
                    DataType.INTEGER,//fake_size
                    DataType.INTEGER//fake_size
            })) {

            for (Object[] result : results) {
                long assetId = getLongValueOrEmpty(result, 0);
                String serialNumber = getStringValueOrEmpty(result, 1);
                int found = (Boolean) result[2] ? 1 : 0;
                items.add(new InventoryStockDetailItem(assetId, serialNumber, found, 1, 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Only an entry not yet marked found can match, so a serial whose rows are all found gives
     * null, as does a query error.
     */
    public AmesudInventory findByEpc(String epc) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", epc)
                    .and()
                    .eq("found", false)
                    .queryForFirst();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any row with this serial is already found; a query error also gives true.
     */
    public boolean wasRead(String epc) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", epc)
                    .and()
                    .eq("found", true)
                    .countOf() > 0;
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts found entries by where they were actually located, so a row found in location 4 is
     * counted there even when its theoretical location is another one.
     */
    public long countByInventoryAndLocation(long locationId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("found", true)
                    .and()
                    .eq("actual_location_id", locationId)
                    .countOf();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * in() with the single id matches the same rows as the eq() filter in
     * countByInventoryAndLocation.
     */
    public long countByInventoryAndLocation2(long locationId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("found", true)
                    .and()
                    .in("actual_location_id", locationId)
                    .countOf();
        } catch(SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public List<AmesudInventory> getAllFound() {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("found", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when no entry has this theoretical location, and also when the query fails.
     */
    public boolean isAmesudInventoryTableEmptyForThisLocation(long id) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("theoretical_location_id", id)
                    .queryForFirst() == null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isAmesudInventoryTableEmpty() {
        try {
            return dao.queryBuilder()
                    .queryForFirst() == null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Every check reads the database before any entry of this batch is written, so several entries
     * for the same new location all pass. Example: with rows already stored for location 5,
     * incoming entries for locations 5, 8 and 8 leave only the two for 8 to be saved.
     */
    public void saveAll(ArrayList<AmesudInventory> amesudInventories) {
        List<AmesudInventory> toSave = new ArrayList<>();
        for (AmesudInventory amesudInventory : amesudInventories) {
            if (isAmesudInventoryTableEmptyForThisLocation(amesudInventory.getTheoreticalLocationId())) {
                toSave.add(amesudInventory);
            }
        }

        super.saveAll(toSave);

    }

    /**
     * Reports the opposite of isAmesudInventoryTableEmpty. On error it returns false, so on error
     * both methods report that there is no data.
     */
    public boolean anyInventoriesDownloaded() {
        try {
            return dao.queryBuilder()
                    .queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}
