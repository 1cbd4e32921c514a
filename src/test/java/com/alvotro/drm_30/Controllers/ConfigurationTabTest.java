package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;

import java.net.ServerSocket;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import standins.ModbusSlave;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The configuration tab of a Modbus TCP device (holding registers 20-23 as a table) against the Modbus
 * stand-in: "Write to device" and "Read from device" go through the alert window and the device thread's
 * WriteConfParameters / ReadConfParameters, as in the program.
 */
class ConfigurationTabTest {

    @Test
    void valueWrittenFromTheTabIsInTheDeviceAndItsChangeShowsAfterRead() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ModbusSlave.Tables tables = new ModbusSlave.Tables();
        com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave = ModbusSlave.startTcp(port, 1, tables);
        Device dev = null;
        try {
            int before = ProgramRunner.onFx(() -> mw.devListView.getItems().size());
            ProgramRunner.onFx(() -> {
                for (Device t : mw.ComboDevList.getItems()) {
                    if (t.getType() == DeviceType.device_modbus_tcp) {
                        mw.ComboDevList.getSelectionModel().select(t);
                    }
                }
                for (Node n : mw.getStage().getScene().getRoot().lookupAll(".button")) {
                    if ("Add".equals(((Button) n).getText())) {
                        ((Button) n).fire();
                    }
                }
                return null;
            });
            ProgramRunner.waitFor(() -> mw.devListView.getItems().size() == before + 1, 60000);
            // read on the FX thread, after the add has finished there
            Device d = dev = ProgramRunner.onFx(() -> mw.devListView.getItems().get(before));
            // what the Connect button does once the connection settings are applied
            ParameterUtils.findParameter(d.getConnSettings(), "Port").setValue(String.valueOf(port));
            d.updateConnectionStatus(ConnectionStates.CONNECTING);
            d.setConnect(true);
            ProgramRunner.waitFor(() -> d.getConnectionStatus() == ConnectionStates.CONNECTED, 60000);

            ConfigurationTabController tab = ProgramRunner.onFx(() -> mw.devData.get(d.getMyID()).getConfControllers().get(0));
            HBox buttons = (HBox) tab.getCgp().getChildren().get(0);
            Button read = (Button) buttons.getChildren().get(0);
            Button write = (Button) buttons.getChildren().get(1);
            ArrayList<ArrayList<Parameter>> rows = tab.getParametersGroup().getParams().get(0).getTableData();

            // each fire returns when the alert window closes, i.e. when the device thread is done
            tables.getHoldingRegisters().set(22, 777);
            ProgramRunner.onFx(() -> { read.fire(); return null; });
            assertEquals("777", rows.get(2).get(1).getValue());

            rows.get(1).get(1).setValue("1234");
            ProgramRunner.onFx(() -> { write.fire(); return null; });
            assertEquals(1234, tables.getHoldingRegisters().get(21));

            tables.getHoldingRegisters().set(21, 4321);
            ProgramRunner.onFx(() -> { read.fire(); return null; });
            assertEquals("4321", rows.get(1).get(1).getValue());
        } finally {
            if (dev != null) {
                dev.setDisconnect(true);
            }
            slave.shutdown();
        }
    }
}
