// Stand-in device for the 1-Wire API for Java (not on Maven Central): the temperature sensor (family 10) on the
// stand-in bus. It holds its temperature (default 21.5 degrees C, settable); a conversion takes the value held then.
package com.dalsemi.onewire.container;

import java.nio.ByteBuffer;

public class StandInTemperatureSensor extends OneWireContainer implements TemperatureContainer {

    private volatile double temperature = 21.5;
    private double converted = 85.0;   // a DS18x20's value before its first conversion

    public StandInTemperatureSensor(String address) {
        super(address, "DS18S20");
    }

    public double getHeldTemperature() { return temperature; }

    public void setHeldTemperature(double temperature) { this.temperature = temperature; }

    @Override
    public synchronized byte[] readDevice() {
        return ByteBuffer.allocate(8).putDouble(converted).array();
    }

    @Override
    public synchronized void doTemperatureConvert(byte[] state) {
        converted = temperature;
        ByteBuffer.wrap(state).putDouble(converted);
    }

    @Override
    public double getTemperature(byte[] state) {
        return ByteBuffer.wrap(state).getDouble();
    }

    @Override
    public double getMinTemperature() { return -55.0; }

    @Override
    public double getMaxTemperature() { return 125.0; }
}
