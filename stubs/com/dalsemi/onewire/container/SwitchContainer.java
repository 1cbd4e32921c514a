// Stands in for com.dalsemi.onewire.container.SwitchContainer of the 1-Wire API for Java (not on Maven Central):
// a 1-Wire switch, the members this program calls (Security7/HTTP_Modules.java).
package com.dalsemi.onewire.container;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.OneWireIOException;

public interface SwitchContainer {

    byte[] readDevice() throws OneWireIOException, OneWireException;

    /** Writes the latch states set in state (setLatchState) to the switch. */
    void writeDevice(byte[] state) throws OneWireIOException, OneWireException;

    int getNumberChannels(byte[] state);

    boolean getLatchState(int channel, byte[] state);

    /** Sets a channel's latch in state only; writeDevice sends it. */
    void setLatchState(int channel, boolean latchState, boolean doSmart, byte[] state);
}
