package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroFileChooser;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security1.DigitalTile;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * Test helper: does in the main window what a user does (buttons, the alerts the program opens, its file
 * chooser answered with a given file), for the monitoring, device list and devices file tests.
 */
final class MainWindowDriver {

    private MainWindowDriver() {
    }

    static Button button(Parent root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** runs an action that opens a modal window (showAndWait) without waiting for it */
    static void later(Runnable action) {
        Platform.runLater(action);
    }

    /** picks the template of the type and presses Add; returns the new (selected) device */
    static Device addDevice(MainWindowController mw, DeviceType type) throws Exception {
        int before = ProgramRunner.onFx(() -> mw.devListView.getItems().size());
        ProgramRunner.onFx(() -> {
            for (Device t : mw.ComboDevList.getItems()) {
                if (t.getType() == type) {
                    mw.ComboDevList.getSelectionModel().select(t);
                }
            }
            button(mw.getStage().getScene().getRoot(), "Add").fire();
            return null;
        });
        ProgramRunner.waitFor(() -> mw.devListView.getItems().size() == before + 1, 30000);
        return ProgramRunner.onFx(() -> mw.devListView.getSelectionModel().getSelectedItem());
    }

    /** types the port into the selected device's connection settings and presses Connect */
    static void connect(MainWindowController mw, Device dev, int port) throws Exception {
        ProgramRunner.onFx(() -> {
            int i = dev.getConnSettings().indexOf(ParameterUtils.findParameter(dev.getConnSettings(), "Port"));
            ((TextField) mw.connGP.getChildren().get(3 * i + 1)).setText(String.valueOf(port));
            mw.btnOpen.fire();
            return null;
        });
    }

    /** the digital output tile number i of the device, built as showing its tab builds it */
    static DigitalTile relayTile(MainWindowController mw, Device dev, int i) throws Exception {
        return ProgramRunner.onFx(() -> {
            if (mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.DigitalOutput) == null) {
                mw.devData.get(dev.getMyID()).getMonTabsMap().get(IoType.DigitalOutput).updatePanel();
            }
            return (DigitalTile) mw.devData.get(dev.getMyID()).getMonPanelsMap().get(IoType.DigitalOutput).getTiles().get(i);
        });
    }

    static String skin(DigitalTile tile, String tag) {
        return ParameterUtils.findValue(tile.getParameters().getParams(), tag).toString();
    }

    /** the next file dialog the program opens answers with this file */
    static void chooseFile(File file) {
        MainApp.fileChooser = new AlvotroFileChooser() {
            @Override
            public File showOpenDialog(Window wt) {
                return file;
            }

            @Override
            public File showSaveDialog(Window wt) {
                return file;
            }
        };
    }

    /** waits for an alert whose text holds the given words and returns its text */
    static String answerAlert(String words, ButtonBar.ButtonData answer) throws Exception {
        AtomicReference<DialogPane> found = new AtomicReference<>();
        ProgramRunner.waitFor(() -> {
            try {
                found.set(ProgramRunner.onFx(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
                            DialogPane p = (DialogPane) w.getScene().getRoot();
                            if ((p.getHeaderText() + " " + p.getContentText()).contains(words)) {
                                return p;
                            }
                        }
                    }
                    return null;
                }));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found.get() != null;
        }, 30000);
        DialogPane pane = found.get();
        return ProgramRunner.onFx(() -> {
            for (ButtonType bt : pane.getButtonTypes()) {
                if (bt.getButtonData() == answer) {
                    ((Button) pane.lookupButton(bt)).fire();
                }
            }
            return pane.getContentText();
        });
    }
}
