/*
 * Stand-in for a Modbus relay / IO board, as DeviceType device_modbus_tcp (ModbusTCP_device) and
 * device_modbus_vcp (ModbusVCP_device, Modbus RTU over a serial port) reach it through
 * Security7.MQTT_Modules (the program's jlibmodbus helper). Not a board's firmware: jlibmodbus's own
 * slave does the protocol work; this program only holds the four tables and prints what is written.
 *
 *   coils             (FC01 read, FC05/FC15 write)  start OFF, keep what the master writes
 *   discrete inputs   (FC02)                        alternate: address 0 ON, 1 OFF, 2 ON, ...
 *   input registers   (FC04)                        address n holds (n + 1) * 100
 *   holding registers (FC03 read, FC06/FC16 write)  start 0, keep what the master writes, except that
 *                                                   100 and 104 hold the texts "23.5" and "21.0": the
 *                                                   Modbus TCP template reads its two temperatures there
 *                                                   ("100:4", "104:4"; text two characters a register,
 *                                                   high byte first, as MQTT_Modules decodes it);
 *                                                   preset others with hr:ADDR=NUMBER or hr:ADDR=text
 *                                                   (hr:ADDR="25" for a text that looks like a number)
 * All tables span the whole Modbus address range (0..65535).
 *
 * Usage:
 *   ModbusSlave tcp [port] [slaveId] [hr:ADDR=VALUE ...]       (default port 5020, slave id 1, as the Modbus TCP template)
 *   ModbusSlave rtu DEVICE [slaveId] [hr:ADDR=VALUE ...]       (9600 8N1 as the program opens it)
 *   mvn -B -q compile exec:java -Dexec.mainClass=standins.ModbusSlave -Dexec.args="tcp 5020 1"
 * For RTU see stubs/standins/modbus-rtu.sh (socat makes the pseudo-terminal pair).
 */
package standins;

import com.intelligt.modbus.jlibmodbus.data.DataHolder;
import com.intelligt.modbus.jlibmodbus.data.ModbusCoils;
import com.intelligt.modbus.jlibmodbus.data.ModbusHoldingRegisters;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataAddressException;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataValueException;
import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPort;
import com.intelligt.modbus.jlibmodbus.serial.SerialUtils;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlaveFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import java.net.InetAddress;
import java.util.Arrays;

public class ModbusSlave {

    public static final int SIZE = 65536;

    /** The slave's tables; prints every write the master makes. */
    public static class Tables extends DataHolder {
        public Tables() {
            setCoils(new ModbusCoils(SIZE));
            setDiscreteInputs(new ModbusCoils(SIZE));
            setHoldingRegisters(new ModbusHoldingRegisters(SIZE));
            setInputRegisters(new ModbusHoldingRegisters(SIZE));
            try {
                for (int i = 0; i < SIZE; i++) {
                    getDiscreteInputs().set(i, i % 2 == 0);
                    getInputRegisters().set(i, ((i + 1) * 100) & 0xFFFF);
                }
                preset("hr:100=23.5");
                preset("hr:104=21.0");
            } catch (IllegalDataAddressException | IllegalDataValueException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void writeCoil(int offset, boolean value) throws IllegalDataAddressException, IllegalDataValueException {
            super.writeCoil(offset, value);
            System.out.println("coil " + offset + " <- " + (value ? "ON" : "OFF") + "; coils 0..15: " + coils(0, 16));
        }

        @Override
        public void writeCoilRange(int offset, boolean[] range) throws IllegalDataAddressException, IllegalDataValueException {
            super.writeCoilRange(offset, range);
            System.out.println("coils " + offset + ".." + (offset + range.length - 1) + " written; coils 0..15: " + coils(0, 16));
        }

        @Override
        public void writeHoldingRegister(int offset, int value) throws IllegalDataAddressException, IllegalDataValueException {
            super.writeHoldingRegister(offset, value);
            System.out.println("holding register " + offset + " <- " + value);
        }

        @Override
        public void writeHoldingRegisterRange(int offset, int[] range) throws IllegalDataAddressException, IllegalDataValueException {
            super.writeHoldingRegisterRange(offset, range);
            System.out.println("holding registers " + offset + ".. <- " + Arrays.toString(range));
        }

        public String coils(int from, int count) {
            StringBuilder sb = new StringBuilder();
            try {
                for (int i = from; i < from + count; i++) {
                    sb.append(getCoils().get(i) ? '1' : '0');
                }
            } catch (IllegalDataAddressException ex) {
                sb.append('?');
            }
            return sb.toString();
        }

        /** hr:ADDR=NUMBER puts one register; hr:ADDR="text" or hr:ADDR=text (not a number) puts text, two characters a register */
        public void preset(String arg) throws IllegalDataAddressException, IllegalDataValueException {
            String[] kv = arg.substring(3).split("=", 2);
            int address = kv[0].startsWith("0x") ? Integer.parseInt(kv[0].substring(2), 16) : Integer.parseInt(kv[0]);
            String v = kv[1];
            if (v.matches("-?\\d+") ) {
                getHoldingRegisters().set(address, Integer.parseInt(v) & 0xFFFF);
                return;
            }
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            for (int i = 0; i < v.length(); i += 2) {
                int hi = v.charAt(i) & 0xFF;
                int lo = i + 1 < v.length() ? v.charAt(i + 1) & 0xFF : 0;
                getHoldingRegisters().set(address + i / 2, (hi << 8) | lo);
            }
            if (v.length() % 2 == 0) {
                getHoldingRegisters().set(address + v.length() / 2, 0);
            }
        }
    }

    public static com.intelligt.modbus.jlibmodbus.slave.ModbusSlave startTcp(int port, int slaveId, Tables tables) throws Exception {
        TcpParameters tcp = new TcpParameters();
        tcp.setHost(InetAddress.getByName("0.0.0.0"));
        tcp.setPort(port);
        tcp.setKeepAlive(true);
        com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveTCP(tcp);
        // 0: a connection may stay idle between the program's refreshes
        slave.setReadTimeout(0);
        return run(slave, slaveId, tables);
    }

    public static com.intelligt.modbus.jlibmodbus.slave.ModbusSlave startRtu(String device, int slaveId, Tables tables) throws Exception {
        // jlibmodbus has no serial factory until one is set; the program sets jssc's too
        SerialUtils.setSerialPortFactoryJSSC();
        SerialParameters sp = new SerialParameters();
        sp.setDevice(device);
        sp.setBaudRate(SerialPort.BaudRate.BAUD_RATE_9600);
        sp.setDataBits(8);
        sp.setStopBits(1);
        sp.setParity(SerialPort.Parity.NONE);
        com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveRTU(sp);
        // jssc reads the rest of a frame with this timeout (0 would fail at once)
        slave.setReadTimeout(1000);
        return run(slave, slaveId, tables);
    }

    private static com.intelligt.modbus.jlibmodbus.slave.ModbusSlave run(com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave,
                                                                        int slaveId, Tables tables) throws Exception {
        slave.setServerAddress(slaveId);
        slave.setBroadcastEnabled(true);
        slave.setDataHolder(tables);
        slave.listen();
        return slave;
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "tcp";
        Tables tables = new Tables();
        int next;
        int slaveId = 1;
        if (mode.equalsIgnoreCase("rtu")) {
            if (args.length < 2) {
                System.err.println("usage: ModbusSlave rtu DEVICE [slaveId] [hr:ADDR=VALUE ...]");
                System.exit(2);
            }
            String device = args[1];
            next = 2;
            if (args.length > next && !args[next].startsWith("hr:")) {
                slaveId = Integer.parseInt(args[next++]);
            }
            for (; next < args.length; next++) {
                tables.preset(args[next]);
            }
            startRtu(device, slaveId, tables);
            System.out.println("Modbus RTU slave stand-in on " + device + " (9600 8N1), slave id " + slaveId);
        } else {
            int port = 5020;
            next = 1;
            if (args.length > next && !args[next].startsWith("hr:")) {
                port = Integer.parseInt(args[next++]);
            }
            if (args.length > next && !args[next].startsWith("hr:")) {
                slaveId = Integer.parseInt(args[next++]);
            }
            for (; next < args.length; next++) {
                tables.preset(args[next]);
            }
            startTcp(port, slaveId, tables);
            System.out.println("Modbus TCP slave stand-in on port " + port + ", slave id " + slaveId);
        }
        // the slave's own threads keep the program alive
    }
}
