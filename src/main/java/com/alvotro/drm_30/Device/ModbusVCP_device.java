/*
 * Drives a Modbus device over a serial port through a ModbusHelper kept in the shared connection
 * entry for this device's ID. It mirrors the TCP variant with fewer branches. Writes and single
 * reads always use coil calls. Parameter reads always use readHoldingParameter, and table reads
 * use one bulk call. IO-group reads and reboot throw UnsupportedOperationException.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.ModbusHelper;

import java.util.ArrayList;

public class ModbusVCP_device extends Device{
    ModbusHelper mHelper;

    public ModbusVCP_device() {
        this.setType(DeviceType.device_modbus_vcp);
    }

    @Override
    public Device copy() {
        return gson.fromJson(gson.toJson(this,ModbusVCP_device.class), ModbusVCP_device.class);
    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException,com.alvotro.drm_30.Security2.Device {
        MainApp.deviceConnections.get(myID).setModbusHelper(new ModbusHelper(this));
        // Opens the serial connection; any failure propagates from connectSerial to the caller.
        MainApp.deviceConnections.get(myID).getModbusHelper().connectSerial();
    }

    @Override
    public void Disconnect() throws WebDocument {
        try {
            MainApp.deviceConnections.get(myID).getModbusHelper().disconnect();
        }catch (Exception ex){

        }
    }

    @Override
    void WriteSingleIo(io in_io, String state,IoType type) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // A coil write whatever the IO type, using in_io's state.
        MainApp.deviceConnections.get(myID).getModbusHelper().writeCoil(in_io.getCommand(),in_io.getState());
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // writeCoils takes no arguments, so the group's ios are not handed over here.
        MainApp.deviceConnections.get(myID).getModbusHelper().writeCoils();
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        in_io.setValue(MainApp.deviceConnections.get(myID).getModbusHelper().readCoil(in_io.getCommand()));
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // Always asks for DigitalOutput, whatever the group's type.
        MainApp.deviceConnections.get(myID).getModbusHelper().readIo(IoType.DigitalOutput);
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // Every single parameter goes to readHoldingParameter, with no colon check.
        MainApp.deviceConnections.get(myID).getModbusHelper().readHoldingParameter(in_par);
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        MainApp.deviceConnections.get(myID).getModbusHelper().readParameters(in_param);
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // The whole command must be a plain integer, e.g. "12" with value 5 writes [5] at 12; a
        // command such as "12:1" throws NumberFormatException.
        MainApp.deviceConnections.get(myID).getModbusHelper().writeRegisters(Integer.parseInt(in_par.getCommand()),new int[]{ Integer.parseInt(in_par.getValue().toString())});
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        MainApp.deviceConnections.get(myID).getModbusHelper().writeParameters(in_param);
    }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument {
        // IO-group reads are not available for this device type.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument {
        
    }

    @Override
    public void Reboot() throws WebDocument {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Configure() {
    }
}
