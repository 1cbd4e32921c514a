package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.DioTypes.DioControlType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security1.DigitalTile;
import com.alvotro.drm_30.Security3.AnalogInputPane;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.ButtonBar;

import org.junit.jupiter.api.Test;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The IO tile's Settings dialog (the tile's context menu): Export skin... writes the tile's settings,
 * Import skin... on another tile loads them into the dialog and its preview, Save keeps them; a skin of
 * another IO type is refused.
 */
class IoSkinTest {

    final File file = new File(System.getProperty("user.home"), "IoSkinTest.json");

    static PanelDialogController openSettings(DigitalTile tile) throws Exception {
        later(() -> tile.getContextMenu().getItems().get(0).fire());
        ProgramRunner.waitFor(() -> tile._DeviceNotFromAlvotro().getStage().isShowing(), 30000);
        return tile._DeviceNotFromAlvotro();
    }

    static void press(PanelDialogController dlg, String text) throws Exception {
        ProgramRunner.onFx(() -> { button(dlg.getScene().getRoot(), text).fire(); return null; });
    }

    @Test
    void skinExportedFromOneTileIsImportedIntoAnotherAndSaved() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        DigitalTile relay1 = relayTile(mw, dev, 0);
        DigitalTile relay2 = relayTile(mw, dev, 1);
        ParameterUtils.findParameter(relay1.getParameters().getParams(), "DO_CONTROL_TYPE").setValue("CheckBox");

        PanelDialogController dlg = openSettings(relay1);
        chooseFile(file);
        later(() -> button(dlg.getScene().getRoot(), "Export skin...").fire());
        answerAlert("File exported successfully!", ButtonBar.ButtonData.OK_DONE);
        press(dlg, "Cancel");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"value\":\"CheckBox\""));

        PanelDialogController dlg2 = openSettings(relay2);
        chooseFile(file);
        press(dlg2, "Import skin...");
        assertEquals(DioControlType.CheckBox, ((DigitalTile) dlg2.getPreviewTile()).getControlType());
        press(dlg2, "Save");

        assertFalse(dlg2.getStage().isShowing());
        assertEquals("CheckBox", skin(relay2, "DO_CONTROL_TYPE"));
    }

    @Test
    void skinOfAnotherIoTypeIsRefused() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        DigitalTile relay1 = relayTile(mw, dev, 0);
        PanelDialogController dlg = openSettings(relay1);
        chooseFile(file);
        later(() -> button(dlg.getScene().getRoot(), "Export skin...").fire());
        answerAlert("File exported successfully!", ButtonBar.ButtonData.OK_DONE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("\"ioType\":\"DigitalOutput\"", "\"ioType\":\"DigitalInput\"")
                .replace("\"value\":\"ButtonOnOFF\"", "\"value\":\"CheckBox\"").getBytes(StandardCharsets.UTF_8));

        chooseFile(file);
        later(() -> button(dlg.getScene().getRoot(), "Import skin...").fire());
        String message = answerAlert("Error loading file!", ButtonBar.ButtonData.OK_DONE);
        press(dlg, "Save");

        assertEquals("This file is for 'DigitalInput', current is 'DigitalOutput'", message);
        assertEquals("ButtonOnOFF", skin(relay1, "DO_CONTROL_TYPE"));
    }

    @Test
    void analogTileShowingItsImageKeepsNoImageFileOpen() throws Exception {
        MainWindowController mw = ProgramRunner.start();
        Device dev = addDevice(mw, DeviceType.device_XML);
        dev.getIoPorts().get(IoType.AnalogInput).getIo().get(0).setValue("512");
        int[] openFiles = ProgramRunner.onFx(() -> {
            AnalogInputPane pane = new AnalogInputPane();
            pane.setDevice(dev);
            pane.setIoGroup(dev.getIoPorts().get(IoType.AnalogInput));
            pane.layoutTiles();
            com.alvotro.drm_30.Security1.AnalogInputTile tile = (com.alvotro.drm_30.Security1.AnalogInputTile) pane.getTiles().get(0);
            ParameterUtils.findParameter(tile.getParameters().getParams(), "DISPLAYTYPE").setValue("Image_Text");
            tile._checkDevice(mw.getScene());
            int before = new File("/proc/self/fd").list().length;
            // a value update of the tile, 100 times
            for (int i = 0; i < 100; i++) {
                tile._LicenseOK();
            }
            return new int[]{before, new File("/proc/self/fd").list().length};
        });
        assertTrue(openFiles[1] - openFiles[0] < 50, openFiles[0] + " files open before, " + openFiles[1] + " after");
    }
}
