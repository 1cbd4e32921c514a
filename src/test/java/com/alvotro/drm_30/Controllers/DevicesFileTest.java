package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javafx.scene.control.ButtonBar;

import org.junit.jupiter.api.Test;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Save devices file as... and File > Open devices file...: two devices with changed connection
 * settings and tile skins come back as saved; a file of an older version is refused.
 */
class DevicesFileTest {

    final File file = new File(System.getProperty("user.home"), "DevicesFileTest.json");

    @Test
    void savedDevicesComeBackWithTheirSettingsAndSkinsWhenTheFileIsOpened() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device xml = addDevice(mw, DeviceType.device_XML);
        ParameterUtils.findParameter(xml.getConnSettings(), "Name").setValue("Saved XML");
        ParameterUtils.findParameter(relayTile(mw, xml, 0).getParameters().getParams(), "DO_CONTROL_TYPE").setValue("CheckBox");
        Device modbus = addDevice(mw, DeviceType.device_modbus_tcp);
        ParameterUtils.findParameter(modbus.getConnSettings(), "Port").setValue("15020");
        ParameterUtils.findParameter(relayTile(mw, modbus, 1).getParameters().getParams(), "DISPLAY_TYPE").setValue("Image");
        int count = ProgramRunner.onFx(() -> mw.devListView.getItems().size());

        chooseFile(file);
        later(() -> mw.saveAsItem.fire());
        answerAlert("saved successfully", ButtonBar.ButtonData.OK_DONE);
        ParameterUtils.findParameter(xml.getConnSettings(), "Name").setValue("Changed after saving");

        chooseFile(file);
        ProgramRunner.onFx(() -> { mw.openItem.fire(); return null; });
        ProgramRunner.waitFor(() -> !MainApp.devices.contains(xml) && MainApp.devices.size() == count, 30000);

        ArrayList<Device> opened = ProgramRunner.onFx(() -> new ArrayList<>(mw.devListView.getItems()));
        Device xml2 = opened.get(count - 2);
        Device modbus2 = opened.get(count - 1);
        assertEquals("Saved XML", ParameterUtils.findValue(xml2.getConnSettings(), "Name").toString());
        assertEquals("CheckBox", skin(relayTile(mw, xml2, 0), "DO_CONTROL_TYPE"));
        assertEquals("ButtonOnOFF", skin(relayTile(mw, xml2, 1), "DO_CONTROL_TYPE"));
        assertEquals("15020", ParameterUtils.findValue(modbus2.getConnSettings(), "Port").toString());
        assertEquals("Image", skin(relayTile(mw, modbus2, 1), "DISPLAY_TYPE"));
        assertEquals(file.getAbsolutePath(), ParameterUtils.findValue(MainApp.sessionParameters, "lastDevicesFileName").toString());
    }

    @Test
    void aFileOfAnOlderVersionIsRefused() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        addDevice(mw, DeviceType.device_XML);
        File old = new File(System.getProperty("user.home"), "DevicesFileTest-2.9.json");
        chooseFile(old);
        later(() -> mw.saveAsItem.fire());
        answerAlert("saved successfully", ButtonBar.ButtonData.OK_DONE);
        String json = new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8);
        Files.write(old.toPath(), json.replace("\"version\":\"3.8\"", "\"version\":\"2.9\"").getBytes(StandardCharsets.UTF_8));
        ArrayList<Device> before = new ArrayList<>(MainApp.devices);

        chooseFile(old);
        later(() -> mw.openItem.fire());
        String message = answerAlert("Error loading file", ButtonBar.ButtonData.OK_DONE);

        assertTrue(message.contains("File ver is 2.9, current min supported ver for files is 3.0"), message);
        assertEquals(before, MainApp.devices);
    }
}
