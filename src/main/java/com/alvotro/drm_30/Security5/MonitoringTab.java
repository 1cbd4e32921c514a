/*
 * A JavaFX tab that shows the monitoring panel for one I/O type of a device, with a context menu
 * that shows every monitoring tab full screen on a chosen monitor. updatePanel builds the panel
 * for this tab's IoType, or reuses a cached one, and puts its grid into the content pane.
 * setupContent creates that content pane, so it must run before updatePanel. setIoGroup picks the
 * tab icon. In full-screen mode the grids of all tabs are moved into a separate stage, LEFT/RIGHT
 * cycle through them, and ESC moves them back and calls _UnlockDevice on their tiles.
 */
package com.alvotro.drm_30.Security5;

import com.alvotro.drm_30.Controllers.Controller;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class MonitoringTab extends Tab
{
    /**
     * Created by setupContent. It stays empty until updatePanel first runs, and the full-screen
     * action uses that emptiness to find tabs whose grid is not yet built.
     */
    StackPane contentPane ;
    int selectedIndex ;
    
    ioGroup group ;
    com.alvotro.drm_30.Security3.IoGroupPane panel ;
    
    IoType ioType ;
    com.alvotro.drm_30.Device.Device device ; 

    public com.alvotro.drm_30.Device.Device getDevice() {
        return device;
    }

    public void setDevice(com.alvotro.drm_30.Device.Device dev) {
        this.device = dev;
    }
    
    public void updatePanel ()
    {
        // Any failure here, such as a missing devData entry for the device ID, is printed and
        // leaves the content pane unchanged.
        try
        {
            IoType _iotype = getIoType() ;
            com.alvotro.drm_30.Security3.IoGroupPane pane = null ;
            
            // Panels are cached per device ID and IoType, so later calls reuse the same pane and
            // its tiles instead of rebuilding them.
            if ( MainApp.getMainWindowController().devData.get(device.getMyID()).getMonPanelsMap().get(_iotype) == null )
            {
                // One pane is built for each supported type and only the one for _iotype is kept.
                // A type missing from this map gives a null pane, and the exception from setDevice
                // is caught below.
                Map<IoType,com.alvotro.drm_30.Security3.IoGroupPane> temp_panels = new HashMap<>() ;
                
                temp_panels.put(IoType.DigitalOutput, new com.alvotro.drm_30.Security3.DigitalOutputPane()) ;
                temp_panels.put(IoType.DigitalInput, new com.alvotro.drm_30.Security3.DigitalInputPane()) ;
                temp_panels.put(IoType.AnalogInput, new com.alvotro.drm_30.Security3.AnalogInputPane()) ;
                
                // Temperature inputs are shown with the analog input pane.
                temp_panels.put(IoType.TemperatureInput, new com.alvotro.drm_30.Security3.AnalogInputPane()) ;
                
                temp_panels.put(IoType.AnalogOutput, new com.alvotro.drm_30.Security3.AnalogOutputPane()) ;
                temp_panels.put(IoType.GarrageDoor, new com.alvotro.drm_30.Security3.GarageDoorPane()) ;
                
                temp_panels.put(IoType.Logger, new com.alvotro.drm_30.Security3.LoggerPane()) ;                
                
                pane = temp_panels.get(_iotype) ;
                // The device and its io group for this type are set before layoutTiles, which
                // builds the tiles.
                pane.setDevice(device) ; 
                pane.setIoGroup( device.getIoPorts().get(_iotype));
                pane.layoutTiles();
                
                // The pane and this tab are both registered under the type, so the next call takes
                // the else branch.
                MainApp.getMainWindowController().devData.get(device.getMyID()).getMonPanelsMap().put(_iotype, pane) ;
                MainApp.getMainWindowController().devData.get(device.getMyID()).getMonTabsMap().put(_iotype, this) ;
            }
            else 
            {
                pane = MainApp.getMainWindowController().devData.get(device.getMyID()).getMonPanelsMap().get(_iotype) ;
            }
            
            // setAll leaves exactly one child in the content pane, and the full-screen code reads
            // that child at index 0.
            getContentPane().getChildren().setAll(pane.getDeviceGrid());
            setPanel(pane) ;
        
        } catch (Exception e) { e.printStackTrace(); } 
    }    
    public IoType getIoType() {
        return ioType;
    }

    public void setIoType(IoType iotype) {
        this.ioType = iotype;
    }

    public com.alvotro.drm_30.Security3.IoGroupPane getPanel() {
        return panel;
    }

    public void setPanel(com.alvotro.drm_30.Security3.IoGroupPane myPane) {
        this.panel = myPane;
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selected) {
        this.selectedIndex = selected;
    }
    
    public ioGroup getGroup() {
        return group;
    }

    /**
     * Setting the group also refreshes the tab icon, so the group must be non-null.
     */
    public void setIoGroup(ioGroup group) {
        this.group = group;
        updateIcon ();
    }    
    
    public MonitoringTab() { }
    public MonitoringTab(String text) {  super(text); }
    public MonitoringTab(String text, Node content) { super(text, content); }

    public StackPane getContentPane () {
        return contentPane ;
    }
    public void setContentPane (StackPane sp) {
        this.contentPane = sp ;
    }

    /**
     * Picks the icon from the group's type: inputs, outputs (garage door included), temperature or
     * logger. Any other type gets an ImageView with no image.
     */
    private void updateIcon ()
    {
        Image imgSet = null ;
        
        if ( this.group.getType() == IoType.AnalogInput || this.group.getType() == IoType.DigitalInput ) {
            imgSet = new Image("/img/app_icons/input.png") ;
        }
        else if ( this.group.getType() == IoType.AnalogOutput || this.group.getType() == IoType.DigitalOutput || this.group.getType() == IoType.GarrageDoor) {
            imgSet = new Image("/img/app_icons/output.png") ;
        }     
        else if ( this.group.getType() == IoType.TemperatureInput ) {
            imgSet = new Image("/img/app_icons/temp.png") ;
        }        
        else if ( this.group.getType() == IoType.Logger ) {
            imgSet = new Image("/img/app_icons/logger.png") ;
        }     
       
        setGraphic( new ImageView(imgSet) );
    }
    
    /**
     * Calls _recordedSerial on every tile of the panel, skipping Logger panels. It runs while the
     * grids are shown full screen, and panel must already be set.
     */
    private void disableTileMenus () {
        if ( this.ioType != IoType.Logger ) 
            for ( int i=0; i < this.panel.getTiles().size(); i++ )
                this.panel.getTiles().get(i)._recordedSerial();
    }

    /**
     * Calls _UnlockDevice on every tile when full screen ends, again skipping Logger panels.
     */
    private void enableTileMenus () {
        if ( this.ioType != IoType.Logger )             
            for ( int i=0; i < this.panel.getTiles().size(); i++ )
                this.panel.getTiles().get(i)._UnlockDevice();            
    }
    
    public void setupContent () {
        contentPane = new StackPane () ;
        setContent(contentPane);  

        ContextMenu contextMenu = new ContextMenu();
                
        // rootSp holds the single grid shown full screen, and the status bar is added under it in
        // the VBox.
        StackPane rootSp = new StackPane();       
        VBox vbox = new VBox() ;
        vbox.getChildren().add(rootSp);
        GridPane statusBar = MainApp.getMainWindowController().getStatusBar();  
        Stage stage = new Stage();  
        
        Scene scene = new Scene(vbox); 
        // The new scene is passed to OfflineDocument._checkDevice before any handlers are
        // attached.
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(scene); 
        
        TabPane monTabPane = MainApp.getMainWindowController().TabMonitoringAndControl ;
        // This Controller wraps an empty label and is used only to hold the full-screen stage and
        // scene and to apply its style.
        Controller tempController = new Controller (new Label ("")) ;

        // Holds the grid of every monitoring tab at the same index as its tab, filled when full
        // screen starts. The ESC and arrow handlers both rely on that index match.
        ArrayList<GridPane> nodes = new  ArrayList<GridPane>() ;
                
        scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>(){
            public void handle(KeyEvent t){
                if( t.getCode() == KeyCode.ESCAPE ) {

                    MainApp.fullScreen = false ;                    
                    MainApp.getMainWindowController().MainAP.setVisible(true) ;                    
                    // Clearing rootSp detaches the grid being shown, because a JavaFX node can
                    // have only one parent.
                    rootSp.getChildren().clear();

                    for (int i=0; i < nodes.size(); i++) {
                        MonitoringTab dt = (MonitoringTab) monTabPane.getTabs().get(i);
                        // Grids that never left their tab make this add throw for a duplicate
                        // child. The empty catch keeps the loop going so every tab's tiles are
                        // still unlocked.
                        try {dt.getContentPane().getChildren().add(nodes.get(i));} catch (Exception e) {}
                        
                        dt.enableTileMenus();
                    }

                    // Adding the status bar back to the main window's VBox also removes it from
                    // the full-screen VBox.
                    MainApp.getMainWindowController().getVbox().getChildren().add(statusBar) ;
                    stage.close() ;
                } else if( t.getCode() == KeyCode.RIGHT || t.getCode() == KeyCode.LEFT ) {            
                    int curr_sel = monTabPane.getSelectionModel().getSelectedIndex() ;
                    int to_select ;
                    // Selection wraps around. With 4 tabs, RIGHT from index 3 goes to 0, and LEFT
                    // from 0 goes to 3.
                    int max = nodes.size() ;

                    if ( t.getCode() == KeyCode.RIGHT ) {
                        if ( curr_sel == max-1) {
                            to_select = 0 ;
                        } else {
                            to_select = curr_sel+1 ;
                        }
                    } else {
                        if ( curr_sel == 0) {
                            to_select = max-1 ;
                        } else {
                            to_select = curr_sel-1 ;
                        }            
                    } 

                    // The main tab pane's selection follows the shown grid, so the matching tab is
                    // selected when ESC returns.
                    monTabPane.getSelectionModel().select(to_select);
                    // setAll moves the chosen grid out of its tab's content pane into rootSp.
                    rootSp.getChildren().setAll(nodes.get(to_select));  
                }
            }
        });           
        
        // One menu item is added per attached screen, numbered from 1 in the label.
        for( int i = 0; i < Screen.getScreens().size(); i++){
            
            Screen screen1 = Screen.getScreens().get(i);
            MenuItem settings = new MenuItem("Full screen on monitor " + (i+1));
            
            settings.setOnAction(new EventHandler<ActionEvent>() {
               @Override
                public void handle(ActionEvent event) { 
                    
                MainApp.fullScreen = true ;
                MainApp.getMainWindowController().MainAP.setVisible(false) ;
                // The list is rebuilt on each entry so it matches the current tabs.
                nodes.clear();

                for (int i=0; i < monTabPane.getTabs().size(); i++) {
                    MonitoringTab dt = (MonitoringTab) monTabPane.getTabs().get(i) ;
               
                    // A tab with an empty content pane has never been built, so updatePanel
                    // creates its grid before index 0 is read.
                    if ( dt.getContentPane().getChildren().size() == 0 ) { // need to create the gui 
                        vbox.widthProperty() ;
                        vbox.heightProperty() ;
                        
                        dt.updatePanel();                         
                    }                        

                    nodes.add ( (GridPane) dt.getContentPane().getChildren().get(0)) ;
                    dt.disableTileMenus ();                    
                }
                
                // This tab's own grid is shown first and is moved out of its tab into rootSp.
                rootSp.getChildren().setAll(getContentPane().getChildren().get(0)) ;                    
                // Lets the grid take all the vertical space above the status bar.
                rootSp.setMaxHeight(Double.MAX_VALUE);
                VBox.setVgrow(rootSp, Priority.ALWAYS);

                vbox.getChildren().add(statusBar) ; 

                tempController.setStage (stage) ;
                tempController.getStage().setScene(scene); 
                tempController.setScene(scene);                    
                tempController.getStage().setFullScreen(true);

                tempController.getStage().setFullScreenExitHint("Press ESC to exit full-screen mode\nLEFT/RIGHT arrows to switch io");

                // The stage is placed at the chosen screen's top-left corner before show, so full
                // screen opens on that monitor.
                stage.setX(screen1.getBounds().getMinX());
                stage.setY(screen1.getBounds().getMinY());
                tempController.getStage().show() ;
                tempController.updateStyle() ;

                // The chosen screen's minimum and maximum corner coordinates are passed as text to
                // _deviceCheck.
                com.alvotro.drm_30.Security7.OfflineDocument._deviceCheck ((Object) (screen1.getBounds().getMinX()+" "+screen1.getBounds().getMinY()+"\n"));
                com.alvotro.drm_30.Security7.OfflineDocument._deviceCheck ((Object) (screen1.getBounds().getMaxX()+" "+screen1.getBounds().getMaxY()+"\n"));
                }
            });    
            
            contextMenu.getItems().add(settings); 
        }
        
        setContextMenu(contextMenu);           
    }
}
