package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.Device.FT245_device;
import com.alvotro.drm_30.Device.MCP2200_device;
import com.alvotro.drm_30.Device.ModbusTCP_device;
import com.alvotro.drm_30.Device.ModbusVCP_device;
import com.alvotro.drm_30.Device.Mqtt_device;
import com.alvotro.drm_30.Device.SNMP_device;
import com.alvotro.drm_30.Device.VCP_device;
import com.alvotro.drm_30.Device.XML_device;
import com.alvotro.drm_30.Device.daenetip3_device;
import com.alvotro.drm_30.Device.owSwitch_device;
import com.alvotro.drm_30.Device.owTemp_device;
import com.alvotro.drm_30.Device.wifi16Relay_device;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParametersGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The built-in device templates: one generic model for each device type, with
 * its connection settings (pointing at this machine), hidden settings, io
 * groups and configuration groups, written to the devices database at start.
 */
public class DeviceTemplates {

    /** the placeholder the io and table templates use for the command index */
    static final String INDEX = "%i%";
    static final String IMAGE = "noimage.png";
    static final String LINK = "http://vendor.example/drm-software-v3/devices/";
    static final String SNMP_PREFIX = "1.3.6.1.4.1.99999";

    public ArrayList<com.alvotro.drm_30.Device.Device> createTemplates() {
        ArrayList<com.alvotro.drm_30.Device.Device> devs = new ArrayList<>();
        devs.add(ft245());
        devs.add(vcp());
        devs.add(snmp());
        devs.add(xml());
        devs.add(daenetip3());
        devs.add(wifi16());
        devs.add(mcp2200());
        devs.add(owTemp());
        devs.add(owSwitch());
        devs.add(modbusTcp());
        devs.add(modbusRtu());
        devs.add(mqtt());
        return devs;
    }

    //<editor-fold defaultstate="collapsed" desc="templates">
    com.alvotro.drm_30.Device.Device ft245() {
        com.alvotro.drm_30.Device.Device dev = new FT245_device();
        name(dev, "FT245 USB relay board", "8 relays, USB (FT245R FIFO chip)");
        dev.getConnSettings().add(param(ParameterType.param_FT245R, "Serial_ID", "FTDI serial number", "")._link5("Serial number of the FT245R chip"));
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "0,1,2,3,4,5,6,7").setCommand(INDEX);
        return build(dev, "ft245-relay-board");
    }

    com.alvotro.drm_30.Device.Device vcp() {
        com.alvotro.drm_30.Device.Device dev = new VCP_device();
        name(dev, "USB VCP relay board", "16 relays, USB virtual COM port (FT232R chip)");
        dev.getConnSettings().add(param(ParameterType.param_FT232R, "Serial_ID", "FTDI serial number", "")._link5("Serial number of the FT232R chip"));
        timeouts(dev, true);
        hidden(dev, "SafeDelay", "50");
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15").setCommand(INDEX);
        return build(dev, "usb-vcp-relay-board");
    }

    com.alvotro.drm_30.Device.Device snmp() {
        com.alvotro.drm_30.Device.Device dev = new SNMP_device();
        name(dev, "SNMP I/O module", "8 relays, 4 digital inputs, 2 analog inputs, 2 temperature inputs, SNMP v2c");
        network(dev, "16161", "private", "SNMP community (read and write)");
        hidden(dev, "SNMPPreffix", SNMP_PREFIX);
        hidden(dev, "KeepAliveCommand", ".1.1.0");
        hidden(dev, "MACAddressCommand", ".1.2.0");
        hidden(dev, "minVer", "1.0").setCommand(".1.3.0");
        hidden(dev, "FirmwareUpgradeInstructionsLink", LINK + "snmp-io-module/firmware");
        ioGroup relays = dev.getIoPorts().get(IoType.DigitalOutput);
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "1,2,3,4,5,6,7,8").setCommand(".2." + INDEX + ".0");
        relays.getCommandsForAll().add(".2.0.0");
        ios(dev, IoType.DigitalInput, "Digital inputs", "Input", "1,2,3,4").setCommand(".3." + INDEX + ".0");
        scale(ios(dev, IoType.AnalogInput, "Analog inputs", "Analog input", "1,2"), "0", "1023", "0", "10", "V", "2").setCommand(".4." + INDEX + ".0");
        temperature(ios(dev, IoType.TemperatureInput, "Temperature", "Temperature", "1,2")).setCommand(".5." + INDEX + ".0");
        ParametersGroup general = new ParametersGroup("General");
        general.getParams().add(param(ParameterType.param_string, "DeviceName", "Device name", null).setCommand(".1.1.0")
                .setRegex("^.{1,32}$").setErrorMessage("must be from 1 to 32 symbols"));
        general.getParams().add(param(ParameterType.param_readOnlyString, "MACAddress", "MAC address", null).setCommand(".1.2.0"));
        general.getParams().add(param(ParameterType.param_readOnlyString, "FirmwareVersion", "Firmware version", null).setCommand(".1.3.0"));
        dev.getConfParameters().add(general);
        return build(dev, "snmp-io-module");
    }

    com.alvotro.drm_30.Device.Device xml() {
        com.alvotro.drm_30.Device.Device dev = new XML_device();
        name(dev, "XML relay board", "8 relays, 4 digital inputs, 4 analog inputs, 2 temperature inputs, 2 analog outputs, garage door, logger, HTTP/XML");
        network(dev, "8080", "admin", "Device password");
        dev.getConnSettings().add(param(ParameterType.param_string, "LoggerFilePath", "Logger files directory", AppConstants.dataDir)
                ._link5("Local directory the logger files are downloaded to"));
        hidden(dev, "KeepAliveCommand", "current_state.xml");
        ioGroup relays = dev.getIoPorts().get(IoType.DigitalOutput);
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "1,2,3,4,5,6,7,8").setCommand("Relay" + INDEX + "::State::Relay" + INDEX);
        relays.getCommandsForAll().add("AllRelays");
        ios(dev, IoType.DigitalInput, "Digital inputs", "Input", "1,2,3,4").setCommand("DigitalInput" + INDEX + "::Value::DigitalInput" + INDEX);
        scale(ios(dev, IoType.AnalogInput, "Analog inputs", "Analog input", "1,2,3,4"), "0", "1023", "0", "10", "V", "2")
                .setCommand("AnalogInput" + INDEX + "::Value::AnalogInput" + INDEX);
        temperature(ios(dev, IoType.TemperatureInput, "Temperature", "Temperature", "1,2")).setCommand("Temperature" + INDEX + "::Value::Temperature" + INDEX);
        // hardware ranges of the inputs the logger charts (its "Default" range)
        hw(dev.getIoPorts().get(IoType.DigitalInput).getExtract_io(), "0", "1");
        hw(dev.getIoPorts().get(IoType.AnalogInput).getExtract_io(), "0", "1023");
        hw(dev.getIoPorts().get(IoType.TemperatureInput).getExtract_io(), "-55", "125");
        scale(ios(dev, IoType.AnalogOutput, "Analog outputs", "Analog output", "1,2"), "0", "100", "0", "100", "%", "0")
                .setCommand("AnalogOutput" + INDEX + "::Value::AnalogOutput" + INDEX);
        io door = ios(dev, IoType.GarrageDoor, "Garage door", "Door", "1");
        door.setCommand("Door" + INDEX + "::State::Door" + INDEX);
        door.setCommandForOpen("Door" + INDEX + "=OPEN");
        door.setCommandForClose("Door" + INDEX + "=CLOSE");
        door.setCommandForStop("Door" + INDEX + "=STOP");
        door.setCommandOpeningTime("Door" + INDEX + "::OpeningTime");
        door.setCommandClosingTime("Door" + INDEX + "::ClosingTime");
        door.setCommandForLastOpened("Door" + INDEX + "::LastOpened");
        door.setCommandForLastClosed("Door" + INDEX + "::LastClosed");
        ios(dev, IoType.Logger, "Logger", "Logger", "1").setCommand("Logger::Status::Logger");
        ParametersGroup inputs = new ParametersGroup("Analog inputs");
        inputs.getParams().add(table("AnalogInputsTable", "Analog inputs", "1,2,3,4",
                param(ParameterType.param_readOnlyString, "Input", "Input", "Analog input " + INDEX).setCommandIndexOffset("1"),
                param(ParameterType.param_readOnlyString, "Value", "Value", null).setCommand("AnalogInput" + INDEX + "::Value")));
        dev.getConfParameters().add(inputs);
        return build(dev, "xml-relay-board");
    }

    com.alvotro.drm_30.Device.Device daenetip3() {
        com.alvotro.drm_30.Device.Device dev = new daenetip3_device();
        name(dev, "DAEnetIP3 I/O module", "8 digital outputs, 4 digital inputs, 4 analog inputs, HTTP commands");
        network(dev, "8080", "admin", "Device password");
        hidden(dev, "KeepAliveCommand", "MAC");
        hidden(dev, "MACAddressCommand", "MAC");
        hidden(dev, "RebootCommand", "RST");
        hidden(dev, "minVer", "1.0").setCommand("FW");
        hidden(dev, "FirmwareUpgradeInstructionsLink", LINK + "daenetip3-io-module/firmware");
        ioGroup outputs = dev.getIoPorts().get(IoType.DigitalOutput);
        ios(dev, IoType.DigitalOutput, "Digital outputs", "Output", "1,2,3,4,5,6,7,8").setCommand("DO" + INDEX);
        outputs.getCommandsForAll().add("DOA");
        ios(dev, IoType.DigitalInput, "Digital inputs", "Input", "1,2,3,4").setCommand("DI" + INDEX);
        scale(ios(dev, IoType.AnalogInput, "Analog inputs", "Analog input", "1,2,3,4"), "0", "1023", "0", "10", "V", "2").setCommand("AI" + INDEX);
        ParametersGroup general = new ParametersGroup("General");
        general.getParams().add(param(ParameterType.param_string, "DeviceName", "Device name", null).setCommand("DN")
                .setRegex("^[A-Za-z0-9_.-]{1,16}$").setErrorMessage("must be from 1 to 16 letters, digits or _.- (no spaces)"));
        general.getParams().add(param(ParameterType.param_string, "Location", "Location", null).setCommand("LOC")
                .setRegex("^[A-Za-z0-9_.-]{0,16}$").setErrorMessage("must be up to 16 letters, digits or _.- (no spaces)"));
        dev.getConfParameters().add(general);
        return build(dev, "daenetip3-io-module");
    }

    com.alvotro.drm_30.Device.Device wifi16() {
        com.alvotro.drm_30.Device.Device dev = new wifi16Relay_device();
        name(dev, "Wi-Fi 16 relay board", "16 relays, Wi-Fi, TCP or UDP");
        network(dev, "20016", null, null);
        dev.getConnSettings().add(param(ParameterType.param_list, "Protocol", "Protocol", "TCP")
                .setAvailableOptions(new Object[]{"TCP", "UDP"}).setAvailableValues(new Object[]{"TCP", "UDP"}));
        dev.getConnSettings().add(timeout("WriteTimeout", "Connect timeout, ms"));
        hidden(dev, "KeepAliveCommand", "ask//");
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15").setCommand(INDEX);
        return build(dev, "wifi16-relay-board");
    }

    com.alvotro.drm_30.Device.Device mcp2200() {
        com.alvotro.drm_30.Device.Device dev = new MCP2200_device();
        name(dev, "MCP2200 USB I/O board", "4 digital outputs (GP0-GP3), 4 digital inputs (GP4-GP7), USB HID");
        dev.getConnSettings().add(param(ParameterType.param_MCP2200, "Serial_ID", "MCP2200 serial number", "")._link5("Serial number of the MCP2200 chip"));
        dev.getConnSettings().add(param(ParameterType.param_boolean, "WorkWithDefIOMCP2200", "Write outputs as power-on defaults", "false")
                ._link5("Checked - the outputs are written as the chip's default (power-on) outputs"));
        ios(dev, IoType.DigitalOutput, "Digital outputs", "Output", "0,1,2,3").setCommand(INDEX);
        ios(dev, IoType.DigitalInput, "Digital inputs", "Input", "4,5,6,7").setCommand(INDEX);
        return build(dev, "mcp2200-usb-io-board");
    }

    com.alvotro.drm_30.Device.Device owTemp() {
        com.alvotro.drm_30.Device.Device dev = new owTemp_device();
        name(dev, "1-Wire temperature sensor", "1 temperature input, 1-Wire bus (DS9097U adapter)");
        dev.getConnSettings().add(param(ParameterType.param_temp_ow, "OW_ID", "1-Wire address", "")._link5("Scan and pick the sensor's address"));
        temperature(ios(dev, IoType.TemperatureInput, "Temperature", "Temperature", "1"));
        return build(dev, "1wire-temperature-sensor");
    }

    com.alvotro.drm_30.Device.Device owSwitch() {
        com.alvotro.drm_30.Device.Device dev = new owSwitch_device();
        name(dev, "1-Wire dual switch", "2 switch channels, 1-Wire bus (DS9097U adapter)");
        dev.getConnSettings().add(param(ParameterType.param_temp_ow, "OW_ID", "1-Wire address", "")._link5("Scan and pick the switch's address"));
        ios(dev, IoType.DigitalOutput, "Switches", "Channel", "0,1").setCommand(INDEX);
        return build(dev, "1wire-dual-switch");
    }

    com.alvotro.drm_30.Device.Device modbusTcp() {
        com.alvotro.drm_30.Device.Device dev = new ModbusTCP_device();
        name(dev, "Modbus TCP I/O", "8 coils, 8 discrete inputs, 4 input registers, 2 temperature and 2 analog output holding registers, Modbus TCP");
        network(dev, "5020", null, null);
        dev.getConnSettings().add(slaveId());
        hidden(dev, "KeepAliveCommand", "0");
        ios(dev, IoType.DigitalOutput, "Coils", "Relay", "0,1,2,3,4,5,6,7").setCommand(INDEX);
        ios(dev, IoType.DigitalInput, "Discrete inputs", "Input", "0,1,2,3,4,5,6,7").setCommand(INDEX);
        ioGroup analog = dev.getIoPorts().get(IoType.AnalogInput);
        scale(ios(dev, IoType.AnalogInput, "Input registers", "Analog input", "0,1,2,3"), "0", "1023", "0", "10", "V", "2").setCommand(INDEX);
        analog.getCommandsForAll().add("0");
        temperature(ios(dev, IoType.TemperatureInput, "Temperature", "Temperature", "100,104")).setCommand(INDEX + ":4");
        scale(ios(dev, IoType.AnalogOutput, "Analog outputs", "Analog output", "10,11"), "0", "100", "0", "100", "%", "0").setCommand(INDEX + ":1");
        dev.getConfParameters().add(holdingRegisters());
        return build(dev, "modbus-tcp-io");
    }

    com.alvotro.drm_30.Device.Device modbusRtu() {
        com.alvotro.drm_30.Device.Device dev = new ModbusVCP_device();
        name(dev, "Modbus RTU relay board", "8 coils, holding registers, Modbus RTU over a serial port (9600 8N1)");
        dev.getConnSettings().add(param(ParameterType.param_Serial, "SerialPortID", "Serial port", "")._link5("Serial port of the device"));
        dev.getConnSettings().add(slaveId());
        timeouts(dev, false);
        ios(dev, IoType.DigitalOutput, "Coils", "Relay", "0,1,2,3,4,5,6,7").setCommand(INDEX);
        dev.getConfParameters().add(holdingRegisters());
        return build(dev, "modbus-rtu-relay-board");
    }

    com.alvotro.drm_30.Device.Device mqtt() {
        com.alvotro.drm_30.Device.Device dev = new Mqtt_device();
        name(dev, "MQTT I/O module", "8 relays, 4 digital inputs, 2 analog inputs, 2 temperature inputs, through an MQTT broker");
        network(dev, "1883", "admin", "Device password (part of the topics)");
        dev.getConnSettings().add(param(ParameterType.param_string, "MAC", "Device MAC address", "02:00:00:00:00:01")
                ._link5("MAC address of the device (part of the topics)")
                .setRegex("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$").setErrorMessage("must be MAC address"));
        dev.getConnSettings().add(param(ParameterType.param_string, "UserName", "Device user name", "admin")._link5("Device user name (part of the topics)"));
        dev.getConnSettings().add(param(ParameterType.param_boolean, "EnableNotificationsForThisDevice", "Enable notifications for this device", "false"));
        hidden(dev, "KeepAliveCommand", "GETSTATUS");
        ioGroup relays = dev.getIoPorts().get(IoType.DigitalOutput);
        ios(dev, IoType.DigitalOutput, "Relays", "Relay", "1,2,3,4,5,6,7,8").setCommand("Relay" + INDEX + "::State::Relay" + INDEX);
        relays.getCommandsForAll().add("AllRelays");
        ios(dev, IoType.DigitalInput, "Digital inputs", "Input", "1,2,3,4").setCommand("DigitalInput" + INDEX + "::Value::DigitalInput" + INDEX);
        scale(ios(dev, IoType.AnalogInput, "Analog inputs", "Analog input", "1,2"), "0", "1023", "0", "10", "V", "2")
                .setCommand("AnalogInput" + INDEX + "::Value::AnalogInput" + INDEX);
        temperature(ios(dev, IoType.TemperatureInput, "Temperature", "Temperature", "1,2")).setCommand("Temperature" + INDEX + "::Value::Temperature" + INDEX);
        ParametersGroup information = new ParametersGroup("Information");
        information.getParams().add(param(ParameterType.param_readOnlyString, "DeviceName", "Device name", null).setCommand("Device::Name"));
        dev.getConfParameters().add(information);
        return build(dev, "mqtt-io-module");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="helpers">
    // the builder steps the templates go through: command templates, the common settings at the end, the type's own configuration
    com.alvotro.drm_30.Device.Device build(com.alvotro.drm_30.Device.Device dev, String model) {
        IoType[] types = {IoType.DigitalOutput, IoType.DigitalInput, IoType.AnalogInput, IoType.TemperatureInput, IoType.AnalogOutput, IoType.GarrageDoor};
        String[] tags = {"doCOL", "diCOL", "aiCOL", "tiCOL", "aoCOL", "gdCOL"};
        for (int i = 0; i < types.length; i++) {
            int count = dev.getIoPorts().get(types[i]).getIo().size();
            hidden(dev, tags[i], String.valueOf(count == 0 ? 1 : count % 4 == 0 ? 4 : count % 2 == 0 ? 2 : 1));
        }
        OfflineDocument.applyCommandTemplates(dev);
        dev.AddCommonConSettingsAtTheEnd();
        dev.Configure();
        dev.myConfig();
        dev.setDevImage(IMAGE);
        dev.setUrl(LINK + model);
        return dev;
    }

    void name(com.alvotro.drm_30.Device.Device dev, String name, String shortDescr) {
        dev.getConnSettings().add(param(ParameterType.param_string, "Name", "Name", name)._link5("Device name shown in the list")
                .setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
        hidden(dev, "shortDescr", shortDescr);
    }

    Parameter param(ParameterType type, String tag, String label, String value) {
        return new Parameter(type).setTag(tag)._recordedMAC(label).setValue(value);
    }

    Parameter hidden(com.alvotro.drm_30.Device.Device dev, String tag, String value) {
        Parameter p = param(ParameterType.param_string, tag, tag, value);
        dev.getHiddenSettings().add(p);
        return p;
    }

    // IP, port, password (where the type has one), read timeout and retries
    void network(com.alvotro.drm_30.Device.Device dev, String port, String password, String passwordHint) {
        dev.getConnSettings().add(param(ParameterType.param_ip, "IP", "IP address", "127.0.0.1")._link5("IP address or host name of the device")
                .setRegex("^[A-Za-z0-9.-]+$").setErrorMessage("must be IP address or host name"));
        dev.getConnSettings().add(param(ParameterType.param_int, "Port", "Port", port)._link5("Port, 1-65535")
                .setMin("1").setMax("65535").setRegex("^[0-9]{1,5}$").setErrorMessage("must be integer number between 1 and 65535"));
        if (password != null) {
            dev.getConnSettings().add(param(ParameterType.param_pass, "Password", "Password", password)._link5(passwordHint));
        }
        timeouts(dev, false);
    }

    void timeouts(com.alvotro.drm_30.Device.Device dev, boolean write) {
        dev.getConnSettings().add(timeout("ReadTimeout", "Read timeout, ms"));
        if (write) {
            dev.getConnSettings().add(timeout("WriteTimeout", "Write timeout, ms"));
        }
        dev.getConnSettings().add(param(ParameterType.param_int, "Retries", "Retries", "3")._link5("Retries, 1-10")
                .setMin("1").setMax("10").setRegex("^[0-9]{1,2}$").setErrorMessage("must be integer number between 1 and 10"));
    }

    Parameter timeout(String tag, String label) {
        return param(ParameterType.param_int, tag, label, "2000")._link5(label + ", 100-60000")
                .setMin("100").setMax("60000").setRegex("^[0-9]{3,5}$").setErrorMessage("must be integer number between 100 and 60000");
    }

    Parameter slaveId() {
        return param(ParameterType.param_int, "Slave_ID", "Slave ID", "1")._link5("Modbus slave ID, 1-247")
                .setMin("1").setMax("247").setRegex("^[0-9]{1,3}$").setErrorMessage("must be integer number between 1 and 247");
    }

    // one io a command index, described "<description> 1", "<description> 2", ...; returns the group's command template
    io ios(com.alvotro.drm_30.Device.Device dev, IoType type, String tabName, String description, String commandArray) {
        ioGroup group = dev.getIoPorts().get(type);
        ArrayList<io> list = new ArrayList<>();
        for (int i = 0; i < commandArray.split(",").length; i++) {
            io item = new io();
            item.setDescription_SW(description + " " + (i + 1));
            list.add(item);
        }
        group.setTabName(tabName).setIo(list);
        group.setCommandIndex(INDEX);
        group.setCommandArray(commandArray);
        group.setCommandDelimiter(",");
        return group.getExtract_io();
    }

    io scale(io extract, String minRaw, String maxRaw, String min, String max, String units, String decimals) {
        extract.setMin_RAW_ADC(minRaw);
        extract.setMax_RAW_ADC(maxRaw);
        extract.setMin_SW_SCALE_DEF(min);
        extract.setMax_SW_SCALE_DEF(max);
        extract.setUnits_SW_DEF(units);
        extract.setDecmials_DEF(decimals);
        return extract;
    }

    io temperature(io extract) {
        return scale(extract, "-55", "125", "-55", "125", "\u00B0C", "1");
    }

    io hw(io extract, String min, String max) {
        extract.setMin_HW(min);
        extract.setMax_HW(max);
        return extract;
    }

    // a table whose rows the command templates fill, one row a command index
    Parameter table(String tag, String label, String commandArray, Parameter... row) {
        ArrayList<String> columns = new ArrayList<>();
        for (Parameter column : row) {
            columns.add(column.getLabel());
        }
        return new Parameter(ParameterType.param_table).setTag(tag)._recordedMAC(label)
                .setTableColumnNames(columns)
                .setExtractRow(new ArrayList<>(Arrays.asList(row)))
                .setCommandArray(commandArray)
                .setCommandDelimiter(",")
                .setCommandIndex(INDEX);
    }

    // holding registers 20-23 read and written as a table
    ParametersGroup holdingRegisters() {
        ParametersGroup registers = new ParametersGroup("Holding registers");
        registers.getParams().add(table("HoldingRegisters", "Holding registers", "20,21,22,23",
                param(ParameterType.param_readOnlyString, "Register", "Register", "Register " + INDEX).setCommandIndexOffset("20"),
                param(ParameterType.param_int, "Value", "Value", null).setCommand(INDEX)
                        .setMin("0").setMax("65535").setRegex("^[0-9]{1,5}$").setErrorMessage("must be integer number between 0 and 65535"))
                .setModbusStartAddress("20"));
        return registers;
    }
    //</editor-fold>
}
