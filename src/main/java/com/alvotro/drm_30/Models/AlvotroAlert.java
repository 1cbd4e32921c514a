/*
 * A JavaFX alert that both constructors set up the same way. Each one makes the alert owned by the
 * main window's stage, application-modal and always on top. Each one also gives it the bulb icon
 * and the theme stylesheet, and then centre() places it over the middle of the owner.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Security7.OfflineDocument;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AlvotroAlert extends Alert {

    //==============================================================================
    public AlvotroAlert(AlertType alertType, String contentText, ButtonType... buttons) {
        super(alertType, contentText, buttons);
        // The alert's own window is reached through its dialog pane's scene, and that Stage
        // receives the icon, the stylesheet and the always-on-top flag.
        Stage stage = (Stage)getDialogPane().getScene().getWindow();
        // Owner and modality are set before any show call, so the main window controller and its
        // stage must already exist.
        initOwner(MainApp.getMainWindowController().getStage());
        initModality(Modality.APPLICATION_MODAL);
        stage.getIcons().add(new Image("/icon/bulb_128.png"));
        stage.getScene().getStylesheets().add(MainApp.themeUrl);
        stage.setAlwaysOnTop(true);
        centre();
    }

    //==============================================================================
    public AlvotroAlert(AlertType alertType) {
        super(alertType);
        Stage stage = (Stage)getDialogPane().getScene().getWindow();
        initOwner(MainApp.getMainWindowController().getStage());
        initModality(Modality.APPLICATION_MODAL);
        stage.getIcons().add(new Image("/icon/bulb_128.png"));
        stage.getScene().getStylesheets().add(MainApp.themeUrl);
        stage.setAlwaysOnTop(true);
        centre();
    }

    //==============================================================================
    private void centre(){
        Stage s = MainApp.getMainWindowController().getStage();
        Stage ds = (Stage)getDialogPane().getScene().getWindow();
        // This puts the pane's centre over the owner's centre. For an owner at x=100 that is 800
        // wide, and a pane 300 wide, x is 100+400-150=350; y uses the heights the same way.
        double x = (s.getX()+(s.getWidth()/2))-(getDialogPane().getWidth()/2);
        double y = (s.getY()+(s.getHeight()/2))-(getDialogPane().getHeight()/2);

        OfflineDocument._checkDevice((Object) ("X="+x));
        OfflineDocument._checkDevice((Object) ("Y="+y));
        ds.setX(x);
        ds.setY(y);
    }
}
