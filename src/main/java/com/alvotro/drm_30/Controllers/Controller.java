/*
 * Base class for the app's windows. The no-argument constructor loads an FXML view named after the
 * concrete class, then puts it in a new Scene and Stage with the theme, icon and title. show and
 * showAndWait first reapply MainApp.themeUrl and position the stage. placeStage centres the main
 * window on the primary screen and every other window on the main window. On its first call it
 * does this through size listeners that stay active until the window is shown. Later calls compute
 * the position directly, and the init flag tells the two cases apart.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Security7.OfflineDocument;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class Controller {

    private FXMLLoader fxmlLoader;
    private Parent root;
    private Stage stage;
    private Scene scene;
    private boolean init;

    /**
     * Scales the stage to a fraction of the primary screen: with percent 0.8 on a 1920x1080 screen
     * whose corner is at 0,0, the stage becomes 1536x864.
     */
    void resizeToScreen(float percent) {
        Rectangle2D primScreenBounds = Screen.getPrimary().getBounds();

        double w = primScreenBounds.getWidth() - primScreenBounds.getMinX();
        double h = primScreenBounds.getHeight() - primScreenBounds.getMinY();
        getStage().setWidth(w * percent);
        getStage().setHeight(h * percent);
    }

    public void show() {
        updateStyle();
        placeStage();

        stage.show();
    }

    public void setStageTitle(String newTitle) {
        this.stage.setTitle(newTitle);
    }

    public void showAndWait() {
        updateStyle();
        placeStage();

        stage.showAndWait();
    }

    public FXMLLoader getFxmlLoader() {
        return fxmlLoader;
    }

    public void setFxmlLoader(FXMLLoader fxmlLoader) {
        this.fxmlLoader = fxmlLoader;
    }

    public Parent getRoot() {
        return root;
    }

    public void setRoot(Parent root) {
        this.root = root;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Wraps an already built root and skips FXML loading, styling, the icon and the title.
     */
    public Controller(Parent root) {
        this.root = root;
        this.scene = new Scene(root);
        this.stage = new Stage();
        this.stage.setScene(this.scene);

    }

    public Controller() {
        //Load the FXML view named after the controller class
        String controllerName = this.getClass().getSimpleName();
        // replaceAll removes every occurrence of "Controller", so ConfigurationTabController loads
        // /views/ConfigurationTab.fxml.
        String fxmlFileName = controllerName.replaceAll("Controller", "");

        this.fxmlLoader = new FXMLLoader();
        // Registering this instance before load lets the FXML fill its @FXML fields, so subclasses
        // have their controls in place once this constructor returns.
        fxmlLoader.setController(this);

        try {
            this.root = fxmlLoader.load(this.getClass().getResource("/views/" + fxmlFileName + ".fxml").openStream());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.scene = new Scene(root);
        this.stage = new Stage();
        this.stage.setScene(this.scene);
        this.addStyle(MainApp.themeUrl);
        
        stage.getIcons().add(new Image("/icon/bulb_128.png"));
        stage.setTitle("DRM Software v3");
    }

    public void addStyle(String cssFile) {
        getScene().getStylesheets().add(cssFile);
    }

    /**
     * Clearing first drops any sheet added through addStyle and leaves only the current theme, so
     * a theme change shows on the next show call.
     */
    public void updateStyle() {
        getScene().getStylesheets().clear();
        getScene().getStylesheets().add(MainApp.themeUrl);
    }

    private void placeStage() {

        final Rectangle2D primScreenBounds = Screen.getPrimary().getBounds();

        // On later showings the stage already has a size, so it is centred on the main window at
        // once: a main window at x=100 and 800 wide, with this stage 400 wide, gives x=300.
        if (init) {

            Stage mainForm = MainApp.getMainWindowController().getStage();

            Window w = getStage();

            double X = (getStage().getWidth());
            double Y = (getStage().getHeight());

            double MidX = mainForm.getX() + mainForm.getWidth() / 2f;
            double MidY = mainForm.getY() + mainForm.getHeight() / 2f;

            X = MidX - X / 2;
            Y = MidY - Y / 2;

            OfflineDocument._checkDevice((Object) ("X=" + getStage().getWidth()));
            OfflineDocument._checkDevice((Object) ("Y=" + getStage().getHeight()));

            w.setX(X);
            w.setY(Y);

            return;
        }

        // On the first showing the size is not settled yet, so listeners re-centre the stage each
        // time its width or height changes.
        init = true;

        final ChangeListener<Number> widthListener = (ObservableValue<? extends Number> observable,
                Number oldValue, Number newValue) -> {
                    double newHeight = newValue.doubleValue();

                    // The main window centres on the primary screen; any other window centres on
                    // the main window.
                    if (Controller.this.equals(MainApp.getMainWindowController())) {
                        stage.setX(primScreenBounds.getMinX()
                                + primScreenBounds.getWidth() / 2
                                - newHeight / 2);
                    } else {
                        stage.setX(MainApp.getMainWindowController().getStage().getX()
                                + MainApp.getMainWindowController().getStage().getWidth() / 2
                                - newHeight / 2);
                    }

                };

        final ChangeListener<Number> heightListener = (ObservableValue<? extends Number> observable,
                Number oldValue, Number newValue) -> {
                    double newHeight = newValue.doubleValue();
                    if (Controller.this.equals(MainApp.getMainWindowController())) {
                        stage.setY(primScreenBounds.getMinY()
                                + primScreenBounds.getHeight() / 2
                                - newHeight / 2);
                    } else {
                        stage.setY(MainApp.getMainWindowController().getStage().getY()
                                + MainApp.getMainWindowController().getStage().getHeight() / 2
                                - newHeight / 2);
                    }
                };

        // The listeners stay attached only through the first showing; the setOnShown handler below
        // removes them, so later resizes by the user do not move the window.
        stage.widthProperty().addListener(widthListener);
        stage.heightProperty().addListener(heightListener);

        /**
         * Remove the listeners when window showing is finished
         */
        stage.setOnShown((WindowEvent event) -> {
            stage.widthProperty().removeListener(widthListener);
            stage.heightProperty().removeListener(heightListener);
        });
    }

}
