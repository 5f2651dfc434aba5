package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.InventoryState;

import java.util.ArrayList;
import java.util.List;

public class InventoryStateRepository extends GenericRepository<InventoryState> {

    public InventoryStateRepository(Context context) {
        super(context, InventoryState.class);
    }

    /**
     * Writes the fixed states. Existing rows with these ids are updated, so it may run again on a
     * filled table.
     */
    public void initializeData() {
        List<InventoryState> inventoryStates = new ArrayList<>();
        inventoryStates.add(new InventoryState(1, "Pendiente"));
        inventoryStates.add(new InventoryState(2, "En proceso"));
        inventoryStates.add(new InventoryState(3, "Finalizado"));
        saveAll(inventoryStates);
    }
}
