/*
 * Window for checking and downloading the devices database. The local version comes from
 * OfflineDocument._IsItAlvotroDevice() as version_date. checkTask reads a remote version string
 * and compares it with the local one. downloadTask fetches that version's devices.json and each
 * device image into a folder named after the version under AppConstants.devicesDbRootDir. Both
 * tasks run on their own thread, bind their messages to the status label and disable both buttons
 * while running.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Models.DeviceFileModel_sys;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.apache.commons.io.FileUtils;

public class UpdateWindowController extends Controller {

    @FXML
    Label status;
    @FXML
    Label ver;
    @FXML
    Button checkNewVerBtn;
    @FXML
    Button updateBtn;
    /**
     * Platform file separator, used to build the download paths.
     */
    String sep;

    public UpdateWindowController() {
        DeviceFileModel_sys dfm = null;
        try {
            dfm = OfflineDocument._IsItAlvotroDevice();
        } catch (FileNotFoundException ex) {
        }
        // The label shows the local database as version_date, the same string checkTask compares
        // against.
        ver.setText("Current devices database: " + dfm.getVersion() + "_" + dfm.getDate());
        getStage().setTitle("Update devices database");
        sep = System.getProperty("file.separator");
    }

    private class checkTask extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            try {
                // call() runs off the JavaFX thread, so the buttons are touched only through
                // Platform.runLater; updateMessage needs no such wrapper because Task delivers
                // messages on the FX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        checkNewVerBtn.setDisable(true);
                        updateBtn.setDisable(true);
                    }
                });

                DeviceFileModel_sys dfm = OfflineDocument._IsItAlvotroDevice();
                String ver = dfm.getVersion() + "_" + dfm.getDate();

                updateMessage("Checking...");
                URL url = new URL("http://www.updates.example/Software/DRMv3/XML_Feed_30//version.txt");
                BufferedReader BR = new BufferedReader(new InputStreamReader(url.openStream()));

                String line = "";
                String downloadedVer = "";
                // Lines are joined with no separator, so a multi-line reply becomes one version
                // string.
                while ((line = BR.readLine()) != null) {
                    downloadedVer += line;
                }
                BR.close();

                // The comparison is a string comparison against version_date; only a greater
                // remote string is reported as new.
                if (downloadedVer.compareTo(ver) > 0) {
                    updateMessage("New version available: " + downloadedVer);
                } else {
                    updateMessage("The current version (" + ver + ") is up to date!");
                }
            } catch (Exception ex) {
                updateMessage("Error connecting server!");
            }
            // Outside the try, so the buttons are re-enabled whether the check succeeded or
            // failed.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    checkNewVerBtn.setDisable(false);
                    updateBtn.setDisable(false);
                }
            });
            return null;
        }
    }

    private class downloadTask extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            try {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        checkNewVerBtn.setDisable(true);
                        updateBtn.setDisable(true);
                    }
                });

                updateMessage("Getting version info...");
                URL url = new URL("http://www.updates.example/Software/DRMv3/XML_Feed_30//version.txt");
                BufferedReader BR = new BufferedReader(new InputStreamReader(url.openStream()));

                String line = "";
                String downloadedVer = "";
                while ((line = BR.readLine()) != null) {
                    downloadedVer += line;
                }
                BR.close();

                updateMessage("Downloading index file...");
                // The version string read above names the remote folder, so for a version "v2" the
                // index goes to devicesDbRootDir/v2/devices.json.
                url = new URL("http://www.updates.example/Software/DRMv3/XML_Feed_30//" + downloadedVer + "/devices.json");
                FileUtils.copyURLToFile(url, new File(AppConstants.devicesDbRootDir + sep + downloadedVer + sep + "devices.json"));

                // The same URL is opened a second time to get the JSON text for parsing,
                // independent of the copy just saved.
                BR = new BufferedReader(new InputStreamReader(url.openStream()));
                String json = "";
                while ((line = BR.readLine()) != null) {
                    json += line;
                }
                BR.close();

                DeviceFileModel_sys dfm = OfflineDocument.readDeviceFileModel(json);

                // Images go to the Images subfolder of the version folder, one download per device
                // listed in the index; any failure stops the loop and shows the retry message.
                for (int i = 0; i < dfm.getDevices().size(); i++) {
                    updateMessage("Downloading device image: " + dfm.getDevices().get(i).getDevImage());
                    url = new URL("http://www.updates.example/Software/DRMv3/XML_Feed_30//" + downloadedVer + "/Images/" + dfm.getDevices().get(i).getDevImage());
                    FileUtils.copyURLToFile(url, new File(AppConstants.devicesDbRootDir + sep + downloadedVer + sep + "Images" + sep + dfm.getDevices().get(i).getDevImage()));
                }

                updateMessage("Update completed, please restart the application!");
            } catch (Exception ex) {
                updateMessage("Error during update, please retry again!");
            }
            // Re-enables the buttons after success or failure, as in checkTask.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    checkNewVerBtn.setDisable(false);
                    updateBtn.setDisable(false);
                }
            });

            return null;
        }
    }

    @FXML
    private void checkEvent(ActionEvent event) {
        Task<Void> checkTask = new checkTask();
        // Binding replaces any earlier binding, so the label follows only the most recent task's
        // messages.
        status.textProperty().bind(checkTask.messageProperty());
        new Thread(checkTask).start();
    }

    @FXML
    private void updateEvent(ActionEvent event) {
        Task<Void> downloadTask = new downloadTask();
        status.textProperty().bind(downloadTask.messageProperty());
        // Each click starts a new thread with a fresh task, since a Task can run only once.
        new Thread(downloadTask).start();
    }
}
