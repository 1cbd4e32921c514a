// Stands in for com.dalsemi.onewire.container.TemperatureContainer of the 1-Wire API for Java (not on Maven Central):
// a 1-Wire temperature sensor, the members this program calls (Security7/HTTP_Modules.java).
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;

public interface TemperatureContainer {

    byte[] readDevice() throws OneWireIOException, OneWireException;

    /** Converts the temperature now; the result is in the state read after it. */
    void doTemperatureConvert(byte[] state) throws OneWireIOException, OneWireException;

    /** The last converted temperature in degrees Celsius, from a state readDevice gave. */
    double getTemperature(byte[] state) throws OneWireIOException;

    double getMinTemperature();

    double getMaxTemperature();
}
