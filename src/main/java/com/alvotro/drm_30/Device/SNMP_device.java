/*
 * Drives a network device over SNMP. The read, write, connect and reboot methods fetch the
 * SnmpHelper stored for this device's ID in MainApp.deviceConnections and turn IO states and
 * configuration parameters into SNMP get and set calls. Configure reads the SNMP prefix from the
 * hidden settings. Connect then builds the helper from the connection settings, sends a keep-alive
 * get, checks the MAC address for most prefixes and reads the firmware version; every other
 * request relies on that helper. Digital output groups can be packed into one integer per group
 * command, with one bit per IO, and table parameters are handled cell by cell with cancel checks
 * and progress messages between requests.
 */
package com.alvotro.drm_30.Device;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.ParametersRequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security2.DeviceRefusedException;
import com.alvotro.drm_30.Security2.WebDocument;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.sec.MACSecurity;
import com.alvotro.sec.utils.IdStatus;

import java.util.ArrayList;

/**
 * Keeps no connection state itself apart from the prefix; the live helper is looked up per request
 * by the inherited myID.
 */
public class SNMP_device extends Device {
    
    /**
     * Set only by Configure; Connect and Reboot call contains on it, so Configure must run first
     * or they throw a NullPointerException.
     */
    private String snmpPreffix;
    //Constructor
    public SNMP_device () {
        super();
        setType(DeviceType.device_SNMP);        
    }
    //to make copy of this
    @Override
    public Device copy() {
        // Round-trips through JSON with the shared gson instance, so the result is a new
        // SNMP_device built from the serialized fields rather than sharing this object.
        return gson.fromJson(gson.toJson(this,SNMP_device.class),SNMP_device.class);
    }
    /**
     * Sends the state as an SNMP INTEGER whatever the IoType, so state must be a numeric string;
     * the type argument is not used.
     */
    @Override
    void WriteSingleIo(io inIo, String state, IoType type) throws WebDocument, com.alvotro.drm_30.Security2.Device  {
        // SNMP type 2 = INTEGER
        MainApp.deviceConnections.get(myID).getSnmpHelper().set(inIo.getCommand(), (byte) 2, String.valueOf(state));
    }
    @Override
    void WriteAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // Only digital and analog output groups are written; any other group type sends nothing.
        if (iogroup.getType() == IoType.DigitalOutput) {
            int ioCount = iogroup.getIo().size();
            int commandsForAllCount = iogroup.getCommandsForAll().size();
            for (int i = 0; i < commandsForAllCount; i++) {
                int state = 0;
                // Each command covers ioCount/commandsForAllCount consecutive IOs; the integer
                // division drops any remainder, so with 10 IOs and 3 commands each command covers
                // 3 and the tenth IO is never written.
                for (int j = 0; j < ioCount/commandsForAllCount; j++) {
                    // With 8 IOs and 2 commands, command i=1 covers positions 4 to 7, and j=2
                    // gives pos 6.
                    int pos = j + i * (ioCount/commandsForAllCount);
                    int setAllPosOffset = 0;
                    // An optional per-IO offset shifts its bit; a non-numeric offset makes
                    // parseInt throw NumberFormatException.
                    if (iogroup.getIo().get(pos).getSetAllPosOffset() != null)
                        setAllPosOffset = Integer.parseInt(iogroup.getIo().get(pos).getSetAllPosOffset());
                    // An IO whose state is "1" sets bit j+offset: states 1,0,1,1 at j=0..3 with no
                    // offset give 1+4+8 = 13. Any other state string leaves its bit clear.
                    if (iogroup.getIo().get(pos).getState().equalsIgnoreCase("1"))
                        state = (int)(state + Math.pow(2, (j + setAllPosOffset)));
                }
                // One INTEGER set per group command carries the packed bits of all the IOs it
                // covers.
                MainApp.deviceConnections.get(myID).getSnmpHelper().set(iogroup.getCommandsForAll().get(i), (byte) 2, String.valueOf(state));
            }
        }
        else if(iogroup.getType() == IoType.AnalogOutput){
            // Analog outputs have no packed form, so each IO is written alone with its own state.
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                WriteSingleIo(iogroup.getIo().get(i), iogroup.getIo().get(i).getState(), iogroup.getType());
            }
        }
    }
    @Override
    void ReadSingleIo(io inIo) throws WebDocument, com.alvotro.drm_30.Security2.Device  {
        // Stores the raw reply string as the IO's value, with no parsing.
        String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommand());
        inIo.setValue(res);
    }
    @Override
    void ReadAllIos(ioGroup iogroup) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        // With group commands, one get per command is unpacked into its IOs; with a null or empty
        // list, each IO is read on its own.
        if (iogroup.getCommandsForAll() != null && iogroup.getCommandsForAll().size() > 0) {
            int ioCount = iogroup.getIo().size();
            int commandsForAllCount = iogroup.getCommandsForAll().size();
            for (int i = 0; i < commandsForAllCount; i++) {
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(iogroup.getCommandsForAll().get(i));
                // Uses the same split and offsets as WriteAllIos, so each IO is read from the bit
                // it is written to.
                for (int j = 0; j < ioCount/commandsForAllCount; j++) {
                    int pos = j + i * (ioCount/commandsForAllCount);
                    int setAllPosOffset = 0;
                    if (iogroup.getIo().get(pos).getSetAllPosOffset() != null)
                        setAllPosOffset = Integer.parseInt(iogroup.getIo().get(pos).getSetAllPosOffset());
                    // The reply must be an integer string, or parseInt throws
                    // NumberFormatException and the IOs not yet reached keep their old values.
                    int iRes = Integer.parseInt(res);
                    // The IO's value is the text of what _checkDevice returns for the reply and
                    // the bit index j+offset.
                    String val = String.valueOf(OfflineDocument._checkDevice(iRes, j + setAllPosOffset));
                    iogroup.getIo().get(pos).setValue(val);
                }
            }            
        }
        else {
            for (int i = 0; i < iogroup.getIo().size(); i++) {
                ReadSingleIo(iogroup.getIo().get(i));
            }
        }
    }

    /**
     * Stops with a Device exception once reading has been cancelled, before any request is sent.
     */
    @Override
    void GetSingleConfParameter(Parameter inPar) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        //check for reading cancel operation
        if (isCancelReading())
            throw new com.alvotro.drm_30.Security2.Device();
        String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inPar.getCommand());
        inPar.setValue(res);
    }

    @Override
    void GetTableConfParameters(Parameter inParam, boolean rowMode) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        String cmd;
        ArrayList<ArrayList<Parameter>> inParams = inParam.getTableData();        
        // Rows and then cells are read in order, with a cancel check before each row and each
        // cell, so a cancel stops at the next request and leaves earlier cells already filled.
        for(int k = 0; k < inParams.size(); k++) {
            //checking for gui cancel operation
            if (isCancelReading())
                throw new com.alvotro.drm_30.Security2.Device();
            for(int f = 0; f < inParams.get(k).size(); f++) {
                //checking for gui cancel operation
                if (isCancelReading())
                    throw new com.alvotro.drm_30.Security2.Device();
                // Cells without a command are skipped and keep their current value.
                if (inParams.get(k).get(f).getCommand() !=  null) {
                    updateInfoStatus("Getting " + inParams.get(k).get(f).getLabel());
                    try {
                        cmd = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inParams.get(k).get(f).getCommand());
                        inParams.get(k).get(f).setValue(cmd);
                    }
                    catch(WebDocument we) {
                        // The helper's exception is replaced by one naming the cell's label, so
                        // the caller learns which cell failed but not the original message.
                        throw new WebDocument("Error getting " + inParams.get(k).get(f).getLabel());
                    }
                }
            }
        }
    }

    /**
     * Steps run in order and the first failure stops the rest; the helper stored for myID is set
     * first and stays in place even if a later check throws.
     */
    @Override
    public void Connect() throws WebDocument, DeviceRefusedException, com.alvotro.drm_30.Security2.Device {                
        //we need the snmpPreffix
        MainApp.deviceConnections.get(myID).setSnmpHelper(new com.alvotro.drm_30.Security7.SnmpHelper(this, snmpPreffix,
                                                ParameterUtils.findValue(this.getConnSettings(), "IP").toString(),
                                                Integer.parseInt(ParameterUtils.findValue(this.getConnSettings(), "Port").toString()),
                                                ParameterUtils.findValue(this.getConnSettings(), "Password").toString(),
                                                ParameterUtils.findValue(this.getConnSettings(), "Retries").toString(),
                                                ParameterUtils.findValue(this.getConnSettings(), "ReadTimeout").toString()));        
        
        //Keep-alive request
        MainApp.deviceConnections.get(myID).getSnmpHelper().get(ParameterUtils.findValue(this.getHiddenSettings(), "KeepAliveCommand").toString());
                
        //Devices whose snmpPreffix contains 42505 skip the MAC address check
        if (!snmpPreffix.contains("42505")) {            
            // Upper-casing lets the three prefix spellings below match hexadecimal letters given
            // in either case.
            String macAddress = MainApp.deviceConnections.get(myID).getSnmpHelper().get(ParameterUtils.findValue(this.getHiddenSettings(), "MACAddressCommand").toString()).toUpperCase();
            //MAC addresses with the E8:EA:DA prefix are accepted without the database lookup
            if (    ( (!macAddress.contains("E8:EA:DA")) &&  (!macAddress.contains("E8EADA")) &&  (!macAddress.contains("E8 EA DA"))  )    ) {
                //Look the MAC address up in the online database
                MACSecurity ms = new MACSecurity();
                // NOT_OURS and NO_DB_CONNECTION refuse the device with a DeviceRefusedException;
                // any other status lets the connection go on.
                IdStatus reply = ms.CanWeUseIt(macAddress.toUpperCase(), true);
                if (reply == IdStatus.NOT_OURS)
                    throw new DeviceRefusedException("The device with MAC Address: " + macAddress + " is not compatible with this DRM software because it is not found in XYZ database.\nTo solve this issue, you have to either contact with us at support@vendor.example either with the seller of this device sending screenshot of this message!");
                else if (reply == IdStatus.NO_DB_CONNECTION)
                    throw new DeviceRefusedException("There is not connection with XYZ database. Please check out your internet, firewall, proxy settings or antivirus!");
            }
            
        }
        
        //<--------------------------------MinVersion---------------------------------->
        String minVerCommand = ParameterUtils.findParameter(this.getHiddenSettings(), "minVer").getCommand();
        // Read last, into the inherited currFirmwareVersion, using the command of the hidden
        // "minVer" parameter rather than its value.
        currFirmwareVersion = MainApp.deviceConnections.get(myID).getSnmpHelper().get(minVerCommand);

    }
    
    /**
     * Sends nothing; the helper stays registered in MainApp.deviceConnections.
     */
    @Override
    public void Disconnect() throws WebDocument {
    }

    @Override
    void SetSingleConfParameter(Parameter inPar) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        if (isCancelWriting())
            throw new com.alvotro.drm_30.Security2.Device();
        //SNMP data types: 2 = INTEGER, 4 = OCTET STRING, 64 = IpAddress, 65 = Counter32
        byte dataType = 0;
        // dataType stays 0 when the type matches none of these checks; list and bitmask values go
        // out as INTEGER like plain ints.
        if(inPar.getType() == ParameterType.param_int)
            dataType= 2;
        if(inPar.getType() == ParameterType.param_string)
            dataType =4;
        if(inPar.getType() == ParameterType.param_list)
            dataType= 2;
        if(inPar.getType() == ParameterType.param_bitmask)
            dataType= 2;
        if(inPar.getType() == ParameterType.param_ip)
            dataType= 64;
        if(inPar.getType() == ParameterType.param_counter32)
            dataType= 65;
        // Converted before the boolean check, so getValue must be non-null for every parameter
        // type.
        String val = inPar.getValue().toString();
        // Booleans go as INTEGER 1 or 0. Boolean.parseBoolean is true only for "true" in any case,
        // so "yes" or "1" are sent as 0.
        if(inPar.getType() == ParameterType.param_boolean) {
            dataType= 2;
            if (Boolean.parseBoolean(inPar.getValue().toString()) == true)
                val = "1";
            else
                val = "0";            
        }
        MainApp.deviceConnections.get(myID).getSnmpHelper().set(inPar.getCommand(), dataType, val);
    }

    @Override
    void SetTableConfParameters(Parameter inParam) throws WebDocument, com.alvotro.drm_30.Security2.Device {
        ArrayList<ArrayList<Parameter>> inParams = inParam.getTableData();        
        for(int k = 0; k < inParams.size(); k++) {
            //checking for gui cancel operation
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            for(int f = 0; f < inParams.get(k).size(); f++) {
                //checking for gui cancel operation
                if (isCancelWriting())
                    throw new com.alvotro.drm_30.Security2.Device();
                // Skipping read-only string cells keeps values the device only reports from being
                // written back; SetSingleConfParameter also checks the cancel flag.
                if (inParams.get(k).get(f).getCommand() !=  null && inParams.get(k).get(f).getType() != ParameterType.param_readOnlyString) {
                    updateInfoStatus("Setting " + inParams.get(k).get(f).getLabel());
                    try {
                        SetSingleConfParameter(inParams.get(k).get(f));
                    }
                    catch(WebDocument we) {
                        // As when reading, the label replaces the original error message.
                        throw new WebDocument("Error setting " + inParams.get(k).get(f).getLabel());
                    }
                }
            }
        }
    }
    
    @Override
    void ReadIOGroup(ioGroup group) throws WebDocument, com.alvotro.drm_30.Security2.Device {        
        // Values come first through ReadAllIos, using group commands when present. After that,
        // each optional attribute is fetched with one get per attribute.
        this.ReadAllIos(group);
        for(int i = 0; i < group.getIo().size(); i++) {
            io inIo = group.getIo().get(i);
            // The cancel flag is checked before each attribute request, so a cancel can stop
            // midway through an IO, leaving earlier IOs and attributes updated.
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            // An attribute whose command is null is not requested and keeps its current value.
            if (inIo.getCommandForDescription() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " description");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForDescription());
                inIo.setDescription_HW(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForMin() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " min value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForMin());
                inIo.setMin_HW(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForMax() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " max value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForMax());
                inIo.setMax_HW(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForCounter() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " counter value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForCounter());
                inIo.setCounter(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForLH() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " LH value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForLH());
                inIo.setLH(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForHH() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " HH value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForHH());
                inIo.setHH(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForLT() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " LT value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForLT());
                inIo.setLT(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForHT() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " HT value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForHT());
                inIo.setHT(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForUnit() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " unit");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForUnit());
                inIo.setUnits_HW(res);
            }
            if (isCancelWriting())
                throw new com.alvotro.drm_30.Security2.Device();
            if (inIo.getCommandForValueHwScaled() != null) {
                updateInfoStatus("Getting " + inIo.getDescription_HW_SW() + " scaled value");
                String res = MainApp.deviceConnections.get(myID).getSnmpHelper().get(inIo.getCommandForValueHwScaled());
                inIo.setValue_HW_SCALED(res);
            }
        }
    }
    
    /**
     * Does nothing for SNMP devices; the parameters are left as passed in.
     */
    @Override
    void ProcessConfParams(ArrayList<Parameter> params, ParametersRequestType rt) throws WebDocument {
    //No need this
    }
                        
    @Override
    public void Reboot() throws WebDocument {
        // Only the helper's Device exception is caught and ignored, so that failure is silent
        // while a WebDocument still reaches the caller.
        try{
        // Prefixes containing "42505.9" or "19865" reboot by reading RebootCommand, other "42505"
        // prefixes by writing to it, and any other prefix sends nothing.
        if (snmpPreffix.contains("42505")) {
            if (snmpPreffix.contains("42505.9")) {
                MainApp.deviceConnections.get(myID).getSnmpHelper().get(ParameterUtils.findValue(this.getHiddenSettings(), "RebootCommand").toString());
            }
            //Other DRMs
            else {                
                // The value written is the character code of the password's first character, so a
                // password starting with 'a' sends 97.
                char character  = ParameterUtils.findValue(this.getConnSettings(), "Web_Password").toString().charAt(0);
                int  ascii = 0;
                ascii = (int) character;       
                MainApp.deviceConnections.get(myID).getSnmpHelper().set(ParameterUtils.findValue(this.getHiddenSettings(), "RebootCommand").toString(), (byte) 2, String.valueOf(ascii));
            }
        }
        else if (snmpPreffix.contains("19865")) {
            MainApp.deviceConnections.get(myID).getSnmpHelper().get(ParameterUtils.findValue(this.getHiddenSettings(), "RebootCommand").toString());
        }
        } catch(com.alvotro.drm_30.Security2.Device d) {}
    }

    @Override
    public void Configure() {
        // Must run before Connect and Reboot, since both read snmpPreffix.
        snmpPreffix = ParameterUtils.findValue(this.getHiddenSettings(), "SNMPPreffix").toString();
    }
    
}
