package com.alvotro.drm_30.Controllers;

import java.net.CookieHandler;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Browser Controller
 */
public class BrowserWindowController extends Controller{
    @FXML
    WebView webView;
    String url;
    @FXML
    TextField tfURL;

    /**
     * CookieHandler.setDefault is JVM-wide, so this drops cookie storage for every connection, not
     * only this window.
     */
    public BrowserWindowController() {
        /*don't store any cookies in the local store*/
        CookieHandler.setDefault(null);
        resizeToScreen(0.9f);
    }
    
    @FXML
    private void go(ActionEvent event){
        /*reload the last opened URL*/
        if(url != null){openURL(url);}
    }
    
    
    public void openURL(String url){
        try{/*get WebView engine*/
            this.url = url;
            WebEngine webEngine = webView.getEngine();
            /*load URL into the webview*/
            webEngine.load(url);
            // The address field follows the engine's current location, so it changes with
            // redirects and followed links.
            tfURL.textProperty().bind(webEngine.locationProperty());
        }catch(Exception e){}
    }
}
