// Stands in for com.dalsemi.onewire.OneWireAccessProvider of the 1-Wire API for Java (not on Maven Central):
// gives a stand-in DS9097U adapter on any port name. Each port name has one adapter, made on first use and
// kept, so its bus (one temperature sensor, one two-channel switch) keeps its state between scans.
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.OneWireIOException;

import java.util.HashMap;
import java.util.Map;

public class OneWireAccessProvider {

    private static final Map<String, DSPortAdapter> adapters = new HashMap<>();

    public static synchronized DSPortAdapter getAdapter(String adapterName, String portName)
            throws OneWireIOException, OneWireException {
        if (!"DS9097U".equals(adapterName)) {
            throw new OneWireException("Specified adapter name \"" + adapterName + "\" is not known");
        }
        if (portName == null || portName.isEmpty()) {
            throw new OneWireIOException("No port given");
        }
        return adapters.computeIfAbsent(portName, DSPortAdapter::new);
    }
}
