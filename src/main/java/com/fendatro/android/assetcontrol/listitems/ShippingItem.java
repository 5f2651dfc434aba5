package com.fendatro.android.assetcontrol.listitems;

import java.util.Date;

/**
 * One shipping as listed for sending or receiving, with the full names of its origin and
 * destination locations. The received date is set only for the receiving list.
 */
public class ShippingItem {

    private long id;
    private String name;
    private Date created;
    private String originLocation;
    private String destinationLocation;
    private String receivedDate;

    public ShippingItem(long id, String name, Date created, String originLocation, String destinationLocation) {

        this.id = id;
        this.name = name;
        this.created = created;
        this.originLocation = originLocation;
        this.destinationLocation = destinationLocation;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginLocation() {
        return originLocation;
    }

    public String getDestinationLocation() {
        return destinationLocation;
    }
}
