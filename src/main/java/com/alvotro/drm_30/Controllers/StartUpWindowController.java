/*
 * Startup splash screen: it fills the text node with the string from
 * OfflineDocument._checkDevice() and gives it a reflection.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Security7.OfflineDocument;

import javafx.fxml.FXML;
import javafx.scene.effect.Reflection;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

public class StartUpWindowController extends Controller {

    @FXML
    AnchorPane StartUpAnchor;
    @FXML
    Text text;

    public StartUpWindowController() {
        text.setText(OfflineDocument._checkDevice());
        Reflection r = new Reflection();
        // A fraction of 0.6 makes the reflection show 60% of the text's height.
        r.setFraction(0.6f);
        text.setEffect(r);
    }

    public AnchorPane getStartUpAnchor() {
        return StartUpAnchor;
    }

    public void setStartUpAnchor(AnchorPane StartUpAnchor) {
        this.StartUpAnchor = StartUpAnchor;
    }

}
