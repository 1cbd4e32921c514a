/*
 * Drives a Modbus device over TCP through a ModbusHelper kept in the shared connection entry for
 * this device's ID. Connect builds and connects the helper. When a hidden "minVer" setting exists,
 * Connect also records the firmware version from one register read. Output writes split by IO type
 * into coil writes and per-io register writes. Parameter reads pick a helper call by whether the
 * command has a colon. Table reads fall back to cell-by-cell reads with cancellation checks.
 * ReadIOGroup reads the group, then fetches optional description, counter, scaled, min and max
 * registers for each io.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.ModbusHelper;

import java.util.ArrayList;

public class ModbusTCP_device extends Device {
    

    public ModbusTCP_device() {
        this.setType(DeviceType.device_modbus_tcp);
    }

    @Override
    public Device copy() {
        return gson.fromJson(gson.toJson(this,ModbusTCP_device.class), ModbusTCP_device.class);

    }

    @Override
    public void Connect() throws WebDocument, DeviceRefusedException,com.alvotro.drm_30.Security2.Device {
        // The helper is built from this device and stored in the shared entry that every other
        // method here reads.
        MainApp.deviceConnections.get(myID).setModbusHelper(new ModbusHelper(this));
        MainApp.deviceConnections.get(myID).getModbusHelper().connectTcp();

        // Without a "minVer" hidden setting, currFirmwareVersion is left as it was; with one, only
        // the first element of the returned array is kept.
        if(ParameterUtils.findParameter(this.getHiddenSettings(),"minVer")!=null){
            String command = ParameterUtils.findParameter(this.getHiddenSettings(),"minVer").getCommand();
            currFirmwareVersion = String.valueOf(MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(command,"1")[0]);
        }

    }

    @Override
    public void Disconnect() throws WebDocument {
        try {
            MainApp.deviceConnections.get(myID).getModbusHelper().disconnect();
        }catch (Exception ex){

        }
    }

    @Override
    void WriteSingleIo(io in_io, String state, IoType type) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // Only digital and analog outputs are written; any other type returns without a device
        // call. Both branches take the state from in_io.
        if(type == IoType.DigitalOutput){
            MainApp.deviceConnections.get(myID).getModbusHelper().writeCoil(in_io.getCommand(),in_io.getState());    
        }else if(type == IoType.AnalogOutput){
            // Only the part of the command before the first colon is used as the address, e.g.
            // "40:2" gives 40, and a single value is written.
            MainApp.deviceConnections.get(myID).getModbusHelper().writeRegisters(Integer.parseInt(in_io.getCommand().split(":")[0]),new int[]{Integer.parseInt(in_io.getState())});    
        }
        
    }

    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        if(iogroup.getType()== IoType.DigitalOutput){
            // writeCoils takes no arguments, so the group's ios are not handed over here.
            MainApp.deviceConnections.get(myID).getModbusHelper().writeCoils();
        }else if(iogroup.getType() == IoType.AnalogOutput){
            // One write per io in list order; an exception stops the loop, and ios already written
            // stay written.
            for(int i=0;i<iogroup.getIo().size();i++){
                io in_io = iogroup.getIo().get(i);
                MainApp.deviceConnections.get(myID).getModbusHelper().writeRegisters(Integer.parseInt(in_io.getCommand().split(":")[0]),new int[]{Integer.parseInt(in_io.getState())});    
            }
        }
        
        
    }

    @Override
    void ReadSingleIo(io in_io) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // Reads go through readCoil whatever the io's type.
        in_io.setValue(MainApp.deviceConnections.get(myID).getModbusHelper().readCoil(in_io.getCommand()));
    }

    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // Only the group's type is passed to the helper, not its ios.
        MainApp.deviceConnections.get(myID).getModbusHelper().readIo(iogroup.getType());
    }

    @Override
    void GetSingleConfParameter(Parameter in_par) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // A command with a colon, e.g. "100:2", goes to readParameter; a bare address such as
        // "100" goes to readHoldingParameter.
        if(in_par.getCommand().contains(":")){
            MainApp.deviceConnections.get(myID).getModbusHelper().readParameter(in_par);    
        }else {
            MainApp.deviceConnections.get(myID).getModbusHelper().readHoldingParameter(in_par);
        }
        
    }

    @Override
    void GetTableConfParameters(Parameter in_param, boolean rowMode) throws WebDocument ,com.alvotro.drm_30.Security2.Device {
        // When every cell has a single address, one bulk read covers the table; otherwise each
        // cell is read on its own.
        if (ModbusHelper.hasOnlySingleAddresses(in_param))
        {
            MainApp.deviceConnections.get(myID).getModbusHelper().readParameters(in_param);           
        }
        else
        {
            ArrayList<ArrayList<Parameter>> in_params = in_param.getTableData();
            for(int k=0;k<in_params.size(); k++){
                // Cancellation is checked before each row and each cell, so a cancel stops between
                // reads and leaves earlier cells filled.
                if (isCancelReading()) {
                    throw new com.alvotro.drm_30.Security2.Device();
                }
                for(int f=0;f<in_params.get(k).size();f++){
                    if (isCancelReading()) {
                        throw new com.alvotro.drm_30.Security2.Device();
                    }
                    // Cells with no command are skipped.
                    if(in_params.get(k).get(f).getCommand() != null){
                        MainApp.deviceConnections.get(myID).getModbusHelper().readParameter(in_params.get(k).get(f));
                    }
                    
                }
            }
        }
    }

    @Override
    void SetSingleConfParameter(Parameter in_par) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        MainApp.deviceConnections.get(myID).getModbusHelper().writeParameter(in_par);
    }

    @Override
    void SetTableConfParameters(Parameter in_param) throws WebDocument,com.alvotro.drm_30.Security2.Device {

        // The whole table is written in one helper call, with no cancellation checks here.
        MainApp.deviceConnections.get(myID).getModbusHelper().writeParameters(in_param);
    }

    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument,com.alvotro.drm_30.Security2.Device {
        // The group's values are read first, before the extra registers for each io.
        ReadAllIos(group);
        for (int i = 0; i < group.getIo().size(); i++) {
            io in_io = group.getIo().get(i);
            if (isCancelWriting()) {
                throw new com.alvotro.drm_30.Security2.Device();
            }
            // Each extra command is split at the colon into two strings passed to readRegisters; a
            // command without a colon throws ArrayIndexOutOfBoundsException.
            if(in_io.getCommandForDescription()!=null) {
                updateInfoStatus( "Getting " + in_io.getDescription_HW_SW() + " description");
                int[] res = MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(in_io.getCommandForDescription().split(":")[0], in_io.getCommandForDescription().split(":")[1]);
                in_io.setDescription_HW(ModbusHelper.registersToString(res));
            }

            if (isCancelWriting()) {
                throw new com.alvotro.drm_30.Security2.Device();
            }
            
            // Counters are decoded as unsigned, unlike the other registers read here.
            if(in_io.getCommandForCounter()!=null) {
                updateInfoStatus( "Getting " + in_io.getDescription_HW_SW() + " counters");
                int[] res = MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(in_io.getCommandForCounter().split(":")[0], in_io.getCommandForCounter().split(":")[1]);
                in_io.setCounter(ModbusHelper.registersToUnsignedString(res));
            }
           
            
            if (isCancelWriting()) {
                throw new com.alvotro.drm_30.Security2.Device();
            }
            
            if(in_io.getCommandForValueHwScaled()!=null){
                updateInfoStatus( "Getting " + in_io.getDescription_HW_SW() + " scaled value");
                int[] res = MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(in_io.getCommandForValueHwScaled().split(":")[0],in_io.getCommandForValueHwScaled().split(":")[1]);
                in_io.setValue_HW_SCALED(ModbusHelper.registersToString(res));
            }
            
            if (isCancelWriting()) {
                throw new com.alvotro.drm_30.Security2.Device();
            }
           
            
            if(in_io.getCommandForMin()!=null){
                updateInfoStatus( "Getting " + in_io.getDescription_HW_SW() + " min value");
                int[] res = MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(in_io.getCommandForMin().split(":")[0],in_io.getCommandForMin().split(":")[1]);
                in_io.setMin_HW(ModbusHelper.registersToString(res));
            }
            
            if (isCancelWriting()) {
                throw new com.alvotro.drm_30.Security2.Device();
            }
           
            if(in_io.getCommandForMax()!=null){
                updateInfoStatus( "Getting " + in_io.getDescription_HW_SW() + " max value");
                int[] res = MainApp.deviceConnections.get(myID).getModbusHelper().readRegisters(in_io.getCommandForMax().split(":")[0],in_io.getCommandForMax().split(":")[1]);
                in_io.setMax_HW(ModbusHelper.registersToString(res));
            }
        }
    }

    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument {
        
    }

    @Override
    public void Reboot() throws WebDocument {
        // Reboot fails with an unchecked UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void Configure() {
        

    }
    
}
