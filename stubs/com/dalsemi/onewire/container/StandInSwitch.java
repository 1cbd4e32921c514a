// Stand-in device for the 1-Wire API for Java (not on Maven Central): the two-channel addressable switch
// (family 12) on the stand-in bus. The latch states written to it are the ones it reads back.
package com.dalsemi.onewire.container;

public class StandInSwitch extends OneWireContainer implements SwitchContainer {

    private byte latches = 0;   // bit n = latch of channel n

    public StandInSwitch(String address) {
        super(address, "DS2406");
    }

    @Override
    public synchronized byte[] readDevice() {
        return new byte[] { latches };
    }

    @Override
    public synchronized void writeDevice(byte[] state) {
        latches = (byte) (state[0] & 0x03);
    }

    @Override
    public int getNumberChannels(byte[] state) { return 2; }

    @Override
    public boolean getLatchState(int channel, byte[] state) {
        checkChannel(channel);
        return (state[0] & (1 << channel)) != 0;
    }

    @Override
    public void setLatchState(int channel, boolean latchState, boolean doSmart, byte[] state) {
        checkChannel(channel);
        state[0] = (byte) (latchState ? state[0] | (1 << channel) : state[0] & ~(1 << channel));
    }

    private static void checkChannel(int channel) {
        if (channel < 0 || channel > 1) {
            throw new IllegalArgumentException("No channel " + channel + " on a two-channel switch");
        }
    }
}
