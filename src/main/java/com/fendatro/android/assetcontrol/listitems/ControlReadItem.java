package com.fendatro.android.assetcontrol.listitems;

/**
 * One row of the control read: a serial segment and how many distinct tags were read for it.
 * Rows sort by their code.
 */
public class ControlReadItem implements Comparable<ControlReadItem> {

    private long id;
    private String code;
    private String description;
    private int quantity;

    public ControlReadItem(long id, String code, String description, int quantity) {

        this.id = id;
        this.code = code;
        this.description = description;
        this.quantity = quantity;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public int compareTo(ControlReadItem other) {
        return code.compareTo(other.code);
    }
}
