package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.InventoryDetailState;

import java.util.ArrayList;
import java.util.List;

public class InventoryDetailStateRepository extends GenericRepository<InventoryDetailState> {

    public InventoryDetailStateRepository(Context context) {
        super(context, InventoryDetailState.class);
    }

    /**
     * Writes the fixed states, named as InventoryManager names them. Existing rows with these ids
     * are updated, so it may run again on a filled table.
     */
    public void initializeData() {
        List<InventoryDetailState> inventoryDetailStates = new ArrayList<>();
        inventoryDetailStates.add(new InventoryDetailState(1, "Pendiente"));
        inventoryDetailStates.add(new InventoryDetailState(2, "Bien ubicado"));
        inventoryDetailStates.add(new InventoryDetailState(3, "Mal ubicado"));
        inventoryDetailStates.add(new InventoryDetailState(4, "Nuevo"));
        inventoryDetailStates.add(new InventoryDetailState(5, "No encontrado"));
        inventoryDetailStates.add(new InventoryDetailState(6, "En proceso"));
        inventoryDetailStates.add(new InventoryDetailState(7, "Ignorado"));
        saveAll(inventoryDetailStates);
    }
}
