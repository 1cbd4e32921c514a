/*
 * The JavaFX Application that holds the program-wide shared state in static fields: devices,
 * settings, notifications, dialogs and the Gson builder. JavaFX calls init before start. init
 * builds the splash nodes, and start registers the Gson adapters, loads settings, license and
 * resources through OfflineDocument, and creates the main window controller. start then runs the
 * controller's Init on a daemon thread while the splash shows its progress. On success the splash
 * fades out and the main window appears; on failure an error is shown and the process exits with
 * status 1. Closing the main window asks for confirmation and saves sessionParameters before
 * exiting.
 */
package com.alvotro.drm_30;

import com.adventnet.snmp.beans.SnmpTrapReceiver;
import com.alvotro.drm_30.Controllers.AlertWindowController;
import com.alvotro.drm_30.Controllers.MainWindowController;
import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Device.DeviceNonSerObject;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.AlvotroFileChooser;
import com.alvotro.drm_30.Models.DeviceDeserializer;
import com.alvotro.drm_30.Models.StringPropertyDeserializer;
import com.alvotro.drm_30.Models.StringPropertySerializer;
import com.alvotro.drm_30.Notifications.AlvotroNotification;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Security7.OneWireHelper;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.alvotro.drm_30.Security7.PulsesAndModesHandler;
import com.alvotro.drm_30.Security7.AppConstants;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.tilesfx.Tile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * JavaFX App
 * Alvotro DRM software class
 */
public class MainApp extends Application {

    /**
     * devices - store info for all added devices.
     */
    public static ArrayList<Device> devices;
    /**
     * deviceTemplates - the built-in device templates a device is added from.
     */
    public static ArrayList<Device> deviceTemplates;
    /**
     * 1-Wire manager
     */
    public static OneWireHelper oneWireManager;

    /*main window controller*/
    private static MainWindowController mainWindowController;

    /**
     * appSettings - store all app parameters.
     */
    public static ArrayList<Parameter> appSettings;
    /**
     * Parameters kept from the last session (last folder, last devices file, theme).
     */
    public static ArrayList<Parameter> sessionParameters;

    /**
     * Store all alvotro notifications.
     */
    public static ObservableList<AlvotroNotification> notifications;
    public static FilteredList<AlvotroNotification> filteredNotifications;
    public static SortedList<AlvotroNotification> sortedNotifications;

    /*snmp traps*/
    public static SnmpTrapReceiver snmpTrapReceiver;
    
    public static AlvotroFileChooser fileChooser;
    
    public static String devicesDbDir;
    
    private Pane splashPane;
    private ProgressBar progressBar;
    private Label progressLabel;

    //splash size
    private static final int SPLASH_WIDTH = 620;
    private static final int SPLASH_HEIGHT = 248;
    public static SimpleBooleanProperty notificationsEnabled;
    //Alert window
    public static AlertWindowController alertWindow;
    public static AlertWindowController testAlertWindow;
    public static PulsesAndModesHandler requestHandler;
    public static String currentFilePath;
    public static Map<String, DeviceNonSerObject> deviceConnections;
    public static Image saveImage;
    public static Gauge defaultGauge;
    public static Tile defaultTile;
    public static boolean fullScreen;
    public static String themeUrl;
    public static ArrayList<String> themeFiles;
    public static ArrayList<String> customThemeFiles;
    public static GsonBuilder gsonBuilder;

    static {
        /*WebView: disable the HTTP/2 loader*/
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        // The static block runs at class initialization, before init and start. The save icon is
        // therefore loaded once and shared, and the WebView property is set before any web view
        // exists.
        saveImage = new Image("/img/app_icons/save.png");
    }

    @Override
    public void init() {
        // JavaFX runs init on the launcher thread before start, so this method only builds nodes
        // and does not show a stage. The label's starting text is replaced once showSplash binds
        // it.
        ImageView splash = new ImageView(new Image("/img/Splash2.PNG"));
        progressBar     = new ProgressBar(0);
        progressBar.setPrefWidth(600);
        progressLabel   = new Label("Will find friends for peanuts . . .");
        splashPane      = new VBox();
        splashPane.getChildren().addAll(splash, progressBar, progressLabel);
        progressLabel.setAlignment(Pos.CENTER);
        splashPane.setStyle("-fx-padding: 5; -fx-background-color: cornsilk; -fx-border-width:2; -fx-border-color: "
                + "linear-gradient(to bottom, chocolate, derive(chocolate, 50%));");
        splashPane.setEffect(new DropShadow());
    }
    /**
     * The progress bindings need mainWindowController, so start must create it before calling this
     * method. The state listener is attached before the worker thread starts, so neither final
     * state can be missed.
     */
    private void showSplash(final Stage initStage, Task<?> task, InitCompletionHandler initCompletionHandler) {
        progressLabel.textProperty().bind(mainWindowController.getProgressTextProperty());
        progressBar.progressProperty().bind(mainWindowController.getProgressPercentProperty());

        task.stateProperty().addListener((observableValue, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // The main window is shown right away while the 1.2 second fade runs; the splash
                // stage is hidden only when the fade ends.
                progressBar.progressProperty().unbind();
                initStage.toFront();
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashPane);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished((ActionEvent actionEvent) -> {
                    initStage.hide();
                });
                fadeSplash.play();
                mainWindowController.show();
            } else if (newState == Worker.State.FAILED) {
                // A failed Init ends the process with exit code 1 after showing the task's
                // exception.
                initStage.hide();
                OfflineDocument.showError("The application could not be initialized: " + task.getException());
                Platform.exit();
                System.exit(1);
            }
        });

        Scene splashScene = new Scene(splashPane, Color.TRANSPARENT);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        initStage.setScene(splashScene);
        // The splash is centred on the primary screen. For a 1920 by 1080 screen at origin 0: x =
        // 960 - 310 = 650 and y = 540 - 124 = 416.
        initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        // A stage's style can only be set before it is first shown, so this must come before
        // initStage.show.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.setAlwaysOnTop(true);
        initStage.show();
    }
    
    /**
     * Other windows read this field; for example, AlertWindowController uses its stage as owner.
     * It is null until start creates the controller.
     */
    public static MainWindowController getMainWindowController() {
        return mainWindowController;
    }

    public void setMainWindowController(MainWindowController mainWindowController) {
        MainApp.mainWindowController = mainWindowController;
    }
    
    @Override
    public void start(Stage stage) throws Exception {
        /*create GSON/builder when app starts*/
        gsonBuilder = new GsonBuilder();
        // Serializer and deserializer are registered separately for SimpleStringProperty, so
        // properties are both written and read through custom adapters.
        gsonBuilder.registerTypeAdapter(SimpleStringProperty.class, new StringPropertySerializer());
        gsonBuilder.registerTypeAdapter(SimpleStringProperty.class, new StringPropertyDeserializer());
        gsonBuilder.registerTypeAdapter(Device.class, new DeviceDeserializer());
        
        /*Offline_document*/
        OfflineDocument.loadSettings(AppConstants.settingsFilePath);
        OfflineDocument.loadLicense(AppConstants.parametersFilePath);
        OfflineDocument.initializeResources();
        
        stage.getIcons().add(new Image("/icon/bulb_128.png"));
        stage.setTitle("DRM Software v3");
        
        mainWindowController = new MainWindowController();
        // Closing is always confirmed first. The window is de-iconified so the dialog is visible.
        mainWindowController.getStage().setOnCloseRequest(new EventHandler<WindowEvent>(){
            @Override
            public void handle(WindowEvent event) {
                mainWindowController.getStage().setIconified(false);
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.CONFIRMATION);
                errorAlert.setTitle("Exit");
                errorAlert.setHeaderText("Do you really want to exit?");
                errorAlert.setContentText("");
                ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);
                ButtonType cancel = new ButtonType("No", ButtonBar.ButtonData.NO);
                errorAlert.getButtonTypes().setAll(okButton, cancel);
                errorAlert.showAndWait();

                // On Yes, sessionParameters is passed with the path given to loadLicense at
                // startup, and an IOException is ignored so the exit still happens. On No,
                // consuming the event keeps the window open.
                if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {
                    try{OfflineDocument._checkDevice(new TypeToken<List<Parameter>>(){}, MainApp.sessionParameters, AppConstants.parametersFilePath);}catch(IOException e){}
                    Platform.exit();
                    System.exit(0);
                } else {
                    event.consume();
                }
            }
        });
        
        // Init runs off the JavaFX thread so the splash stays responsive. A thrown exception moves
        // the task to FAILED, which the splash listener turns into an error and an exit.
        Task<Void> friendTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    mainWindowController.Init();
                } catch (Exception e) {throw e;}
                return null;
            }
        };
        showSplash(stage, friendTask, () -> {mainWindowController.getStage().show();});
        Thread thread = new Thread(friendTask);
        thread.setName("Splash Th");
        // As a daemon thread it does not keep the JVM alive if the application exits during
        // initialization.
        thread.setDaemon(true);
        thread.start();
        
        if(System.getProperty("os.name").toLowerCase().contains("windows")){
        }
        /*Offline_document*/
        OfflineDocument._checkDevice("DRM30 dir=" + AppConstants.rootDir);
    }
    
    /**
     * Callback run once initialization has completed.
     */
    public interface InitCompletionHandler {
        /**
         * start passes an implementation of this to showSplash as a lambda that shows the main
         * stage.
         */
        void complete();
    }
}
