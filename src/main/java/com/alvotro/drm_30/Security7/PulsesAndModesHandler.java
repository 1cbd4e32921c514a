package com.alvotro.drm_30.Security7;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DioTypes.DioTimerType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.RequestType;
import com.alvotro.drm_30.Enums.TimerAndPulsesStates;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Parameter.ParameterUtils;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Request handler of the Pulses and Modes tabs: the mode (io timer type) of
 * each digital output, its single shot time, its pulses ON/OFF times and
 * number, and the start/stop requests that Device.proceedPulses runs. Times are
 * in device cycles (units), as in the Timers tab.
 */
public class PulsesAndModesHandler {

    Device dev;

    ArrayList<ComboBox<DioTimerType>> modeCombos = new ArrayList<>();
    ArrayList<TextField> singleShotFields = new ArrayList<>();
    ArrayList<TextField> onFields = new ArrayList<>();
    ArrayList<TextField> offFields = new ArrayList<>();
    ArrayList<TextField> numberFields = new ArrayList<>();

    private ArrayList<io> getOuts() {
        return dev.getIoPorts().get(IoType.DigitalOutput).getIo();
    }

    /**
     * builds the Pulses and Modes tabs for the selected device
     *
     * @param newDev
     */
    public void update(Device newDev) {
        dev = newDev;

        GridPane pulseGP = MainApp.getMainWindowController().pulseGP;
        GridPane modesGP = MainApp.getMainWindowController().modesGP;
        pulseGP.getChildren().clear();
        modesGP.getChildren().clear();

        modeCombos = new ArrayList<>();
        singleShotFields = new ArrayList<>();
        onFields = new ArrayList<>();
        offFields = new ArrayList<>();
        numberFields = new ArrayList<>();

        if (getOuts().isEmpty()) {
            return;
        }

        String DoName = dev.getIoPorts().get(IoType.DigitalOutput).getTabName();
        modesGP.addRow(0, new Label(DoName), new Label("Mode"));
        pulseGP.addRow(0, new Label(DoName), new Label("Single shot [units]"), new Label("ON [units]"),
                new Label("OFF [units]"), new Label("Pulses (0 - endless)"));

        for (int i = 0; i < getOuts().size(); i++) {
            io curr_io = getOuts().get(i);

            ComboBox<DioTimerType> combo = new ComboBox<>(FXCollections.observableArrayList(DioTimerType.values()));
            combo.valueProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    curr_io.setTimerType(newValue);
                }
            });
            modeCombos.add(combo);
            modesGP.addRow(i + 1, new Label(curr_io.getDescription_HW_SW()), combo);

            TextField singleShot = new TextField();
            TextField on = new TextField();
            TextField off = new TextField();
            TextField number = new TextField();
            singleShotFields.add(singleShot);
            onFields.add(on);
            offFields.add(off);
            numberFields.add(number);

            Button start = new Button("Start");
            Button stop = new Button("Stop");
            final int pos = i;
            start.setOnAction(event -> start(pos));
            stop.setOnAction(event -> stop(pos));

            pulseGP.addRow(i + 1, new Label(curr_io.getDescription_HW_SW()), singleShot, on, off, number, start, stop);
        }

        getModes();
        getTimers();
        getPulses();
    }

    /**
     * shows the single shot time of each output
     */
    public void getTimers() {
        if (dev == null) {
            return;
        }
        for (int i = 0; i < singleShotFields.size(); i++) {
            singleShotFields.get(i).setText(String.valueOf(getOuts().get(i).getSingleShotValue()));
        }
    }

    /**
     * shows the pulses ON/OFF times and number of each output
     */
    public void getPulses() {
        if (dev == null) {
            return;
        }
        for (int i = 0; i < onFields.size(); i++) {
            io curr_io = getOuts().get(i);
            onFields.get(i).setText(String.valueOf(curr_io.getPulsesOnValue()));
            offFields.get(i).setText(String.valueOf(curr_io.getPulsesOffValue()));
            numberFields.get(i).setText(String.valueOf(curr_io.getPulsesNumber()));
        }
    }

    /**
     * shows the mode of each output
     */
    public void getModes() {
        if (dev == null) {
            return;
        }
        for (int i = 0; i < modeCombos.size(); i++) {
            modeCombos.get(i).getSelectionModel().select(getOuts().get(i).getTimerType());
        }
    }

    private Integer parseUnits(TextField field, String name, int min) {
        try {
            int value = Integer.parseInt(field.getText().trim());
            if (value >= min) {
                return value;
            }
        } catch (Exception e) {
        }
        OfflineDocument.showError(name + " must be integer number not less than " + min + "!");
        return null;
    }

    // sets the output and asks the device thread to write it, as Device.proceedPulses does
    private void setOutput(io curr_io, String state) {
        boolean SingleMode = Boolean.parseBoolean(ParameterUtils.findValue(dev.getConnSettings(), "PulsesSettingSingle").toString());
        ioGroup dounts = dev.getIoPorts().get(IoType.DigitalOutput);
        curr_io.setState(state, dev.isAutoRefresh());
        if (SingleMode) {
            curr_io.setRequestForWriteState(RequestType.pulses);
        } else {
            dounts.setRequestForWriteAll(RequestType.pulses);
        }
    }

    private void start(int pos) {
        if (dev.getConnectionStatus() != ConnectionStates.CONNECTED) {
            return;
        }
        io curr_io = getOuts().get(pos);
        DioTimerType type = curr_io.getTimerType();

        if (type == DioTimerType.Single_Pulse_ON || type == DioTimerType.Single_Pulse_OFF) {
            Integer singleShot = parseUnits(singleShotFields.get(pos), "Single shot", 1);
            if (singleShot == null) {
                return;
            }
            curr_io.setSingleShotValue(singleShot);
            curr_io.setSingleShotTempValue(singleShot);
            setOutput(curr_io, type == DioTimerType.Single_Pulse_ON ? "1" : "0");
            curr_io.setSingleShotState(TimerAndPulsesStates.RUNNING);
        } else {
            Integer on = parseUnits(onFields.get(pos), "ON", 1);
            if (on == null) {
                return;
            }
            Integer off = parseUnits(offFields.get(pos), "OFF", 1);
            if (off == null) {
                return;
            }
            Integer number = parseUnits(numberFields.get(pos), "Pulses", 0);
            if (number == null) {
                return;
            }
            curr_io.setPulsesOnValue(on);
            curr_io.setPulsesOffValue(off);
            curr_io.setPulsesNumber(number);
            curr_io.setPulsesTempNumber(number);
            // the train waits in the last unit of the phase before its first one: the next device cycle's
            // Device.proceedPulses sets and writes the first phase and times it as every later one, and no
            // extra cycle (which would count a unit off the trains already running) is asked for
            boolean firstOn = type == DioTimerType.Pulse_First_ON;
            curr_io.setPulsesOnTempValue(firstOn ? on : 1);
            curr_io.setPulsesOffTempValue(firstOn ? 1 : off);
            curr_io.setPulsesState(firstOn ? TimerAndPulsesStates.RUNNING_0 : TimerAndPulsesStates.RUNNING_1);
        }
    }

    private void stop(int pos) {
        io curr_io = getOuts().get(pos);
        curr_io.setSingleShotState(TimerAndPulsesStates.STOPPED);
        curr_io.setPulsesState(TimerAndPulsesStates.STOPPED);
    }
}
