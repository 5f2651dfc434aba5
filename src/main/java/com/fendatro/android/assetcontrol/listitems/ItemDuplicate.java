/*
 * Holds an item's id, EPC and serial number with a set of TID strings; the count is the number of
 * distinct TIDs, since the HashSet drops repeats.
 */
package com.fendatro.android.assetcontrol.listitems;

import java.util.HashSet;

public class ItemDuplicate {

    private long id;
    private String epc;
    private String serialNumber;
    HashSet<String> tids;

    public ItemDuplicate(long id, String epc, String serialNumber) {

        this.id = id;
        this.epc = epc;
        this.serialNumber = serialNumber;
        this.tids = new HashSet<>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEpc() {
        return epc;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    /**
     * Returns the set itself, so TIDs added through it show up in getCount.
     */
    public HashSet<String> getTids() {
        return tids;
    }

    public void setTids(HashSet<String> tids) {
        this.tids = tids;
    }

    public long getCount() {
        return tids.size();
    }
}
