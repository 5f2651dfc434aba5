package com.fendatro.android.assetcontrol.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored row for one person responsible for assets or inventories, as downloaded from the server.
 */
@DatabaseTable(tableName = Responsible.TABLE_NAME)
public class Responsible {

    public static final String TABLE_NAME = "Responsible";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_SURNAME = "surname";

    /**
     * Not generated: the server's id is kept, because assets and inventories refer to it.
     */
    @DatabaseField(columnName = COL_ID, id = true)
    private long id;

    @DatabaseField(columnName = COL_NAME)
    private String name;

    @DatabaseField(columnName = COL_SURNAME)
    private String surname;

    public Responsible() {
    }

    /**
     * Id and Name are required, and a missing one throws JSONException. A missing Surname gives "".
     */
    public Responsible(JSONObject object) throws JSONException {
        this.id = object.getLong("Id");
        this.name = object.getString("Name");
        this.surname = object.optString("Surname");
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Spinners show the entity through a plain ArrayAdapter, which displays toString. It reads
     * "surname, name" as the lists built in SQL do, or only the name when there is no surname (as
     * for the placeholder entry).
     */
    @Override
    public String toString() {
        if (surname == null || surname.isEmpty())
            return name;
        return surname + ", " + name;
    }
}
