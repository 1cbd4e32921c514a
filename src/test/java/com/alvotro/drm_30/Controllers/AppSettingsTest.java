package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A setting changed in the Application settings window is saved to the settings file and read back at start; a file that can't be written is reported. */
class AppSettingsTest {

    AppSettingsWindowController w;
    ArrayList<Parameter> before;

    @BeforeEach
    void openSettings() throws Exception {
        MainWindowController main = ProgramRunner.start();
        ProgramRunner.waitFor(() -> main.appSettingsWindow != null, 10000);
        w = main.appSettingsWindow;
        before = MainApp.appSettings;
    }

    /** the settings as they were, in memory and in the settings file */
    @AfterEach
    void restoreSettings() throws Exception {
        MainApp.appSettings = before;
        OfflineDocument._checkDevice(new TypeToken<List<Parameter>>() {}, before, AppConstants.settingsFilePath);
    }

    @Test
    void savedSettingIsReadBackFromTheSettingsFile() throws Exception {
        DialogPane done = save(w, () -> {
            int row = before.indexOf(ParameterUtils.findParameter(before, "GlobalDateTimeFormat"));
            ((TextField) w.appSettingsPane.getChildren().get(3 * row + 1)).setText("HH:mm dd.MM.yyyy");
        });
        assertEquals("Settings saved successfully!", done.getContentText());
        ProgramRunner.waitFor(() -> !w.getStage().isShowing(), 10000);

        MainApp.appSettings = null;
        OfflineDocument.loadSettings(AppConstants.settingsFilePath);
        assertEquals("HH:mm dd.MM.yyyy", ParameterUtils.findValue(MainApp.appSettings, "GlobalDateTimeFormat"));
    }

    @Test
    void settingsThatCannotBeStoredAreReportedAsAnError() throws Exception {
        File settings = new File(AppConstants.settingsFilePath);
        // a folder where the settings file should be: the file can't be written
        Files.deleteIfExists(settings.toPath());
        assertTrue(settings.mkdir());
        try {
            assertEquals("Error", save(w, () -> { }).getHeaderText());
        } finally {
            Files.deleteIfExists(settings.toPath());
        }
    }

    /** opens the window, makes the edit, presses Save; closes the alert it shows and returns it */
    private static DialogPane save(AppSettingsWindowController w, Runnable edit) throws Exception {
        Platform.runLater(w::showWindow);
        ProgramRunner.waitFor(() -> w.getStage().isShowing(), 10000);
        ProgramRunner.onFx(() -> {
            edit.run();
            return null;
        });
        Button save = (Button) ProgramRunner.onFx(() -> w.getRoot().lookupAll(".button").stream()
                .filter(n -> "Save".equals(((Button) n).getText())).findFirst().get());
        Platform.runLater(save::fire);

        DialogPane shown = waitForDialog();
        ProgramRunner.onFx(() -> {
            ((Button) shown.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        return shown;
    }

    private static DialogPane waitForDialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            DialogPane pane = ProgramRunner.onFx(() -> {
                for (Window win : Window.getWindows()) {
                    Node n = win.isShowing() && win.getScene() != null ? win.getScene().getRoot().lookup(".dialog-pane") : null;
                    if (n != null) {
                        return (DialogPane) n;
                    }
                }
                return null;
            });
            if (pane != null) {
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }
}
