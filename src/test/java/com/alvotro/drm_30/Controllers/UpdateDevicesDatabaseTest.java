package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.UpdateServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Update devices database against the stand-in update server. The code's URL names
 * www.updates.example on port 80; the test reaches the stand-in on a free port by naming it the
 * JVM's HTTP proxy, which receives the program's requests unchanged. The next start reads the
 * downloaded database.
 */
class UpdateDevicesDatabaseTest {

    @Test
    void checkShowsTheNewVersionAndUpdateDownloadsItIntoTheDatabaseFolder(@TempDir Path feed) throws Exception {
        ProgramRunner.start();
        String ver = "3.9_01.01.2024";
        Files.writeString(feed.resolve("version.txt"), ver + "\n");
        // the served database: the built-in one, as version 3.9 of 01.01.2024, with one template renamed
        String json = Files.readString(new File(AppConstants.builtInDevicesDbDir, "devices.json").toPath());
        Files.createDirectories(feed.resolve(ver));
        Files.writeString(feed.resolve(ver + "/devices.json"), json.replace("\"version\":\"3.8\",\"date\":\"10.08.2023\"",
                "\"version\":\"3.9\",\"date\":\"01.01.2024\"").replace("FT245 USB relay board", "FT245 relay board, updated"));
        FileUtils.copyDirectory(new File(AppConstants.imagesDir), feed.resolve(ver + "/Images").toFile());
        File target = new File(AppConstants.devicesDbRootDir, ver);

        UpdateWindowController w = ProgramRunner.onFx(() -> {
            UpdateWindowController c = new UpdateWindowController();
            c.show();
            return c;
        });
        HttpServer server = null;
        try {
            click(w, w.checkNewVerBtn, "Error connecting server!");

            server = UpdateServer.start(feed, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            click(w, w.checkNewVerBtn, "New version available: " + ver);
            click(w, w.updateBtn, "Update completed, please restart the application!");

            assertTrue(new File(target, "devices.json").isFile());
            assertTrue(new File(target, "Images/noimage.png").isFile());

            // the next start reads the downloaded database
            OfflineDocument.initializeResources();
            assertTrue(MainApp.deviceTemplates.stream().anyMatch(d -> "FT245 relay board, updated".equals(ParameterUtils.findValue(d.getConnSettings(), "Name").toString())));
            UpdateWindowController again = ProgramRunner.onFx(UpdateWindowController::new);
            assertEquals("Current devices database: " + ver, again.ver.getText());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            if (server != null) {
                server.stop(0);
            }
            ProgramRunner.onFx(() -> {
                w.getStage().close();
                return null;
            });
            FileUtils.deleteDirectory(target);
        }
    }

    /** Presses the button once the window's buttons are enabled and waits for the status the task ends with. */
    private static void click(UpdateWindowController w, javafx.scene.control.Button button, String status) throws Exception {
        ProgramRunner.waitFor(() -> !button.isDisabled(), 20000);
        ProgramRunner.onFx(() -> {
            button.fire();
            return null;
        });
        ProgramRunner.waitFor(() -> status.equals(w.status.getText()), 30000);
    }
}
