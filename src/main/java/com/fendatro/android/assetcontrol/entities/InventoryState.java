package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored row for one inventory state (1 pending, 2 in process, 3 finished). The rows are seeded
 * locally, not downloaded.
 */
@DatabaseTable(tableName = InventoryState.TABLE_NAME)
public class InventoryState {

    public static final String TABLE_NAME = "InventoryState";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    /**
     * Not generated: the seeded ids are fixed, because inventories refer to them by number.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public InventoryState() {
    }

    public InventoryState(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
