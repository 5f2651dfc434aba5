/*
 * Tracks an RFID inventory pass for one inventory and one location. Each distinct valid EPC read
 * is looked up as an asset, and an asset with no detail yet for that inventory and location gets a
 * new detail row saved through the unit of work, which raises a running count and a sound flag.
 * The constructor loads the stock-control flag, the detail item list and the starting count from
 * repositories. A self-reposting handler polls the sound flag while sound is enabled.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.os.Handler;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.interfaces.InventoryManagerInterface;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;
import com.fendatro.android.assetcontrol.services.AudioService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Stock Inventory Manager
 *
 */

public class StockInventoryManager implements InventoryManagerInterface {

    /**
     * EPCs already seen by this manager; a tag is added before the asset lookup, so a tag with no
     * matching asset is never looked up again.
     */
    protected HashSet<String> rfidList = new HashSet<String>();
    protected final UnitOfWork unitOfWork;
    protected List<InventoryStockDetailItem> inventoryDetails;
    private long inventoryId = 0L;
    protected long locationId = 0L;

    private final boolean stockInventory;

    /**
     * Starts from the stored detail count for this inventory and location, so rows saved in
     * earlier sessions are included; it grows only when processInventory saves a new detail.
     */
    protected long rfidCount = 0;
    protected volatile boolean activateSound = false;

    private boolean canActivateSound;
    private Context context;


    public StockInventoryManager(Context context, long inventoryId, long locationId) {
        this.unitOfWork = new UnitOfWork(context);
        this.context = context;
        this.inventoryId = inventoryId;
        this.locationId = locationId;
        // Read once here; isStockInventory returns this cached value.
        this.stockInventory = this.unitOfWork.getInventoryRepository().findById(inventoryId).isStockControl();
        this.loadInventoryItems();
        rfidCount = unitOfWork.getInventoryDetailRepository().countByInventoryAndLocation(inventoryId, locationId);
    }

    @Override
    public void loadInventoryItems() {
        this.inventoryDetails = this.unitOfWork.getInventoryDetailRepository().getInventoryStockDetailItems(this.inventoryId, this.locationId);
    }

    @Override
    public List<InventoryStockDetailItem> getInventoryDetails() {
        // Hands out a new list so caller changes don't reach the stored one; processRfid never
        // updates this list, only loadInventoryItems replaces it.
        return new ArrayList<InventoryStockDetailItem>(Collections.synchronizedList(this.inventoryDetails));
    }

    @Override
    public Location getLocation(long id) {
        return this.unitOfWork.getLocationRepository().findById(id);
    }

    @Override
    public long getRfidCount() {
        return this.rfidCount;
    }

    @Override
    public long getInventoryState(long inventoryId) {
        return unitOfWork.getInventoryRepository().getInventoryState(inventoryId);
    }

    @Override
    public void changeInventoryState(int state) {
        long currentState = this.getInventoryState(this.inventoryId);
        // Skips the repository write when the stored state already matches.
        if (currentState == state) return;
        this.unitOfWork.getInventoryRepository().setInventoryState(this.inventoryId, state);
    }

    @Override
    public void processRfid(String rfid) {
        boolean validEpc = Application.EPC_INFO.isValidEpc(rfid);

        if (!validEpc) {
            return;
        }

        // Check and add happen under one lock, so the same EPC arriving twice at once passes only
        // once.
        synchronized (this) {
            if (this.rfidList.contains(rfid)) return;

            this.rfidList.add(rfid);
        }

        final Asset asset = this.unitOfWork.getAssetRepository().findByEpc(rfid);

        if (asset == null) {
            return;
        }

        this.processInventory(asset);
    }

    private void processInventory(Asset asset) {

        // An asset that already has a detail here, for example from an earlier session, leaves the
        // count and the sound flag unchanged.
        InventoryDetail inventoryDetail = unitOfWork.getInventoryDetailRepository().findIfAssetExistsForInventoryAndLocation(inventoryId, this.locationId, asset.getId());
        if (inventoryDetail == null) {

            inventoryDetail = new InventoryDetail();
            inventoryDetail.setAssetId(asset.getId());
            inventoryDetail.setDate(new Date());
            inventoryDetail.setInventoryId(this.inventoryId);
            inventoryDetail.setLocationId(this.locationId);
            inventoryDetail.setInventoryDetailStateId(2L);

            this.unitOfWork.getInventoryDetailRepository().save(inventoryDetail);
            synchronized (this) {
                rfidCount += 1;
            }
            // Consumed by the polling loop in activateSound.
            activateSound = true;
        }

    }

    @Override
    public void enableSound() {
        canActivateSound = true;
    }

    @Override
    public void disableSound() {
        canActivateSound = false;
    }

    @Override
    public void activateSound() {
        // Checked on every tick, so disableSound ends the loop at the next poll; enableSound alone
        // does not restart it, activateSound must be called again.
        if(!canActivateSound) return;

        // Polls every 100 ms and plays the sound once if a new tag was found meanwhile
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            // The flag is cleared only when it was seen set, so several new assets found within
            // one 100 ms window give a single sound and none set after the check is lost.
            if (activateSound) {
                activateSound = false;
                AudioService.playTagFoundAction(this.context);
            }

            // Reschedules by calling activateSound again, which makes a new Handler on the current
            // thread's looper each tick.
            this.activateSound();
        }, 100);
    }


    public boolean isStockInventory() {
        return stockInventory;
    }


}
