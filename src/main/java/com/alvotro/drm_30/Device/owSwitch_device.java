/*
 * Represents a 1-Wire switch device whose connect, disconnect and I/O methods do not talk to
 * hardware themselves. WriteSingleIo, WriteAllIos and ReadSingleIo only post a status text through
 * updateInfoStatus, while ReadAllIos and Configure do nothing. Configuration access, ReadIOGroup,
 * ProcessConfParams and Reboot all throw UnsupportedOperationException. copy makes a deep copy by
 * a gson JSON round trip.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;

import java.util.ArrayList;

public class owSwitch_device extends Device {

    public owSwitch_device() {
        setType(DeviceType.device_1wire_sw);
    }

    @Override
    public Device copy() {
        return (Device) gson.fromJson(gson.toJson(this, owSwitch_device.class), owSwitch_device.class);
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException {
        // the 1-Wire manager (Security7.OneWireHelper) does the I/O
    }

    @Override
    public void Disconnect() throws WebDocument {
        // the 1-Wire manager (Security7.OneWireHelper) does the I/O
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument {
        updateInfoStatus("Getting "+in_io.getDescription_HW_SW()+" value");
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument {
        updateInfoStatus("Setting all relays values");
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument {
        updateInfoStatus("Getting "+in_io.getDescription_HW_SW()+" value");
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument {
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument {
        // UnsupportedOperationException is unchecked and not in the throws clause, so callers that
        // catch only WebDocument will not catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void Reboot() throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void Configure() {
    }
}
