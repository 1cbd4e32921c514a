/*
 * Wraps a jlibmodbus master that talks to one device over Modbus TCP or serial RTU. It reads and
 * writes holding registers, coils, discrete inputs and input registers, and copies the results
 * into the device's Parameter values and io lists. connectTcp or connectSerial must run first:
 * they fill the slaveId, retries and readTimeout strings and create modbusMaster, which every
 * later call uses. Most device calls share one retry pattern: up to "Retries" attempts, a
 * disconnect check before each that throws Device, a retry-status update after each failure, and
 * WebDocument once attempts run out.
 */
package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security2.Device;
import com.alvotro.drm_30.Security2.WebDocument;
import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.msg.request.ReadCoilsRequest;
import com.intelligt.modbus.jlibmodbus.msg.request.ReadDiscreteInputsRequest;
import com.intelligt.modbus.jlibmodbus.msg.request.ReadInputRegistersRequest;
import com.intelligt.modbus.jlibmodbus.msg.request.WriteMultipleCoilsRequest;
import com.intelligt.modbus.jlibmodbus.msg.request.WriteSingleCoilRequest;
import com.intelligt.modbus.jlibmodbus.msg.response.ReadCoilsResponse;
import com.intelligt.modbus.jlibmodbus.msg.response.ReadDiscreteInputsResponse;
import com.intelligt.modbus.jlibmodbus.msg.response.ReadInputRegistersResponse;
import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPort;
import com.intelligt.modbus.jlibmodbus.serial.SerialPortFactoryJSSC;
import com.intelligt.modbus.jlibmodbus.serial.SerialUtils;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;
import com.intelligt.modbus.jlibmodbus.utils.DataUtils;

import java.net.InetAddress;
import java.util.ArrayList;

public class ModbusHelper
{
    /**
     * supplies the connection settings, io port lists and configuration parameters, and receives
     * info and retry status text; its disconnect flag is read before every attempt.
     */
    com.alvotro.drm_30.Device.Device device;
    /**
     * kept as raw setting text and parsed at each use. A non-numeric retries escapes as
     * NumberFormatException from a loop condition, while a non-numeric slaveId, port or
     * readTimeout fails each attempt inside a try and ends in WebDocument; retries is parsed again
     * on every pass of each retry loop.
     */
    String ipAddress, port,slaveId, retries,readTimeout,serialPortId;
    ModbusMaster modbusMaster;
    /**
     * applied only when the debugMessages app setting is true; Modbus.setLogLevel is static, so it
     * changes logging for every master in the process.
     */
    Modbus.LogLevel logLevel = Modbus.LogLevel.LEVEL_DEBUG;
    /**
     * defaults to false; when true, readIo puts the first returned coil byte on the left of the
     * bit string and writeCoils puts io 8–15 ahead of io 0–7, swapping which byte maps to which io
     * numbers.
     */
    boolean eepromOk = false;
    /**
     * set by connectTcp from isTimerUnitsAbsent; while false, writeParameter pauses 200 ms after
     * each register write. connectSerial leaves it as it was.
     */
    boolean timerUnitsAbsent = false;

    public ModbusHelper(com.alvotro.drm_30.Device.Device device)
    {
        this.device = device;
        // Boolean.parseBoolean gives true only for "true" ignoring case, so any other setting text
        // leaves the library log level unchanged.
        Boolean enable = Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "debugMessages").toString());
        if(enable)
            Modbus.setLogLevel(logLevel);
    }


    /**
     * checked at the top of every retry attempt so a user disconnect stops the loop with Device
     * instead of running the remaining attempts.
     */
    private boolean isDisconnected()
    {
        return device.isDisconnect();
    }

    /**
     * re-reads Slave_ID, Retries, ReadTimeout, IP and Port on each call, so changed settings take
     * effect on reconnect. Each attempt builds a fresh TCP master and connects; the first success
     * computes timerUnitsAbsent and returns. Failures, such as a host InetAddress.getByName cannot
     * resolve or a non-numeric port, are swallowed and counted.
     */
    public void connectTcp() throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        slaveId = ParameterUtils.findValue(device.getConnSettings(), "Slave_ID").toString();
        retries = ParameterUtils.findValue(device.getConnSettings(), "Retries").toString();
        readTimeout = ParameterUtils.findValue(device.getConnSettings(), "ReadTimeout").toString();
        ipAddress = ParameterUtils.findValue(device.getConnSettings(), "IP").toString();
        port = ParameterUtils.findValue(device.getConnSettings(), "Port").toString();
        // with Retries "3", attempts run with i = 0, 1, 2, reporting "1", "2" and "3" after
        // failures, then WebDocument; with "0" the loop body never runs and WebDocument is thrown
        // at once.
        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();
            try
            {
                TcpParameters tcpParameters = new TcpParameters();
                tcpParameters.setHost(InetAddress.getByName(ipAddress));
                tcpParameters.setPort(Integer.parseInt(port));
                tcpParameters.setKeepAlive(true);

                modbusMaster = ModbusMasterFactory.createModbusMasterTCP(tcpParameters);
                // ReadTimeout becomes the response timeout of this master, so it governs every
                // later read and write made through it.
                modbusMaster.setResponseTimeout(Integer.parseInt(readTimeout));
                modbusMaster.connect();
                // computed only after a TCP connection succeeds; connectSerial does not touch it.
                timerUnitsAbsent = isTimerUnitsAbsent(device);
                return;
            }  catch (Exception ex)
            {
                // the exception is dropped and the next attempt starts immediately, with no delay
                // between attempts.
                device.updateRetryStatus(String.valueOf(i + 1));;
                
            }
        }
        throw new WebDocument();
    }


    /**
     * same retry scheme as connectTcp but for an RTU master on the SerialPortID device; it reads
     * no IP or Port and leaves timerUnitsAbsent unchanged.
     */
    public void connectSerial() throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        slaveId = ParameterUtils.findValue(device.getConnSettings(), "Slave_ID").toString();
        retries = ParameterUtils.findValue(device.getConnSettings(), "Retries").toString();
        readTimeout = ParameterUtils.findValue(device.getConnSettings(), "ReadTimeout").toString();
        serialPortId = ParameterUtils.findValue(device.getConnSettings(), "SerialPortID").toString();

        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();
            try
            {
                // the port factory is set globally in SerialUtils on every attempt, so it also
                // applies to any serial master created afterwards.
                SerialUtils.setSerialPortFactory(new SerialPortFactoryJSSC());

                SerialParameters serialParameters = new SerialParameters();
                serialParameters.setDevice(serialPortId);
                // line settings are fixed at 9600 baud, 8 data bits, 1 stop bit, no parity; the
                // connection settings cannot change them.
                serialParameters.setBaudRate(SerialPort.BaudRate.BAUD_RATE_9600);
                serialParameters.setDataBits(8);
                serialParameters.setStopBits(1);
                serialParameters.setParity(SerialPort.Parity.NONE);

                modbusMaster = ModbusMasterFactory.createModbusMasterRTU(serialParameters);

                modbusMaster.setResponseTimeout(Integer.parseInt(readTimeout));
                modbusMaster.connect();
                return;
            }  catch (Exception ex)
            {
                device.updateRetryStatus(String.valueOf(i + 1));;

            }
        }
        throw new WebDocument();
    }

    /**
     * uses whatever master the last connect attempt created; modbusMaster is null until an attempt
     * reaches the factory call, and there is no retry or disconnect check here.
     */
    public void disconnect() throws ModbusIOException {
        modbusMaster.disconnect();
    }


    /**
     * a lowercase "0x" prefix means hexadecimal, anything else decimal: "0x1A" and "26" both give
     * 26. Text that is neither throws NumberFormatException, which callers inside a retry try
     * block treat as a failed attempt.
     */
    private int parseAddress(String StartAddress)
    {
        int address = 0;
        if(StartAddress.startsWith("0x"))
            address = Integer.parseInt(StartAddress.replace("0x", ""), 16);
        else
            address = Integer.parseInt(StartAddress);

        return address;
    }
    /**
     * parameters with a null command are skipped. Coil-status parameters go to writeCoil with the
     * command as coil address; param_readOnlyString, param_ReadOnlyInt, param_aiti_value and
     * param_di_value match an empty branch and write nothing. Every other type is encoded into
     * holding registers and sent with writeRegisters. There is no retry loop here; retries come
     * from writeCoil and writeRegisters.
     */
    public void writeParameter(Parameter param) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {
        if(param.getCommand() == null)
            return;

        if(param.getType() == ParameterType.param_coil_status)
        {
            device.updateInfoStatus("Setting " + param.getLabel());
            writeCoil(param.getCommand(), param.getValue().toString());
        }
        else if(param.getType() == ParameterType.param_readOnlyString || param.getType() == ParameterType.param_ReadOnlyInt ||
                param.getType() == ParameterType.param_aiti_value || param.getType() == ParameterType.param_di_value);

        else
        {

            device.updateInfoStatus("Setting "+param.getLabel());
            int address = 0;
            int len = 0;
            boolean oldStyle = false;
            // "addr:len" gives a start address and register count, e.g. "0x20:4" is address 32
            // with four registers; a bare address like "40" means one register and marks the old
            // style that param_string checks below. Only the address part goes through
            // parseAddress; the length must be decimal.
            if(param.getCommand().contains(":"))
            {
                address = parseAddress(param.getCommand().split(":")[0]);
                len = Integer.parseInt(param.getCommand().split(":")[1]);
                oldStyle = false;
            }
            else
            {
                address = parseAddress(param.getCommand());
                len = 1;
                oldStyle = true;
            }
            // sized from the command, so types not listed in the switch send len zero registers.
            int[] valuesToBeWritten  = new int[len];

            switch (param.getType())
            {
                case param_counter32:

                    // counter32 always writes two registers, high half first, whatever length the
                    // command gives: value "65538" becomes {1, 2}.
                    valuesToBeWritten  = new int[2];
                    valuesToBeWritten = unsignedStringToRegisters(param.getValue().toString());
                    break;
                case param_list:
                case param_int:
                case param_bitmask:

                    // list, int and bitmask fill only the first register; with "addr:3" the other
                    // two registers are still written, as zero.
                    valuesToBeWritten[0] = Integer.parseInt(param.getValue().toString());
                    break;
                case param_boolean:

                    boolean bRes = Boolean.parseBoolean(param.getValue().toString());
                    if(bRes)
                        valuesToBeWritten[0] = 1;
                    else
                        valuesToBeWritten[0] = 0;
                    break;
                case param_string:

                    // an old-style string command holds a number: the value is parsed as an
                    // integer into one register, so non-numeric text throws NumberFormatException.
                    if(oldStyle)
                    {
                        valuesToBeWritten[0] = Integer.parseInt(param.getValue().toString());
                    }
                    else
                    {
                        String val = param.getValue().toString();
                        // packs two characters per register into exactly len registers: "ABC" with
                        // length 3 gives {0x4142, 0x4300, 0}, and text beyond 2 × len characters
                        // is dropped.
                        int res2[] = stringToRegisters(val, len);
                        valuesToBeWritten = new int[res2.length];
                        valuesToBeWritten = res2;
                    }
                    break;
            }
            // writeRegisters carries its own retry loop, and its WebDocument or Device passes
            // straight out of writeParameter.
            writeRegisters(address, valuesToBeWritten);
            // the pause follows each register write when a Timer Units Register cell was found at
            // TCP connect, or when no TCP connect has run; an interrupt during it is ignored.
            if(!timerUnitsAbsent)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * writes every cell of the table parameter in row order through writeParameter. When an
     * exception from a cell is caught here, the next attempt restarts from the first cell, so
     * cells written before the failure are sent again, and with the inner retries of
     * writeRegisters and writeCoil one cell can see up to retries × retries bus attempts.
     */
    public void writeParameters(Parameter in_param) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {



        for (int i = 0; i < Integer.parseInt(retries); i++) {
            if (isDisconnected())
                throw new Device();

            try {
                for (int j = 0; j < in_param.getTableData().size(); j++) {
                    for (int k = 0; k < in_param.getTableData().get(j).size(); k++) {

                        Parameter param = in_param.getTableData().get(j).get(k);
                        writeParameter(param);
                    }
                }
                return;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }


    /**
     * writes the whole array as one block from StartAddress using writeMultipleRegisters, even
     * when data has a single entry.
     */
    public void writeRegisters(int StartAddress,int[] data) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {


        for (int i = 0; i < Integer.parseInt(retries); i++) {
            if (isDisconnected())
                throw new Device();
            try {
                modbusMaster.writeMultipleRegisters(Integer.parseInt(slaveId), StartAddress, data);

                return;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }

    /**
     * both strings are parsed inside the try, so a malformed address or length counts as a failed
     * attempt and ends in WebDocument rather than escaping as NumberFormatException. The registers
     * come back in address order.
     */
    public int[] readRegisters(String StartAddress, String Length) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {

        for (int i = 0; i < Integer.parseInt(retries); i++) {
            if (isDisconnected())
                throw new Device();
            try {
                int[] registerValues = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), parseAddress(StartAddress), Integer.parseInt(Length));
                return registerValues;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }

    /**
     * same as readRegisters with a length of one, returning the single value; accepts hex such as
     * "0x10".
     */
    public int readRegister(String Address) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {
        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();
            try
            {
                int[] registerValues;

                registerValues = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), parseAddress(Address), 1);

                return registerValues[0];
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }

    /**
     * the command must be a plain decimal address (no hex prefix, no ":len"), otherwise every
     * attempt fails and WebDocument follows; the one register read is stored as its decimal text.
     */
    public void readHoldingParameter(Parameter in_param) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();

            try
            {

                int[] registerValues = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), Integer.parseInt(in_param.getCommand()), 1);
                in_param.setValue(String.valueOf(registerValues[0]));
                return;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }


    /**
     * chooses the read by type and stores the text with param.setValue. It has no retry loop; each
     * read helper retries, and a WebDocument from any of them is replaced by one carrying "Error
     * getting" and the label. Device and runtime exceptions pass through unchanged.
     */
    public void readParameter(Parameter param) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
        device.updateInfoStatus("Getting " + param.getLabel());
        try
        {
            String val = "";
            String address_s = "";
            String len_s = "";

            // unlike writeParameter, the address text is passed on unparsed; readRegisters later
            // accepts either hex or decimal.
            if(param.getCommand().contains(":"))
            {
                address_s = param.getCommand().split(":")[0];
                len_s = param.getCommand().split(":")[1];

            }
            else
            {
                address_s = param.getCommand();
                len_s = "1";
            }
            switch (param.getType())
            {
                case param_counter32:
                    // the two registers are joined as an unsigned 32-bit number, so {1, 2} gives
                    // "65538"; the command must name at least two registers, e.g. "0x30:2".
                    int ival[] = readRegisters(address_s, len_s);
                    val = String.valueOf(registersToUnsignedString(ival));
                    break;
                case param_int:
                case param_list:
                case param_bitmask:
                case param_boolean:
                case param_ReadOnlyInt:
                    int iVal[] = readRegisters(address_s, len_s);
                    // only the first register is used even if the command names more.
                    val = String.valueOf(iVal[0]);
                    break;
                case param_string:
                case param_readOnlyString:
                    int res[] = readRegisters(address_s, len_s);
                    val = registersToString(res);
                    break;
                case param_coil_status:
                    // the whole command is taken as the coil number; readCoil reads all digital
                    // output coils and picks that bit.
                    val = readCoil(param.getCommand());
                    break;
                case param_di_value:
                    // the raw response bytes are turned into text by DataUtils.toAscii, and that
                    // text is parsed as hexadecimal to give the stored decimal value.
                    String bytes = DataUtils.toAscii(readDiscreteInput(param.getCommand()));
                    val = String.valueOf(Integer.parseInt(bytes, 16));
                    break;
                case param_aiti_value:
                    String bytes2 = DataUtils.toAscii(readInputRegister(param.getCommand()));
                    val = String.valueOf(Integer.parseInt(bytes2, 16));
                    break;

            }

            // types with no case above store an empty string.
            param.setValue(val);
        }
        catch (com.alvotro.drm_30.Security2.WebDocument ex)
        {
            // the new exception carries only the label; the original message is not kept.
            throw new com.alvotro.drm_30.Security2.WebDocument("Error getting "+param.getLabel());
        }

    }
    /**
     * reads all cells of a table in one block request: the number of cells with a command sets the
     * length and getModbusStartAddress the first address. Values are matched back by address, so
     * those cells are expected to hold consecutive decimal addresses from the start; a cell whose
     * address falls outside the block keeps its old value.
     */
    public void readParameters(Parameter in_param) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {
            for (int i = 0; i < Integer.parseInt(retries); i++)
            {
                if (isDisconnected())
                    throw new Device();
                try
                {
                    int length = 0;
                    for (int j = 0; j < in_param.getTableData().size(); j++)
                    {
                        for (int k = 0; k < in_param.getTableData().get(j).size(); k++)
                        {
                            Parameter param = in_param.getTableData().get(j).get(k);
                            if(param.getCommand() != null)
                                length++;
                        }
                    }

                    // the start address must be decimal; any failure here or while matching
                    // repeats the whole count and read on the next attempt.
                    int[] registerValues = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), Integer.parseInt(in_param.getModbusStartAddress()), length);
                    for (int a = 0; a < registerValues.length; a++)
                    {
                        int value = registerValues[a];
                        OfflineDocument._deviceCheck((Object) (value + ","));
                        for (int j = 0; j < in_param.getTableData().size(); j++)
                        {
                            for (int k = 0; k < in_param.getTableData().get(j).size(); k++)
                            {
                                Parameter param = in_param.getTableData().get(j).get(k);

                                // register a belongs to address start + a as decimal text: with
                                // start "100", register 2 goes to the cell whose command is "102".
                                // Commands written as "0x66" or "102:1" never match.
                                if (param.getCommand() != null && param.getCommand().equalsIgnoreCase(String.valueOf(Integer.parseInt(in_param.getModbusStartAddress()) + a)))
                                    param.setValue(String.valueOf(value));

                            }
                        }
                    }

                    return;
                } catch (Exception ex) {
                    device.updateRetryStatus(String.valueOf(i + 1));
                }
            }
            throw new WebDocument();
    }

    /**
     * refreshes the values of every io of one type in one pass, with the switch picking the Modbus
     * function for that type. Any exception in a pass repeats the whole pass on the next attempt.
     */
    public void readIo(IoType iotype)throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
    {

        for (int i = 0; i < Integer.parseInt(retries); i++) {

            if (isDisconnected())
                throw new Device();
            try {
                switch (iotype)
                {       case AnalogInput:
                    ReadInputRegistersRequest request = new ReadInputRegistersRequest();
                    // the block starts at the first entry of getCommandsForAll as a decimal
                    // address and covers one register per io, so the io are expected at
                    // consecutive register addresses.
                    ReadInputRegistersResponse response = (ReadInputRegistersResponse) request.getResponse();
                    request.setServerAddress(Integer.parseInt(slaveId));
                    request.setStartAddress(Integer.parseInt(device.getIoPorts().get(iotype).getCommandsForAll().get(0)));
                    request.setQuantity(device.getIoPorts().get(iotype).getIo().size());

                    modbusMaster.processRequest(request);
                    // each register arrives as two bytes, high byte first
                    for (int k = 0; k < response.getByteCount() / 2; k++) {
                        String s1 = Integer.toHexString(response.getBytes()[2 * k] & 0xFF);
                        // the low byte is padded to two hex digits so bytes 0x01, 0x05 give "105"
                        // = 261 rather than "15" = 21; the high byte needs no padding because
                        // leading zeros do not change the value.
                        String s2 = String.format("%02x", response.getBytes()[2 * k + 1] & 0xFF);
                        String s = s1.concat(s2);
                        String value = String.valueOf(Integer.parseInt(s, 16));
                        device.getIoPorts().get(iotype).getIo().get(k).setValue(value);
                    }

                    break;
                    // coils and discrete inputs are both read from address 0 with one bit per io;
                    // at most the first two returned bytes are used, covering 16 io.
                    case DigitalInput:
                    case DigitalOutput:
                        String s2 = "";
                        String s1 = "";
                        if(iotype == IoType.DigitalOutput)
                        {
                            ReadCoilsRequest request1 = new ReadCoilsRequest();
                            ReadCoilsResponse response1 =  (ReadCoilsResponse) request1.getResponse();
                            request1.setServerAddress(Integer.parseInt(slaveId));
                            request1.setStartAddress(0);
                            request1.setQuantity(device.getIoPorts().get(iotype).getIo().size());
                            modbusMaster.processRequest(request1);
                            // each byte becomes an 8-character binary string, most significant bit
                            // first, e.g. 0x05 gives "00000101".
                            s1 = String.format("%8s", Integer.toBinaryString(response1.getBytes()[0] & 0xFF)).replace(' ', '0');
                            s2 = "";
                            if(response1.getByteCount() > 1)
                                s2 = String.format("%8s", Integer.toBinaryString(response1.getBytes()[1] & 0xFF)).replace(' ', '0');
                        }
                        else
                        {
                            ReadDiscreteInputsRequest request1 = new ReadDiscreteInputsRequest();
                            ReadDiscreteInputsResponse response1 = (ReadDiscreteInputsResponse) request1.getResponse();
                            request1.setServerAddress(Integer.parseInt(slaveId));
                            request1.setStartAddress(0);
                            request1.setQuantity(device.getIoPorts().get(iotype).getIo().size());
                            modbusMaster.processRequest(request1);
                            s1 = String.format("%8s", Integer.toBinaryString(response1.getBytes()[0] & 0xFF)).replace(' ', '0');
                            s2 = "";
                            if(response1.getByteCount() > 1)
                                s2 = String.format("%8s", Integer.toBinaryString(response1.getBytes()[1] & 0xFF)).replace(' ', '0');
                        }
                        String s ;
                        // with eepromOk false the second byte goes on the left, so the string's
                        // rightmost bit is bit 0 of the first byte.
                        if(eepromOk)
                            s = s1.concat(s2);
                        else
                            s = s2.concat(s1);

                        // the rightmost bit belongs to the first io
                        for (int j = 0; j < s.length(); j++)
                        {
                            // with one byte 0x05, s is "00000101": j = 5 and j = 7 hold '1',
                            // setting io 2 and io 0 to "1" and the rest to "0". Every bit position
                            // writes an io, so the list needs 8 entries per byte used.
                            if(s.charAt(j) == '1')
                                device.getIoPorts().get(iotype).getIo().get(s.length() - j - 1).setValue("1");
                            else
                                device.getIoPorts().get(iotype).getIo().get(s.length() - j - 1).setValue("0");
                        }
                    break;
                    // each io command is "addr:len"; the registers are decoded as text with
                    // registersToString, two characters per register.
                    case TemperatureInput:
                        for (int j = 0; j < device.getIoPorts().get(iotype).getIo().size(); j++)
                        {
                            int res[] = null;
                            res = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), Integer.parseInt(device.getIoPorts().get(iotype).getIo().get(j).getCommand().split(":")[0]),
                                    Integer.parseInt(device.getIoPorts().get(iotype).getIo().get(j).getCommand().split(":")[1]));
                            device.getIoPorts().get(iotype).getIo().get(j).setValue(registersToString(res));
                        }

                        break;
                    // each io is read with its own "addr:len" command, but only the first
                    // register's value is stored.
                    case AnalogOutput:

                        for (int j = 0; j < device.getIoPorts().get(iotype).getIo().size(); j++)
                        {
                            int res[] = null;
                            res = modbusMaster.readHoldingRegisters(Integer.parseInt(slaveId), Integer.parseInt(device.getIoPorts().get(iotype).getIo().get(j).getCommand().split(":")[0]),
                                    Integer.parseInt(device.getIoPorts().get(iotype).getIo().get(j).getCommand().split(":")[1]));
                            String r = String.valueOf(res[0]);
                            device.getIoPorts().get(iotype).getIo().get(j).setValue(r);
                        }
                        break;
                    // any other io type jumps to the next attempt without a retry-status update,
                    // so it uses up every attempt and ends in WebDocument.
                    default:
                        continue;
                }
                return;
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }


    /**
     * RelayN is a decimal coil address; only state "1" (case-insensitive) turns the coil on, and
     * any other text turns it off.
     */
    public void writeCoil(String RelayN, String state) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {
        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();
            try
            {

                WriteSingleCoilRequest request = new WriteSingleCoilRequest();

                    if (state.equalsIgnoreCase("1"))
                        request.setCoil(true);
                    else
                        request.setCoil(false);

                    request.setServerAddress(Integer.parseInt(slaveId));
                    request.setStartAddress(Integer.parseInt(RelayN));
                    modbusMaster.processRequest(request);
                    return;

            } catch (Exception ex)
            {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }
    /**
     * sends the states of all digital output io in one write-multiple-coils request starting at
     * coil 0. It joins the getState text of io 0–7 and, when there are more than eight, of io
     * 8–15, so the list is taken to hold 8 or at least 16 entries; each '1' character turns its
     * coil on.
     */
    public void writeCoils() throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {
        for (int i = 0; i < Integer.parseInt(retries); i++)
        {
            if (isDisconnected())
                throw new Device();
            try
            {
                WriteMultipleCoilsRequest request = new WriteMultipleCoilsRequest();
                    boolean[] data = new boolean[device.getIoPorts().get(IoType.DigitalOutput).getIo().size()];
                    String s1 = "";
                    String s2 = "";
                    String S = "";
                    for (int j = 0; j < 8; j++) {

                        s1 = s1.concat(device.getIoPorts().get(IoType.DigitalOutput).getIo().get(j).getState());
                    }
                    if (device.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 8) {
                        for (int j = 8; j < 16; j++) {

                            s2 = s2.concat(device.getIoPorts().get(IoType.DigitalOutput).getIo().get(j).getState());
                        }
                    }

                    // with eepromOk false, data[j] is the state of io j; with it true, io 8–15
                    // fill data[0] to data[7] and io 0–7 follow.
                    if(eepromOk)
                        S = s2.concat(s1);
                    else
                        S = s1.concat(s2);


                    for (int j = 0; j < S.length(); j++)
                    {
                        if(S.charAt(j) == '1')
                            data[j] = true;
                        else
                            data[j] = false;
                    }

                request.setCoils(data);
                request.setServerAddress(Integer.parseInt(slaveId));
                request.setStartAddress(0);
                // the quantity is the io count, the same size as data, so array and coil count
                // agree.
                request.setQuantity(device.getIoPorts().get(IoType.DigitalOutput).getIo().size());
                modbusMaster.processRequest(request);
                return;

            } catch (Exception ex)
            {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }


    /**
     * reads one input register at a decimal address and returns the raw response bytes rather than
     * the register value, leaving decoding to readParameter.
     */
    public byte[] readInputRegister(String AIAddress) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
     {

        for (int i = 0; i < Integer.parseInt(retries); i++) {
            if (isDisconnected())
                throw new Device();
            try {
                ReadInputRegistersRequest request = new ReadInputRegistersRequest();
                request.setServerAddress(Integer.parseInt(slaveId));
                request.setStartAddress(Integer.parseInt(AIAddress));
                request.setQuantity(1);
                modbusMaster.processRequest(request);
                ReadInputRegistersResponse response = (ReadInputRegistersResponse) request.getResponse();

                return response.getBytes();
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }

    /**
     * reads one discrete input at a decimal address and returns the raw response bytes, which
     * readParameter decodes.
     */
    public byte[] readDiscreteInput(String DIAddress) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device
     {

        for (int i = 0; i < Integer.parseInt(retries); i++) {

            if (isDisconnected())
                throw new Device();
            try {

                ReadDiscreteInputsRequest request = new ReadDiscreteInputsRequest();
                request.setServerAddress(Integer.parseInt(slaveId));
                request.setStartAddress(Integer.parseInt(DIAddress));
                request.setQuantity(1);

                modbusMaster.processRequest(request);
                ReadDiscreteInputsResponse response = (ReadDiscreteInputsResponse) request.getResponse();

                return response.getBytes();
            } catch (Exception ex) {
                device.updateRetryStatus(String.valueOf(i + 1));;
            }
        }
        throw new WebDocument();
    }

    /**
     * reads every digital output coil from address 0, then returns "1" or "0" for the bit at
     * CoilAddress. Unlike readIo, the byte order here does not depend on eepromOk.
     */
    public String readCoil(String CoilAddress) throws com.alvotro.drm_30.Security2.WebDocument, com.alvotro.drm_30.Security2.Device {

        for (int i = 0; i < Integer.parseInt(retries); i++)
        {

            if (isDisconnected())
                throw new Device();
            try
            {
                ReadCoilsRequest request = new ReadCoilsRequest();

                request.setServerAddress(Integer.parseInt(slaveId));
                request.setStartAddress(0);
                request.setQuantity(device.getIoPorts().get(IoType.DigitalOutput).getIo().size());

                modbusMaster.processRequest(request);
                ReadCoilsResponse response = (ReadCoilsResponse) request.getResponse();

                if(response.getBytes().length == 2)
                {
                    String s1 = String.format("%8s", Integer.toBinaryString(response.getBytes()[0] & 0xFF)).replace(' ', '0');
                    String s2 = String.format("%8s", Integer.toBinaryString(response.getBytes()[1] & 0xFF)).replace(' ', '0');
                    // the second byte on the left makes the string's right end coil 0: for
                    // CoilAddress "9" the character at index 16 − 1 − 9 = 6 is taken, which is bit
                    // 1 of the second byte, i.e. coil 9.
                    String s = s2.concat(s1);

                    if(s.charAt(s.length() - 1 - Integer.parseInt(CoilAddress)) == '1')
                        return "1";
                    else
                        return "0";
                }
                 else if(response.getBytes().length == 1)
                {
                    String s1 = String.format("%8s", Integer.toBinaryString(response.getBytes()[0] & 0xFF)).replace(' ', '0');
                    String s = s1;
                    if(s.charAt(s.length() - 1 - Integer.parseInt(CoilAddress)) == '1')
                        return "1";
                    else
                        return "0";
                }

            }catch(Exception ex) {

                device.updateRetryStatus(String.valueOf(i + 1));
                ;
            }
        }
        throw new WebDocument();
    }

    /**
     * true when no cell command in the table contains ':', so every cell names a single register
     * as readParameters expects; null commands are ignored and an empty table gives true.
     */
    public static boolean hasOnlySingleAddresses(Parameter in_param)
    {

        ArrayList<ArrayList<Parameter>> in_params = in_param.getTableData();

        for (int k = 0; k < in_params.size(); k++)
        {
            for (int f = 0; f < in_params.get(k).size(); f++)
            {
                if(in_params.get(k).get(f).getCommand() != null && in_params.get(k).get(f).getCommand().contains(":"))
                    return false;
            }
        }
        return true;

    }

    /**
     * scans every table parameter of every configuration group for a read-only string cell whose
     * value is "Timer Units Register", ignoring case; finding one returns false.
     */
    public static boolean isTimerUnitsAbsent(com.alvotro.drm_30.Device.Device dev)
    {
        try
        {
            for(int i = 0; i < dev.getConfParameters().size(); i++)
            {
                ParametersGroup pg = dev.getConfParameters().get(i);
                for (int j = 0; j < pg.getParams().size(); j++)
                {
                    Parameter param = pg.getParams().get(j);
                    if(param.getType() == ParameterType.param_table)
                    {
                        ArrayList<ArrayList<Parameter>> tdata = param.getTableData();
                        for (int a = 0; a < tdata.size(); a++)
                        {
                            for(int b = 0; b < tdata.get(a).size(); b++)
                            {
                                Parameter cp = tdata.get(a).get(b);
                                if(cp != null && cp.getValue() != null && cp.getType() == ParameterType.param_readOnlyString &&
                                        cp.getValue().toString().equalsIgnoreCase("Timer Units Register"))
                                    return false;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // any exception while scanning is printed and the method falls through to true, as if
            // no such cell existed.
            e.printStackTrace();
        }
        return true;
    }
    // each register holds two characters, high byte first; a zero byte ends the text
    public static String registersToString(int[] in)
    {
        // with {0x4142, 0x4300} the first register yields "AB"; the second has a zero low byte, so
        // "C" is appended and "ABC" returned at once. An empty array gives "".
        String res = "";
        for(int i = 0; i < in.length; i++)
        {
            char c2 = (char) (in[i] & 0xFF);
            // the unsigned shift and mask keep only bits 8–15, so bits above 16 in a register are
            // ignored.
            char c1 =  (char)(in[i] >>> 8 & 0xFF);

            if(c1 == 0)
                return res;
            else
            {
                if(c2 == 0)
                    return res += c1;
                else
                    res = res + c1 + c2;
            }

        }
        return res;
    }

    /**
     * a character past the end of in raises StringIndexOutOfBoundsException, which ends packing:
     * the register being filled keeps its high byte and the rest stay zero, so odd-length text
     * ends with the zero byte registersToString stops at. Text longer than 2 × len characters is
     * cut off, and an empty string gives len zeros.
     */
    public static int[] stringToRegisters(String in, int len)
    {
        int[] res = new int[len];

        for(int i = 0; i < res.length; i++)
        {
            try
            {
                res[i]  = ((in.charAt(2*i) << 8)) & 0xFF00;
                res[i] |= in.charAt(2*i+1);
            }
            catch (Exception e)
            {
                return res;
            }

        }
        return res;
    }



    /**
     * expects at least two values, high half first, and returns the unsigned decimal text:
     * {0xFFFF, 0xFFFF} gives "4294967295", where a signed int would read -1.
     */
    public static String registersToUnsignedString(int in[])
    {


        // the final mask with 0xffffffffL turns the combined int, negative when its top bit is
        // set, into its positive long value.
        long iRes = ((in[0] << 16) & 0xffff0000 | in[1] & 0xffff) & 0xffffffffL;

        return String.valueOf(iRes);
    }

    /**
     * inverse of registersToUnsignedString: "65538" becomes {1, 2}. Text that is not a long throws
     * NumberFormatException.
     */
    public static int[] unsignedStringToRegisters(String in)
    {
        int res[] = new int[2];

        long lIn = Long.parseLong(in);


        // the int literal 0xffff0000 widens to a long with all upper bits set, so for values below
        // 2^32 the shift still yields just bits 16–31.
        res[0] = (int)((lIn & 0xffff0000) >> 16);
        res[1] = (int)(lIn & 0xffff);

        return res;
    }
}
