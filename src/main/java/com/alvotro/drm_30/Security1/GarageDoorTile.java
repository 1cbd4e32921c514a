/*
 * Shows a garage door output as a tile with a status picture on the left, open, close and stop
 * buttons on the right, and three text lines for last-opened, last-closed and timing data. The
 * constructor registers the editable parameters (button texts, two colors and five image file
 * names) and loads the five images from the io images directory. _checkDevice(Scene) builds the
 * layout from those parameters and wires each button to write a GarrageDoorStates name to the io
 * as a manual request. _LicenseOK then refreshes the text lines and swaps the status picture when
 * the io value changes.
 */
package com.alvotro.drm_30.Security1;

import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security7.AppConstants;

import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

public class GarageDoorTile extends IoTile {

    /**
     * Parameter tags: TEXT_* are button captions, MainSwitch_* are image file names and COLOR_*
     * are colors. Their toString() names are the lookup keys for ParameterUtils.findValue.
     */
    enum Setting {

        TEXT_FOR_OPEN,
        TEXT_FOR_CLOSE,
        TEXT_FOR_STOP,
        MainSwitch_Opening,
        MainSwitch_Closing,
        MainSwitch_Opened,
        MainSwitch_Closed,
        MainSwitch_Stopped,
        COLOR_INFO,
        COLOR_VALUE
    }
    Tile deviceTile,
            deviceCheckTile;

    Button openButton,
            stopButton,
            closeButton;

    GridPane buttonsPane;
    Tile infoTile;
    /**
     * Built again by _LicenseOK each time the value maps to a known state; it is null until then.
     */
    ImageView statusImageView;

    /**
     * Loaded in the constructor from the MainSwitch_* file names and reused for every status
     * change.
     */
    Image stoppedImage;
    Image openedImage;
    Image closedImage;
    Image openingImage;
    Image closingImage;

    public GarageDoorTile(com.alvotro.drm_30.Security3.IoGroupPane pane, io in_io) {
        _EnableDevice = pane;
        _CheckMAC = in_io;

        // The regex rejects empty or whitespace-only text, so "  " fails and " x" passes.
        getParameters().getParams().add(new Parameter(ParameterType.param_string)
                .setTag(IoTile.Setting.SOFTWARE_DESCRIPTION.toString())
                ._recordedMAC("Software description")
                .setValue(in_io.getDescription_SW())
                ._link5("Software io description")
                .setRegex("^(?!\\s*$).+")
                .setErrorMessage("must be at least one symbol"));

        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(IoTile.Setting.DESCRIPTION_COLOR.toString())
                .setValue(MainApp.defaultTile.getDescriptionColor().toString())
                ._recordedMAC("Description color"));

        // Info and value colors default to white and are stored as Color strings that
        // Color.valueOf parses back during build.
        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(Setting.COLOR_INFO.toString())
                .setValue(Color.WHITE.toString())
                ._recordedMAC("Info color"));

        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(Setting.COLOR_VALUE.toString())
                .setValue(Color.WHITE.toString())
                ._recordedMAC("Value color"));

        // Button captions default to Close, Open and Stop, and they follow the same non-blank rule
        // as the description.
        getParameters().getParams().add(new Parameter(ParameterType.param_string)
                .setTag(Setting.TEXT_FOR_CLOSE.toString())
                ._recordedMAC("Text for close")
                .setValue("Close")
                .setRegex("^(?!\\s*$).+")
                .setErrorMessage("must be at least one symbol"));

        getParameters().getParams().add(new Parameter(ParameterType.param_string)
                .setTag(Setting.TEXT_FOR_OPEN.toString())
                ._recordedMAC("Text for open")
                .setValue("Open")
                .setRegex("^(?!\\s*$).+")
                .setErrorMessage("must be at least one symbol"));

        getParameters().getParams().add(new Parameter(ParameterType.param_string)
                .setTag(Setting.TEXT_FOR_STOP.toString())
                ._recordedMAC("Text for stop")
                .setValue("Stop")
                .setRegex("^(?!\\s*$).+")
                .setErrorMessage("must be at least one symbol"));

        // The value is a bare file name, resolved against AppConstants.ioImagesDir when the images
        // are loaded below.
        getParameters().getParams().add(new Parameter(ParameterType.param_image_file)
                .setTag(Setting.MainSwitch_Opening.toString())
                ._recordedMAC("Main Switch opening image")
                .setValue("gd_opening.png")
                .loadImageSafely());

        getParameters().getParams().add(new Parameter(ParameterType.param_image_file)
                .setTag(Setting.MainSwitch_Closing.toString())
                ._recordedMAC("Main Switch closing image")
                .setValue("gd_closing.png")
                .loadImageSafely());

        getParameters().getParams().add(new Parameter(ParameterType.param_image_file)
                .setTag(Setting.MainSwitch_Opened.toString())
                ._recordedMAC("Main Switch opened image")
                .setValue("gd_opened.png")
                .loadImageSafely());

        getParameters().getParams().add(new Parameter(ParameterType.param_image_file)
                .setTag(Setting.MainSwitch_Closed.toString())
                ._recordedMAC("Main Switch closed image")
                .setValue("gd_closed.png")
                .loadImageSafely());

        getParameters().getParams().add(new Parameter(ParameterType.param_image_file)
                .setTag(Setting.MainSwitch_Stopped.toString())
                ._recordedMAC("Main Switch stopped image")
                .setValue("gd_stop.png")
                .loadImageSafely());
        // Each path is built as the directory, the platform separator and the file name. If a file
        // is missing, the catch ends the block: that image and every later one in this order stay
        // null, while the ones already loaded are kept.
        try {
            openingImage = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + ParameterUtils.findValue(getParameters().getParams(), Setting.MainSwitch_Opening.toString()).toString()));
            closingImage = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + ParameterUtils.findValue(getParameters().getParams(), Setting.MainSwitch_Closing.toString()).toString()));
            openedImage = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + ParameterUtils.findValue(getParameters().getParams(), Setting.MainSwitch_Opened.toString()).toString()));
            closedImage = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + ParameterUtils.findValue(getParameters().getParams(), Setting.MainSwitch_Closed.toString()).toString()));
            stoppedImage = new Image(new FileInputStream(AppConstants.ioImagesDir + System.getProperty("file.separator") + ParameterUtils.findValue(getParameters().getParams(), Setting.MainSwitch_Stopped.toString()).toString()));

        } catch (final FileNotFoundException ex) {
            ex.printStackTrace();

        }

    }

    @Override
    public void _CanWeUseIt(String state) {

    }

    @Override
    public void _checkDevice(String Value, String Units) {

    }

    @Override
    public IoTile _checkDevice(Scene scene) {
        // Clearing first lets repeat calls rebuild the layout without stacking old nodes in the
        // grid.
        _link5.getChildren().clear();
        _link5.setVgap(5);
        _link5.setHgap(5);

        // The custom tile only hosts the status picture, so its text is hidden.
        infoTile = TileBuilder.create().skinType(Tile.SkinType.CUSTOM)
                .textVisible(false)
                .backgroundColor(Color.TRANSPARENT)
                .textColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_INFO.toString()).toString()))
                .build();
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(infoTile);
        // The picture goes in column 0 and the button stack in column 1 of the same row.
        _link5.add(infoTile, 0, 0);

        buttonsPane = new GridPane();
        buttonsPane.setVgap(5);
        buttonsPane.setHgap(5);
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(buttonsPane);
        _link5.add(buttonsPane, 1, 0);
        // Captions are read from the parameters at build time, so edited texts appear after the
        // next rebuild.
        openButton = new Button(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_OPEN.toString()).toString());
        closeButton = new Button(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_CLOSE.toString()).toString());
        stopButton = new Button(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_STOP.toString()).toString());
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(openButton);
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(closeButton);
        com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(stopButton);
        buttonsPane.add(openButton, 0, 0);
        buttonsPane.add(closeButton, 0, 1);
        buttonsPane.add(stopButton, 0, 2);

        // Font size follows _IDcheck.getFontSize() through a binding, so later size changes
        // restyle the buttons without a rebuild.
        openButton.styleProperty().bind(Bindings.concat(" -fx-font-size: ", _IDcheck.getFontSize().asString(), ";"));
        closeButton.styleProperty().bind(Bindings.concat(" -fx-font-size: ", _IDcheck.getFontSize().asString(), ";"));
        stopButton.styleProperty().bind(Bindings.concat(" -fx-font-size: ", _IDcheck.getFontSize().asString(), ";"));

        // Each button sets the io state to its GarrageDoorStates name, passing the device's
        // auto-refresh flag, and then marks the write request as manual.
        openButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                _CheckMAC.setState(GarrageDoorStates.OPEN.toString(), _EnableDevice.getDevice().isAutoRefresh());
                _CheckMAC.setRequestForWriteState(RequestType.manual);
            }
        });

        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                _CheckMAC.setState(GarrageDoorStates.CLOSE.toString(), _EnableDevice.getDevice().isAutoRefresh());
                _CheckMAC.setRequestForWriteState(RequestType.manual);
            }
        });

        stopButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                _CheckMAC.setState(GarrageDoorStates.STOP.toString(), _EnableDevice.getDevice().isAutoRefresh());
                _CheckMAC.setRequestForWriteState(RequestType.manual);
            }
        });

        // statusImageView is whatever _LicenseOK last built, or null if it has not run yet.
        infoTile.setGraphic(statusImageView);
        // Two 50% columns split the width evenly between the picture and the buttons.
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setPercentWidth(50);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setPercentWidth(50);
        _link5.getColumnConstraints().setAll(cc1, cc2);

        _DeviceNotFromAlvotro.setGraphic(_link5);

        checkVLabel.setAlignment(Pos.CENTER);
        // COLOR_VALUE sets the outer tile's text color, while COLOR_INFO colors the picture tile
        // and the info lines.
        _DeviceNotFromAlvotro.setTextColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_VALUE.toString()).toString()));

        // Buttons are capped at one sixth of the outer tile's width; a tile 300 px wide gives each
        // button at most 50 px.
        openButton.maxHeightProperty().bind(_DeviceNotFromAlvotro.widthProperty().divide(6));
        closeButton.maxHeightProperty().bind(_DeviceNotFromAlvotro.widthProperty().divide(6));
        stopButton.maxHeightProperty().bind(_DeviceNotFromAlvotro.widthProperty().divide(6));

        // Bottom, center and top alignment in rows 0 to 2 pulls the three buttons toward the
        // middle row, so they sit as a tight stack.
        GridPane.setValignment(openButton, VPos.BOTTOM);
        GridPane.setValignment(closeButton, VPos.CENTER);
        GridPane.setValignment(stopButton, VPos.TOP);

        _link2();
        try {

            // Places the three info lines in rows 2 to 4. Any exception from these adds is
            // discarded, so the rest of the setup still runs.
            serialGrid.add(idPassLabel, 0, 2);
            serialGrid.add(passCheckIdLabel, 0, 3);
            serialGrid.add(passSerialOrMacLabel, 0, 4);

        } catch (Exception e) {
        }
        _checkDevice(5, true);
        // Colors are applied after the labels are placed, using the current COLOR_INFO value.
        setTextColors();
        return this;
    }

    /**
     * All three info lines get the COLOR_INFO color, the same color used for the picture tile's
     * text.
     */
    public void setTextColors() {
        Color c1 = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_INFO.toString()).toString());
        idPassLabel.setColor(c1);
        passCheckIdLabel.setColor(c1);
        passSerialOrMacLabel.setColor(c1);
    }

    @Override
    public void _LicenseOK() {
        // The timestamps are refreshed on every call, whether or not the door value changed.
        idPassLabel.setText("Last opened: " + _CheckMAC.getLastOpened());
        passCheckIdLabel.setText("Last closed: " + _CheckMAC.getLastClosed());
        // The "\\" in the literal is one backslash, so an opening time of 12 and a closing time of
        // 15 print "Time: 12\15".
        passSerialOrMacLabel.setText("Time: " + _CheckMAC.getOpeningTime() + "\\" + _CheckMAC.getClosingTime());

        String value = _CheckMAC.getValue();
        // The label text holds the last value shown, and the picture is rebuilt only when the new
        // value differs from it ignoring case. For example, "opened" after "OPENED" changes
        // nothing.
        if (!_EEPROM_OK().getText().equalsIgnoreCase(value)) {
            // Commanded and moving states share a picture: OPEN and OPENING both show the opening
            // image. A value matching none of these keeps the previous picture.
            if (value.equalsIgnoreCase("OPENING") || value.equalsIgnoreCase("OPEN")) {
                statusImageView = new ImageView(openingImage);
            } else if (value.equalsIgnoreCase("CLOSING") || value.equalsIgnoreCase("CLOSE")) {
                statusImageView = new ImageView(closingImage);
            } else if (value.equalsIgnoreCase("CLOSED")) {
                statusImageView = new ImageView(closedImage);
            } else if (value.equalsIgnoreCase("OPENED")) {
                statusImageView = new ImageView(openedImage);
            } else if (value.equalsIgnoreCase("STOPPED") || value.equalsIgnoreCase("STOP")) {
                statusImageView = new ImageView(stoppedImage);
            }
            // "0" is never stored, so each "0" reading re-enters this branch and re-applies the
            // existing picture without changing it.
            if (!value.equalsIgnoreCase("0")) {
                _EEPROM_OK().setText(value);
            }
           
            infoTile.setGraphic(statusImageView);
        }
    }

    @Override
    public void _checkDevice(ParametersGroup group) {
    }

    @Override
    public boolean _checkDevice() {
        return false;
    }

    @Override
    public void _deviceCheck() {
    }
}
