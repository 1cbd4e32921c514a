/*
 * Lets the user edit the application settings on copies, then validates, stores and persists them.
 * showWindow copies every entry of MainApp.appSettings into tempParams and lays them out in the
 * grid, so edits leave the live settings alone until saved; cancel just closes the window. On
 * save, the valid copies replace MainApp.appSettings and are passed with the grid to
 * applyParameters. They are then written through OfflineDocument._checkDevice to the settings file
 * path, and the SerialPortID value is handed to the 1-Wire manager.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.AppConstants;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Application Settings Controller
 */
public class AppSettingsWindowController extends Controller {
    @FXML
    GridPane appSettingsPane;
    @FXML
    VBox VB;
    ArrayList<Parameter> tempParams;

    public void showWindow(){
        /*edit copies of the app settings*/
        tempParams = new ArrayList<Parameter>();
        for(int i = 0; i < MainApp.appSettings.size(); i++){tempParams.add(MainApp.appSettings.get(i).copy());}
        
        appSettingsPane.getChildren().clear();
        // Each parameter gets its own grid row, indexed by its position in tempParams.
        for (int i = 0; i < tempParams.size(); i++) {
            tempParams.get(i).addToGrid(appSettingsPane, i);
        }
        showAndWait();
    }
    
    @FXML
    private void cancelEvent(ActionEvent event) {
        getStage().close();
    }
    
    @FXML
    private void AppSaveSettings(ActionEvent event) {
        try{
            // If validation fails, everything below is skipped but the window still closes at the
            // end. Any exception shows an error alert with its message and then closes too. If a
            // later step throws, MainApp.appSettings has already been replaced by then.
            if (ParameterUtils.validateParams(tempParams, new AlvotroAlert(Alert.AlertType.ERROR))) {
                // A fresh list of copies is built rather than reusing tempParams, so later edits
                // to the temporary list do not reach the stored settings.
                MainApp.appSettings = new ArrayList<>();
                for(int i = 0; i < tempParams.size(); i++){MainApp.appSettings.add(tempParams.get(i).copy());}

                try{ParameterUtils.applyParameters(appSettingsPane, MainApp.appSettings);

                    /*Offline_document*/
                    OfflineDocument._checkDevice(new TypeToken<List<Parameter>>() {}, MainApp.appSettings, AppConstants.settingsFilePath);
                    
                    // This runs only after the file write returns normally, because an exception
                    // there jumps straight to the error alert.
                    MainApp.oneWireManager.setSerialPort(ParameterUtils.findValue(MainApp.appSettings, "SerialPortID").toString());

                    /*SUCCESS*/
                    Alert successAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
                    successAlert.setHeaderText("Success");
                    successAlert.setTitle("Success");
                    successAlert.setContentText("Settings saved successfully!");
                    successAlert.showAndWait();
                }catch(Exception e){throw e;}
            }
        }catch(Exception e){
            /*FAILURE*/
            Alert successAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            successAlert.setHeaderText("Error");
            successAlert.setTitle("Error");
            successAlert.setContentText(e.getMessage());
            successAlert.showAndWait();
        }
        getStage().close();
    }

    /**
     * The title and a size factor of 0.6 are applied once, when the controller is built.
     */
    public AppSettingsWindowController() {
        getStage().setTitle("Application Settings");
        resizeToScreen(0.6f);
    }   
}
