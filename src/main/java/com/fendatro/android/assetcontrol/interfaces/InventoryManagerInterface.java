/*
 * Contract for an inventory manager: loading detail items, looking up locations, processing and
 * counting RFID EPC reads, changing and querying inventory state, and switching sound feedback on,
 * off or active.
 */
package com.fendatro.android.assetcontrol.interfaces;

import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;

import java.util.List;

public interface InventoryManagerInterface {

    void loadInventoryItems();

    Location getLocation(long idLocation);

    List<InventoryStockDetailItem> getInventoryDetails();

    void processRfid(String epc);

    long getRfidCount();

    void changeInventoryState(int state);

    long getInventoryState(long inventoryId);

    void enableSound();

    void activateSound();

    void disableSound();
}
