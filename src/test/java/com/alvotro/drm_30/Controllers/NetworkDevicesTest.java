package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security1.DigitalTile;
import com.alvotro.drm_30.Security7.ModbusHelper;
import com.alvotro.drm_30.Security7.MqttHelper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javafx.scene.control.TextField;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.HttpDevice;
import standins.ModbusSlave;
import standins.MqttDevice;
import standins.WiFi16Relay;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The network devices added from the main window and connected to their stand-ins, each started here on a
 * free port: a relay the device switches by itself is read into the relay group the monitoring tab shows,
 * and the ON button of the first relay tile switches the device's relay 1. Then Test connection, the
 * auto-refresh toggle with Refresh, and an MQTT Disconnect that must close the broker connections.
 */
class NetworkDevicesTest {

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

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    String relay(int i) {
        return dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getValue();
    }

    void connected(int port) throws Exception {
        connect(mw, dev, port);
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.CONNECTED, 30000);
    }

    void pressOn(int i) throws Exception {
        DigitalTile tile = relayTile(mw, dev, i);
        ProgramRunner.onFx(() -> { tile._IsItAlvotroDevice().fire(); return null; });
    }

    static boolean check(java.util.concurrent.Callable<Boolean> c) {
        try {
            return c.call();
        } catch (Exception e) {
            return false;
        }
    }

    static String xmlState(int port, String writes) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/current_state.xml?pw=admin" + writes).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void xmlBoard() throws Exception {
        int port = freePort();
        HttpDevice.main(new String[]{String.valueOf(port), "admin"});
        dev = addDevice(mw, DeviceType.device_XML);
        connected(port);

        xmlState(port, "&Relay3=1");
        ProgramRunner.waitFor(() -> "1".equals(relay(2)), 20000);

        pressOn(0);
        ProgramRunner.waitFor(() -> check(() -> xmlState(port, "").contains("<Relay1><State>1</State>")), 20000);
    }

    @Test
    void wifi16RelayBoard() throws Exception {
        int port = freePort();
        WiFi16Relay board = new WiFi16Relay(port);
        board.start();
        try {
            dev = addDevice(mw, DeviceType.device_WiFi16);
            connected(port);

            board.answer("05+//".getBytes(StandardCharsets.US_ASCII));
            ProgramRunner.waitFor(() -> "1".equals(relay(4)), 20000);

            pressOn(0);
            ProgramRunner.waitFor(() -> (board.getRelays() & 0x8000) != 0, 20000);
        } finally {
            board.stop();
        }
    }

    @Test
    void modbusTcpSlave() throws Exception {
        int port = freePort();
        ModbusSlave.Tables tables = new ModbusSlave.Tables();
        com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave = ModbusSlave.startTcp(port, 1, tables);
        try {
            dev = addDevice(mw, DeviceType.device_modbus_tcp);
            connected(port);

            tables.writeCoil(4, true);
            ProgramRunner.waitFor(() -> "1".equals(relay(4)), 20000);

            pressOn(0);
            ProgramRunner.waitFor(() -> check(() -> tables.getCoils().get(0)), 20000);

            // an input register whose low byte is below 0x10
            tables.getInputRegisters().set(0, 0x0105);
            ProgramRunner.onFx(() -> { mw.TabMonitoringAndControl.getSelectionModel().select(mw.devData.get(dev.getMyID()).getMonTabsMap().get(IoType.AnalogInput)); return null; });
            ProgramRunner.waitFor(() -> "261".equals(dev.getIoPorts().get(IoType.AnalogInput).getIo().get(0).getValue()), 20000);

            // coils 1 and 5 are on: the single read of coil 5 (address 4)
            assertEquals("1", MainApp.deviceConnections.get(dev.getMyID()).getModbusHelper().readCoil("4"));

            // a board of sixteen relays (a copy of this one, relays 9-16 added) writes all: relays 1 and 10 on
            Device sixteen = dev.copy();
            ArrayList<io> relays = sixteen.getIoPorts().get(IoType.DigitalOutput).getIo();
            relays.addAll(sixteen.copy().getIoPorts().get(IoType.DigitalOutput).getIo());
            for (int i = 0; i < 16; i++) {
                relays.get(i).setState(i == 0 || i == 9 ? "1" : "0", true);
            }
            ModbusHelper modbus = new ModbusHelper(sixteen);
            modbus.connectTcp();
            modbus.writeCoils();
            assertEquals("1000000001000000", tables.coils(0, 16));
        } finally {
            slave.shutdown();
        }
    }

    static String mosquitto() {
        for (String dir : (System.getenv("PATH") + File.pathSeparator + "/usr/sbin").split(File.pathSeparator)) {
            File f = new File(dir, "mosquitto");
            if (f.canExecute()) {
                return f.getPath();
            }
        }
        return null;
    }

    @Test
    void mqttDeviceThroughMosquitto() throws Exception {
        String mosquitto = mosquitto();
        assumeTrue(mosquitto != null, "needs Debian's mosquitto");
        int port = freePort();
        String broker = "tcp://127.0.0.1:" + port;
        Process process = new ProcessBuilder(mosquitto, "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            ProgramRunner.waitFor(() -> check(() -> { new Socket("127.0.0.1", port).close(); return true; }), 10000);
            MqttDevice.main(new String[]{"02:00:00:00:00:01", "admin", "admin", broker});
            dev = addDevice(mw, DeviceType.device_mqtt);
            connected(port);
            MqttHelper helper = MainApp.deviceConnections.get(dev.getMyID()).getMqttHelper();

            // relay 3 switched by someone else on the device's command topic
            MqttClient other = new MqttClient(broker, "other", new MemoryPersistence());
            other.connect();
            other.publish(helper.getReadTopic(), "MQTT_COMMAND?Relay3=1;".getBytes(StandardCharsets.UTF_8), 0, false);
            other.disconnect();
            other.close();
            ProgramRunner.waitFor(() -> "1".equals(relay(2)), 20000);

            // with auto refresh the tile leaves the value alone: "1" comes back only from the device
            pressOn(0);
            ProgramRunner.waitFor(() -> "1".equals(relay(0)), 20000);

            ProgramRunner.onFx(() -> { mw.btnClose.fire(); return null; });
            ProgramRunner.waitFor(() -> !helper.getClient().isConnected() && !helper.getNotificationClient().isConnected(), 20000);
        } finally {
            process.destroy();
        }
    }

    void typePort(int port) throws Exception {
        ProgramRunner.onFx(() -> {
            int i = dev.getConnSettings().indexOf(ParameterUtils.findParameter(dev.getConnSettings(), "Port"));
            ((TextField) mw.connGP.getChildren().get(3 * i + 1)).setText(String.valueOf(port));
            return null;
        });
    }

    String testConnection() throws Exception {
        ProgramRunner.waitFor(() -> !mw.btnTestConnection.isDisabled(), 10000);
        later(() -> mw.btnTestConnection.fire());
        ProgramRunner.waitFor(() -> check(() -> ProgramRunner.onFx(() -> MainApp.testAlertWindow != null
                && MainApp.testAlertWindow.getStage().isShowing()
                && !(MainApp.testAlertWindow.testStatus.getText() + MainApp.testAlertWindow.testError.getText()).isEmpty())), 30000);
        return ProgramRunner.onFx(() -> {
            String text = MainApp.testAlertWindow.testStatus.getText() + MainApp.testAlertWindow.testError.getText();
            MainApp.testAlertWindow.cancelBtn.fire();
            return text;
        });
    }

    @Test
    void testConnectionFindsTheBoardAndNotOnceItIsStopped() throws Exception {
        int port = freePort();
        WiFi16Relay board = new WiFi16Relay(port);
        board.start();
        dev = addDevice(mw, DeviceType.device_WiFi16);
        typePort(port);

        assertEquals("Wi-Fi 16 relay board found!", testConnection());
        board.stop();
        assertEquals("Wi-Fi 16 relay board not found, please check settings again!", testConnection());
    }

    @Test
    void withAutoRefreshOffTheRelaysAreReadOnlyOnRefresh() throws Exception {
        int port = freePort();
        WiFi16Relay board = new WiFi16Relay(port);
        board.start();
        try {
            dev = addDevice(mw, DeviceType.device_WiFi16);
            connected(port);
            ProgramRunner.waitFor(() -> "0".equals(relay(4)), 20000);

            ProgramRunner.onFx(() -> { mw.enableAutoRefresh.fire(); return null; });
            assertFalse(dev.isAutoRefresh());
            board.answer("05+//".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(3000);
            assertEquals("0", relay(4));

            ProgramRunner.onFx(() -> { mw.btnRefresh.fire(); return null; });
            ProgramRunner.waitFor(() -> "1".equals(relay(4)), 20000);
        } finally {
            board.stop();
        }
    }
}
