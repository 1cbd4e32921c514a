/*
 * Shows one analog output as a TilesFX slider and writes the slider position back to the io object
 * as a rounded integer state. The constructor registers the editable parameters (description text
 * and three colors) and starts a daemon countdown thread. _checkDevice(Scene) builds the slider
 * from those parameters and from the io's scale and units, and _LicenseOK pushes incoming values
 * to it. The fields valueChanging and canUpdateValue are shared by the FX event handlers, the
 * countdown thread and _LicenseOK, so that incoming values do not move the slider while the user
 * drags it or for at least about a second after release.
 */
package com.alvotro.drm_30.Security1;

import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.Parameter;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Parameter.ParametersGroup;

import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;
import eu.hansolo.tilesfx.events.TileEvent;

import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

public class AnalogOutputTile extends IoTile {

    /**
     * Tags for the parameters specific to this tile; their toString() names are the keys that
     * ParameterUtils.findValue looks up in _checkDevice(Scene).
     */
    enum Setting {

        SLIDER_COLOR,
        UNIT_COLOR,
        VALUE_COLOR
    }

    /**
     * Set by the VALUE_CHANGING tile event and cleared on mouse release; while it is true the
     * countdown does not advance.
     */
    boolean valueChanging = false;

    // Counts down after a slider release before device values may move the slider again
    class CountdownTask implements Runnable {

        /**
         * Starts at 0, so canUpdateValue turns true on the first loop pass after the thread starts
         * unless a drag is already under way.
         */
        int tCount;

        /**
         * Re-arms the hold-off: 1000 passes, each sleeping at least 1 ms, must elapse with no drag
         * before canUpdateValue is set true again.
         */
        public void resetT_count() {
            tCount = 1000;
        }

        @Override
        public void run() {
            // Ticks roughly once per millisecond. At zero it sets canUpdateValue true on every
            // pass, until the next drag clears it and a release resets the count.
            while (true) {
                if (!valueChanging) {
                    if (tCount > 0) {
                        tCount--;
                    } else {
                        canUpdateValue = true;
                    }
                }
                try {

                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            }

        }

    }

    CountdownTask countdownTask;
    /**
     * Gate read by _LicenseOK; it stays false until the countdown first reaches zero.
     */
    boolean canUpdateValue=false;

    public AnalogOutputTile(com.alvotro.drm_30.Security3.IoGroupPane pane, io in_io) {

        _CheckMAC = in_io;
        _EnableDevice = pane;

        countdownTask = new CountdownTask();
        Thread thread1 = new Thread(countdownTask);
        // Daemon, so this endless loop does not keep the JVM alive.
        thread1.setDaemon(true);
        thread1.start();

        // The regex rejects empty or whitespace-only text: "   " fails, " a" passes.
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

        // Slider, unit and value colors default to Tile.BLUE and are stored as Color strings, so
        // Color.valueOf can parse them back when the tile is built.
        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(Setting.SLIDER_COLOR.toString())
                .setValue(Tile.BLUE.toString())
                ._recordedMAC("Slider color"));

        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(Setting.UNIT_COLOR.toString())
                .setValue(Tile.BLUE.toString())
                ._recordedMAC("Units color"));

        getParameters().getParams().add(new Parameter(ParameterType.param_color)
                .setTag(Setting.VALUE_COLOR.toString())
                .setValue(Tile.BLUE.toString())
                ._recordedMAC("Value color"));

    }

    @Override
    public boolean _checkDevice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void _deviceCheck() {

    }

    @Override
    public void _CanWeUseIt(String state) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void _checkDevice(String Value, String Units) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IoTile _checkDevice(Scene scene) {

        // Colors are read back from the stored parameters, so edits take effect the next time this
        // is built. Min and max come from the io's software scale strings, and a non-numeric one
        // makes parseDouble throw. The slider starts at 0 until _LicenseOK sets a value.
        _UnlockDevice = TileBuilder.create().skinType(Tile.SkinType.SLIDER).backgroundColor(Color.TRANSPARENT)
                .barColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.SLIDER_COLOR.toString()).toString()))
                .unit(_CheckMAC.getUnits_SW_DEF())
                .unitColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.UNIT_COLOR.toString()).toString()))
                .valueColor(Color.valueOf(ParameterUtils.findValue(getParameters().getParams(), Setting.VALUE_COLOR.toString()).toString()))
                .decimals(0)
                .unit(_CheckMAC.getUnits_SW_DEF())
                .minValue(Double.parseDouble(_CheckMAC.getMin_SW_SCALE_DEF()))
                .maxValue(Double.parseDouble(_CheckMAC.getMax_SW_SCALE_DEF()))
                .value(0)
                .build();

        // In auto-refresh mode a release writes only if a drag was seen; otherwise every release
        // writes. The value is rounded before writing: 42.6 becomes "43".
        _UnlockDevice.setOnMouseReleased((eventHandle) -> {
            if (_EnableDevice.getDevice().isAutoRefresh()) {
                if (valueChanging) {
                    if (_DisableDevice().getDevice().getConnectionStatus() != ConnectionStates.CONNECTED) {
                        // Returning here leaves valueChanging true, so the countdown stays paused
                        // and _LicenseOK keeps holding the slider.
                        return;
                    }
                    valueChanging = false;
                    // Restarting the countdown keeps _LicenseOK from overwriting the released
                    // position for the next 1000 ticks.
                    countdownTask.resetT_count();
                    com.alvotro.drm_30.Security7.OfflineDocument._checkDevice((Object) ("value changed ->" + _UnlockDevice.getValue()));
                    _CheckMAC.setState(String.valueOf((int) Math.round(_UnlockDevice.getValue())), _EnableDevice.getDevice().isAutoRefresh());
                    _CheckMAC.setRequestForWriteState(RequestType.manual);
                }

            } else {
                if (_DisableDevice().getDevice().getConnectionStatus() != ConnectionStates.CONNECTED) {
                    return;
                }
                _CheckMAC.setState(String.valueOf((int) Math.round(_UnlockDevice.getValue())), _EnableDevice.getDevice().isAutoRefresh());
                _CheckMAC.setRequestForWriteState(RequestType.manual);
            }
        });
        // Only VALUE_CHANGING in auto-refresh mode marks a drag; clearing canUpdateValue blocks
        // slider updates at once, before the release.
        _UnlockDevice.setOnTileEvent((eventHandle) -> {
            if (_EnableDevice.getDevice().isAutoRefresh() && eventHandle.getEventType() == TileEvent.EventType.VALUE_CHANGING) {
                if (_DisableDevice().getDevice().getConnectionStatus() != ConnectionStates.CONNECTED) {
                    return;
                }
                valueChanging = true;
                canUpdateValue=false;
            }
        });
        _UnlockDevice.setMaxHeight(Double.MAX_VALUE);
        _UnlockDevice.setMaxWidth(Double.MAX_VALUE);
        // The slider becomes the graphic of _DeviceNotFromAlvotro, which is set to grow in both
        // directions and fill its grid cell.
        _DeviceNotFromAlvotro.setGraphic(_UnlockDevice);
        GridPane.setHgrow(_DeviceNotFromAlvotro, Priority.ALWAYS);
        GridPane.setVgrow(_DeviceNotFromAlvotro, Priority.ALWAYS);

        _DeviceNotFromAlvotro.setMaxHeight(Double.MAX_VALUE);
        _DeviceNotFromAlvotro.setMaxWidth(Double.MAX_VALUE);
        _link2();
        return this;
    }

    @Override
    public void _LicenseOK() {
        String value = _CheckMAC.getValue();


        // The raw value is always shown as the description text, even while the slider position is
        // held back.
        _UnlockDevice.setDescription(value);
        if (canUpdateValue&&_EnableDevice.getDevice().isAutoRefresh()) {
            // parseDouble throws on a non-numeric value.
            _UnlockDevice.setValue(Double.parseDouble(value));
        }
    }

    @Override
    public void _checkDevice(ParametersGroup group) {
    }

}
