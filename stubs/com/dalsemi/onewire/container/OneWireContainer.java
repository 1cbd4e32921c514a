// Stands in for com.dalsemi.onewire.container.OneWireContainer of the 1-Wire API for Java (not on Maven Central):
// one device on the stand-in bus (see adapter.DSPortAdapter), with the members this program calls.
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.adapter.DSPortAdapter;

public class OneWireContainer {

    private final String address;
    private final String name;

    public OneWireContainer(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** The 64-bit ROM address as 16 hex digits. */
    public String getAddressAsString() { return address; }

    public String getName() { return name; }

    public int getMaxSpeed() { return DSPortAdapter.SPEED_REGULAR; }

    public void setSpeed(int speed, boolean fallBack) { }
}
