/*
 * Drives one tab that shows a ParametersGroup of a Device. MakeContent lays the parameters out in
 * panelGP. The buttons read or write either the whole group or only the selected table rows,
 * through MainApp.alertWindow. Export and Import move the group's values to and from a file
 * through OfflineDocument. The FXML controls are injected by the inherited Controller constructor.
 * setParametersGroup and setDev must be called before MakeContent or any handler, since every one
 * of them dereferences those fields.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.read_write_mode;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.ImportExportParameterGroupModel;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;

public class ConfigurationTabController extends Controller {

    @FXML
    GridPane panelGP;
    @FXML
    GridPane cgp;
    @FXML
    Button WriteRowBtn;
    @FXML
    Button ReadRowBtn;
    ParametersGroup parametersGroup;
    Task mytaskRead;
    Task mytaskWrite;
    /**
     * Passed to ParameterUtils.validateParams by both write handlers.
     */
    Alert messageAlert;
    Device dev;
    String name;
    private boolean init;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public GridPane getCgp() {
        return cgp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GridPane getPanelGP() {
        return panelGP;
    }

    public ParametersGroup getParametersGroup() {
        return parametersGroup;
    }

    public void setParametersGroup(ParametersGroup parametersGroup) {
        this.parametersGroup = parametersGroup;
    }

    public Device getDev() {
        return dev;
    }

    public void setDev(Device dev) {
        this.dev = dev;
    }

    /**
     * Builds the grid from the group's parameters, so setParametersGroup must have been called
     * first.
     */
    public void MakeContent() {
        ParameterUtils.rebuildSettingsGrid(panelGP, getParametersGroup().getParams());
        OfflineDocument._checkDevice(panelGP);

        // Reading or writing a row needs a table-type parameter, so both row buttons stay disabled
        // when the group has none.
        if (!ParameterUtils.hasTableParam(parametersGroup.getParams())) {
            WriteRowBtn.setDisable(true);
            ReadRowBtn.setDisable(true);
        }
        OfflineDocument._checkDevice(cgp);
    }

    @FXML
    private void ExportEvent(ActionEvent event) {

        // Export refuses a group with unset values and asks the user to read from the device
        // first.
        if (ParameterUtils.hasMissingParams(parametersGroup)) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error!");
            errorAlert.setTitle("Error!");
            errorAlert.setContentText(parametersGroup.getName() + " contains empty fields, please read data from device firstly!");
            errorAlert.showAndWait();
            return;
        }

        ImportExportParameterGroupModel obj = new ImportExportParameterGroupModel();
        // The model holds parametersGroup.copy() rather than the live group, together with the
        // device type and URL that ImportEvent later checks against the current device.
        obj.setParametersGroup(parametersGroup.copy());
        obj.setType(dev.getType());
        obj.setDeviceLink(dev.getUrl());

        // The chooser is shared through MainApp, so filters left by an earlier dialog are cleared
        // before it is shown.
        MainApp.fileChooser.getFc().getExtensionFilters().clear();

        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        // A cancelled dialog returns null and ends the export with no message.
        if (file == null) {
            return;
        }

        try {
            // The TypeToken, the model and the target path go to OfflineDocument._checkDevice; any
            // exception it throws is shown with its message in place of the success alert.
            TypeToken<ImportExportParameterGroupModel> typeToken = new TypeToken<ImportExportParameterGroupModel>() {
            };
            OfflineDocument._checkDevice(typeToken, obj, file.getAbsolutePath());
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
            errorAlert.setHeaderText("Suceess");
            errorAlert.setTitle("Success");
            errorAlert.setContentText("File exported successfully!");
            errorAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error saving file!");
            errorAlert.setTitle("Error saving file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }

    }

    @FXML
    private void ImportEvent(ActionEvent event) {
        try {
            MainApp.fileChooser.getFc().getExtensionFilters().clear();

            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }

            ImportExportParameterGroupModel obj = null;

            // A parsing failure of any kind is reported as an invalid file and ends the import
            // before any check runs.
            try {
                Type type = new TypeToken<ImportExportParameterGroupModel>() {
                }.getType();

                obj = (ImportExportParameterGroupModel) OfflineDocument._deviceCheck(file.getAbsolutePath(), type);
            } catch (Exception e) {
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file!");
                errorAlert.setTitle("Error loading file!");
                errorAlert.setContentText("Invalid file!");
                errorAlert.showAndWait();
                return;
            }

            // Versions are compared as strings against "3.0", so a file marked "2.9" is rejected.
            if (obj.getVer().compareTo("3.0") < 0) {
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file");
                errorAlert.setTitle("Error loading file");
                errorAlert.setContentText("File ver is " + obj.getVer()
                        + ", current min supported ver for files is " + "3.0");
                errorAlert.showAndWait();
                return;
            }

            // The file must match this tab's device by type and by URL, and the URL is compared
            // case-insensitively.
            if (obj.getType() != dev.getType() || !obj.getDeviceLink().equalsIgnoreCase(dev.getUrl())) {
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file!");
                errorAlert.setTitle("Error loading file!");
                errorAlert.setContentText("This file is for different device model!");
                errorAlert.showAndWait();
                return;
            }

            // The file must also belong to this group, matched by case-insensitive name, before
            // any values are copied.
            if (!obj.getParametersGroup().getName().equalsIgnoreCase(
                    parametersGroup.getName())) {
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file!");
                errorAlert.setTitle("Error loading file!");
                errorAlert.setContentText("This file is for '"
                        + obj.getParametersGroup().getName() + "', current group is '"
                        + parametersGroup.getName() + "'");
                errorAlert.showAndWait();
                return;
            }

            // Values reach the group and panelGP only after every check above has passed.
            ParameterUtils.importParamValues(parametersGroup, obj, panelGP);

            Alert errorAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
            errorAlert.setHeaderText("Suceess");
            errorAlert.setTitle("Success");
            errorAlert.setContentText("File imported successfully!");
            errorAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error loading file!");
            errorAlert.setTitle("Error loading file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }

    }

    @FXML
    private void WriteRowEvent(ActionEvent event) {
        Parameter param;
        boolean mustWrite = false;

        for (int i = 0; i < getParametersGroup().getParams().size(); i++) {
            param = getParametersGroup().getParams().get(i);

            if (param.getType() == ParameterType.param_table) {
                // The code relies on panelGP holding three children per parameter with the table
                // second, so the table for parameter i is child 3*i+1; for i=2 that is child 7.
                TableView<ArrayList<Parameter>> table = (TableView<ArrayList<Parameter>>) panelGP.getChildren().get(3 * i + 1);
                // The index is -1 when no row is selected, so tables without a selection are
                // skipped.
                int selrow = table.getSelectionModel().getSelectedIndex();

                if (selrow >= 0) {
                    ArrayList<Parameter> rowData = table.getItems().get(selrow);
                    // A failed validation returns before alertWindow.show is called, so nothing is
                    // written for any table.
                    if (!ParameterUtils.validateParams(rowData, messageAlert)) {
                        return;
                    }

                    // The loop starts at index 1, so only the row's later cells are flagged; a row
                    // with a single cell leaves mustWrite false.
                    for (int j = 1; j < rowData.size(); j++) {
                        rowData.get(j).setRequestForWrite(true);
                        mustWrite = true;
                    }
                }
            }
        }

        // Called once for all flagged rows, in row mode, with false marking a write.
        if (mustWrite) {
            MainApp.alertWindow.show(dev,
                    "Writing configurations for '" + getName() + "' from " + dev.toString(),
                    null, panelGP, getParametersGroup().getParams(), false, read_write_mode.row);
        }
    }

    @FXML
    private void ReadRowEvent(ActionEvent event) {
        Parameter param;
        boolean mustRead = false;

        for (int i = 0; i < getParametersGroup().getParams().size(); i++) {
            param = getParametersGroup().getParams().get(i);

            if (param.getType() == ParameterType.param_table) {

                // Uses the same three-children layout as WriteRowEvent: the table for parameter i
                // is child 3*i+1.
                TableView<ArrayList<Parameter>> table = (TableView<ArrayList<Parameter>>) panelGP.getChildren().get(3 * i + 1);
                int selrow = table.getSelectionModel().getSelectedIndex();

                // Unlike the row write, a read does not validate the row first.
                if (selrow >= 0) {
                    ArrayList<Parameter> rowData = table.getItems().get(selrow);

                    for (int j = 1; j < rowData.size(); j++) {
                        rowData.get(j).setRequestForRead(true);
                        mustRead = true;
                    }
                }
            }
        }

        // Receives panelGP and the full parameter list, with true marking a read, in row mode.
        if (mustRead) {
            MainApp.alertWindow.show(dev,
                    "Reading configurations for '" + getName() + "' from " + dev.toString(),
                    null, panelGP, getParametersGroup().getParams(), true, read_write_mode.row);
        }
    }

    @FXML
    private void ReadEvent(ActionEvent event) {
        // Flags the whole group for read, then opens the alert window in group mode without any
        // validation.
        getParametersGroup().setRequestForRead(true);

        MainApp.alertWindow.show(dev, "Reading configurations for '" + getName() + "' from " + dev.toString(), null,
                panelGP, getParametersGroup().getParams(), true, read_write_mode.group);

    }

    @FXML
    private void WriteEvent(ActionEvent event) {
        ArrayList<Parameter> params = getParametersGroup().getParams();

        // Invalid values stop the write before anything is flagged.
        if (ParameterUtils.validateParams(params, messageAlert)) {
            try {
                // Copies the edited grid values into the parameters; if that throws, the error is
                // shown and the group is not flagged for write.
                ParameterUtils.applyParameters(panelGP, getParametersGroup().getParams());
            } catch (Exception ex) {
                OfflineDocument.showError(ex.getMessage());
                return;
            }

            getParametersGroup().setRequestForWrite(true);

            MainApp.alertWindow.show(dev, "Writing configurations for '" + getName() + "' to " + dev.toString(), null,
                    panelGP, getParametersGroup().getParams(), false, read_write_mode.group);

        }

    }

}
