package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ConnectionStates;
import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.TimerAndPulsesStates;
import com.alvotro.drm_30.Enums.DioTypes.DioTimerType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.Models.EventModelGUI;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.ProgramRunner;

import com.intelligt.modbus.jlibmodbus.exception.IllegalDataAddressException;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataValueException;

import java.net.ServerSocket;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.ModbusSlave;

import static com.alvotro.drm_30.Controllers.MainWindowDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Timers and schedule tab of a Modbus TCP device added from the main window and connected to the Modbus
 * stand-in (its coils are the relays): a timer program played step by step, a schedule built with the cron
 * builder firing, and pulses started from the Pulses tab (MainApp.requestHandler), each seen in the coils
 * the stand-in is written.
 */
class TimersSchedulesPulsesTest {

    MainWindowController mw;
    Device dev;
    com.intelligt.modbus.jlibmodbus.slave.ModbusSlave slave;
    /** coils 1..8 after each write the stand-in receives */
    final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    final ModbusSlave.Tables coils = new ModbusSlave.Tables() {
        @Override
        public void writeCoilRange(int offset, boolean[] range) throws IllegalDataAddressException, IllegalDataValueException {
            super.writeCoilRange(offset, range);
            writes.add(coils(0, 8));
        }
    };

    @BeforeEach
    void addConnectedModbusDevice() throws Exception {
        mw = ProgramRunner.start();
        dev = addDevice(mw, DeviceType.device_modbus_tcp);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        slave = ModbusSlave.startTcp(port, 1, coils);
        ProgramRunner.onFx(() -> {
            // one unit (device cycle) of 200 ms instead of 1 s
            int i = dev.getConnSettings().indexOf(ParameterUtils.findParameter(dev.getConnSettings(), "RefreshTime"));
            ((TextField) mw.connGP.getChildren().get(3 * i + 1)).setText("200");
            return null;
        });
        connect(mw, dev, port);
        ProgramRunner.waitFor(() -> dev.getConnectionStatus() == ConnectionStates.CONNECTED, 30000);
        writes.clear();
    }

    @AfterEach
    void stop() throws Exception {
        dev.setDisconnect(true);
        slave.shutdown();
    }

    /** the values coil number n (1..8) took, one letter a change */
    String coil(int n) {
        StringBuilder sb = new StringBuilder();
        synchronized (writes) {
            for (String w : writes) {
                if (sb.length() == 0 || sb.charAt(sb.length() - 1) != w.charAt(n - 1)) {
                    sb.append(w.charAt(n - 1));
                }
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- timers

    void addTimerStep(TimerWindowController tw, String units, boolean... leds) {
        tw.total_units.setText(units);
        for (int i = 0; i < leds.length; i++) {
            tw.leds.get(i).setOn(leds[i]);
        }
        tw.btnAdd.fire();
    }

    @Test
    void playedTimerProgramSetsTheOutputsOfEachStepInTurnThenStops() throws Exception {
        TimerWindowController tw = mw.timerWindow;
        ProgramRunner.onFx(() -> {
            addTimerStep(tw, "2", true, false);
            addTimerStep(tw, "2", false, true);
            button(tw.wrapperTimerGP, "Play").fire();
            return null;
        });
        ProgramRunner.waitFor(() -> dev.getTimerstate() == TimerAndPulsesStates.STOPPED && coil(2).equals("01"), 20000);
        assertEquals("10", coil(1));
        assertEquals("01000000", writes.get(writes.size() - 1));
    }

    @Test
    void repeatedTimerProgramStartsOverAfterItsLastStep() throws Exception {
        TimerWindowController tw = mw.timerWindow;
        ProgramRunner.onFx(() -> {
            addTimerStep(tw, "1", true);
            addTimerStep(tw, "1", false);
            tw.btnRepeat.fire();
            button(tw.wrapperTimerGP, "Play").fire();
            return null;
        });
        ProgramRunner.waitFor(() -> coil(1).startsWith("101"), 20000);
        ProgramRunner.onFx(() -> {
            button(tw.wrapperTimerGP, "Stop").fire();
            tw.btnRepeat.fire();
            return null;
        });
        assertEquals(TimerAndPulsesStates.STOPPED, dev.getTimerstate());
    }

    @Test
    void emptyDurationIsRefusedAndNoStepIsAdded() throws Exception {
        TimerWindowController tw = mw.timerWindow;
        later(() -> addTimerStep(tw, "", true));
        answerAlert("TOTAL[units] must be integer positive number!", ButtonBar.ButtonData.OK_DONE);
        assertTrue(dev.getTimerProgramStates().isEmpty());
    }

    // ---------------------------------------------------------------- schedules

    @Test
    void enabledScheduleFiresAtItsSecondAndSwitchesTheOutputs() throws Exception {
        ScheduleWindowController sw = mw.scheduleWindow;
        int second = (LocalTime.now().getSecond() + 5) % 60;
        ProgramRunner.onFx(() -> {
            for (EventModelGUI g : new EventModelGUI[]{sw.secGUI, sw.minGUI, sw.hourGUI, sw.dayGUI, sw.monthGUI, sw.yearGUI}) {
                g.getRbs()[0].setSelected(true);
            }
            sw.secGUI.getChecks().get(second).setSelected(true);
            sw.do_checkboxes.get(1).setSelected(true);
            sw.addBtn.fire();
            sw.enableSchedule.fire();
            return null;
        });
        assertEquals(second + " * * ? * * *", dev.schedules.get(0).getCronExpr());
        try {
            ProgramRunner.waitFor(() -> coil(2).equals("1"), 70000);
            assertEquals("01000000", writes.get(writes.size() - 1));
            ProgramRunner.waitFor(() -> sw.nextCol.getCellData(0) != null && sw.nextCol.getCellData(0).contains(":"), 5000);
        } finally {
            ProgramRunner.onFx(() -> {
                sw.enableSchedule.fire();
                sw.secGUI.getChecks().get(second).setSelected(false);
                sw.secGUI.getRbs()[0].setSelected(true);
                return null;
            });
        }
    }

    @Test
    void rangesOfSecondsMonthsAndYearsReadTheSameFromTheirListsTheirRadioAndTheSavedEvent() throws Exception {
        ScheduleWindowController sw = mw.scheduleWindow;
        EventModelGUI[] guis = {sw.secGUI, sw.monthGUI, sw.yearGUI};
        List<String> seen = ProgramRunner.onFx(() -> {
            List<String> res = new ArrayList<>();
            for (EventModelGUI g : guis) {
                // years from 2019: 2027-2029, a range still to come
                g.getCombos()[2].getSelectionModel().select(g == sw.yearGUI ? 8 : 2);
                g.getCombos()[3].getSelectionModel().select(g == sw.yearGUI ? 10 : 4);
            }
            res.add(sw.tfSeconds.getText() + " " + sw.tfMonths.getText() + " " + sw.tfYears.getText());
            for (EventModelGUI g : guis) {
                g.getRbs()[0].setSelected(true);
                g.getRbs()[3].setSelected(true);
            }
            res.add(sw.tfSeconds.getText() + " " + sw.tfMonths.getText() + " " + sw.tfYears.getText());
            sw.addBtn.fire();
            for (EventModelGUI g : guis) {
                g.getRbs()[0].setSelected(true);
                g.getCombos()[2].getSelectionModel().select(0);
                g.getCombos()[3].getSelectionModel().select(0);
            }
            sw.table.getSelectionModel().clearSelection();
            sw.table.getSelectionModel().select(0);
            res.add(sw.tfSeconds.getText() + " " + sw.tfMonths.getText() + " " + sw.tfYears.getText());
            res.add(sw.monthGUI.getCombos()[2].getValue() + "-" + sw.monthGUI.getCombos()[3].getValue());
            for (EventModelGUI g : guis) {
                g.getRbs()[0].setSelected(true);
            }
            return res;
        });
        assertEquals(List.of("2-4 3-5 2027-2029", "2-4 3-5 2027-2029", "2-4 3-5 2027-2029", "MAR-MAY"), seen);
    }

    @Test
    void everyNDaysStartingOnADayReadsTheSameFromItsListsItsRadioAndTheSavedEvent() throws Exception {
        ScheduleWindowController sw = mw.scheduleWindow;
        List<String> seen = ProgramRunner.onFx(() -> {
            List<String> res = new ArrayList<>();
            // every 03 day(s) starting on the 1st of the month
            sw.dayGUI.getCombos()[2].getSelectionModel().select(2);
            sw.dayGUI.getCombos()[3].getSelectionModel().select(0);
            res.add(sw.tfDays.getText());
            sw.dayGUI.getRbs()[0].setSelected(true);
            sw.dayGUI.getRbs()[2].setSelected(true);
            res.add(sw.tfDays.getText());
            sw.addBtn.fire();
            sw.dayGUI.getRbs()[0].setSelected(true);
            sw.table.getSelectionModel().clearSelection();
            sw.table.getSelectionModel().select(0);
            res.add(sw.tfDays.getText());
            sw.dayGUI.getRbs()[0].setSelected(true);
            return res;
        });
        assertEquals(List.of("1/3", "1/3", "1/3"), seen);
    }

    // ---------------------------------------------------------------- pulses

    /** the node of the Pulses or Modes grid at the row of output n (1..8) */
    static Node cell(GridPane gp, int n, int column) {
        for (Node node : gp.getChildren()) {
            Integer r = GridPane.getRowIndex(node);
            Integer c = GridPane.getColumnIndex(node);
            if (r != null && r == n && c != null && c == column) {
                return node;
            }
        }
        throw new AssertionError("no cell " + n + "," + column);
    }

    @SuppressWarnings("unchecked")
    void startPulses(int n, DioTimerType mode, String singleShot, String on, String off, String number) {
        ((ComboBox<DioTimerType>) cell(mw.modesGP, n, 1)).getSelectionModel().select(mode);
        ((TextField) cell(mw.pulseGP, n, 1)).setText(singleShot);
        ((TextField) cell(mw.pulseGP, n, 2)).setText(on);
        ((TextField) cell(mw.pulseGP, n, 3)).setText(off);
        ((TextField) cell(mw.pulseGP, n, 4)).setText(number);
        ((Button) cell(mw.pulseGP, n, 5)).fire();
    }

    io out(int n) {
        return dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(n - 1);
    }

    @Test
    void outputSetToPulseRunsItsNumberOfPulsesFirstPhaseIncludedThenStops() throws Exception {
        ProgramRunner.onFx(() -> {
            startPulses(1, DioTimerType.Pulse_First_ON, "2", "1", "2", "3");
            startPulses(2, DioTimerType.Pulse_First_OFF, "2", "2", "1", "1");
            return null;
        });
        ProgramRunner.waitFor(() -> out(1).getPulsesState() == TimerAndPulsesStates.PULSE_STOPPED
                && out(2).getPulsesState() == TimerAndPulsesStates.PULSE_STOPPED, 20000);
        // a first phase of one unit is written too, and the first OFF phase comes before the first ON
        assertEquals("101010", coil(1));
        assertEquals("01", coil(2));
        assertEquals("0", coil(3));
    }

    @Test
    void singleShotOnSwitchesTheOutputOnForItsTimeThenOff() throws Exception {
        ProgramRunner.onFx(() -> {
            startPulses(3, DioTimerType.Single_Pulse_ON, "3", "2", "2", "5");
            return null;
        });
        ProgramRunner.waitFor(() -> out(3).getSingleShotState() == TimerAndPulsesStates.PULSE_STOPPED, 20000);
        ProgramRunner.waitFor(() -> coil(3).equals("10"), 5000);
    }

    @Test
    void pulsesWithAnInvalidTimeAreRefusedAndNothingStarts() throws Exception {
        later(() -> startPulses(1, DioTimerType.Pulse_First_ON, "2", "x", "2", "2"));
        answerAlert("ON must be integer number not less than 1!", ButtonBar.ButtonData.OK_DONE);
        assertEquals(TimerAndPulsesStates.STOPPED, out(1).getPulsesState());
        assertTrue(writes.isEmpty());
    }
}
