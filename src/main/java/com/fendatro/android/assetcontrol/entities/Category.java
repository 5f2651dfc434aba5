package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one category of the server's category tree. full_name holds the whole path and
 * parent_id links a category to its parent, so childless categories can be told apart.
 */
@DatabaseTable(tableName = Category.TABLE_NAME)
public class Category {

    public static final String TABLE_NAME = "Category";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_FULL_NAME = "full_name";
    public static final String COL_PARENT_ID = "parent_id";

    /**
     * Not generated: the server's id is kept, because assets, inventories and stock configs refer
     * to it.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    @DatabaseField(columnName = COL_FULL_NAME)
    private String fullName;

    @DatabaseField(columnName = COL_PARENT_ID)
    private long parentId;

    public Category() {
    }

    /**
     * Id, Name and FullName are required, and a missing one throws JSONException. A missing
     * ParentId gives 0, a top-level category.
     */
    public Category(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        this.fullName = object.getString("FullName");
        this.parentId = object.optLong("ParentId");
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Spinners show the entity through a plain ArrayAdapter, which displays toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
