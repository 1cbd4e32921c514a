/*
 * Shows one digital input or output as a dashboard tile. The constructor registers editable
 * settings seeded from the io object, `_checkDevice(Scene)` builds the JavaFX layout from them,
 * and later calls push new readings into that layout. Settings live in the inherited parameter
 * list and are looked up by their `Setting` or `IoTile.Setting` tag each time they are needed, so
 * edits take effect at the next build or refresh. Outputs get ON/OFF buttons or a switch tile plus
 * key settings, while inputs get a label for the state text or counter, and either kind shows its
 * state as a LED or as an ON/OFF image. `_deviceCheck()` copies edited texts and key settings back
 * into the io object, and the `ParametersGroup` hook disables whichever LED or image section the
 * chosen display type leaves unused.
 */
package com.alvotro.drm_30.Security1;

import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DioTypes.DioControlType;
import com.alvotro.drm_30.Enums.DioTypes.DioDisplayType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.KeyMode;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterListener;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;
import com.alvotro.drm_30.Security7.AppConstants;

import eu.hansolo.enzo.led.Led;
import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.Tile.SkinType;
import eu.hansolo.tilesfx.TileBuilder;

import java.io.FileInputStream;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class DigitalTile extends IoTile{

    /**
     * Inner grid set as the graphic of `_SinglePage`; it holds the ON/OFF buttons, the switch tile
     * or the state label, depending on IoType and control type.
     */
    GridPane _LicenseOK;
    /**
     * Receives the single-shot values written by `_DeleteDevToDB` and `_UpdateDB`.
     */
    Text _link4 = new Text();
    Text _DeviceController = new Text();
    private Button _LogsController;
    Label _deviceCheck;
    /**
     * `_link1` is the column-0 tile that shows the LED or image, `_SinglePage` is the column-1
     * tile hosting `_LicenseOK`, and `_checkDevice` is the switch tile used by the CheckBox
     * control type.
     */
    Tile _link1, _SinglePage, _checkDevice;
    ImageView _link2;
    Led _IsItAlvotroDevice;

    /**
     * These defaults apply only until `_checkDevice(Scene)` reads both types from the parameters;
     * inputs never overwrite the control type.
     */
    DioControlType _link3 = DioControlType.ButtonOnOFF;
    DioDisplayType _recorderID = DioDisplayType.Led;

    Button _CanWeUseIt, _WindowAlertscControler;
    private Button _ConnectToPort;
    Text _TestDeviceAndModuleController = new Text();
    /**
     * IoType passed to the constructor; DigitalOutput gets buttons and key settings, DigitalInput
     * gets the label and counter text.
     */
    IoType _EEPROM_OK;

    /**
     * Last non-null state given to `_CanWeUseIt(String)`, starting at "0".
     */
    String _AlvotroLogo = "0";

    /**
     * Lookups use `toString()` of these constants, so each must match the tag set in the
     * constructor; `KEY_ON`, `KEY_OFF`, `ENABLE_KEY`, `KEY_MODE` and `DO_CONTROL_TYPE` exist only
     * for outputs and are read only behind the same DigitalOutput check.
     */
    enum Setting {
        DO_CONTROL_TYPE, DISPLAY_TYPE, LED_TYPE,
        LED_COLOR, TEXT_FOR_ON, TEXT_FOR_OFF,
        IMG_FOR_ON, IMG_FOR_OFF, KEY_ON, KEY_OFF, ENABLE_KEY, KEY_MODE,
        COLOR_ON, COLOR_OFF
    }

    /**
     * Each parameter is seeded from the io object where it holds a value, and otherwise from fixed
     * defaults: white ON/OFF colors, a blue round LED, and light_on.png and light_off.png.
     */
    public DigitalTile(com.alvotro.drm_30.Security3.IoGroupPane device, io dio, IoType type) {

        _CheckMAC = dio;
        _EEPROM_OK = type;
        _EnableDevice = device;

        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.DISPLAY_TYPE.toString())
                ._recordedMAC("Display type")
                .setAvailableOptions(DioDisplayType.values())
                .setValue(DioDisplayType.Led.toString()));

        // Both branches add the same software description; only outputs add the DO control type
        // list.
        if (type != IoType.DigitalOutput) {
            // The regex rejects empty or whitespace-only text: "  " fails the lookahead, while "
            // a" passes.
            getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(IoTile.Setting.SOFTWARE_DESCRIPTION.toString())
                    ._recordedMAC("Software description")
                    .setValue(dio.getDescription_SW())
                    ._link5("Software io description")
                    .setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
        } else {
            getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(IoTile.Setting.SOFTWARE_DESCRIPTION.toString())
                    ._recordedMAC("Software description")
                    .setValue(dio.getDescription_SW())
                    ._link5("Software io description")
                    .setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
            getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.DO_CONTROL_TYPE.toString())
                    ._recordedMAC("DO Control type")
                    .setAvailableOptions(DioControlType.values())
                    .setValue(DioControlType.ButtonOnOFF.toString()));
        }
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(IoTile.Setting.DESCRIPTION_COLOR.toString())
                .setValue(MainApp.defaultTile.getDescriptionColor().toString())._recordedMAC("Description color"));
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.TEXT_FOR_ON.toString())
                ._recordedMAC("Text for ON")
                .setValue(dio.getTextForON())
                .setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
        getParameters().getParams().add(new Parameter(ParameterType.param_string).setTag(Setting.TEXT_FOR_OFF.toString())
                ._recordedMAC("Text for OFF")
                .setValue(dio.getTextForOFF())
                .setRegex("^(?!\\s*$).+").setErrorMessage("must be at least one symbol"));
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR_ON.toString())
                ._recordedMAC("Color for ON")
                .setValue(Color.WHITE.toString()));
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.COLOR_OFF.toString())
                ._recordedMAC("Color for OFF")
                .setValue(Color.WHITE.toString()));

        if (type == IoType.DigitalOutput) {
            getParameters().getParams().add(new Parameter(ParameterType.param_boolean).setTag(Setting.ENABLE_KEY.toString())
                    ._recordedMAC("Enable control keys")
                    .setValue(String.valueOf(dio.isEnableKeys())));
            // `KeyCode.valueOf` throws `IllegalArgumentException` if the stored key name is not a
            // `KeyCode` constant, which aborts construction.
            getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.KEY_ON.toString())
                    ._recordedMAC("Control key for ON")
                    .setValue(KeyCode.valueOf(dio.getKeyON()).toString())
                    .setAvailableOptions(KeyCode.values()));
            getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.KEY_OFF.toString())
                    ._recordedMAC("Control key for OFF")
                    .setValue(KeyCode.valueOf(dio.getKeyOFF()).toString())
                    .setAvailableOptions(KeyCode.values()));
            // Stored and shown like the other lists; per its own hint it matters only when the ON
            // and OFF keys are the same.
            getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.KEY_MODE.toString())
                    ._recordedMAC("Key Mode")
                    ._link5("Valid only if key for ON = key for OFF")
                    .setAvailableOptions(KeyMode.values())
                    .setValue(dio.getKeyMode().toString()));
        }
        // The "Led Settings" and "Image Settings" group names given here are the exact strings the
        // display-type listener enables and disables.
        getParameters().getParams().add(new Parameter(ParameterType.param_color).setTag(Setting.LED_COLOR.toString())
                ._recordedMAC("Led color")
                .setValue(Tile.BLUE.toString())
                ._CanWeUseIt("Led Settings"));
        getParameters().getParams().add(new Parameter(ParameterType.param_list).setTag(Setting.LED_TYPE.toString())
                ._recordedMAC("Led type")
                .setAvailableOptions(Led.LedType.values())
                .setValue(Led.LedType.ROUND.toString())
                ._CanWeUseIt("Led Settings"));
        getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMG_FOR_ON.toString())
                ._recordedMAC("Image for ON")
                .setValue("light_on.png")
                .loadImageSafely()
                ._CanWeUseIt("Image Settings"));
        getParameters().getParams().add(new Parameter(ParameterType.param_image_file).setTag(Setting.IMG_FOR_OFF.toString())
                ._recordedMAC("Image for OFF")
                .setValue("light_off.png")
                .loadImageSafely()
                ._CanWeUseIt("Image Settings"));
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the thread's interrupt flag stays
     * cleared.
     */
    private void _deviceCheck(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Writes the edited ON/OFF texts into the io object, and for outputs also the keys, the enable
     * flag and the key mode; `KeyMode.valueOf` throws on a name that is not a `KeyMode` constant.
     */
    @Override
    public void _deviceCheck() {

        _CheckMAC.setTextForON(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_ON.toString()).toString());
        _CheckMAC.setTextForOFF(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_OFF.toString()).toString());
        if (_EEPROM_OK == IoType.DigitalOutput) {
            _CheckMAC.setKeyON(ParameterUtils.findValue(getParameters().getParams(), Setting.KEY_ON.toString()).toString());
            _CheckMAC.setKeyOFF(ParameterUtils.findValue(getParameters().getParams(), Setting.KEY_OFF.toString()).toString());
            _CheckMAC.setEnableKeys(Boolean.parseBoolean(ParameterUtils.findValue(getParameters().getParams(), Setting.ENABLE_KEY.toString()).toString()));
            _CheckMAC.setKeyMode(KeyMode.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.KEY_MODE.toString()).toString()));
        }
    }

    /**
     * Builds, or rebuilds, the whole tile content from the current settings and returns `this` for
     * chaining. It must run before the update methods, because they write into the LED, image view
     * or label created here.
     */
    @Override
    public IoTile _checkDevice(Scene scene) {
        _DeleteDevToDB = scene;

        // Clearing first makes a rebuild after a settings change replace the old content instead
        // of stacking new nodes beside it.
        _link5.getChildren().clear();
        _link5.setVgap(5);
        _link5.setHgap(5);

        if (_EEPROM_OK == IoType.DigitalOutput) {
            _link3 = DioControlType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.DO_CONTROL_TYPE.toString()).toString());
        }
        _recorderID = DioDisplayType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.DISPLAY_TYPE.toString()).toString());

        // Maximum sizes and ALWAYS grow on both custom tiles let them share the grid's spare space
        // as columns 0 and 1.
        _link1 = TileBuilder.create()
                .skinType(SkinType.CUSTOM)
                .backgroundColor(Color.TRANSPARENT)
                .build();
        _link1.setMaxHeight(Double.MAX_VALUE);
        _link1.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(_link1, Priority.ALWAYS);
        GridPane.setVgrow(_link1, Priority.ALWAYS);

        _link5.add(_link1, 0, 0);

        _SinglePage = TileBuilder.create()
                .skinType(SkinType.CUSTOM)
                .backgroundColor(Color.TRANSPARENT)
                .build();
        _SinglePage.setMaxHeight(Double.MAX_VALUE);
        _SinglePage.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(_SinglePage, Priority.ALWAYS);
        GridPane.setVgrow(_SinglePage, Priority.ALWAYS);

        _link5.add(_SinglePage, 1, 0);

        _LicenseOK = new GridPane();
        _LicenseOK.setVgap(5);
        _LicenseOK.setHgap(5);
        _LicenseOK.setMaxHeight(Double.MAX_VALUE);
        _LicenseOK.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(_LicenseOK, Priority.ALWAYS);
        GridPane.setVgrow(_LicenseOK, Priority.ALWAYS);

        _SinglePage.setGraphic(_LicenseOK);

        // The buttons take rows 0 and 1; the switch tile or the label takes row 0.
        int row = (int) 0;

        if (_EEPROM_OK == IoType.DigitalOutput) {
            Color ledColor;
            ledColor = Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.LED_COLOR.toString()).toString());

            // The string derived from the LED color becomes the CSS text-fill of both buttons
            // below.
            String hex = com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(ledColor);
            if (_link3 == DioControlType.ButtonOnOFF) {

                _CanWeUseIt = new Button(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_ON.toString()).toString());
                _WindowAlertscControler = new Button(ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_OFF.toString()).toString());

                GridPane.setHgrow(_CanWeUseIt, Priority.ALWAYS);
                GridPane.setVgrow(_CanWeUseIt, Priority.ALWAYS);

                GridPane.setHgrow(_WindowAlertscControler, Priority.ALWAYS);
                GridPane.setVgrow(_WindowAlertscControler, Priority.ALWAYS);

                _CanWeUseIt.setMaxHeight(Double.MAX_VALUE);
                _CanWeUseIt.setMaxWidth(Double.MAX_VALUE);

                _WindowAlertscControler.setMaxHeight(Double.MAX_VALUE);
                _WindowAlertscControler.setMaxWidth(Double.MAX_VALUE);

                _LicenseOK.add(_CanWeUseIt, 0, row++);
                _LicenseOK.add(_WindowAlertscControler, 0, row++);

                String style = "-fx-text-fill: " + hex + ";";
                // `Bindings.concat` recomputes the style whenever `serialLabel`'s font size
                // changes, so the button text follows it without a rebuild.
                _CanWeUseIt.styleProperty().bind(Bindings.concat(style + " -fx-font-size: ", serialLabel.getFontSize().asString(), ";"));
                _WindowAlertscControler.styleProperty().bind(Bindings.concat(style + " -fx-font-size: ", serialLabel.getFontSize().asString(), ";"));

                // Clicks do nothing unless the device is CONNECTED; otherwise the write is flagged
                // as manual before state "1" is requested, and the device's auto-refresh flag is
                // passed along.
                _CanWeUseIt.setOnAction(
                        (ActionEvent t) -> {
                            if (!(this._DisableDevice().getDevice().getConnectionStatus() == ConnectionStates.CONNECTED)) {
                                return;
                            }
                            _CheckMAC.setRequestForWriteState(RequestType.manual);
                            _CheckMAC.setState("1", _EnableDevice.getDevice().isAutoRefresh());
                        });
                // Same guard and order as the ON button, but it requests state "0".
                _WindowAlertscControler.setOnAction(
                        (ActionEvent t) -> {
                            if (!(this._DisableDevice().getDevice().getConnectionStatus() == ConnectionStates.CONNECTED)) {
                                return;
                            }
                            _CheckMAC.setRequestForWriteState(RequestType.manual);
                            _CheckMAC.setState("0", _EnableDevice.getDevice().isAutoRefresh());
                        });

                // Each button's height is capped at a quarter of the outer tile's width, for
                // example 50 for a 200-wide tile. Bottom and top alignment then pull the two
                // buttons together at the border between their rows.
                _CanWeUseIt.maxHeightProperty().bind(_DeviceNotFromAlvotro.widthProperty().divide(4));
                _WindowAlertscControler.maxHeightProperty().bind(_DeviceNotFromAlvotro.widthProperty().divide(4));
                GridPane.setValignment(_CanWeUseIt, VPos.BOTTOM);
                GridPane.setValignment(_WindowAlertscControler, VPos.TOP);
            } else if (_link3 == DioControlType.CheckBox) {

                // The CheckBox control type uses a switch-skin tile in row 0 instead of the two
                // buttons.
                _checkDevice = TileBuilder.create()
                        .skinType(SkinType.SWITCH)
                        .textAlignment(TextAlignment.CENTER)
                        .backgroundColor(Color.TRANSPARENT)
                        .build();

                GridPane.setHgrow(_checkDevice, Priority.ALWAYS);
                GridPane.setVgrow(_checkDevice, Priority.ALWAYS);
                _checkDevice.setMaxHeight(Double.MAX_VALUE);
                _checkDevice.setMaxWidth(Double.MAX_VALUE);

                _LicenseOK.add(_checkDevice, 0, row++);
            }
            _checkDevice(2, true);
        } else {
            // Inputs get a wrapping, centred label sized from `_IDcheck`'s font size.
            // `_CanWeUseIt(String)` and `_checkDevice(String, String)` later write into this
            // label.
            _deviceCheck = new Label();
            _deviceCheck.setWrapText(true);
            _deviceCheck.styleProperty().bind(Bindings.concat(" -fx-font-size: ", _IDcheck.getFontSize().asString(), ";"));
            com.alvotro.drm_30.Security7.OfflineDocument._checkDevice(_deviceCheck);
            _deviceCheck.setAlignment(Pos.CENTER);
            GridPane.setHalignment(_deviceCheck, HPos.CENTER);
            GridPane.setValignment(_deviceCheck, VPos.CENTER);
            _deviceCheck.setMaxHeight(Double.MAX_VALUE);
            _deviceCheck.setMaxWidth(Double.MAX_VALUE);

            _LicenseOK.add(_deviceCheck, 0, row++);
            // The second argument is true only when the io object has a counter command.
            _checkDevice(2, _CheckMAC.getCommandForCounter() != null);
            _checkDevice(Color.CHOCOLATE);
        }

        // Comparing through `_recorderID.Image` reads the static enum constant, the same as
        // `DioDisplayType.Image`. Both display modes apply the current value at once, but a null
        // value leaves the new indicator as built, because `_CanWeUseIt` returns on null.
        if (_recorderID == _recorderID.Image) {
            _link2 = new ImageView();
            _link1.setGraphic(_link2);

            _CanWeUseIt(_CheckMAC.getValue());

        } else if (_recorderID == _recorderID.Led) {
            // The LED type and color come from the "Led Settings" parameters, so a change there
            // shows only after a rebuild.
            _IsItAlvotroDevice = new Led();
            _IsItAlvotroDevice.setLedType(Led.LedType.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.LED_TYPE.toString()).toString()));
            _IsItAlvotroDevice.setLedColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.LED_COLOR.toString()).toString()));
            _link1.setGraphic(_IsItAlvotroDevice);

            _CanWeUseIt(_CheckMAC.getValue());
        }

        // The inner grid becomes the outer tile's graphic only after it has been filled.
        _DeviceNotFromAlvotro.setGraphic(_link5);
        _DeviceNotFromAlvotro.setBackgroundColor(Color.TRANSPARENT);
        checkVLabel.setAlignment(Pos.CENTER);
        _link2();
        return this;
    }

    /**
     * The getters and setters below only read or swap the stored reference; none of them rebuilds
     * or relayouts the tile.
     */
    public DioControlType getControlType() {
        return _link3;
    }

    public void _checkDevice(DioControlType controlType) {
        _link3 = controlType;
    }

    public Tile getCheckBox() {
        return _checkDevice;
    }

    public void _CanWeUseIt(Tile checkBoxTile) {
        _checkDevice = checkBoxTile;
    }

    public Button _IsItAlvotroDevice() {
        return _CanWeUseIt;
    }

    public void _checkDevice(Button buttonOn) {
        _CanWeUseIt = buttonOn;
    }

    public Button _HelpController() {
        return _WindowAlertscControler;
    }

    public void _deviceCheck(Button buttonOff) {
        _WindowAlertscControler = buttonOff;
    }

    public Led _AddDeviceToDB() {
        return _IsItAlvotroDevice;
    }

    public void _checkDevice(Led led) {
        _IsItAlvotroDevice = led;
    }

    /**
     * Sets the state text and color of an output. "1", compared case-insensitively, picks
     * `TEXT_FOR_ON` and `COLOR_ON`; any other value, such as "0" or "2", picks the OFF pair.
     */
    private void _checkDevice(String Value) {
        String text;
        if (Value.equalsIgnoreCase("1")) {
            text = ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_ON.toString()).toString();
            _checkDevice(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_ON.toString()).toString()));
        } else {
            text = ParameterUtils.findValue(getParameters().getParams(), Setting.TEXT_FOR_OFF.toString()).toString();
            _checkDevice(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_OFF.toString()).toString()));
        }

        _EEPROM_OK().setText(text);
    }

    /**
     * Refreshes the tile from the io object. A non-null value drives the indicator. Inputs then
     * show "Counter: 12" through `_EEPROM_OK()` when the counter is "12", while outputs update
     * their state text and color. Other IoTypes change only the indicator.
     */
    @Override
    public void _LicenseOK() {

        String Valu = _CheckMAC.getValue();

        String COunter = _CheckMAC.getCounter();
        if (Valu != null) {
            _CanWeUseIt(Valu);
        }

        if (_EEPROM_OK == IoType.DigitalInput) {
            if (COunter != null) {
                _EEPROM_OK().setText("Counter: " + COunter);
            }
        } else if (_EEPROM_OK == IoType.DigitalOutput) {
            if (Valu != null) {
                _checkDevice(Valu);
            }
        }
    }

    /**
     * A null state is ignored, so the previous state and display stay. Only "1", compared
     * case-insensitively, counts as on.
     */
    @Override
    public void _CanWeUseIt(String s) {
        if (s == null) {
            return;
        }

        _AlvotroLogo = s;

        if (_recorderID == _recorderID.Led) {
            // This relies on the Led created by `_checkDevice(Scene)`; before that build the field
            // is null.
            _IsItAlvotroDevice.setOn(s.equalsIgnoreCase("1"));
        }
        if (_recorderID == _recorderID.Image) {
            // The path joins `ioImagesDir`, the platform separator and the file name from
            // `IMG_FOR_ON` or `IMG_FOR_OFF`, for example ".../light_on.png". If the file cannot be
            // opened, the exception is swallowed and the previous image stays.
            try {
                String text = s.equalsIgnoreCase("1") ? Setting.IMG_FOR_ON.toString() : Setting.IMG_FOR_OFF.toString();
                // Try-with-resources closes the stream once the `Image` constructor has read it.
                try (FileInputStream imageStream = new FileInputStream(AppConstants.ioImagesDir
                        + System.getProperty("file.separator")
                        + ParameterUtils.findValue(getParameters().getParams(), text).toString())) {
                    _link2.setImage(new Image(imageStream));
                }
            } catch (Exception ex) {
            }
        }
        // Inputs also show the matching ON/OFF text and color in the label built for non-output
        // tiles.
        if (_EEPROM_OK == IoType.DigitalInput) {
            String text = s.equalsIgnoreCase("1") ? Setting.TEXT_FOR_ON.toString() : Setting.TEXT_FOR_OFF.toString();
            _deviceCheck.setText(ParameterUtils.findValue(getParameters().getParams(), text).toString());
            Color c = s.equalsIgnoreCase("1")
                    ? Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_ON.toString()).toString())
                    : Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.COLOR_OFF.toString()).toString());
            _deviceCheck.setTextFill(c);
        }
    }

    /**
     * Appends the units directly, so "12.5" and " V" give "12.5 V". The label it writes to is
     * created only for non-output tiles.
     */
    @Override
    public void _checkDevice(String value, String units) {
        _deviceCheck.setText(value + units);
    }

    /**
     * Shows the io object's single-shot temp value as text.
     */
    public void _DeleteDevToDB() {
        _link4.setText(String.valueOf(_CheckMAC.getSingleShotTempValue()));
    }

    /**
     * Shows the io object's single-shot value as text.
     */
    public void _UpdateDB() {
        _link4.setText(String.valueOf(_CheckMAC.getSingleShotValue()));
    }

    /**
     * Attaches the listener to the `DISPLAY_TYPE` parameter of the given group, so switching the
     * display type in the settings panel immediately enables one section and disables the other.
     */
    @Override
    public void _checkDevice(ParametersGroup group) {

        // Show only the settings section matching the chosen display type
        ParameterUtils.findParameter(group.getParams(), Setting.DISPLAY_TYPE.toString()).setParamListener(new ParameterListener() {
            @Override
            public void onValueChanged(String item) {
                // "Image" enables "Image Settings" and disables "Led Settings". An item that is
                // not a `DioDisplayType` name makes `valueOf` throw; the exception is swallowed
                // and both sections keep their state.
                try {

                    if (DioDisplayType.valueOf(item) == DioDisplayType.Led) {
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Led Settings", true);
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Image Settings", false);
                    } else {
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Led Settings", false);
                        ParameterUtils.setGroupEnabled(_DisableDevice.getPanelGP(), group.getParams(), "Image Settings", true);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Every call throws `UnsupportedOperationException`.
     */
    @Override
    public boolean _checkDevice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
