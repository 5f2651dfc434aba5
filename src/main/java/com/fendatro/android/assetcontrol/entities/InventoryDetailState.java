package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Stored row for one inventory detail state (1 pending, 2 well located, 3 wrong located, 4 new;
 * 5 to 7 as seeded). The rows are seeded locally, not downloaded.
 */
@DatabaseTable(tableName = InventoryDetailState.TABLE_NAME)
public class InventoryDetailState {

    public static final String TABLE_NAME = "InventoryDetailState";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";

    /**
     * Not generated: the seeded ids are fixed, because inventory details refer to them by number.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    public InventoryDetailState() {
    }

    public InventoryDetailState(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
