/*
 * Backs a dialog for editing one IoTile of an IoGroupPane, with a live preview tile beside the
 * edited one. preview() builds a fresh previewTile from alvotroTile._link5() through
 * pane.createTile and puts its pane in viewGP. Import reads a file into an
 * ImportExportIOSkinModel, checks its version, device type and IO type against pane, pushes its
 * parameters into panelGP and then previews. Export does the reverse from previewTile's
 * parameters. Save applies the result to alvotroTile, and Save for all applies it to every tile in
 * pane.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.ImportExportIOSkinModel;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security1.IoTile;
import com.alvotro.drm_30.Security3.IoGroupPane;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.layout.GridPane;

public class PanelDialogController extends Controller {

    /**
     * Holds the parameter editor nodes; a successful import writes the loaded parameters into them
     * through ParameterUtils.updateGroupNodes.
     */
    @FXML
    GridPane panelGP;
    /**
     * Holds only the preview tile's pane, placed at column 0, row 0 by preview().
     */
    @FXML
    GridPane viewGP;
    @FXML
    Accordion acc;

    /**
     * The tile being edited; its _link5() result seeds every preview, and Save writes back to it.
     */
    IoTile alvotroTile;
    /**
     * Replaced on each preview(); export copies its parameters, so it must be set first, by
     * preview() or setPreviewTile.
     */
    IoTile previewTile;
    /**
     * Given to the constructor; it supplies the device and IO group types, creates preview tiles
     * and lists the tiles that Save for all updates.
     */
    IoGroupPane pane;

    public IoTile getPreviewTile() {
        return previewTile;
    }

    public void setPreviewTile(IoTile previewTile) {
        this.previewTile = previewTile;
    }

    public Accordion getAcc() {
        return acc;
    }

    public void setAcc(Accordion acc) {
        this.acc = acc;
    }

    public GridPane getViewGP() {
        return viewGP;
    }

    public void setViewGP(GridPane viewGP) {
        this.viewGP = viewGP;
    }

    public IoTile getAlvotroTile() {
        return alvotroTile;
    }

    public void setAlvotroTile(IoTile dtile) {
        this.alvotroTile = dtile;
    }

    public GridPane getPanelGP() {
        return panelGP;
    }

    public void setPanelGP(GridPane panelGP) {
        this.panelGP = panelGP;
    }

    @FXML
    private void ImportEvent(ActionEvent event) {
        try {
            // Clearing the shared chooser's filters keeps filters left by other dialogs from
            // hiding files here.
            MainApp.fileChooser.getFc().getExtensionFilters().clear();

            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());
            if (file == null) {
                return;
            }

            // The result is cast to ImportExportIOSkinModel; any failure here or in a later step
            // ends in the catch-block alert below.
            ImportExportIOSkinModel eio = (ImportExportIOSkinModel) com.alvotro.drm_30.Security7.OfflineDocument._deviceCheck(file.getAbsolutePath(), new TypeToken<ImportExportIOSkinModel>() {
            }.getType());

            // Versions compare as strings, so a file marked "2.9" sorts below "3.0" and is
            // rejected before any parameter is touched.
            if (eio.getVer().compareTo("3.0") < 0) {
                Alert alert = new AlvotroAlert(Alert.AlertType.ERROR);
                alert.setHeaderText("Error loading file");
                alert.setTitle("Error loading file");
                alert.setContentText("File ver is " + eio.getVer() + ", current min supported ver for files is " + "3.0");
                alert.showAndWait();
                return;
            }

            // One error alert serves both mismatch cases; it is shown only if one of them applies.
            Alert alert = new AlvotroAlert(Alert.AlertType.ERROR);
            alert.setHeaderText("Error loading file!");
            alert.setTitle("Error loading file!");
            if (eio.getDevType() != pane.getDevice().getType()) {
                alert.setContentText("This file is for different device (" + pane.getDevice().getType() + ")");
                alert.showAndWait();
            } else if (eio.getIoType() != pane.getIoGroup().getType()) {
                alert.setContentText("This file is for '" + eio.getIoType() + "', current is '" + pane.getIoGroup().getType() + "'");
                alert.showAndWait();
            } else {
                // Parameters are applied only when both the device type and the IO type match the
                // current pane.
                ParameterUtils.updateGroupNodes(panelGP, eio.getParametersGroup().getParams());
            }

            // Runs after a mismatch alert as well, so the preview is rebuilt in every case that
            // gets this far.
            preview();
        } catch (Exception ex) {
            Alert alert = new AlvotroAlert(Alert.AlertType.ERROR);
            alert.setHeaderText("Error loading file!");
            alert.setTitle("Error loading file!");
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }
    }

    @FXML
    private void ExportEvent(ActionEvent event) {
        ImportExportIOSkinModel eio = new ImportExportIOSkinModel();

        // Uses a copy of the preview's parameters, so what is exported is what the preview shows,
        // not necessarily what alvotroTile holds.
        eio.setParametersGroup(previewTile.getParameters().copy());
        eio.setDevType(pane.getDevice().getType());
        eio.setIoType(pane.getIoGroup().getType());

        MainApp.fileChooser.getFc().getExtensionFilters().clear();

        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());
        if (file == null) {
            return;
        }

        try {
            com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(new TypeToken<ImportExportIOSkinModel>() {
            }, eio, file.getAbsolutePath());

            Alert alert = new AlvotroAlert(Alert.AlertType.INFORMATION);
            alert.setHeaderText("OK");
            alert.setTitle("OK");
            alert.setContentText("File exported successfully!");
            alert.showAndWait();
        } catch (Exception ex) {
            Alert alert = new AlvotroAlert(Alert.AlertType.ERROR);
            alert.setHeaderText("Error saving file!");
            alert.setTitle("Error saving file!");
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }

    }

    public void preview() {
        // The preview is rebuilt from alvotroTile._link5() on every call rather than updated in
        // place.
        viewGP.getChildren().clear();
        previewTile = pane.createTile(alvotroTile._link5());
        previewTile._checkDevice(alvotroTile._link5());
        previewTile._CanWeUseIt(this);

        IoTile new_tile = previewTile._checkDevice(getScene());
        viewGP.getChildren().clear();
        // Only the pane of the tile returned by _checkDevice(getScene()) is shown; viewGP is
        // cleared again just before it is added.
        viewGP.add(new_tile.getPane(), 0, 0);

        //deactivation
        previewTile._MACnotOK();
        // With no value nothing more is done after _MACnotOK().
        if (alvotroTile._link5().getValue() == null) {
            return;
        }
        // The value and the NA string are compared ignoring case, so "n/a" against "N/A" takes the
        // false branch; a null NA string always takes the true branch.
        if (alvotroTile._link5().getNAString() != null
                && alvotroTile._link5().getValue().equalsIgnoreCase(
                        alvotroTile._link5().getNAString())) {
            alvotroTile._checkDevice(false);
        } else {
            alvotroTile._checkDevice(true);
            previewTile._checkDevice(1);
        }

    }

    @FXML
    private void previewEvent(ActionEvent event) {
        preview();
    }

    @FXML
    private void SaveEvent(ActionEvent event) {

        //transfer configuration
        alvotroTile._deviceCheck(alvotroTile._DeviceNotFromAlvotro());

        //refresh page, show new values
        alvotroTile._EnableDevice();

        //close window
        getStage().close();
        // _Unlock runs only after the dialog is closed, followed by the main refresh.
        alvotroTile._Unlock();

        //main refresh
        alvotroTile._deviceCheck();
    }

    @FXML
    private void CancelEvent(ActionEvent event) {
        getStage().close();
    }

    @FXML
    private void SaveForAllEvent(ActionEvent event) {

        //transfer configuration
        for (int i = 0; i < pane.getTiles().size(); i++) {
            // Every tile gets the configuration taken from alvotroTile, not from itself.
            pane.getTiles().get(i)._deviceCheck(alvotroTile._DeviceNotFromAlvotro());
        }

        //refresh page, show new values
        for (int i = 0; i < pane.getTiles().size(); i++) {
            pane.getTiles().get(i)._EnableDevice();
        }

        //close window
        getStage().close();

        for (int i = 0; i < pane.getTiles().size(); i++) {
            pane.getTiles().get(i)._Unlock();
        }

        //main refresh
        for (int i = 0; i < pane.getTiles().size(); i++) {
            pane.getTiles().get(i)._deviceCheck();
        }

    }

    public void refreshPreviewTile() {
        // Any exception, including one from previewTile still being null before the first preview,
        // is dropped silently.
        try {
            //deactivation
            previewTile._MACnotOK();
            if (previewTile._link5().getValue() != null) {
                if (previewTile._link5().getNAString() != null
                        && previewTile._link5().getValue().equalsIgnoreCase(
                                previewTile._link5().getNAString())) {
                    previewTile._checkDevice(false);

                } else {
                    previewTile._checkDevice(true);
                    // Unlike preview(), the true branch calls _LicenseOK on the preview tile
                    // rather than _checkDevice(1).
                    previewTile._LicenseOK();
                }
            }
        } catch (Exception ex) {

        }
    }

    public PanelDialogController(IoGroupPane pane) {
        this.pane = pane;
        // The pane must be set here because every event handler and preview() read it.
        resizeToScreen(0.9f);
    }

}
