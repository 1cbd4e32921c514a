package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security1.DigitalTile;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.StandInSwitch;
import com.dalsemi.onewire.container.StandInTemperatureSensor;

import java.io.File;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.ModbusSlave;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The serial devices added from the main window: a Modbus RTU board on one end of a socat pseudo-terminal pair
 * with the Modbus stand-in slave on the other (read, a relay, ALL ON/OFF, Disconnect), and the 1-Wire
 * temperature sensor and switch on the stand-in DS9097U adapter, whose I/O the program's 1-Wire manager does.
 */
class SerialAndOneWireDevicesTest {

    static final String SENSOR = "0E00000000000110";
    static final String SWITCH = "9B00000000000212";

    MainWindowController mw;
    Device dev;

    @BeforeEach
    void start() throws Exception {
        mw = ProgramRunner.start();
    }

    @AfterEach
    void disconnect() {
        if (dev != null) {
            dev.setDisconnect(true);
        }
    }

    String value(IoType type, int i) {
        return dev.getIoPorts().get(type).getIo().get(i).getValue();
    }

    /** the input node of a connection setting in the main window */
    Node setting(String tag) {
        int i = dev.getConnSettings().indexOf(ParameterUtils.findParameter(dev.getConnSettings(), tag));
        return mw.connGP.getChildren().get(3 * i + 1);
    }

    void connect() throws Exception {
        ProgramRunner.waitFor(() -> !mw.btnOpen.isDisabled(), 10000);
        ProgramRunner.onFx(() -> { mw.btnOpen.fire(); return null; });
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.CONNECTED, 30000);
    }

    void fire(DigitalTile tile, boolean on) throws Exception {
        ProgramRunner.onFx(() -> { (on ? tile._IsItAlvotroDevice() : tile._HelpController()).fire(); return null; });
    }

    void groupButton(String text) throws Exception {
        ProgramRunner.onFx(() -> {
            Parent pane = mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.DigitalOutput).getDeviceGrid();
            button(pane, text).fire();
            return null;
        });
    }

    static String coils(ModbusSlave.Tables tables) {
        return tables.coils(0, 8);
    }

    @Test
    void modbusRtuBoardThroughSocat() throws Exception {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "needs Debian's socat");
        String link = System.getProperty("java.io.tmpdir") + "/drm-test-rtu-" + ProcessHandle.current().pid();
        File port = new File(link + "-port");
        File slaveEnd = new File(link + "-slave");
        Process socat = new ProcessBuilder("/usr/bin/socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + slaveEnd)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave = null;
        try {
            ProgramRunner.waitFor(() -> port.exists() && slaveEnd.exists(), 10000);
            ModbusSlave.Tables tables = new ModbusSlave.Tables();
            slave = ModbusSlave.startRtu(slaveEnd.getPath(), 1, tables);
            dev = addDevice(mw, DeviceType.device_modbus_vcp);
            ProgramRunner.onFx(() -> { ((ComboBox<String>) setting("SerialPortID")).setValue(port.getPath()); return null; });
            connect();

            tables.writeCoil(4, true);
            ProgramRunner.waitFor(() -> "1".equals(value(IoType.DigitalOutput, 4)), 20000);

            fire(relayTile(mw, dev, 0), true);
            ProgramRunner.waitFor(() -> coils(tables).equals("10001000"), 20000);
            groupButton("ALL ON");
            ProgramRunner.waitFor(() -> coils(tables).equals("11111111"), 20000);
            groupButton("ALL OFF");
            ProgramRunner.waitFor(() -> coils(tables).equals("00000000"), 20000);

            ProgramRunner.onFx(() -> { mw.btnClose.fire(); return null; });
            ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.DISCONNECTED, 20000);
        } finally {
            if (slave != null) {
                slave.shutdown();
            }
            socat.destroy();
        }
    }

    @Test
    void modbusRtuPortThatCannotBeOpenedIsReportedAndRetried() throws Exception {
        dev = addDevice(mw, DeviceType.device_modbus_vcp);
        ProgramRunner.onFx(() -> { ((ComboBox<String>) setting("SerialPortID")).setValue("/dev/ttyUSB-none"); return null; });
        ProgramRunner.onFx(() -> { mw.btnOpen.fire(); return null; });

        ProgramRunner.waitFor(() -> dev.getErrorStatus().get() != null && dev.getErrorStatus().get().startsWith("Couldn't connect to"), 30000);
        assertEquals(ConnectionStates.CONNECTING, dev.getConnectionStatus());
    }

    void pickOneWireAddress(String id) throws Exception {
        ProgramRunner.onFx(() -> {
            for (Node n : ((GridPane) setting("OW_ID")).getChildren()) {
                if (n instanceof TextField) {
                    ((TextField) n).setText(id);
                }
            }
            return null;
        });
    }

    @Test
    void oneWireTemperatureSensorReadThroughTheManagerDisconnectedAndReconnected() throws Exception {
        dev = addDevice(mw, DeviceType.device_1wire_temp);
        pickOneWireAddress(SENSOR);
        connect();
        ProgramRunner.waitFor(() -> MainApp.oneWireManager.getOwContainers().containsKey(SENSOR), 20000);
        StandInTemperatureSensor sensor = (StandInTemperatureSensor) MainApp.oneWireManager.getOwContainers().get(SENSOR);
        sensor.setHeldTemperature(23.25);

        ProgramRunner.waitFor(() -> "23.25".equals(value(IoType.TemperatureInput, 0)), 20000);

        // Disconnect holds: a read requested as the shown pane does it each refresh, then three turns of the manager
        ProgramRunner.onFx(() -> { mw.btnClose.fire(); return null; });
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.DISCONNECTED, 20000);
        dev.getIoPorts().get(IoType.TemperatureInput).setRequestForReadAll(true);
        Thread.sleep(3000);
        assertEquals(ConnectionStates.DISCONNECTED, dev.getConnectionStatus());

        sensor.setHeldTemperature(21.5);
        connect();
        ProgramRunner.waitFor(() -> "21.5".equals(value(IoType.TemperatureInput, 0)), 20000);
    }

    @Test
    void eachScanOpensThePortAgain() throws Exception {
        dev = addDevice(mw, DeviceType.device_1wire_temp);
        // the "scan" button of the 1-Wire address, pressed twice: the last scan's adapter lets the port go
        for (int i = 0; i < 2; i++) {
            Map<String, OneWireContainer> scanned = MainApp.oneWireManager.getOwContainers();
            ProgramRunner.onFx(() -> {
                for (Node n : ((GridPane) setting("OW_ID")).getChildren()) {
                    if (n instanceof Button) {
                        ((Button) n).fire();
                    }
                }
                return null;
            });
            ProgramRunner.waitFor(() -> MainApp.oneWireManager.getOwContainers() != scanned && MainApp.oneWireManager.getOwContainers().containsKey(SENSOR), 20000);
        }
    }

    @Test
    void oneWireSwitchChannelSetThroughTheManagerAndReconnected() throws Exception {
        dev = addDevice(mw, DeviceType.device_1wire_sw);
        pickOneWireAddress(SWITCH);
        connect();
        ProgramRunner.waitFor(() -> MainApp.oneWireManager.getOwContainers().containsKey(SWITCH), 20000);
        StandInSwitch sw = (StandInSwitch) MainApp.oneWireManager.getOwContainers().get(SWITCH);

        // the program's OFF is the latch set (and its ON the latch cleared), as the manager writes it
        fire(relayTile(mw, dev, 0), false);
        ProgramRunner.waitFor(() -> sw.readDevice()[0] == 1, 20000);

        ProgramRunner.onFx(() -> { mw.btnClose.fire(); return null; });
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.DISCONNECTED, 20000);
        connect();
    }
}
