package com.fendatro.android.assetcontrol.listitems;

/**
 * One inventory as listed for selection, with the names of its state, location, category, cost
 * center and responsible instead of their ids.
 */
public class InventoryItem {

    private long id;
    private String name;
    private String state;
    private String location;
    private String category;
    private String costCenter;
    private String responsible;

    /**
     * Responsible comes last here, unlike the SELECT order of the query that builds these rows.
     */
    public InventoryItem(long id, String name, String state, String location, String category, String costCenter, String responsible) {

        this.id = id;
        this.name = name;
        this.state = state;
        this.location = location;
        this.category = category;
        this.costCenter = costCenter;
        this.responsible = responsible;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getLocation() {
        return location;
    }
}
