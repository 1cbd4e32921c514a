// Stands in for com.dalsemi.onewire.OneWireAccessProvider of the 1-Wire API for Java (not on Maven Central):
// gives a stand-in DS9097U adapter on any port name. Each port name has one bus, made on first use and kept,
// so its devices (one temperature sensor, one two-channel switch) keep their state between scans. As a real
// serial adapter does, an adapter holds its port from here until its freePort(): meanwhile the port can't be
// opened again.
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.container.OneWireContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneWireAccessProvider {

    private static final Map<String, List<OneWireContainer>> buses = new HashMap<>();
    private static final Map<String, DSPortAdapter> holders = new HashMap<>();

    public static synchronized DSPortAdapter getAdapter(String adapterName, String portName)
            throws OneWireIOException, OneWireException {
        if (!"DS9097U".equals(adapterName)) {
            throw new OneWireException("Specified adapter name \"" + adapterName + "\" is not known");
        }
        if (portName == null || portName.isEmpty()) {
            throw new OneWireIOException("No port given");
        }
        if (holders.containsKey(portName)) {
            throw new OneWireIOException("Port " + portName + " is in use");
        }
        DSPortAdapter adapter = new DSPortAdapter(portName, buses.computeIfAbsent(portName, p -> DSPortAdapter.standInBus()));
        holders.put(portName, adapter);
        return adapter;
    }

    /** DSPortAdapter.freePort: the port can be opened again. */
    public static synchronized void release(DSPortAdapter adapter, String portName) {
        holders.remove(portName, adapter);
    }
}
