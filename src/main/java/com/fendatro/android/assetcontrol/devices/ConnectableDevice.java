package com.fendatro.android.assetcontrol.devices;

import java.util.Objects;

/**
 * A reader as listed and connected by the app. Two entries are the same reader when their address
 * and name match; the model, serial and connected state change while it is used.
 */
public class ConnectableDevice {

    private String name;
    private String address;
    private String model;
    private String serial;
    private String password;
    private boolean connected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectableDevice)) return false;
        ConnectableDevice other = (ConnectableDevice) o;
        return Objects.equals(address, other.address) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, name);
    }
}
