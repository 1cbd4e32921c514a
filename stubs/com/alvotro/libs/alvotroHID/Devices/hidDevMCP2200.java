// Stands in for com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200, the maker's MCP2200 HID driver (not published):
// one MCP2200 chip in memory (8 GPIOs; serial number 0000000001), shared by every instance as a chip on the USB
// bus would be. Outputs written are what is read back; pins set as inputs read 0. Only the members this program
// calls (Device/MCP2200_device, Device/DeviceNonSerObject, Parameter/Parameter, Security7/OfflineDocument).
package com.alvotro.libs.alvotroHID.Devices;

import HidLibraries.InMemory;
import com.alvotro.libs.alvotroHID.Enums.Libraries;
import com.alvotro.libs.alvotroHID.Enums.Status;

import java.util.Collections;
import java.util.List;

public class hidDevMCP2200 {

    private static final String SERIAL = "0000000001";
    private static final Object chip = new Object();
    private static byte directions = (byte) 0xFF;   // bit set = input (the chip's power-up state)
    private static byte outputs = 0;
    private static byte defaultOutputs = 0;

    private final InMemory library = new InMemory();
    private boolean open;

    public hidDevMCP2200() {
        this(Libraries.InMemory, 1000);
    }

    public hidDevMCP2200(Libraries lib, int timeoutMs) {
    }

    public InMemory getLibrary() {
        return library;
    }

    public List<String> ListAllDevices_SerialNumber() {
        return Collections.singletonList(SERIAL);
    }

    public Status openBySerialNumber(String serial) {
        open = SERIAL.equals(serial);
        return open ? Status.HID_OK : Status.HID_ERROR;
    }

    /** Serial number of the open chip, null when none is open. */
    public String getSerialNumber() {
        return open ? SERIAL : null;
    }

    public void close() {
        open = false;
    }

    /** Bit n set = GPIO n is an input. */
    public byte ReadIODirections() {
        checkOpen();
        synchronized (chip) {
            return directions;
        }
    }

    public Status WriteIODirections(byte inputMask) {
        if (!open) {
            return Status.HID_ERROR;
        }
        synchronized (chip) {
            directions = inputMask;
        }
        return Status.HID_OK;
    }

    /** GPIO levels 0..255: output pins as last written, input pins 0. */
    public int ReadInputsOutputs() {
        checkOpen();
        synchronized (chip) {
            return outputs & ~directions & 0xFF;
        }
    }

    public Status WreiteOutputs(byte data) {
        if (!open) {
            return Status.HID_ERROR;
        }
        synchronized (chip) {
            outputs = data;
        }
        return Status.HID_OK;
    }

    /** Stores the power-up output values; the chip's outputs take them at once as well. */
    public Status WreiteDefaultOutputs(byte data) {
        if (!open) {
            return Status.HID_ERROR;
        }
        synchronized (chip) {
            defaultOutputs = data;
            outputs = data;
        }
        return Status.HID_OK;
    }

    private void checkOpen() {
        if (!open) {
            throw new IllegalStateException("MCP2200 not open");
        }
    }
}
