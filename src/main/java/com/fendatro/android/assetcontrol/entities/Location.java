package com.fendatro.android.assetcontrol.entities;

import com.fendatro.android.assetcontrol.interfaces.HierarchyEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one location of a hierarchy up to three levels deep. parent_id links a location
 * to its parent (0 for a top-level one) and full_name holds the whole path, e.g. "Plant > Store".
 */
@DatabaseTable(tableName = Location.TABLE_NAME)
public class Location implements HierarchyEntity {

    public static final String TABLE_NAME = "Location";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_FULL_NAME = "full_name";
    public static final String COL_LEVEL = "level";
    public static final String COL_PARENT_ID = "parent_id";
    public static final String COL_VALID = "valid";
    public static final String COL_CHILDREN_COUNT = "children_count";
    public static final String COL_EPC = "epc";

    /**
     * Id of the laundry location that shipping lists filter on. Nothing in the app stores this
     * id, so it is fixed here.
     */
    private static final long LAUNDRY_ID = 1;

    /**
     * Not generated: ids come from the server or are set locally with the next free id.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    @DatabaseField(columnName = COL_FULL_NAME)
    private String fullname;

    @DatabaseField(columnName = COL_LEVEL)
    private int level;

    @DatabaseField(columnName = COL_PARENT_ID)
    private long parentId;

    @DatabaseField(columnName = COL_VALID)
    private boolean valid;

    /**
     * Computed locally by LocationRepository.updateChildrenCount, not downloaded.
     */
    @DatabaseField(columnName = COL_CHILDREN_COUNT)
    private int childrenCount;

    @DatabaseField(columnName = COL_EPC)
    private String epc;

    public Location() {
    }

    /**
     * Id, Name, FullName, Level and Valid are required, and a missing one throws JSONException. A
     * missing ParentId gives 0 and a missing Epc gives "".
     */
    public Location(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        this.fullname = object.getString("FullName");
        this.level = object.getInt("Level");
        this.parentId = object.optLong("ParentId");
        this.valid = object.getBoolean("Valid");
        this.epc = object.optString("Epc");
    }

    public static long GetLaundryId() {
        return LAUNDRY_ID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getChildrenCount() {
        return childrenCount;
    }
}
