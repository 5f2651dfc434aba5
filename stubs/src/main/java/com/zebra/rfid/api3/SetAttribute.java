// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A numbered reader attribute to set with {@link Config#setAttribute}.
 */
public class SetAttribute {

    private String value;
    private String type;
    private int number;

    public SetAttribute() {
    }

    public void setAttvalue(String value) {
        this.value = value;
    }

    public void setAtttype(String type) {
        this.type = type;
    }

    public void setAttnum(int number) {
        this.number = number;
    }
}
