/*
 * Records RFID reads into an inventory table for one location, using fields inherited from
 * StockInventoryManager. The constructor seeds the read count from stored rows, and
 * loadInventoryItems fills the detail list. processRfid turns each new valid EPC into a record
 * marked found at this location, then raises the sound flag and the count. The remaining methods
 * clear tables or report whether data exists.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.AmesudInventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;

import java.util.List;

public class AmesudInventoryManager extends StockInventoryManager {

    public AmesudInventoryManager(Context context, long inventoryId, long locationId) {

        super(context, inventoryId, locationId);

        // Runs after super, so the inherited count starts from rows already stored for this
        // location rather than zero.
        rfidCount = unitOfWork.getAmesudInventoriesRepository().countByInventoryAndLocation(locationId);
    }

    @Override
    public void loadInventoryItems() {

        List<Location> locations = unitOfWork.getLocationRepository().findByParent(locationId);

        // A location with no children lists its own details; otherwise the details cover its child
        // locations.
        if (locations.isEmpty())
            inventoryDetails = unitOfWork.getAmesudInventoriesRepository().getInventoryStockDetailItems(locationId);
        else
            inventoryDetails = unitOfWork.getAmesudInventoriesRepository().getInventoryStockDetailItemsFor(locations);
    }

    @Override
    public void processRfid(String rfid) {

        if (! Application.EPC_INFO.isValidEpc(rfid)) return;

        // Checking and adding under one lock lets only the first of several concurrent reads of
        // the same EPC continue.
        synchronized (this) {

            if (rfidList.contains(rfid)) {
                return;
            }

            rfidList.add(rfid);
        }

        String serialNumber = EpcHelper.getSerialNumberByEpc(rfid);

        // The serial number is also checked in storage, so tags read earlier are neither saved
        // again nor counted.
        if (unitOfWork.getAmesudInventoriesRepository().wasRead(serialNumber))
            return;

        AmesudInventory inventory = unitOfWork.getAmesudInventoriesRepository().findByEpc(serialNumber);

        // An unknown serial number gets a new record, which is then marked found at this location
        // like an existing one.
        if (inventory == null) inventory = createAmesudInventory(serialNumber);

        inventory.setActualLocationId(locationId);
        inventory.setFound(true);

        unitOfWork.getAmesudInventoriesRepository().save(inventory);

        activateSound = true;

        synchronized (this) {
            rfidCount++;
        }
    }

    private AmesudInventory createAmesudInventory(String serialNumber) {
        return new AmesudInventory(serialNumber);
    }

    public void deleteAll() {
        unitOfWork.getInventoryDetailRepository().deleteAll();
        unitOfWork.getInventoryRepository().deleteAll();
        unitOfWork.getAmesudInventoriesRepository().deleteAll();
    }

    public boolean isAmesudInventoryTableEmpty(long idLocation) {
        return unitOfWork.getAmesudInventoriesRepository().isAmesudInventoryTableEmptyForThisLocation(idLocation);
    }

    public boolean isAmesudInventoryTableEmpty() {
        return unitOfWork.getAmesudInventoriesRepository().isAmesudInventoryTableEmpty();
    }

    public boolean anyLocationsDownloaded() {
        return unitOfWork.getLocationRepository().anyLocationsDownloaded();
    }

    public void deleteAmesudInventories() {
        unitOfWork.getAmesudInventoriesRepository().deleteAll();
    }

    public boolean anyInventoriesDownloaded() {
        return unitOfWork.getAmesudInventoriesRepository().anyInventoriesDownloaded();
    }
}
