package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.Tab;

import org.junit.jupiter.api.Test;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The device list of the main window: Add, Copy (settings and tile skins copied), Delete after the
 * confirmation, and the selected device's monitoring tabs shown.
 */
class DeviceListTest {

    @Test
    void addedDeviceIsCopiedWithItsSettingsAndSkinsAndTheCopyIsDeleted() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        assertEquals(tabs(mw, dev), new HashSet<>(ProgramRunner.onFx(() -> mw.TabMonitoringAndControl.getTabs())));
        ParameterUtils.findParameter(dev.getConnSettings(), "Name").setValue("Original");
        ParameterUtils.findParameter(relayTile(mw, dev, 0).getParameters().getParams(), "DO_CONTROL_TYPE").setValue("CheckBox");
        int count = ProgramRunner.onFx(() -> mw.devListView.getItems().size());

        ProgramRunner.onFx(() -> { button(mw.getStage().getScene().getRoot(), "Copy").fire(); return null; });
        ProgramRunner.waitFor(() -> mw.devListView.getItems().size() == count + 1, 30000);
        Device copy = ProgramRunner.onFx(() -> mw.devListView.getSelectionModel().getSelectedItem());
        assertNotSame(dev, copy);
        assertNotEquals(dev.getMyID(), copy.getMyID());
        assertFalse(copy.getConfParameters().isEmpty());
        assertEquals(copy.getConfParameters().size(), mw.devData.get(copy.getMyID()).getConfTabs().size());
        assertEquals("Original", ParameterUtils.findValue(copy.getConnSettings(), "Name").toString());
        assertEquals("CheckBox", skin(relayTile(mw, copy, 0), "DO_CONTROL_TYPE"));
        assertEquals(tabs(mw, copy), new HashSet<>(ProgramRunner.onFx(() -> mw.TabMonitoringAndControl.getTabs())));

        later(() -> button(mw.getStage().getScene().getRoot(), "Delete").fire());
        answerAlert("Do you really want to delete this devices?", ButtonBar.ButtonData.YES);
        ProgramRunner.waitFor(() -> mw.devListView.getItems().size() == count, 30000);
        assertFalse(ProgramRunner.onFx(() -> new ArrayList<>(mw.devListView.getItems())).contains(copy));
        assertFalse(MainApp.devices.contains(copy));
        assertNull(mw.devData.get(copy.getMyID()));

        ProgramRunner.onFx(() -> { mw.devListView.getSelectionModel().select(dev); return null; });
        assertEquals(tabs(mw, dev), new HashSet<>(ProgramRunner.onFx(() -> mw.TabMonitoringAndControl.getTabs())));
    }

    @Test
    void deleteAnsweredNoKeepsTheDevice() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_modbus_tcp);

        later(() -> button(mw.getStage().getScene().getRoot(), "Delete").fire());
        answerAlert("Do you really want to delete this devices?", ButtonBar.ButtonData.NO);

        assertTrue(ProgramRunner.onFx(() -> mw.devListView.getItems().contains(dev)));
        assertNotNull(mw.devData.get(dev.getMyID()));
    }

    static HashSet<Tab> tabs(MainWindowController mw, Device dev) {
        return new HashSet<>(mw.devData.get(dev.getMyID()).getMonTabsMap().values());
    }
}
