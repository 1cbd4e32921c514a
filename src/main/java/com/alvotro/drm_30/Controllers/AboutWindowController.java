package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Models.DeviceFileModel_sys;
import com.alvotro.drm_30.Security7.OfflineDocument;

import java.io.FileNotFoundException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

class AboutWindowController extends Controller{
    /*webView & url*/
    @FXML
    WebView webview;
    
    /*WebView url*/
    String url;
    
    /*version*/
    @FXML
    Label verLabel;
    
    /*devices database version*/
    @FXML
    Label dbVerLabel;
    
    @FXML
    Label copyright;
    
    @FXML
    Label javaVersion;
    
    @FXML
    Label javaFxVersion;
    
    @FXML
    Label os;
    
    @FXML
    Label arch;
    
    /**
     * The label values come from standard JVM system properties, so they describe the runtime
     * running the application, not the one it was built with.
     */
    public AboutWindowController(){
        getStage().setResizable(false);
        
        verLabel.setText("Version: 3.8 / 10.08.2023");
        copyright.setText("\u00a9 Copyright Example Hardware Co. " + OfflineDocument._checkDevice("YYYY", 0));
        javaVersion.setText("Java version: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        javaFxVersion.setText("JavaFX version: " + System.getProperty("javafx.runtime.version"));
        os.setText("OS: " + System.getProperty("os.name"));
        arch.setText("Architecture: " + System.getProperty("os.arch"));
        DeviceFileModel_sys model = null;
        try {
            // The label shows the model's version and date joined by an underscore. If the lookup
            // throws FileNotFoundException, dbVerLabel keeps its FXML text and the window still
            // opens.
            model = OfflineDocument._IsItAlvotroDevice();
            dbVerLabel.setText("Devices database version: " + model.getVersion() + "_" + model.getDate());
        } catch (FileNotFoundException ex){}
    }
    /**
     * The page is looked up on the classpath. If it is missing, getResource returns null and
     * toExternalForm throws, which the catch turns into a printed stack trace with a blank web
     * view.
     */
    public void openURL(){
        try{
            /*resolve the bundled about page*/
            url = getClass().getResource("/about/about.html").toExternalForm();
            
            /*get WebView engine*/
            WebEngine webEngine = webview.getEngine();

            /*load URL into the webview*/
            webEngine.load(url);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @FXML
    private void okEvent(ActionEvent event) {
        getStage().close();
    }
}
