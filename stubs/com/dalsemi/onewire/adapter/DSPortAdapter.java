// Stands in for com.dalsemi.onewire.adapter.DSPortAdapter of the 1-Wire API for Java (not on Maven Central):
// a DS9097U serial adapter on a port, with a bus holding one temperature sensor and one two-channel switch
// in memory; it holds its port until freePort(). Only the members this program calls (Security7/HTTP_Modules.java).
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.StandInSwitch;
import com.dalsemi.onewire.container.StandInTemperatureSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DSPortAdapter {

    public static final int SPEED_REGULAR = 0;
    public static final int SPEED_OVERDRIVE = 1;

    private final String portName;
    private final List<OneWireContainer> bus;

    public DSPortAdapter(String portName, List<OneWireContainer> bus) {
        this.portName = portName;
        this.bus = bus;
    }

    /** the devices on a new stand-in bus */
    public static List<OneWireContainer> standInBus() {
        List<OneWireContainer> bus = new ArrayList<>();
        bus.add(new StandInTemperatureSensor("0E00000000000110"));
        bus.add(new StandInSwitch("9B00000000000212"));
        return bus;
    }

    public void freePort() {
        OneWireAccessProvider.release(this, portName);
    }

    public void setSearchAllDevices() { }

    public void targetAllFamilies() { }

    /** The stand-in bus works at any speed. */
    public void setSpeed(int speed) { }

    /** The stand-in is a DS9097U, which has no overdrive. */
    public boolean canOverdrive() { return false; }

    public Enumeration<OneWireContainer> getAllDeviceContainers() {
        return Collections.enumeration(new ArrayList<>(bus));
    }
}
