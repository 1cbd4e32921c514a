package com.alvotro.drm_30;

import com.alvotro.drm_30.Controllers.MainWindowController;
import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Security7.AppConstants;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProgramStartTest {

    @Test
    void startShowsTheMainWindowWithTheDeviceListAndOneTemplatePerType() throws Exception {
        MainWindowController main = ProgramRunner.start();

        assertNotNull(main.devListView);
        ProgramRunner.waitFor(() -> main.devListView.getScene() != null, 10000);
        assertTrue(main.devListView.getScene().getWindow().isShowing());
        assertTrue(new File(AppConstants.builtInDevicesDbDir, "devices.json").isFile());

        Set<DeviceType> types = EnumSet.noneOf(DeviceType.class);
        for (Device template : main.ComboDevList.getItems()) {
            types.add(template.getType());
        }
        assertEquals(EnumSet.allOf(DeviceType.class), types);
    }
}
