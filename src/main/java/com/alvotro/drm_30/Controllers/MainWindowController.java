/*
 * Runs the main window of a JavaFX desktop app that manages a list of devices. It keeps three
 * structures in step: MainApp.devices, the items of devListView, and devData, which holds each
 * device's UI state (monitoring panes and tabs, configuration controllers and tabs, saved tab
 * selection). These change as devices are added, copied, deleted, loaded from a file or saved to
 * one. Selecting a device rebinds the status labels, rebuilds the monitoring and configuration tab
 * panes and restores the saved tab. Init must run first. It creates the helper windows, cell
 * factories and listeners, and starts two endless background threads that poll the selected device
 * to drive the connection controls, the clock and the monitoring tiles.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceFileSourceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.read_write_mode;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.AlvotroFileChooser;
import com.alvotro.drm_30.Models.DeviceFileModel_sys;
import com.alvotro.drm_30.Models.DeviceFileModel_user;
import com.alvotro.drm_30.Models.ImportExportIOSkinModel;
import com.alvotro.drm_30.Models.ImportExportParameterGroupModel;
import com.alvotro.drm_30.Models.deviceData;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security3.DigitalInputPane;
import com.alvotro.drm_30.Security3.LoggerPane;
import com.alvotro.drm_30.Security3.DigitalOutputPane;
import com.alvotro.drm_30.Security3.AnalogInputPane;
import com.alvotro.drm_30.Security3.GarageDoorPane;
import com.alvotro.drm_30.Security7.OneWireHelper;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.PulsesAndModesHandler;
import com.alvotro.drm_30.Security7.AppConstants;
import com.google.gson.reflect.TypeToken;

import eu.hansolo.enzo.notification.Notification;
import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.GaugeBuilder;
import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

public class MainWindowController extends Controller {

    /**
     * Icons for the connection types, loaded from the classpath once, when the controller is
     * constructed.
     */
    final Image imgLAN = new Image("/img/device_icons/lan.png");
    final Image imgMODBUS = new Image("/img/device_icons/modbus.png");
    private final Image imgRS232 = new Image("/img/device_icons/rs232.png");
    final Image imgUSB_FTDI = new Image("/img/device_icons/usb_ftdi.png");
    final Image imgUSB_MCP = new Image("/img/device_icons/usb_mcp.png");
    final Image imgVCP = new Image("/img/device_icons/vcp.png");
    final Image imgWIFI = new Image("/img/device_icons/wifi.png");
    final Image imgOneWire = new Image("/img/device_icons/onewire.png");
    final Image imgXML = new Image("/img/device_icons/xml.png");
    final Image imgIP3 = new Image("/img/device_icons/ip3.png");
    final Image imgmqtt = new Image("/img/device_icons/mqtt.png");

    /**
     * connGP is the connection settings form. bindSelectedDevice rebuilds it from the selected
     * device, and applyParameters is called with it and the device's connection settings before
     * each connect request or connection test.
     */
    @FXML
    GridPane gp1, gp2, gp3, gp4, connGP;
    @FXML
    Pane imgPane;
    @FXML
    TitledPane titlePaneImg;
    @FXML
    public TabPane Devicetabs;
    /**
     * Main device tabs. tMonAndControl's content is expected to be a GridPane whose first child is
     * the monitoring sub-TabPane; saveTabSelection and updateMonitoringTabs cast to these types
     * without checking.
     */
    @FXML
    public Tab tMonAndControl, tTimersAndPulses, tConfiguration, tTimer, tSchedule, tPulses, tModes;

    @FXML
    public Pane imageWrapPane;

    @FXML
    public Label connectionStatus;
    @FXML
    public Label status;
    @FXML
    public Label detailedErrorStatus;
    @FXML
    public Button btnOpen, btnClose;
    @FXML
    public ImageView deviceImage;
    @FXML
    public Label lastSeen;
    @FXML
    ImageView connImage;
   
    @FXML
    public Tab NotificationsTab;
    @FXML
    AnchorPane notificationAP,appSettingsAP;
    @FXML
    GridPane timerGP, scheduleGP;
    @FXML
    public VBox vbox;
    @FXML
    Button FeedBtn;
    @FXML
    public ListView<Device> devListView;
    @FXML
    public ComboBox<Device> ComboDevList;
    
   
    @FXML
    public TabPane configurationTab;
    @FXML
    public TabPane TabMonitoringAndControl;
    @FXML
    
    BorderPane bp;
    @FXML
    TabPane DeviceTabPane, timersPulsesTabPane;

    @FXML
    Button btnReboot, btnRefresh, btnTestConnection;

    @FXML
    TextArea logTextArea;
    @FXML
    ToggleButton enableAutoRefresh;
    @FXML
    Label clock,retryStatus, devName,devVersion,devFirmwareCheck;
    @FXML
    public GridPane pulseGP, modesGP;
    @FXML
    public Tab logTab;
    
    @FXML
    public AnchorPane MainAP;
    @FXML
    MenuItem openItem,saveItem,saveAsItem,exitItem;
    @FXML
    GridPane header;
    @FXML
    HBox headerWrapper;
    @FXML
    ImageView logo;
    @FXML
    Menu lookAndFeelMenu;
    @FXML
    Menu cLookAndFeelMenu;
    /**
     * Per-device UI state keyed by Device.getMyID(). A device must have an entry here before it is
     * selected, saved or copied, because those paths call devData.get(id) and dereference the
     * result without a null check.
     */
    public Map<String, deviceData> devData = new HashMap<>();
    /**
     * Helper windows. scheduleWindow, timerWindow, appSettingsWindow and startupWindow are
     * assigned inside runLater blocks queued by Init, so they stay null until those blocks have
     * run on the FX thread.
     */
    UpdateWindowController updateWindow;
    ScheduleWindowController scheduleWindow;
     @FXML
    Button firmwareUpgradeBtn;
     AppSettingsWindowController appSettingsWindow;
    
    TimerWindowController timerWindow;
    StartUpWindowController startupWindow;
    NotificationsWindowController notificationWindow;
    BrowserWindowController browser;
    AboutWindowController about;
   
    @FXML
    BorderPane leftBorderPane;
      @FXML
    GridPane statusBar;
      public BrowserWindowController getBrowser()
      {
          return this.browser;
      }

    public VBox getVbox() {
        return vbox;
    }

    public void setVbox(VBox vbox) {
        this.vbox = vbox;
    }

    public GridPane getStatusBar() {
        return statusBar;
    }

    public void setStatusBar(GridPane statusBar) {
        this.statusBar = statusBar;
    }

    public TextArea getLogTextArea() {
        return logTextArea;
    }

    public void setLogTextArea(TextArea logTextArea) {
        this.logTextArea = logTextArea;
    }

    public TabPane getConfigurationTab() {
        return configurationTab;
    }

    public void setConfigurationTab(TabPane configurationTab) {
        this.configurationTab = configurationTab;
    }

    public DoubleProperty getProgressPercentProperty() {
        return progressPercentProperty;
    }

    public void setProgressPercentProperty(DoubleProperty progressPercentProperty) {
        this.progressPercentProperty = progressPercentProperty;
    }

    public StringProperty getProgressTextProperty() {
        return progressTextProperty;
    }

    public void setProgressTextProperty(StringProperty progressTextProperty) {
        this.progressTextProperty = progressTextProperty;
    }
    
    /**
     * Switches the border pane's centre between the startup pane (show = true, used when the list
     * is empty) and the device tab pane, and hides or shows the connection and device labels to
     * match. The device image is reset to the placeholder in both cases; when a device is
     * selected, bindSelectedDevice sets the real image afterwards.
     */
    private void setStartupVisible(boolean show) {
        if (show) {
            bp.setCenter(startupWindow.getStartUpAnchor());
        } else {
            bp.setCenter(DeviceTabPane);
        }
        // With the startup pane showing there is no device to reboot, so the button is disabled.
        // When the pane hides, the status thread re-evaluates the button within about 100 ms.
        btnReboot.setDisable(show);
        connImage.setVisible(!show);
        connectionStatus.setVisible(!show);
        retryStatus.setVisible(!show);
        connectionStatus.setVisible(!show);
        deviceImage.setImage(new Image("/img/device_images/noimage.png"));
        titlePaneImg.setExpanded(!show);
        detailedErrorStatus.setVisible(!show);
        lastSeen.setVisible(!show);
      
        devName.setVisible(!show);
        devVersion.setVisible(!show);
        devFirmwareCheck.setVisible(!show);
    }

    @FXML
    private void AboutEvent(ActionEvent event) {
        // A new about window is built on every call. It is owned by the main stage and
        // application-modal, so the other windows take no input until it closes.
        about = new AboutWindowController();
        about.getStage().initOwner(MainApp.getMainWindowController().getStage());
        about.getStage().initModality(Modality.APPLICATION_MODAL);
        about.openURL();
        about.showAndWait();
    }

    /**
     * Clicking the connection status toggles the connection. A DISCONNECTED device gets the form
     * applied, is marked CONNECTING and receives a connect request; a CONNECTED or CONNECTING
     * device receives a disconnect request. With nothing selected, dev is null, the call throws,
     * and the catch leaves the click without effect.
     */
    @FXML
    private void conStatusEvent(MouseEvent event) {
        Device dev = devListView.getSelectionModel().getSelectedItem();
        try {

            if (dev.getConnectionStatus() == ConnectionStates.DISCONNECTED) {
                ParameterUtils.applyParameters(connGP, dev.getConnSettings());
                // The list is refreshed before the status change so that the device's cell redraws
                // with the settings just applied.
                devListView.refresh();
                dev.updateConnectionStatus(ConnectionStates.CONNECTING);
                dev.setConnect(true);
            } else {
                dev.setDisconnect(true);
            }
        } catch (Exception e) {
        }
    }

    @FXML
    private void DocumentationEvent(ActionEvent event) {
        // The documentation page is opened through OfflineDocument.openUrl, and the event is
        // consumed so no other handler acts on it.
        OfflineDocument.openUrl("http://vendor.example/drm-software-v3");
        event.consume();
    }

    /**
     * Rebuilds live devices from a loaded file model and returns them in file order;
     * tempSelDevices is filled as an output. For each stored device it makes a copy with a new ID
     * and registers a fresh deviceData. It then builds a monitoring pane and tab for each
     * non-empty IO type, restores the tile skins, and creates the configuration controllers and
     * tabs. Finally it starts the device's threads and, for devices with outputs, its scheduler
     * and logger. The returned devices are not yet in MainApp.devices or the list view.
     */
    private ArrayList<Device> copyDevicesFromFile(DeviceFileModel_user model_user, Map<String, String> tempSelDevices) {
        ArrayList<Device> res = new ArrayList<>();

        Map<IoType, ArrayList<ImportExportIOSkinModel>> device_panels;

        DeviceFileModel_sys model = model_user.getDeviceFileModel_sys();
        for (int i = 0; i < model.getDevices().size(); i++) {
            Device dev = model.getDevices().get(i);
            Device newDev = dev.copy();

           
            res.add(newDev);

            //create new device and put it in the global map structure that holds all devices data
            newDev.updateID();
            newDev.addProperties();
            devData.put(newDev.getMyID(), new deviceData());

            // create monitoring panels/tabs
            for ( int j= 0; j < ios.length;j++) {

                if (newDev.getIoPorts().get(ios[j]).getIo().size() > 0) {
                    device_panels  = model.getImportExportIOSkinModelArray().get(model.getDevices().get(i).getMyID());
             
                    // A full set of panes is created on each pass, but only the one for ios[j] is
                    // used. TemperatureInput is shown with an AnalogInputPane, like AnalogInput.
                    Map<IoType, com.alvotro.drm_30.Security3.IoGroupPane> temp_panels = new HashMap<>();
                    
                    temp_panels.put(IoType.DigitalOutput, new DigitalOutputPane()); 
                    temp_panels.put(IoType.DigitalInput, new DigitalInputPane());
                    temp_panels.put(IoType.AnalogInput, new AnalogInputPane());
                    temp_panels.put(IoType.TemperatureInput, new AnalogInputPane());
                    temp_panels.put(IoType.AnalogOutput, new com.alvotro.drm_30.Security3.AnalogOutputPane());
                    temp_panels.put(IoType.GarrageDoor, new GarageDoorPane());
                    temp_panels.put(IoType.Logger,new LoggerPane());
                    
                    ArrayList<ImportExportIOSkinModel> panel_tiles_skins;
                    com.alvotro.drm_30.Security3.IoGroupPane pane = temp_panels.get(ios[j]);
                    pane.setDevice(newDev);
                    pane.setIoGroup(newDev.getIoPorts().get(ios[j]));
                    // layoutTiles runs before the skins are applied, because the loop below
                    // addresses pane.getTiles() by index.
                    pane.layoutTiles();
                    // Logger panes take no skins from the file. For every other type, the m-th
                    // stored skin goes to the m-th tile. The file's skin list for that type must
                    // therefore have at least as many entries as the device has IOs of that type;
                    // otherwise get(m) throws, and the exception leaves this method.
                    if( ios[j] == IoType.Logger)
                    {
                        
                    }else
                    {
                   panel_tiles_skins = device_panels.get(ios[j]);
                    for (int m = 0; m < newDev.getIoPorts().get(ios[j]).getIo().size(); m++) {
                        // set skin
                        ParametersGroup pg = panel_tiles_skins.get(m).getParametersGroup().copy();
                        pane.getTiles().get(m).setParametersGroup(pg);
                        pane.getTiles().get(m)._checkDevice(pg);
                       pane.getTiles().get(m)._EnableDevice();
                    }
                        }
                    // The pane is registered in monPanelsMap under its IO type. createFileModel
                    // later reads the tile skins back from this map when saving.
                    pane.setActive(true);
                    devData.get(newDev.getMyID()).getMonPanelsMap().put(ios[j], pane);
                   
                    
                    // Each monitoring tab carries its IO group, type, device and pane. Selection
                    // listeners use getPanel() to refresh tiles, and btnRefreshDeviceAction uses
                    // it to find the IO group to flag.
                    com.alvotro.drm_30.Security5.MonitoringTab tab = new com.alvotro.drm_30.Security5.MonitoringTab();
                    tab.setupContent();
                    tab.setText(newDev.getIoPorts().get(ios[j]).getTabName());
                    tab.setIoGroup(newDev.getIoPorts().get(ios[j]));
                    tab.setIoType((ios[j]));
                    tab.setDevice(newDev);
                    tab.setPanel(pane);

                    devData.get(newDev.getMyID()).getMonTabsMap().put(ios[j], tab);
                }
            }

            //create configuration tabs, confcontrollers
            if (newDev.getConfParameters().size() > 0) {

                for (int j = 0; j < newDev.getConfParameters().size(); j++) {
                    ConfigurationTabController cc = new ConfigurationTabController();
                    cc.setDev(newDev);
                    cc.setName(newDev.getConfParameters().get(j).getName());
                    cc.setParametersGroup((newDev.getConfParameters().get(j)));

                    Tab confTab = new Tab(newDev.getConfParameters().get(j).getName());
                    Image imgSet = new Image("/img/app_icons/config.png");
                    confTab.setGraphic(new ImageView(imgSet));

                    devData.get(newDev.getMyID()).getConfControllers().add(cc);
                    devData.get(newDev.getMyID()).getConfTabs().add(confTab);

                }
            }

            //save the selected monitoring tabs for each device
            tempSelDevices.put(newDev.getMyID(), model_user.getSelTabs().get(dev.getMyID()));

            //finally start up the threads
            try {
                // A device saved as CONNECTED or CONNECTING gets a connect request before its
                // threads start, so it reconnects after loading; a DISCONNECTED device stays
                // offline.
                if (newDev.getConnectionStatus() == ConnectionStates.CONNECTED || newDev.getConnectionStatus() == ConnectionStates.CONNECTING) {
                    newDev.setConnect(true);
                }
                newDev.StartThreads();
                //enable schedule      
                if (newDev.hasOutputs()) {
                    MainApp.deviceConnections.get(newDev.getMyID()).createNewScheduler();
                    // The new scheduler is cleared first. Each saved schedule is then passed to
                    // OfflineDocument._checkDevice together with the device.
                    MainApp.deviceConnections.get(newDev.getMyID()).getScheduler().clear();
                    for (int v = 0; v < newDev.schedules.size(); v++) {
                        OfflineDocument._checkDevice(newDev.schedules.get(v), newDev);
                    }

                    // The saved enableSchedule flag decides whether the scheduler starts running
                    // or is put in standby.
                    if (newDev.isEnableSchedule()) {
                        MainApp.deviceConnections.get(newDev.getMyID()).getScheduler().start();
                        OfflineDocument._checkDevice("Resumed");
                    } else {
                        MainApp.deviceConnections.get(newDev.getMyID()).getScheduler().standby();
                        OfflineDocument._checkDevice("Pause");
                    }

                    // The logger is named after the device's "Name" connection setting.
                    // bindSelectedDevice later binds the log tab to this logger's text and file
                    // name.
                    MainApp.deviceConnections.get(newDev.getMyID()).setLogger(new com.alvotro.drm_30.Security7.DeviceLogger((ParameterUtils.findValue(newDev.getConnSettings(), "Name")).toString()));
                }
            } catch (Exception e) {

            }

        }
        return res;
    }
    /**
     * Exposed through their getters; showProgress writes both on the FX thread.
     */
    private DoubleProperty progressPercentProperty = new SimpleDoubleProperty();
    private StringProperty progressTextProperty = new SimpleStringProperty();

    /**
     * Stops every listed device and, for devices with outputs, shuts down and clears their
     * schedulers. It then empties devData, MainApp.devices and MainApp.deviceConnections. The
     * device at each list-view index is stopped through MainApp.devices at the same index, so both
     * lists must hold the same devices in the same order, which setAll keeps true elsewhere. The
     * list view's items are left for the caller to replace or clear.
     */
    private void clearDevices() throws Exception {
        //delete all devices
        
        for (int i = 0; i < devListView.getItems().size(); i++) {
            Device newDev = devListView.getItems().get(i);
            MainApp.devices.get(i).setRunning(false);
            MainApp.devices.get(i).Disconnect();
            if (newDev.hasOutputs()) {
                // Scheduler errors are caught per device, so one failing device does not stop the
                // loop from disconnecting the rest.
                try {
                    MainApp.deviceConnections.get(devListView.getItems().get(i).getMyID()).getScheduler().shutdown();
                    MainApp.deviceConnections.get(devListView.getItems().get(i).getMyID()).getScheduler().clear();
                } catch (Exception e) {

                }
                
            }
        }
       
        devData.clear();
        MainApp.devices.clear();
        MainApp.deviceConnections.clear();

    }
    
    /**
     * Must run on the FX thread, because it changes the list view and the stage title. It reads
     * the file and rejects versions below 3.0 before anything is cleared, so a bad file leaves the
     * current devices untouched. Otherwise it replaces all devices with copies from the file,
     * records the path as current and in the session parameters, restores each device's saved tab,
     * and selects the device that was selected when the file was saved.
     */
    private DeviceFileModel_user loadDevicesFile(File file) throws Exception {
        DeviceFileModel_user model_user;
                    model_user = OfflineDocument.readDeviceFile(file.getAbsolutePath());
                    
                    // The versions are compared as plain strings: "2.9" is rejected, while "3.0"
                    // and "3.8" are accepted.
                    if (model_user.getDeviceFileModel_sys().getVersion().compareTo("3.0") < 0) {
                        throw new Exception("File ver is " + model_user.getDeviceFileModel_sys().getVersion() +", current min supported ver for files is " + "3.0");
                    } else {

                        Map<String, String> tempSelDevices = new HashMap<>();

                        // clearDevices runs before copyDevicesFromFile; the other way round, the
                        // deviceData entries just created would be wiped by devData.clear().
                        clearDevices();

                        MainApp.devices = copyDevicesFromFile(model_user, tempSelDevices);

                        devListView.getItems().setAll(MainApp.devices);
                        devListView.refresh();

                        getStage().setTitle("DRM Software v3 - " + file.getName());

                        MainApp.currentFilePath = file.getAbsolutePath();
                        // The i-th list device's new ID is the key under which copyDevicesFromFile
                        // stored the selection, so positions and IDs line up.
                        for (int i = 0; i < tempSelDevices.size(); i++) {
                            Device dev = devListView.getItems().get(i);
                            devData.get(dev.getMyID()).setSelectedTab(tempSelDevices.get(dev.getMyID()));
                        }

                        // Selecting the saved device index fires the selection listener set up in
                        // Init, which binds the device, rebuilds the tabs and applies the restored
                        // tab selection.
                        devListView.getSelectionModel().select(model_user.getSelectedDevice());
                        ParameterUtils.findParameter(MainApp.sessionParameters, "lastDevicesFileName").setValue(file.getAbsolutePath());

                    }
        return model_user;
    }

    /**
     * Asks for a file, shows a non-blocking wait alert and starts a Service. The Service's task
     * only queues loadDevicesFile with Platform.runLater and returns. The success handler queues
     * OpenFileSucceeded later on the same FX queue, so the load runs first and OpenFileSucceeded
     * receives the alert.
     */
    @FXML
    private void openFileEvent(ActionEvent event) {
        try {
            Alert alert = new AlvotroAlert(AlertType.INFORMATION);
            // The extension filters of the shared chooser are cleared before each dialog, so
            // filters from an earlier dialog do not carry over.
            MainApp.fileChooser.getFc().getExtensionFilters().clear();
            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }

            alert.setTitle("Loading devices");
            alert.setHeaderText("Loading devices");
            alert.setContentText("Loading devices from file, please wait!");
            alert.show();
            
                Service openFileService = new Service() {
                            @Override
                            protected Task createTask() {
                                return new Task() {
                                    @Override
                                    protected Object call() throws Exception {
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The session parameter is also set inside
                                                    // loadDevicesFile; setting it here again gives the
                                                    // same value.
                                                    loadDevicesFile(file);
                                                    ParameterUtils.findParameter(MainApp.sessionParameters, "lastDevicesFileName").setValue(file.getAbsolutePath());
                                                } catch (Exception ex) {
                                                     // On failure the wait alert is closed before the
                                                     // error is shown. The task itself still succeeds, so
                                                     // OpenFileSucceeded runs afterwards anyway.
                                                     alert.close();
                                                    Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                                                    errorAlert.setHeaderText("Error loading file");
                                                    errorAlert.setTitle("Error loading file");
                                                    errorAlert.setContentText(ex.toString());
                                                    errorAlert.showAndWait();
                                                }
                                            }
                                        });
                                        return null;

                                    }
                                };

                            }
                        };
                        openFileService.setOnSucceeded(succeeded -> Platform.runLater(new OpenFileSucceeded(this, alert)));
                        openFileService.start();
            
            
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error opening file!");
            errorAlert.setTitle("Error opening file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }
    }

    @FXML
    private void btnDeleteAllDeviceAction(ActionEvent event) {

        // A selection is required even though every device is deleted; with an empty selection the
        // handler returns without asking.
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex < 0) {
            return;
        }
        try {

            Alert errorAlert = new AlvotroAlert(Alert.AlertType.CONFIRMATION);

            errorAlert.setTitle("Delete all");

            errorAlert.setHeaderText("Do you really want to delete all devices?");

            errorAlert.setContentText("");

            ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);

            ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);

            errorAlert.getButtonTypes().setAll(okButton, noButton);

            errorAlert.showAndWait();

            if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {
                  
                // After Yes, the devices are stopped and all maps emptied, then the list view is
                // cleared separately, because clearDevices leaves its items in place.
                clearDevices();
                
                devListView.getItems().clear();
                devListView.refresh();

            }

        } catch (Exception e) {

        }
    }

    /**
     * Builds the model that is written to a devices file; copyDevicesFromFile reads the same model
     * back. Each device is copied with running set to false. The skins are the current parameters
     * of every tile of every pane, keyed by device ID and IO type, and the model also records each
     * device's selected tab and the index selDevice. Each device must have a devData entry and a
     * pane for every non-empty IO group, since both are dereferenced without checks.
     */
    private DeviceFileModel_user createFileModel(ArrayList<Device> devices, int selDevice) {
        DeviceFileModel_user model = new DeviceFileModel_user();
        DeviceFileModel_sys model_sys = new DeviceFileModel_sys();
        ArrayList<Device> saveDevs = new ArrayList<>();
        Map<String, Map<IoType, ArrayList<ImportExportIOSkinModel>>> saveSkins = new HashMap<>();

        for (int i = 0; i < devices.size(); i++) {

            // The copy is then used as the key into devData, so the lookups below depend on copy()
            // keeping the source's ID; the load and add paths call updateID separately to get a
            // new one.
            Device dev = devices.get(i).copy();
            dev.setRunning(false);
            //copy devs

            saveDevs.add(dev);

            // Each monitoring tab's updatePanel is called before the tiles' parameters are read
            // below.
            for (int j = 0; j < devData.get(dev.getMyID()).getMonTabsMap().size(); j++) {
                // The values come from a HashMap, so their order is unspecified; every tab is
                // still visited because the loop runs over the whole map.
                com.alvotro.drm_30.Security5.MonitoringTab dt = (com.alvotro.drm_30.Security5.MonitoringTab) devData.get(dev.getMyID()).getMonTabsMap().values().toArray()[j];
                dt.updatePanel();
            }

            Map<IoType, ArrayList<ImportExportIOSkinModel>> pane_skins_array = new HashMap<>();

            for (int j = 0; j < dev.getIoPorts().size(); j++) {
                ioGroup iogroup = (ioGroup) dev.getIoPorts().values().toArray()[j];
                IoType type = iogroup.getType();
                if (iogroup.getIo().size() > 0) {
                    com.alvotro.drm_30.Security3.IoGroupPane myPane = devData.get(dev.getMyID()).getMonPanelsMap().get(type);
                    // A pane whose tile list is null contributes no skin entry for its type.
                    if (myPane.getTiles() != null) {
                        ArrayList<ImportExportIOSkinModel> temp_skin_array = new ArrayList<>();
                        for (int k = 0; k < myPane.getTiles().size(); k++) {
                            ImportExportIOSkinModel skin_obj = new ImportExportIOSkinModel();

                            skin_obj.setParametersGroup(myPane.getTiles().get(k).getParameters().copy());
                            skin_obj.setDevType(myPane.getDevice().getType());
                            skin_obj.setIoType(myPane.getIoGroup().getType());

                            temp_skin_array.add(skin_obj);
                        }
                        pane_skins_array.put(myPane.getIoGroup().getType(), temp_skin_array);
                    }
                }

            }

            saveSkins.put(dev.getMyID(), pane_skins_array);

            model.getSelTabs().put(dev.getMyID(), devData.get(dev.getMyID()).getSelectedTab());

        }
        // Every save stamps a fixed date and version string, and marks the source as the app.
        model_sys.setDate("10.08.2023");
        model_sys.setVersion("3.8");

        model_sys.setSource(DeviceFileSourceType.app.toString());
        model_sys.setDevices(saveDevs);
        model_sys.setImportExportIOSkinModelArray(saveSkins);
        model.setDeviceFileModel_sys(model_sys);
        model.setSelectedDevice(selDevice);

        return model;
    }

    /**
     * A null file returns before any alert is shown. Otherwise it follows the same pattern as
     * openFileEvent: the save is queued on the FX thread inside a Service, and SaveFileSucceeded
     * runs afterwards with the alert and file. The selected device's tab is recorded first so that
     * it goes into the file. The model covers every device in MainApp.devices and stores the
     * selected index; the written path then becomes current and goes into the session parameters.
     */
    private void saveDevicesFile(File file) {
        try {
            Alert alert = new AlvotroAlert(AlertType.INFORMATION);
            MainApp.fileChooser.getFc().getExtensionFilters().clear();

            if (file == null) {
                return;
            }
            alert.setTitle("Saving devices");
            alert.setHeaderText("Saving devices");
            alert.setContentText("Saving devices to file, please wait!");
            alert.show();
            Service saveFileService = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Device curr_dev = devListView.getSelectionModel().getSelectedItem();
                                    // With no device selected, saveTabSelection throws internally
                                    // and its own catch absorbs the error, so the save continues.
                                    saveTabSelection(curr_dev);
                                    DeviceFileModel_user model  = createFileModel(MainApp.devices,devListView.getSelectionModel().getSelectedIndex());
                                    OfflineDocument.writeDeviceFile(model, file.getAbsolutePath());
                                    ParameterUtils.findParameter(MainApp.sessionParameters, "lastDevicesFileName").setValue(file.getAbsolutePath());
                                    MainApp.currentFilePath = file.getAbsolutePath();

                                    getStage().setTitle("DRM Software v3 - " + file.getName());
                                } catch (Exception ex) {
                                    alert.close();

                                    Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                                    errorAlert.setHeaderText("Error saving file");
                                    errorAlert.setTitle("Error saving file");
                                    errorAlert.setContentText(ex.toString());
                                    errorAlert.showAndWait();

                                }

                            }

                        });

                        return null;

                    }

                };

            }

        };
            saveFileService.setOnSucceeded(succeeded -> Platform.runLater(new SaveFileSucceeded(this, alert, file)));
                        saveFileService.start();

           
           
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error saving file!");
            errorAlert.setTitle("Error saving file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }
    }

    /**
     * Save reuses the current file path when there is one. Without one it asks for a file the way
     * Save As does, and a cancelled dialog saves nothing.
     */
    @FXML
    private void saveFileEvent(ActionEvent event) {
        File file;
        if (MainApp.currentFilePath == null) {
            MainApp.fileChooser.getFc().getExtensionFilters().clear();
            file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }
        } else {
            file = new File(MainApp.currentFilePath);
        }

        saveDevicesFile(file);
    }

    @FXML
    private void saveAsFileEvent(ActionEvent event) {
        MainApp.fileChooser.getFc().getExtensionFilters().clear();
        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        if (file == null) {
            return;
        }

        saveDevicesFile(file);
    }

    @FXML
    private void closeEvent(ActionEvent event) {

        // The window is maximised before the confirmation dialog is shown.
        if (!getStage().isMaximized()) {
            getStage().setMaximized(true);
        }

        Alert errorAlert = new AlvotroAlert(Alert.AlertType.CONFIRMATION);

        errorAlert.setTitle("Exit");

        errorAlert.setHeaderText("Do you really want to exit?");

        errorAlert.setContentText("");

        ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);

        ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);

        errorAlert.getButtonTypes().setAll(okButton, noButton);

        errorAlert.showAndWait();

        if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {

            // The session parameters are written to the parameters file through
            // OfflineDocument._checkDevice with a Gson TypeToken for a parameter list. An
            // IOException is ignored, so the app still exits.
            try {
                //save settings
                OfflineDocument._checkDevice(new TypeToken<List<Parameter>>() {
                }, MainApp.sessionParameters, AppConstants.parametersFilePath);
            } catch (IOException ex) {

            }

            Platform.exit();
            // System.exit follows Platform.exit so that the JVM ends even though the status and
            // monitoring polling threads are still looping.
            System.exit(0);
        }
    }

    /**
     * Tests the connection settings on a throwaway copy of the selected device. The form's values
     * are applied to the copy only. The copy gets a new ID, default properties, the must-test flag
     * and its own threads, and is then shown in the shared test alert window, which is created on
     * first use. The listed device and its settings stay as they were.
     */
    @FXML
    private void TestConnectionAction(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex == -1) {
            return;
        }

        Device dev = devListView.getSelectionModel().getSelectedItem();

        Device copyDev = dev.copy();

        try {
            ParameterUtils.applyParameters(connGP, copyDev.getConnSettings());
        } catch (Exception e) {
        }
        if (MainApp.testAlertWindow == null) {
            MainApp.testAlertWindow = new AlertWindowController();
        }
        copyDev.setMustTest(true);

        copyDev.updateID();
        copyDev.addDefaultProperties();
        copyDev.StartThreads();

        MainApp.testAlertWindow.showForTest(copyDev);
    }

    @FXML
    private void ReadAllEvent(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex == -1) {
            return;
        }
        Device dev = devListView.getSelectionModel().getSelectedItem();

        // Every configuration group is flagged for reading before the shared alert window opens
        // with the configuration panels and read_write_mode.all.
        for (int i = 0; i < dev.getConfParameters().size(); i++) {
            dev.getConfParameters().get(i).setRequestForRead(true);
        }
        ArrayList<GridPane> panels = new ArrayList<>();
        // The panels come from confControllers in the same order as getConfParameters, because
        // both were built from the same index loop.
        for (int i = 0; i < devData.get(dev.getMyID()).getConfControllers().size(); i++) {
            panels.add(devData.get(dev.getMyID()).getConfControllers().get(i).getPanelGP());
        }
        MainApp.alertWindow.show(dev, "Reading configurations from " + dev.toString(), panels, null, null, true, read_write_mode.all);

    }

    @FXML
    private void WriteAllEvent(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex == -1) {
            return;
        }
        Device dev = devListView.getSelectionModel().getSelectedItem();
        ArrayList<GridPane> panels = new ArrayList<>();
        for (int i = 0; i < devData.get(dev.getMyID()).getConfControllers().size(); i++) {
            panels.add(devData.get(dev.getMyID()).getConfControllers().get(i).getPanelGP());
        }
        // Every group is validated before any is flagged, so one invalid group stops the whole
        // write with nothing requested.
        for (int i = 0; i < dev.getConfParameters().size(); i++) {
            if (!ParameterUtils.validateParams(dev.getConfParameters().get(i).getParams(), new AlvotroAlert(AlertType.INFORMATION, "", ButtonType.CANCEL))) {
                return;
            }
        }

        for (int i = 0; i < dev.getConfParameters().size(); i++) {

            try {
                // The i-th panel is applied to the i-th group. The panels and groups must
                // therefore be equal in number and in the same order; an error while applying one
                // panel is swallowed, and that group is still flagged for writing.
                ParameterUtils.applyParameters(panels.get(i), dev.getConfParameters().get(i).getParams());
            } catch (Exception e) {
            }
            dev.getConfParameters().get(i).setRequestForWrite(true);
        }

        MainApp.alertWindow.show(dev, "Writing configurations to " + dev.toString(), panels, null, null, false, read_write_mode.all);

    }

    /**
     * Imports configuration values exported by ExportAllEvent into the selected device's
     * configuration panels. The file is parsed as a list of ImportExportParameterGroupModel. Only
     * the first entry's version is checked against 3.0. Every entry must match the device's type
     * and its URL, compared case-insensitively, before any value is imported.
     */
    @FXML
    private void ImportAllEvent(ActionEvent event) {
        try {
            int devIndex = devListView.getSelectionModel().getSelectedIndex();
            if (devIndex == -1) {
                return;
            }
            Device dev = devListView.getSelectionModel().getSelectedItem();

            MainApp.fileChooser.getFc().getExtensionFilters().clear();
            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }

            ArrayList<ImportExportParameterGroupModel> obj = null;
            try {
                // A parse failure of any kind is reported as an invalid file, and the method
                // returns before any check or import.
                obj = (ArrayList<ImportExportParameterGroupModel>) OfflineDocument._deviceCheck(file.getAbsolutePath(), new com.google.gson.reflect.TypeToken<Collection<ImportExportParameterGroupModel>>() {
                }.getType());
            } catch (Exception e) {
                Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file!");
                errorAlert.setTitle("Error loading file!");
                errorAlert.setContentText("Invalid file!");
                errorAlert.showAndWait();

                return;
            }

            // An empty list skips the version check, imports nothing and still ends with the
            // success message.
            if (obj.size() > 0) {
                if (obj.get(0).getVer().compareTo("3.0") < 0) {
                    Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                    errorAlert.setHeaderText("Error loading file");
                    errorAlert.setTitle("Error loading file");
                    errorAlert.setContentText("File ver is " + obj.get(0).getVer() +", current min supported ver for files is " + "3.0");
                    errorAlert.showAndWait();

                    return;
                }
            }

            for (int i = 0; i < obj.size(); i++) {
                // ExportAllEvent writes dev.getUrl() as the device link. A file exported from a
                // device of the same type with the same URL therefore passes this check.
                if (obj.get(i).getType() != dev.getType() || !obj.get(i).getDeviceLink().equalsIgnoreCase(dev.getUrl())) {

                    Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                    errorAlert.setHeaderText("Error loading file!");
                    errorAlert.setTitle("Error loading file!");
                    errorAlert.setContentText("This file is for different device model!");
                    errorAlert.showAndWait();

                    return;
                }
            }
            ArrayList<GridPane> panels = new ArrayList<>();
            for (int i = 0; i < devData.get(dev.getMyID()).getConfControllers().size(); i++) {
                panels.add(devData.get(dev.getMyID()).getConfControllers().get(i).getPanelGP());
            }

            // Entry i goes to controller i and panel i, so the file must list the groups in the
            // device's order. An extra entry makes get(i) throw, and the outer catch shows the
            // exception's message.
            for (int i = 0; i < obj.size(); i++) {
                ParameterUtils.importParamValues(devData.get(dev.getMyID()).getConfControllers().get(i).getParametersGroup(), obj.get(i), panels.get(i));
            }
            Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
            errorAlert.setHeaderText("Success");
            errorAlert.setTitle("Success");
            errorAlert.setContentText("File imported successfully!");
            errorAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error loading file!");
            errorAlert.setTitle("Error loading file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();

        }
    }

    @FXML
    private void ExportAllEvent(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex == -1) {
            return;
        }
        Device dev = devListView.getSelectionModel().getSelectedItem();

        // Export is refused as soon as any group has missing parameter values. The message asks
        // the user to read data from the device first.
        for (int i = 0; i < dev.getConfParameters().size(); i++) {
            ParametersGroup parametersGroup = dev.getConfParameters().get(i);
            if (ParameterUtils.hasMissingParams(parametersGroup)) {
                Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                errorAlert.setHeaderText("Error!");
                errorAlert.setTitle("Error!");
                errorAlert.setContentText(parametersGroup.getName() + " contains empty fields, please read data from device firstly!");
                errorAlert.showAndWait();
                return;
            }
        }

        ArrayList<ImportExportParameterGroupModel> obj = new ArrayList<>();

        // Each group is wrapped as a copy, together with the device type and URL that
        // ImportAllEvent checks later.
        for (int i = 0; i < dev.getConfParameters().size(); i++) {
            ImportExportParameterGroupModel addobj = new ImportExportParameterGroupModel();
            addobj.setParametersGroup(dev.getConfParameters().get(i).copy());
            addobj.setType(dev.getType());
            addobj.setDeviceLink(dev.getUrl());
            obj.add(addobj);
        }

        MainApp.fileChooser.getFc().getExtensionFilters().clear();
        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        if (file == null) {
            return;
        }
        try {
            // The list is written with a Gson TypeToken describing
            // ArrayList<ImportExportParameterGroupModel>, the type that ImportAllEvent reads back.
            OfflineDocument._checkDevice(new TypeToken<ArrayList<ImportExportParameterGroupModel>>() {
            }, obj, file.getAbsolutePath());
            Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
            errorAlert.setHeaderText("Success");
            errorAlert.setTitle("Success");
            errorAlert.setContentText("File exported successfully!");
            errorAlert.showAndWait();

        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error saving file!");
            errorAlert.setTitle("Error saving file!");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }
    }

    @FXML
    private void UpdateDevices(ActionEvent event) {
        // A new modal update window, owned by the main stage, is built on each call.
        updateWindow = new UpdateWindowController();
        updateWindow.getStage().initOwner(MainApp.getMainWindowController().getStage());
        updateWindow.getStage().initModality(Modality.APPLICATION_MODAL);
        updateWindow.showAndWait();
    }

    @FXML
    private void SettingsAction(ActionEvent event) {

        // appSettingsWindow is created in Init's first runLater block, so this handler depends on
        // that block having run.
        appSettingsWindow.showWindow();

    }

    @FXML
    private void btnRebootDeviceAction(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex == -1) {
            return;
        }
        Device dev = devListView.getSelectionModel().getSelectedItem();
        Alert alert = new AlvotroAlert(AlertType.CONFIRMATION);
        alert.setTitle("Reboot the device " + dev.toString());
        alert.setHeaderText("Reboot?");
        alert.setContentText("Reboot?");

        Optional<ButtonType> result = alert.showAndWait();
        // OK sets the device's mustReboot flag and tells the user the request was sent; the device
        // may not respond for a few seconds.
        if (result.get() == ButtonType.OK) {
            dev.setMustReboot(true);
            Alert successAlert = new AlvotroAlert(AlertType.INFORMATION);
            successAlert.setHeaderText("Success");
            successAlert.setTitle("Success");
            successAlert.setContentText("Reboot request sent!\nDevice may be unavailable for several seconds.");
            successAlert.showAndWait();
        }
    }

    /**
     * Only rejects the logger tab, which is recognised by its caption. The toggle's effect on the
     * device comes from the listener on enableAutoRefresh's selectedProperty, which is added in
     * Init.
     */
    @FXML
    private void enableAutoRefreshEvent(ActionEvent event) {

        String caption = TabMonitoringAndControl.getSelectionModel().getSelectedItem().getText();
        if (caption.equalsIgnoreCase("smartDEN Logger")) {
            OfflineDocument.showError(TabMonitoringAndControl.getSelectionModel().getSelectedItem().getText() + " does not support this function!");
            return;
        }

    }

    @FXML
    private void btnRefreshDeviceAction(ActionEvent event) {

        int devIndex = devListView.getSelectionModel().getSelectedIndex();

        if (devIndex >= 0) {
            Device dev = devListView.getSelectionModel().getSelectedItem();
            String caption = TabMonitoringAndControl.getSelectionModel().getSelectedItem().getText();
            if (caption.equalsIgnoreCase("smartDEN Logger")) {
                OfflineDocument.showError(TabMonitoringAndControl.getSelectionModel().getSelectedItem().getText() + " does not support this function!");
                return;
            }
            // A refresh is requested only while the device is CONNECTED. Otherwise the click is
            // ignored without a message.
            if (dev.getConnectionStatus() != ConnectionStates.CONNECTED) {
                return;
            }
            com.alvotro.drm_30.Security5.MonitoringTab tab = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
            // The IO group of the currently shown monitoring panel's type is flagged for a full
            // read and a forced refresh.
            dev.getIoPorts().get(tab.getPanel().getType()).setRequestForReadAll(true);
            dev.getIoPorts().get(tab.getPanel().getType()).setForceRefresh(true);
        }
    }

    @FXML
    private void handleButtonAction(ActionEvent event) {
        // Saves the template list MainApp.deviceTemplates in a DeviceFileModel_sys, stamped the
        // same way as createFileModel stamps saved files. A cancelled dialog writes nothing.
        FileChooser fc = new FileChooser();
        File file = fc.showSaveDialog(MainApp.getMainWindowController().getStage());
        fc.setSelectedExtensionFilter(new FileChooser.ExtensionFilter("DAT files", "dat"));

        if (file == null) {
            return;
        }

        try {

            DeviceFileModel_sys model = new DeviceFileModel_sys();
            model.setDate("10.08.2023");
            model.setVersion("3.8");

            model.setSource(DeviceFileSourceType.app.toString());
            model.setDevices(MainApp.deviceTemplates);

            OfflineDocument._checkDevice(new TypeToken<DeviceFileModel_sys>() {
            }, model, file.getAbsolutePath());

            Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
            errorAlert.setHeaderText("OK");
            errorAlert.setTitle("OK");
            errorAlert.setContentText("File saved successfully!");
            errorAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error saving file");
            errorAlert.setTitle("Error saving file");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();

        }
    }

    /**
     * Applies the connection form to the selected device, refreshes the list, marks the device
     * CONNECTING and requests a connection. If any of these steps throws, an error is shown with
     * the exception's message, or with "Couldn't connect to" and the device name when the message
     * is null.
     */
    @FXML
    private void btnOpenAction(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex < 0) {
            return;
        }

        Device dev = devListView.getSelectionModel().getSelectedItem();

        try {
            ParameterUtils.applyParameters(connGP, dev.getConnSettings());
            devListView.refresh();
            dev.updateConnectionStatus(ConnectionStates.CONNECTING);
            dev.setConnect(true);
        } catch (Exception e) {
            Alert successAlert = new AlvotroAlert(AlertType.ERROR);
            successAlert.setHeaderText("Error");
            successAlert.setTitle("Error");
            if (e.getMessage() != null) {
                successAlert.setContentText(e.getMessage());
            } else {
                successAlert.setContentText("Couldn't connect to " + ParameterUtils.findValue(dev.getConnSettings(), "Name"));
            }
            successAlert.showAndWait();
        }

    }

    @FXML
    private void btnCloseAction(ActionEvent event) {
        // Sets the disconnect request on the selected device; the status thread switches the
        // buttons once the connection state changes.
        Device dev = devListView.getSelectionModel().getSelectedItem();
        dev.setDisconnect(true);
    }

    @FXML
    private void ComboDevListOnAction(ActionEvent event) {
    }

    /**
     * After confirmation, stops the device at the selected index, shuts down its scheduler if it
     * has outputs, and removes it from devData, MainApp.devices, the list view and
     * MainApp.deviceConnections. A new item is then selected. Example with 3 devices: deleting
     * index 0 selects the last remaining one (index 1); deleting index 2 leaves size 2 equal to
     * devIndex, so index 1 is selected; deleting index 1 selects index 1, the device that
     * followed.
     */
    @FXML
    private void btnDeleteDeviceAction(ActionEvent event) {

        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex < 0) {
            return;
        }

        Alert errorAlert = new AlvotroAlert(AlertType.CONFIRMATION);

        errorAlert.setTitle("Delete");

        errorAlert.setHeaderText("Do you really want to delete this devices?");

        errorAlert.setContentText("");

        ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);

        ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);

        errorAlert.getButtonTypes().setAll(okButton, noButton);

        errorAlert.showAndWait();

        if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {
            try {
                String id = devListView.getSelectionModel().getSelectedItem().getMyID();
                MainApp.devices.get(devIndex).setRunning(false);
                MainApp.devices.get(devIndex).Disconnect();
                Device newDev = MainApp.devices.get(devIndex);
                if (newDev.hasOutputs()) {
                    //stop scheduler
                    MainApp.deviceConnections.get(id).getScheduler().shutdown();
                }

                devData.remove(id);

                MainApp.devices.remove(devIndex);
                // The list is reset from MainApp.devices with setAll, so it keeps the same order
                // as MainApp.devices, which clearDevices relies on.
                devListView.getItems().setAll(MainApp.devices);
                MainApp.deviceConnections.remove(id);
                devListView.refresh();
                if (devIndex == 0) {
                    devListView.getSelectionModel().select(devListView.getItems().size() - 1);
                } else if (devIndex == devListView.getItems().size()) {
                    devListView.getSelectionModel().select(devListView.getItems().size() - 1);
                } else {
                    devListView.getSelectionModel().select(devIndex);
                }

            } catch (Exception e) {

            }

        }
    }

    /**
     * When copy is false, dev is a template. It is copied, given a new ID and default properties,
     * started, given a scheduler and logger if it has outputs, and given a fresh deviceData with
     * monitoring tabs and configuration controllers. When copy is true, dev was already fully
     * built by copyDevicesFromFile, so it is only appended to MainApp.devices and the list.
     */
    private void addDevice(Device dev, boolean copy) {
        Device newDev;
        if (!copy) {
            newDev = dev.copy();
        } else {
            newDev = dev;
        }
        MainApp.devices.add(newDev);
        if (!copy) {
            newDev.updateID();
            newDev.addDefaultProperties();
        }
        devListView.getItems().setAll(MainApp.devices);
        devListView.refresh();

        OfflineDocument._checkDevice("Add");
        if (copy) {
            return; // copyDevicesFromFile has started the copy and made its scheduler, logger and tabs
        }

        // The device just appended is the last element, so this starts newDev's threads.
        MainApp.devices.get(MainApp.devices.size() - 1).StartThreads();

        if (newDev.hasOutputs()) {

            try {
                // The scheduler is created here but neither started nor put in standby, unlike the
                // file-loading path. The logger takes its name from the "Name" setting.
                MainApp.deviceConnections.get(newDev.getMyID()).createNewScheduler();

                MainApp.deviceConnections.get(newDev.getMyID()).setLogger(new com.alvotro.drm_30.Security7.DeviceLogger((ParameterUtils.findValue(newDev.getConnSettings(), "Name")).toString()));
            } catch (Exception e) {

            }

        }
        //create device data struct

        if (!copy) {
            devData.put(newDev.getMyID(), new deviceData());
        }

        //create mon tabs
        for (int i = 0; i < ios.length; i++) {

            // Only tabs are created here; unlike copyDevicesFromFile, no IoGroupPane is built or
            // stored in monPanelsMap for this device.
            if (newDev.getIoPorts().get(ios[i]).getIo().size() > 0) {

                com.alvotro.drm_30.Security5.MonitoringTab tab = new com.alvotro.drm_30.Security5.MonitoringTab();
                tab.setupContent();
                tab.setText(newDev.getIoPorts().get(ios[i]).getTabName());
                tab.setIoGroup(newDev.getIoPorts().get(ios[i]));
                tab.setIoType((ios[i]));

                tab.setDevice(newDev);

                devData.get(newDev.getMyID()).getMonTabsMap().put(ios[i], tab);
            }
        }

        //create configuration tabs
        if (newDev.getConfParameters().size() > 0) {

            // As in copyDevicesFromFile, a controller and a tab are added at the same index for
            // each configuration group, and their content is built later by initConfigurationTab.
            for (int i = 0; i < newDev.getConfParameters().size(); i++) {
                ConfigurationTabController cc = new ConfigurationTabController();
                cc.setDev(newDev);
                cc.setName(newDev.getConfParameters().get(i).getName());
                cc.setParametersGroup((newDev.getConfParameters().get(i)));

                Tab confTab = new Tab(newDev.getConfParameters().get(i).getName());
                Image imgSet = new Image("/img/app_icons/config.png");
                confTab.setGraphic(new ImageView(imgSet));

                devData.get(newDev.getMyID()).getConfControllers().add(cc);
                devData.get(newDev.getMyID()).getConfTabs().add(confTab);

            }
        }
    }

    /**
     * Copies the selected device by passing it through the save and load routines. createFileModel
     * builds a one-device model, copyDevicesFromFile turns it into a new device with its own ID,
     * panes, tabs and started threads, and addDevice with copy = true appends it. The source
     * device's tab selection is then carried over, and the copy is selected. Any exception inside
     * the queued block is swallowed, in which case no copy is added.
     */
    @FXML
    private void btnCopyDeviceAction(ActionEvent event) {
        int devIndex = devListView.getSelectionModel().getSelectedIndex();
        if (devIndex < 0) {
            return;
        }
        
        Service copyService = new Service()
        {
            @Override
            protected Task createTask()
            {
                return new Task()
                {
                    @Override
                    protected Object call() throws Exception
                    {
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try {
                                Device dev = devListView.getSelectionModel().getSelectedItem();
                                // The source device's current tab is saved first, so that the
                                // model and the selection copied below reflect what is on screen.
                                saveTabSelection(dev);

                                //copy the device using the ready routines
                                ArrayList<Device> devs = new ArrayList<>();
                                Map<String, String> map = new HashMap<>();
                                devs.add(dev);
                                DeviceFileModel_user model = createFileModel(devs, 0);
                                ArrayList<Device> devs2 = copyDevicesFromFile(model, map);

                                addDevice(devs2.get(0), true);
                                devData.get(devs2.get(0).getMyID()).setSelectedTab(devData.get(dev.getMyID()).getSelectedTab());

                                devListView.getSelectionModel().selectLast();
                            } catch (Exception e) {
                            }
                            }
                        });
                        return null;

                    }
             
                };

            }
        
        };
        // The wait message is shown before the service starts, and CopyDeviceSucceeded receives it
        // through the success handler, which runs after the queued copy.
        Alert message = new AlvotroAlert(AlertType.INFORMATION, "");
        message.setTitle("Copying device");
        message.setHeaderText("Copying device");
        message.setContentText("Copying device, please wait!");
        message.show();

        copyService.setOnSucceeded(succeeded-> Platform.runLater(new CopyDeviceSucceeded(this, message)));

                        copyService.start();
        
     
    }

    @FXML
    private void btnAddDeviceAction(ActionEvent event) {
        Alert message = new AlvotroAlert(AlertType.INFORMATION, "");
        message.setTitle("Adding new device");
        message.setHeaderText("Adding new device");
        message.setContentText("Adding new device, please wait!");
        message.show();
       
         Service addDeviceService = new Service()
                       
                        {
                            @Override
                            protected Task createTask()
                            {
                                return new Task()
                                {
                                    @Override
                                    protected Object call() throws Exception
                                    {
                                        Platform.runLater(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    
                                                    message.getGraphic().requestFocus();
                                                    
                                                    // The template is picked by the combo box index, so
                                                    // the combo items and MainApp.deviceTemplates must
                                                    // be in the same order; Init fills the combo from
                                                    // that list.
                                                    Device dev = MainApp.deviceTemplates.get(ComboDevList.getSelectionModel().getSelectedIndex());

                                                    addDevice(dev, false);

                                                    devListView.getSelectionModel().selectLast();
                                                } catch (Exception e)
                                                {
                                                    
                                                }
                                            }
                                        });
                                        return null;

                                    }
                                };

                            }

                        };
                        addDeviceService.setOnSucceeded(succeeded -> Platform.runLater(new AddDeviceSucceeded(this, message)));

                        addDeviceService.start();
       
    }

    @FXML
    private void ImportAction(ActionEvent event) {

    }
    /**
     * Returns true when the caller forces the button off or when the device's hidden settings have
     * no KeepAliveCommand. The status thread passes the forcing flag per connection state; with
     * force true the || stops before dev is used.
     */
    private boolean isKeepAliveUnavailable(Device dev,boolean disable) {
        return disable || ParameterUtils.findValue(dev.getHiddenSettings(), "KeepAliveCommand") == null;
            }
               /**
                * Same rule as isKeepAliveUnavailable, but for the RebootCommand hidden setting.
                * Example: while the device is CONNECTED, force is false, so Reboot is enabled only
                * if RebootCommand is present.
                */
               private boolean isRebootUnavailable(Device dev,boolean disable) {
        return disable || ParameterUtils.findValue(dev.getHiddenSettings(), "RebootCommand") == null;
            }

    

    @FXML
    private void filterApplyEvent(ActionEvent event) {

    }

    /**
     * Used only by the monitoring refresh thread started in Init: the start time of the current
     * refresh interval, in milliseconds since the epoch.
     */
    long startTimeRefreshPanel;
    
    /**
     * Set by the monitoring thread when the interval elapses or a pane reports needsRefresh. It is
     * cleared just before a refresh pass is queued, so each request produces one pass.
     */
    boolean mustLoopRefreshPanel;
   
    /**
     * IO types that get monitoring panes and tabs, in tab order. Every device's getIoPorts() must
     * have an entry for each of them, because get(...) is dereferenced without a check in the
     * tab-building loops.
     */
    public IoType[] ios = {IoType.DigitalOutput, IoType.DigitalInput, IoType.AnalogInput, IoType.TemperatureInput, IoType.AnalogOutput, IoType.GarrageDoor, IoType.Logger};
   
   public MainWindowController()
    {
        // The window is first sized to 0.9 of the screen and then maximised.
        resizeToScreen(0.9F);
        getStage().setMaximized(true);
    }
    /**
     * Queues the status text and a fraction between 0 and 1 to the FX thread, then sleeps 100 ms
     * on the calling thread. Init calls it at least nine times, which adds about 0.9 s to
     * start-up.
     */
    private void showProgress(final String mystatus, final double percent) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressTextProperty.setValue(mystatus);
                progressPercentProperty.setValue(percent);
            }
        });

        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {

        }
    }
   

    /**
     * Stores the selected tab as "main:sub", where sub is the monitoring sub-tab index when the
     * monitoring tab is selected and "x" otherwise. Example: the main tab at index 2 that is not
     * the monitoring tab gives "2:x"; the monitoring tab at index 0 with sub-tab 3 gives "0:3".
     * Errors, including a null dev, are swallowed.
     */
    private void saveTabSelection(Device dev) {

        Tab main_tab = DeviceTabPane.getSelectionModel().getSelectedItem();
        try {
            if (main_tab == tMonAndControl) {

                GridPane gp = (GridPane) main_tab.getContent();

                TabPane subTab = (TabPane) gp.getChildren().get(0);
                int iStab = subTab.getSelectionModel().getSelectedIndex();

                devData.get(dev.getMyID()).setSelectedTab(String.valueOf(DeviceTabPane.getSelectionModel().getSelectedIndex()) + ":" + iStab);
            } else {
                devData.get(dev.getMyID()).setSelectedTab(String.valueOf(DeviceTabPane.getSelectionModel().getSelectedIndex()) + ":" + "x");
            }
            OfflineDocument._checkDevice("Tab=" + devData.get(dev.getMyID()).getSelectedTab());
        } catch (Exception e) {

        }
    }

  
  
    /**
     * Adds one menu item per theme file, labelled with the file name without ".css", each with a
     * handler that knows its directory. The custom theme menu is disabled when there are no custom
     * theme files.
     */
    private void addLookAndFeelMenus() {
        for (int i = 0; i < MainApp.themeFiles.size(); i++) {
            String cssFile = MainApp.themeFiles.get(i);
            MenuItem mi = new MenuItem(cssFile.replace(".css", ""));
            lookAndFeelMenu.getItems().add(mi);
            ThemeMenuHandler handler = new ThemeMenuHandler(cssFile, AppConstants.themesDir);
            mi.setOnAction(handler);
        }
        if (MainApp.customThemeFiles.size() > 0) {
            for (int i = 0; i < MainApp.customThemeFiles.size(); i++) {
                String cssFile = MainApp.customThemeFiles.get(i);
                MenuItem mi = new MenuItem(cssFile.replace(".css", ""));
                cLookAndFeelMenu.getItems().add(mi);
                ThemeMenuHandler handler = new ThemeMenuHandler(cssFile, AppConstants.customThemesDir);
                mi.setOnAction(handler);
            }
        } else {
            cLookAndFeelMenu.setDisable(true);
        }

    }

    private class ThemeMenuHandler implements EventHandler {

        String style;
        String dir;

        public ThemeMenuHandler(String style, String dir) {
            this.style = style;

            this.dir = dir;
        }

        @Override
        public void handle(Event event) {
            MainApp.themeUrl = "file:///" + dir + System.getProperty("file.separator") + style;
            ParameterUtils.findParameter(MainApp.sessionParameters, "selectedLookAndFeelTheme").setValue(MainApp.themeUrl);
            MainApp.themeUrl = MainApp.themeUrl.replace("\\", "/");
           OfflineDocument._checkDevice(MainApp.themeUrl);
            
            MainApp.getMainWindowController().updateStyle();
        }
    }

    /**
     * Runs once at start-up. It creates the shared gauge and tile defaults, the request handler,
     * the file chooser, the one-wire helper and the device lists, sets up the cell factories and
     * selection listeners, and starts the status/clock thread and the monitoring refresh thread.
     * Window creation is queued on the FX thread. If loadLastDevicesFileOnStart is "true", loading
     * the last devices file is queued after that, so the windows exist before the loaded device's
     * selection uses them.
     */
    public synchronized void Init() {
        MainApp.defaultGauge = GaugeBuilder.create()
                .skinType(Gauge.SkinType.AMP)
                .build();
        MainApp.defaultTile = TileBuilder.create()
                .skinType(Tile.SkinType.CUSTOM)
                .build();
        enableAutoRefresh.setTooltip(new Tooltip("If enabled, the io values are retrievd from the device. The feedback is real, but there is a delay.\n"
                + "If disabled, the io values are retrievd softwarely. It is faster, but there is no real feedback."));
        
        showProgress("Loading settings", 0.1);
             
        MainApp.requestHandler = new PulsesAndModesHandler();
       
        
        // The startup pane is shown at the end of this block, because the device list is still
        // empty at this point.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                appSettingsWindow = new AppSettingsWindowController();
                appSettingsWindow.getStage().initOwner( MainApp.getMainWindowController().getStage());
                appSettingsWindow.getStage().initModality(Modality.APPLICATION_MODAL);
                MainApp.alertWindow = new AlertWindowController();
                 startupWindow = new StartUpWindowController();

                browser = new BrowserWindowController();
                about = new AboutWindowController();

                setStartupVisible(true);
            }

        });

        // The device image follows the size of its pane and keeps its aspect ratio.
        deviceImage.fitWidthProperty().bind(imgPane.widthProperty());
        deviceImage.fitHeightProperty().bind(imgPane.heightProperty());
        deviceImage.setPreserveRatio(true);

        deviceImage.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // With an empty list the click does nothing. Otherwise it opens the selected
                // device's URL.
                if (devListView.getItems().size() == 0) {

                } else {
                    Device dev = devListView.getSelectionModel().getSelectedItem();
                    //browse to the device page on the web site
                    OfflineDocument.openUrl(dev.getUrl());

                }
                event.consume();
            }
        });

        //setup schedulers
        MainApp.deviceConnections = new HashMap<>();

       
        showProgress("Loading MQTT clients", 0.2);

        showProgress("Initializing app settings", 0.3);

      
        MainApp.devices = new ArrayList<Device>();

        MainApp.fileChooser = new AlvotroFileChooser();

        showProgress("Loading owire settings", 0.4);

        MainApp.oneWireManager = new OneWireHelper();
        // SerialPortID is read from the app settings and converted with toString, so the setting
        // must be present.
        MainApp.oneWireManager.setSerialPort(ParameterUtils.findValue(MainApp.appSettings, "SerialPortID").toString());
      
        showProgress("Loading tabs", 0.5);

        //setup events
        showProgress("Loading events", 0.6);

        
        // MainApp.devices has just been set to an empty list, so the device list starts empty. The
        // combo box shows the templates, and the first one is preselected.
        devListView.getItems().setAll(FXCollections.observableArrayList(MainApp.devices));
        ComboDevList.getItems().setAll(FXCollections.observableArrayList(MainApp.deviceTemplates));
        ComboDevList.getSelectionModel().select(0);
        addLookAndFeelMenus();
        
       
        // When the monitoring sub-tab changes, only the IO group whose tab name matches the new
        // caption (ignoring case) gets IO enabled, and all others are disabled. The loop covers
        // every IoType value, so getIoPorts must hold all of them.
        TabMonitoringAndControl.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Tab>() {
                    @Override
                    public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) {
                      
                        if (newTab == null) {
                            return;
                        }

                        String caption = newTab.getText();
                        Device mydev = devListView.getSelectionModel().getSelectedItem();
                        for (int i = 0; i < IoType.values().length; i++)
                        {
                            mydev.getIoPorts().get(IoType.values()[i]).setEnableIO(caption.equalsIgnoreCase(mydev.getIoPorts().get(IoType.values()[i]).getTabName()));
                        }

                    }
                }
        );
        ComboDevList.setCellFactory(list -> new DeviceTemplateCell(this));
        devListView.setCellFactory(list -> new DeviceListCell(this));

        // Toggling auto refresh writes the new value to the selected device.
        enableAutoRefresh.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

                Device mydev = devListView.getSelectionModel().getSelectedItem();
                mydev.setAutoRefresh(newValue);

            }
        }
        );

 // Opening the timer or schedule sub-tab updates that window's tooltips. Opening the pulses
 // sub-tab asks the request handler for timers, pulses and modes.
 timersPulsesTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {
                if (newValue == tTimer) {
                    timerWindow.updateToolTips();
                } else if (newValue == tSchedule) {
                    scheduleWindow.updateToolTips();
                } else if (newValue == tPulses) {
                    MainApp.requestHandler.getTimers();
                    MainApp.requestHandler.getPulses();
                    MainApp.requestHandler.getModes();
                }
            }
        });
        // The content of a configuration tab is built the first time that tab is selected.
        configurationTab.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {

                int sel = configurationTab.getSelectionModel().getSelectedIndex();
                if (sel >= 0) {
                    initConfigurationTab(sel);
                }
            }
        });
        TabMonitoringAndControl.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {

                int sel = TabMonitoringAndControl.getSelectionModel().getSelectedIndex();
                com.alvotro.drm_30.Security5.MonitoringTab dt = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
                if (sel >= 0) {
                    dt.updatePanel();
                }
            }
        });

        // Main tab changes are ignored without a selected device. The timers tab refreshes all
        // three request types. The configuration and monitoring tabs prepare their currently
        // selected sub-tab, in the same way as the sub-tab listeners above.
        DeviceTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {

                if (devListView.getSelectionModel().getSelectedItem() == null) {
                    return;
                }

                if (newValue == tTimersAndPulses) {
                    timerWindow.updateToolTips();
                    scheduleWindow.updateToolTips();
                    MainApp.requestHandler.getTimers();
                    MainApp.requestHandler.getPulses();
                    MainApp.requestHandler.getModes();
                } else if (newValue == tConfiguration) {
                    int sel = configurationTab.getSelectionModel().getSelectedIndex();
                    if (sel >= 0) {
                        initConfigurationTab(sel);
                    }
                } else if (newValue == tMonAndControl) {
                    int sel = TabMonitoringAndControl.getSelectionModel().getSelectedIndex();
                    com.alvotro.drm_30.Security5.MonitoringTab dt = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
                    if (sel >= 0) {
                        dt.updatePanel();
                    }
                }
            }
        });

        // Order matters here. The startup pane is toggled, the previous device's tab is saved
        // before anything is rebuilt, and a device selected for the first time moves the main tab
        // pane to index 4. The new device is then bound, and its tabs are rebuilt with its saved
        // selection restored. Finally the current configuration and monitoring sub-tabs are
        // prepared.
        devListView.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Device> observable, Device oldDev, Device newDev) -> {
            
            setStartupVisible(devListView.getItems().size() == 0);

            if (oldDev != null) {
                saveTabSelection(oldDev);
            } 

            if (newDev != null) {

                if (!devData.get(newDev.getMyID()).isInit()) {
                    Tab main_tab = DeviceTabPane.getSelectionModel().getSelectedItem();
                    main_tab.getTabPane().getSelectionModel().select(4);
                    devData.get(newDev.getMyID()).setInit(true);
                }
                bindSelectedDevice(newDev, oldDev);

                updateMonitoringTabs(newDev);
                int sel = configurationTab.getSelectionModel().getSelectedIndex();
                if (sel >= 0) {
                    initConfigurationTab(sel);
                }

                int sel2 = TabMonitoringAndControl.getSelectionModel().getSelectedIndex();
                com.alvotro.drm_30.Security5.MonitoringTab dt = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
                if (sel2 >= 0) {
                    dt.updatePanel();
                }

            }

        });

        // Runs forever on its own thread, every 100 ms. It reads the selection from this
        // background thread and queues the control updates to the FX thread. CONNECTED: Open
        // disabled, Close and Reboot (if RebootCommand is present) enabled, form and test
        // disabled. DISCONNECTED: the reverse, with test enabled only if KeepAliveCommand is
        // present. CONNECTING: like CONNECTED, but Reboot disabled.
        Task<Void> updateStatusAndClockTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                while (true) {

                    Device dev = devListView.getSelectionModel().getSelectedItem();
                    if (dev != null) {
                        
                        //renew the controls for connect, disconnect, schedule
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                if (dev.getConnectionStatus() == ConnectionStates.CONNECTED) {

                                    connImage.setImage(new Image("/img/circle_connected.png"));

                                    connectionStatus.setText(ConnectionStates.CONNECTED.toString());

                                    btnOpen.setDisable(true);
                                    btnClose.setDisable(false);
                                    connGP.setDisable(true);
                                    btnReboot.setDisable(isRebootUnavailable(dev,false));
                                    btnTestConnection.setDisable(isKeepAliveUnavailable(dev,true));
                                } else if (dev.getConnectionStatus() == ConnectionStates.DISCONNECTED) {

                                    connImage.setImage(new Image("/img/circle_disconnected.png"));
                                    connectionStatus.setText(ConnectionStates.DISCONNECTED.toString());
                                    btnOpen.setDisable(false);
                                    btnClose.setDisable(true);
                                    connGP.setDisable(false);
                                    btnReboot.setDisable(isRebootUnavailable(dev,true));
                                    btnTestConnection.setDisable(isKeepAliveUnavailable(dev,false));
                                } else if (dev.getConnectionStatus() == ConnectionStates.CONNECTING) {

                                    connImage.setImage(new Image("/img/circle_connecting.png"));
                                    connectionStatus.setText(ConnectionStates.CONNECTING.toString());
                                    btnOpen.setDisable(true);
                                    btnClose.setDisable(false);
                                    connGP.setDisable(true);
                                    btnReboot.setDisable(isRebootUnavailable(dev,true));
                                    btnTestConnection.setDisable(isKeepAliveUnavailable(dev,true));
                                }
                                
                                          
                                }catch(Exception e)
                                {
                                    
                                }
                            }
                        });
                    } else {
                        // No device is selected, so dev is null. Passing true makes both helpers
                        // return true before dev is used.
                        btnReboot.setDisable(isRebootUnavailable(dev,true));
                    btnTestConnection.setDisable(isKeepAliveUnavailable(dev,true));
                  
                    }

                    // The clock label shows whatever OfflineDocument._CanWeUseIt returns,
                    // refreshed on each pass.
                    Platform.runLater(() -> {
                        clock.setText(OfflineDocument._CanWeUseIt());
                    });

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

            }

        };

        
        Thread th1 = new Thread(updateStatusAndClockTask);
        th1.setName("myTh1");
        th1.start();
        
         // Loops forever on its own thread. With a device selected it wakes about every 10 ms and
         // sets mustLoopRefreshPanel when the RefreshTime interval has elapsed or the current pane
         // reports needsRefresh. The next pass then queues one FX update. Example: with
         // RefreshTime 500, the tiles refresh about every 500 to 510 ms. Without a selection it
         // sleeps 1 s per pass.
         Task<Void> updateMonitoringPanelsTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                
                startTimeRefreshPanel =System.currentTimeMillis();
                
                while (true) {

                    Device dev = devListView.getSelectionModel().getSelectedItem();
                    if (dev != null) {
                        // RefreshTime is read from the connection settings on every pass, so a new
                        // value takes effect without restarting. It is in milliseconds, because it
                        // is compared with the difference of two currentTimeMillis readings.
                        int RefreshTime = Integer.parseInt(ParameterUtils.findParameter(dev.getConnSettings(), "RefreshTime").getValue().toString());
                        if (mustLoopRefreshPanel) {
                            mustLoopRefreshPanel = false;
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Tiles are refreshed only while the monitoring main tab
                                        // is visible and the pane has a device. The name and
                                        // firmware labels are updated on every pass regardless.
                                        if (tMonAndControl.isSelected()) 
                                        {
                                            com.alvotro.drm_30.Security5.MonitoringTab dt = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
                                            com.alvotro.drm_30.Security3.IoGroupPane curr_pane = dt.getPanel();
                                        if (curr_pane.getDevice() != null) {
                                            curr_pane.refreshTiles();
                                            
                                        }
                                        }
                                        devName.setText(ParameterUtils.findValue(dev.getConnSettings(),"Name").toString());
                                        if(dev.getCurrFirmwareVersion()!=null)
                                        {
                                            devVersion.setText("Firmware ver: "+dev.getCurrFirmwareVersion());
                                        }else
                                        {
                                            devVersion.setText("");
                                        }
                                        if(ParameterUtils.findParameter(dev.getHiddenSettings(), "minVer") != null)
                                        {
                                            String minVer = ParameterUtils.findParameter(dev.getHiddenSettings(), "minVer").getValue().toString();
                                            
                                            // Firmware versions are compared as strings, ignoring
                                            // case. Example: current "1.9" against a minimum of
                                            // "2.0" shows the warning, and the upgrade button
                                            // appears only if a FirmwareUpgradeInstructionsLink
                                            // exists.
                                            if(dev.getCurrFirmwareVersion()!= null && dev.getCurrFirmwareVersion().compareToIgnoreCase(minVer)<0)
                                            {
                                               devFirmwareCheck.setText("DRM requires firmware ver. for this device minimum "+minVer);
                                               if(ParameterUtils.findValue(dev.getHiddenSettings(), "FirmwareUpgradeInstructionsLink") != null)
                                               {
                                                   firmwareUpgradeBtn.setVisible(true);
                                               }
                                            }else
                                            {
                                               devFirmwareCheck.setText("");
                                               firmwareUpgradeBtn.setVisible(false);
                                            }
                                        }
                                        
                                    } catch (Exception e) {
                                        
                                    }
                                }
                            });
                        }
                        try {
                            Thread.sleep(10);
                            boolean exec = System.currentTimeMillis() - startTimeRefreshPanel >= RefreshTime;
                            if (exec) {
                                 mustLoopRefreshPanel = true;
                                 startTimeRefreshPanel =System.currentTimeMillis();
                            }
                            
                            com.alvotro.drm_30.Security5.MonitoringTab dt = ((com.alvotro.drm_30.Security5.MonitoringTab) TabMonitoringAndControl.getSelectionModel().getSelectedItem());
                            com.alvotro.drm_30.Security3.IoGroupPane curr_pane = dt.getPanel();
                            // A pane that asks for a refresh has its request cleared here and is
                            // refreshed on the next pass, without waiting for the interval.
                            if (curr_pane.needsRefresh()) 
                             {
                                  curr_pane.clearRefresh();
                                  mustLoopRefreshPanel = true;
                             }
                            
                        } catch (Exception e) {

                        }
                    }
                    else
                    {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {

                        }
                    }
                    
                }

            }

        };
        Thread th2 = new Thread(updateMonitoringPanelsTask);
        th2.start();
       
        showProgress("Initiating UI", 0.8);

        // The notification, schedule and timer windows are created on the FX thread, and
        // notification popups are anchored to the bottom right of the main stage.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
           
                notificationWindow = new NotificationsWindowController(notificationAP);

                scheduleWindow = new ScheduleWindowController(scheduleGP);
                timerWindow = new TimerWindowController(timerGP);


                //for notification windows
                Notification.Notifier notifier = Notification.Notifier.INSTANCE;
                
                Notification.Notifier.setPopupLocation(MainApp.getMainWindowController().getStage(), Pos.BOTTOM_RIGHT);

            }
        });

        showProgress("Initiating logger", 0.9);

        // The setting is compared ignoring case. The load is queued after the block above on the
        // same FX queue, so scheduleWindow and timerWindow exist by the time selecting the loaded
        // device calls updateMonitoringTabs.
        if (ParameterUtils.findValue(MainApp.appSettings, "loadLastDevicesFileOnStart").toString().equalsIgnoreCase("true")) {
            showProgress("Loading Devices File File", 0.95);

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        

                        // A missing last file is skipped without a message, while a load error is
                        // shown in an alert.
                        if (OfflineDocument.fileExists(ParameterUtils.findValue(MainApp.sessionParameters, "lastDevicesFileName").toString())) {

                            File file = new File(ParameterUtils.findValue(MainApp.sessionParameters, "lastDevicesFileName").toString());
                            loadDevicesFile(file);

                        }

                    } catch (Exception e) {
                        Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                        errorAlert.setHeaderText("Error loading file");
                        errorAlert.setTitle("Error loading file");
                        errorAlert.setContentText(e.toString());
                        errorAlert.showAndWait();
                       
                    }

                }
            });
        }
   
        showProgress("Starting app", 1.0);
  OfflineDocument._checkDevice(getScene());
    }
  /**
   * The timers/pulses tab and the log tab are enabled only for devices with outputs, and the
   * configuration tab only for devices with at least one configuration group.
   */
  public void enableTabs(Device newDev)
  {
                //setup the right tabs for that device
                if (newDev.hasOutputs()) {
                    tTimersAndPulses.setDisable(false);
                    logTab.setDisable(false);
                } else {
                    tTimersAndPulses.setDisable(true);
                    logTab.setDisable(true);
                }

                if (newDev.getConfParameters().size() > 0) {
                    tConfiguration.setDisable(false);
                } else {
                    tConfiguration.setDisable(true);
                }
  }
    /**
     * bind replaces any earlier binding, so the status labels switch to the new device's
     * properties without an explicit unbind. The connection form is rebuilt from the new device's
     * settings.
     */
    private void bindSelectedDevice(Device newDev, Device oldDev) {
        enableTabs(newDev);
        ParameterUtils.rebuildSettingsGrid(connGP, newDev.getConnSettings());
        status.textProperty().bind(newDev.getInfoStatus());
         detailedErrorStatus.textProperty().bind(newDev.getErrorStatus());
        lastSeen.textProperty().bind(newDev.getLastSeen());
          retryStatus.textProperty().bind(newDev.getRetryStatus());
       
        // The log area must be unbound before either branch below, since JavaFX throws when
        // setText is called on a bound property.
        logTextArea.textProperty().unbind();
        if (newDev.hasOutputs()) {

            // The log text and the file name shown in the log tab come from the logger in
            // MainApp.deviceConnections; only devices with outputs have one.
            logTextArea.textProperty().bind(MainApp.deviceConnections.get(newDev.getMyID()).getLogger().getLogText());

            logTab.setText("Outputs Setting Log - " + ParameterUtils.findValue(MainApp.appSettings, "logDirectory") + System.getProperty("file.separator") + MainApp.deviceConnections.get(newDev.getMyID()).getLogger().getFileName());
        } else {
            logTextArea.setText("");
            logTab.setText("N/A");
        }

        try {
            // The image is loaded from the Images folder of the devices database directory. Any
            // exception while building it falls back to the placeholder image.
            Image myImg = new Image("file:///" + MainApp.devicesDbDir + System.getProperty("file.separator") + "Images" + System.getProperty("file.separator") + newDev.getDevImage());
            deviceImage.setImage(myImg);
        } catch (Exception e) {

            Image myImg = new Image("file:///" + AppConstants.imagesDir + System.getProperty("file.separator") + "noimage.png");
            deviceImage.setImage(myImg);
        }

        // These are only initial states; the status thread replaces them within about 100 ms
        // according to the connection state.
        btnReboot.setDisable(true);
        btnTestConnection.setDisable(false);
        enableAutoRefresh.selectedProperty().set(newDev.isAutoRefresh());
    }

    /**
     * Builds the i-th configuration controller's content on first use and marks the controller as
     * initialised, so MakeContent runs once per controller. The tabs visible in configurationTab
     * are fresh, empty tabs made by updateMonitoringTabs, so the stored content is handed to the
     * visible tab at the same index on every call. If i is out of range or nothing is selected,
     * the exception is swallowed.
     */
    private void initConfigurationTab(int i) {
        try {
            Device newDev = devListView.getSelectionModel().getSelectedItem();
if (newDev.getConfParameters().size() > 0) 
        {
            String id = devListView.getSelectionModel().getSelectedItem().getMyID();
            
            if (!devData.get(id).getConfControllers().get(i).isInit()) {
                devData.get(id).getConfControllers().get(i).MakeContent();

                devData.get(id).getConfTabs().get(i).setContent(devData.get(id).getConfControllers().get(i).getCgp());

                devData.get(id).getConfControllers().get(i).setInit(true);
            }
            configurationTab.getTabs().get(i).setContent(devData.get(id).getConfTabs().get(i).getContent());

        }

        }catch (Exception e) {

        }

    }

    /**
     * Replaces the visible monitoring tabs with the selected device's stored tabs for its
     * non-empty IO types, in ios order. It also replaces the configuration tabs with new empty
     * tabs carrying the stored names, and points the timer, schedule and request handler at the
     * device. A non-empty saved selection is then restored. Example: "0:2" selects main tab 0 and,
     * if that is the monitoring tab, sub-tab 2; "3:x" selects only main tab 3.
     */
    private void updateMonitoringTabs(Device newDev) {
        long time = System.currentTimeMillis();
       TabMonitoringAndControl.getTabs().clear();
        for (int i = 0; i < ios.length; i++) 
         {
            if (newDev.getIoPorts().get(ios[i]).getIo().size() > 0)
               {
                  TabMonitoringAndControl.getTabs().add(devData.get(newDev.getMyID()).getMonTabsMap().get(ios[i]));
               }
          }
            
        configurationTab.getTabs().clear();
               // The visible configuration tabs are new Tab objects; their content is filled in
               // later by initConfigurationTab.
               for (int i = 0; i < devData.get(newDev.getMyID()).getConfTabs().size(); i++) {

            Tab confTab = new Tab(devData.get(newDev.getMyID()).getConfTabs().get(i).getText());
            Image imgSet = new Image("/img/app_icons/config.png");
            confTab.setGraphic(new ImageView(imgSet));

            configurationTab.getTabs().add(confTab);
        }

        timerWindow.update(newDev);
        scheduleWindow.update(newDev);
        MainApp.requestHandler.update(newDev);

        // The saved selection must not be null, because equalsIgnoreCase is called on it directly.
        if (!devData.get(newDev.getMyID()).getSelectedTab().equalsIgnoreCase("")) {
            Tab main_tab = DeviceTabPane.getSelectionModel().getSelectedItem();
            main_tab.getTabPane().getSelectionModel().select(Integer.parseInt(devData.get(newDev.getMyID()).getSelectedTab().split(":")[0]));
            Tab NewManTab = DeviceTabPane.getSelectionModel().getSelectedItem();
            //if is the monitoring tab
            if (NewManTab == tMonAndControl) {
                GridPane gp = (GridPane) NewManTab.getContent();
                if (!devData.get(newDev.getMyID()).getSelectedTab().split(":")[1].equalsIgnoreCase("x")) {
                    TabPane subTab = (TabPane) gp.getChildren().get(0);
                    subTab.getSelectionModel().select(Integer.parseInt(devData.get(newDev.getMyID()).getSelectedTab().split(":")[1]));
                }
            }

           OfflineDocument._checkDevice("New tab is: " + devData.get(newDev.getMyID()).getSelectedTab());
        }

         // The elapsed time of the rebuild, in milliseconds, is passed to
         // OfflineDocument._checkDevice.
         OfflineDocument._checkDevice("changed " + (System.currentTimeMillis() - time));
    }
    
    @FXML
    private void firmwareUpgradeEvent(ActionEvent event) {
        try
        {
        Device dev = devListView.getSelectionModel().getSelectedItem();
        // Opens the device's FirmwareUpgradeInstructionsLink in the browser window and waits for
        // it to close. If the link is missing or nothing is selected, the exception is shown
        // through OfflineDocument.showError.
        browser.openURL(ParameterUtils.findValue(dev.getHiddenSettings(), "FirmwareUpgradeInstructionsLink").toString());
        browser.showAndWait();
        }catch(Exception e)
        {
            OfflineDocument.showError(e.toString());
        }
        event.consume();
    }
     
}
