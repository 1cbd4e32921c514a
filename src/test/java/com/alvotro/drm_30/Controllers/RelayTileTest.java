package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security1.DigitalTile;
import com.alvotro.drm_30.Security3.DigitalOutputPane;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Parent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.ModbusSlave;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The digital output tiles of a Modbus TCP device added from the main window and connected to the Modbus
 * stand-in (its coils are the relays): the tile's ON/OFF buttons, the check box tiles written by Set ALL,
 * a tile of a device that is not connected, and the slider tiles of its analog outputs.
 */
class RelayTileTest {

    MainWindowController mw;
    ModbusSlave.Tables coils = new ModbusSlave.Tables();
    com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave;
    Device dev;

    @BeforeEach
    void addModbusDevice() throws Exception {
        mw = ProgramRunner.start();
        dev = addDevice(mw, DeviceType.device_modbus_tcp);
    }

    @AfterEach
    void stop() throws Exception {
        dev.setDisconnect(true);
        if (slave != null) {
            slave.shutdown();
        }
    }

    void connectToStandIn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        slave = ModbusSlave.startTcp(port, 1, coils);
        connect(mw, dev, port);
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.CONNECTED, 30000);
    }

    boolean coil(int i) {
        try {
            return coils.getCoils().get(i);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void onAndOffButtonsOfATileSwitchThatRelay() throws Exception {
        connectToStandIn();
        DigitalTile relay3 = relayTile(mw, dev, 2);

        ProgramRunner.onFx(() -> { relay3._IsItAlvotroDevice().fire(); return null; });
        ProgramRunner.waitFor(() -> coil(2), 20000);
        assertEquals("00100000", coils.coils(0, 8));

        ProgramRunner.onFx(() -> { relay3._HelpController().fire(); return null; });
        ProgramRunner.waitFor(() -> !coil(2), 20000);
    }

    @Test
    void setAllWritesWhatTheCheckBoxTilesShow() throws Exception {
        connectToStandIn();
        DigitalTile relay1 = relayTile(mw, dev, 0);
        // the tile's settings saved with control type CheckBox, as the settings dialog saves them
        ProgramRunner.onFx(() -> {
            ParameterUtils.findParameter(relay1.getParameters().getParams(), "DO_CONTROL_TYPE").setValue("CheckBox");
            relay1._checkDevice(mw.getScene());
            relay1.getCheckBox().setActive(true);
            Parent pane = mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.DigitalOutput).getDeviceGrid();
            button(pane, "Set ALL").fire();
            return null;
        });
        ProgramRunner.waitFor(() -> coil(0), 20000);
        assertFalse(coil(1));
    }

    @Test
    void tilesAreLaidOutWhenTheLastRowIsNotFull() throws Exception {
        ParameterUtils.findParameter(dev.getHiddenSettings(), "doCOL").setValue("3");
        int tiles = ProgramRunner.onFx(() -> {
            DigitalOutputPane pane = new DigitalOutputPane();
            pane.setDevice(dev);
            pane.setIoGroup(dev.getIoPorts().get(IoType.DigitalOutput));
            pane.layoutTiles();
            return pane.getTiles().size();
        });
        assertEquals(dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(), tiles);
    }

    @Test
    void buttonsOfADeviceThatIsNotConnectedSendNothing() throws Exception {
        DigitalTile relay1 = relayTile(mw, dev, 0);
        String before = dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(0).getState();

        ProgramRunner.onFx(() -> { relay1._IsItAlvotroDevice().fire(); return null; });

        assertEquals(before, dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(0).getState());
        assertFalse(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(0).isRequestForWriteState());
    }

    @Test
    void slidersOfTheAnalogOutputsStartNoThreadThatKeepsTheProgramRunning() throws Exception {
        ProgramRunner.onFx(() -> { mw.devData.get(dev.getMyID()).getMonTabsMap().get(IoType.AnalogOutput).updatePanel(); return null; });
        List<Thread> countdowns = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("$CountdownTask")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        assertFalse(countdowns.isEmpty());
        assertTrue(countdowns.stream().allMatch(Thread::isDaemon));
    }
}
