/*
 * Builds and runs the timer-program editor for one device: a table of steps, where each step holds
 * one state per digital output, analog output and garage-door port plus a duration in units.
 * update(Device) rebuilds the per-port widgets and the skip toggles from the device's port counts.
 * The add, set, insert, delete and import handlers then edit the device's step list and the
 * table's observable copy together, index for index. A daemon thread polls the device every 25 ms
 * and, on the JavaFX thread, moves the table selection to the running step and locks editing while
 * the state is RUNNING. Play, pause and stop only write the timer state and counter on the device.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.GarrageDoorStates;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Enums.TimerAndPulsesStates;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.TimerModel;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.google.gson.reflect.TypeToken;

import eu.hansolo.enzo.led.Led;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

public class TimerWindowController extends Controller {

    /**
     * Null until update(Device) is called; the polling thread skips its work while this is null.
     */
    Device dev;

    @FXML
    GridPane wrapperTimerGP;
    @FXML
    GridPane timerGP;

    @FXML
    TableView<TimerModel> timerTable;

    @FXML
    GridPane timerControlGP;
    @FXML
    Label left_units;
    @FXML
    Label total_seconds;
    @FXML
    Label left_seconds;
    @FXML
    Label timerStateLabel;
    @FXML
    ImageView timerStateImg;
    @FXML
    ToggleButton btnRepeat;

    @FXML
    TextField total_units;
    @FXML
    Button btnAdd;
    @FXML
    Button btnDel;
    @FXML
    Button btnDelAll;
    @FXML
    Button btnSet;
    @FXML
    Button btnInsert;
    @FXML
    Button btnImport;

    @FXML
    GridPane tskipGP;
    @FXML
    TableColumn<TimerModel, String> do_col;
    @FXML
    TableColumn<TimerModel, String> ao_col;
    @FXML
    TableColumn<TimerModel, String> gd_col;

    /**
     * Container that receives wrapperTimerGP at the end of the constructor.
     */
    GridPane parentGP;

    /**
     * These panes are created once in the constructor; update(Device) only swaps their content and
     * title, so the same objects are reused for every device.
     */
    TitledPane ao_pane;
    TitledPane do_pane;
    TitledPane gd_pane;

    /**
     * Observable copy of dev.timerProgramStates shown in timerTable. Every edit is applied to both
     * lists at the same index so row i always matches program step i.
     */
    ObservableList list;

    /**
     * Tooltips indexed by port number, filled by the create*Pane methods. Each tooltip is shared
     * by a port's number label and its input widget.
     */
    ArrayList<Tooltip> do_tooltips;
    ArrayList<Tooltip> ao_tooltips;
    ArrayList<Tooltip> gd_tooltips;

    /**
     * Font size shared by the seconds and units labels and the digital-output number labels;
     * update(Device) binds it to the digital-output grid size.
     */
    IntegerProperty fontSize;

    /**
     * Editor widgets in port order: entry i belongs to port i of its type. buildModelFromWindow
     * and the selection listener rely on that order.
     */
    ArrayList<Led> leds;
    ArrayList<TextField> ao_textfields;
    ArrayList<ComboBox<GarrageDoorStates>> gd_combos;

    /**
     * Skip toggles; their listeners copy each change straight into the device's skip flags.
     */
    ToggleButton t_skipDO;
    ToggleButton t_skipAO;
    ToggleButton t_skipGD;

    /**
     * Kept as a field so update(Device) can bind fontSize to this grid's width and height.
     */
    GridPane items_do_GP;

    Image imgPlay = new Image("/img/app_icons/play.png");
    Image imgStop = new Image("/img/app_icons/stop.png");
    Image imgSkip = new Image("/img/app_icons/skip.png");

    /**
     * Horizontal and vertical spacing in pixels between cells of the port grids.
     */
    private static final int gap = 5;

    /**
     * Rewrites the tooltip texts from the current port descriptions. It expects the tooltip lists
     * to have been built by update(Device) for this same device, so each list has one entry per
     * port.
     */
    public void updateToolTips() {
        //do
        for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++) {
            do_tooltips.get(i).setText(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getDescription_HW_SW());
        }

        //gd
        for (int i = 0; i < dev.getIoPorts().get(IoType.GarrageDoor).getIo().size(); i++) {
            gd_tooltips.get(i).setText(dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).getDescription_HW_SW());
        }
        //ao
        for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++) {
            ao_tooltips.get(i).setText(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getDescription_HW_SW());
        }
    }

    /**
     * Checks the analog text fields in port order and stops at the first bad one, showing one
     * alert for it. The range is inclusive and comes from the port's min and max strings; with min
     * "0" and max "100", "100" passes while "101", "-1" and "abc" fail. With no analog ports it
     * returns true.
     */
    boolean hasValidAnalogValues() {
        //check ao values if in allowed range
        if (dev.getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0) {
            for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++) {
                int val;
                try {
                    val = Integer.parseInt(ao_textfields.get(i).getText());
                } catch (Exception e) {
                    showAnalogValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
                    return false;
                }
                int min_val = Integer.parseInt(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getMin_SW_SCALE_DEF());
                int max_val = Integer.parseInt(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getMax_SW_SCALE_DEF());
                if (val < min_val) {
                    showAnalogValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
                    return false;
                } else if (val > max_val) {
                    showAnalogValueError(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts only a whole number above zero: "12" passes, while "0", "-3", "1.5" and an empty
     * field all fail, the last two through the parse exception.
     */
    boolean isTotalUnitsValid() {
        int total_u = 0;
        try {
            total_u = Integer.parseInt(total_units.getText());

            if (total_u > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void showTotalUnitsError() {
        Alert messageAlert = new AlvotroAlert(Alert.AlertType.ERROR);
        messageAlert.setHeaderText("Error in TOTAL[units]");
        messageAlert.setTitle("" + "Error");
        messageAlert.setContentText("TOTAL[units] must be integer positive number!");
        messageAlert.showAndWait();
    }

    private void showAnalogValueError(io in_io) {
        Alert messageAlert = new AlvotroAlert(Alert.AlertType.ERROR);
        messageAlert.setHeaderText("Error in " + in_io.getDescription_HW_SW() + " value");
        messageAlert.setTitle("" + "Error");
        messageAlert.setContentText("Value must be integer number, greather or equal than " + in_io.getMin_SW_SCALE_DEF() + " and less or equal than " + in_io.getMax_SW_SCALE_DEF());
        messageAlert.showAndWait();
    }

    /**
     * Copies the editor into a new step. States are appended in widget order, so index i in each
     * state list is port i, and LEDs become "1" or "0". total_units is parsed without a guard, so
     * callers must run isTotalUnitsValid first.
     */
    private TimerModel buildModelFromWindow() {
        TimerModel res = new TimerModel();

        for (int i = 0; i < leds.size(); i++) {
            res.getDo_states().add(leds.get(i).isOn() ? "1" : "0");
        }

        for (int i = 0; i < ao_textfields.size(); i++) {
            res.getAo_states().add(ao_textfields.get(i).getText());
        }

        for (int i = 0; i < gd_combos.size(); i++) {
            res.getGd_states().add(gd_combos.get(i).getSelectionModel().getSelectedItem());
        }

        res.setTotalTime(Integer.parseInt(total_units.getText()));
        // Gives the new step its starting time-left value from the total just set.
        res.initTimeLeft();

        return res;
    }

    @FXML
    private void addEvent(ActionEvent event) {

        // The units check runs before the analog check, so at most one error alert appears per
        // click.
        if (!isTotalUnitsValid()) {
            showTotalUnitsError();
            return;
        }

        if (!hasValidAnalogValues()) {
            return;
        }

        TimerModel model = buildModelFromWindow();

        // Appended to the device program and to the table list, which keeps both at the same
        // length and order.
        dev.timerProgramStates.add(model);

        list.add(model);

        // Selecting the new last row fires the selection listener, which loads the step back into
        // the editor.
        timerTable.getSelectionModel().select(list.size() - 1);

        timerTable.refresh();
    }

    @FXML
    private void btnRepeatAction(ActionEvent event) {
        dev.repeatProgram = btnRepeat.isSelected();
    }

    @FXML
    private void importEvent(ActionEvent event) {
        try {
            // The file chooser is shared through MainApp; clearing its filters lists every file
            // type in the dialog.
            MainApp.fileChooser.getFc().getExtensionFilters().clear();
            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }

            ArrayList<TimerModel> mylist;

            // Reads the file as a JSON collection of TimerModel through Gson's TypeToken, then
            // casts the result to ArrayList.
            mylist = (ArrayList<TimerModel>) OfflineDocument.readJsonCollection(file.getAbsolutePath(), (new TypeToken<Collection<TimerModel>>() {
            }).getType());

            //check version
            if (mylist.size() > 0) {
                // Only the first entry's version is checked, and it is compared as a string, so
                // "2.9" is refused and "3.0" or "3.1" is accepted.
                if (mylist.get(0).getVer().compareTo("3.0") < 0) {
                    Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                    errorAlert.setHeaderText("Error loading file");
                    errorAlert.setTitle("Error loading file");
                    errorAlert.setContentText("File ver is " + mylist.get(0).getVer() + ", current min supported ver for files is " + "3.0");
                    errorAlert.showAndWait();
                    return;
                }
            }

            // The first entry's state counts must equal this device's widget counts; a file with 8
            // digital states is refused on a device with 4 LEDs.
            if (mylist.get(0).getDo_states().size() != leds.size() || mylist.get(0).getAo_states().size() != ao_textfields.size() || mylist.get(0).getGd_states().size() != gd_combos.size()) {
                Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file");
                errorAlert.setTitle("Error loading file");
                errorAlert.setContentText("The file is for device with different number of outputs!");
                errorAlert.showAndWait();
                return;
            }

            // Both lists are replaced at the same point so table rows and program steps stay
            // aligned.
            list.clear();

            list.addAll(mylist);

            dev.timerProgramStates.clear();
            dev.timerProgramStates.addAll(mylist);

        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error loading file");
            errorAlert.setTitle("Error loading file");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
            return;
        }

        Alert errorAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
        errorAlert.setHeaderText("Suceess");
        errorAlert.setTitle("Success");
        errorAlert.setContentText("File imported successfully!");
        errorAlert.showAndWait();
    }

    @FXML
    private void exportEvent(ActionEvent event) {
        MainApp.fileChooser.getFc().getExtensionFilters().clear();
        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        if (file == null) {
            return;
        }

        try {
            // Writes the table list, not the device list, to the chosen path; the success alert
            // appears only if this call returns without throwing.
            OfflineDocument._checkDevice(new TypeToken<List<TimerModel>>() {
            }, list, file.getAbsolutePath());

            Alert errorAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
            errorAlert.setHeaderText("OK");
            errorAlert.setTitle("OK");
            errorAlert.setContentText("File saved successfully!");
            errorAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error saving file");
            errorAlert.setTitle("Error saving file");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }
    }

    @FXML
    private void setEvent(ActionEvent event) {
        if (!isTotalUnitsValid()) {
            showTotalUnitsError();
            return;
        }

        if (!hasValidAnalogValues()) {
            return;
        }

        // Set replaces the selected step in both lists; with no selection (index -1) the click
        // does nothing.
        int sel = timerTable.getSelectionModel().getSelectedIndex();

        if (sel >= 0) {
            TimerModel model = buildModelFromWindow();

            dev.timerProgramStates.set(sel, model);
            list.set(sel, model);

            // Selects the same index again after the replacement so that row stays the current one
            // in the editor.
            timerTable.getSelectionModel().select(sel);
        }

    }

    @FXML
    private void insertEvent(ActionEvent event) {
        if (!isTotalUnitsValid()) {
            showTotalUnitsError();
            return;
        }

        if (!hasValidAnalogValues()) {
            return;
        }

        // Insert places the new step before the selected row: with row 2 selected, the new step
        // takes index 2 and the old step 2 moves to 3. Unlike add, nothing happens when no row is
        // selected.
        int sel = timerTable.getSelectionModel().getSelectedIndex();

        if (sel >= 0) {
            TimerModel model = buildModelFromWindow();

            dev.timerProgramStates.add(sel, model);
            list.add(sel, model);
        }

    }

    @FXML
    private void deleteEvent(ActionEvent event) {
        // Removal uses the same index in both lists, and only after the user answers Yes.
        int sel = timerTable.getSelectionModel().getSelectedIndex();

        if (sel >= 0) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.CONFIRMATION);
            errorAlert.setTitle("Delete");
            errorAlert.setHeaderText("Do you really want to delete selected item?");
            errorAlert.setContentText("");

            ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);
            ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);

            errorAlert.getButtonTypes().setAll(okButton, noButton);

            errorAlert.showAndWait();

            if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {
                dev.timerProgramStates.remove(sel);
                list.remove(sel);
            }
        }
    }

    @FXML
    private void deleteAllEvent(ActionEvent event) {

        // An empty program skips the confirmation dialog entirely.
        if (list.size() == 0) {
            return;
        }

        Alert errorAlert = new AlvotroAlert(Alert.AlertType.CONFIRMATION);
        errorAlert.setTitle("Delete all");
        errorAlert.setHeaderText("Do you really want to delete all items?");
        errorAlert.setContentText("");

        ButtonType okButton = new ButtonType("Yes", ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType("No", ButtonBar.ButtonData.NO);

        errorAlert.getButtonTypes().setAll(okButton, noButton);

        errorAlert.showAndWait();

        if (errorAlert.getResult().getButtonData() == ButtonBar.ButtonData.YES) {
            dev.timerProgramStates.clear();
            list.clear();
        }
    }

    /**
     * Groups the device lacks have their toggle forced on in update(Device), so on a device with
     * only digital outputs this is true exactly when the digital toggle is on.
     */
    private boolean allOutputsSkipped() {
        if (t_skipDO.isSelected() && t_skipAO.isSelected() && t_skipGD.isSelected()) {
            return true;
        }
        return false;
    }

    @FXML
    private void playEvent(ActionEvent event) {
        // Play is ignored while the program has no steps.
        if (dev.getTimerProgramStates().size() == 0) {
            return;
        }

        if (allOutputsSkipped()) {
            Alert messageAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            messageAlert.setHeaderText("Error");
            messageAlert.setTitle("" + "Error");
            messageAlert.setContentText("Please don't skip all outputs!");
            messageAlert.showAndWait();
            return;
        }

        // From STOPPED the run restarts: the counter goes back to step 0, that step's time left is
        // reset, and the state becomes INIT. From any other state, such as PAUSED, the run resumes
        // as RUNNING at the current counter.
        if (dev.getTimerstate() == TimerAndPulsesStates.STOPPED) {
            dev.setTimerCounter(0);
            dev.getTimerProgramStates().get(0).initTimeLeft();
            dev.timerstate = TimerAndPulsesStates.INIT;
        } else {
            dev.timerstate = TimerAndPulsesStates.RUNNING;
        }
        MainApp.getMainWindowController().enableTabs(dev);
    }

    @FXML
    private void stopEvent(ActionEvent event) {
        // Stop resets the counter to 0 and selects the first row, which also loads that step into
        // the editor.
        dev.timerstate = TimerAndPulsesStates.STOPPED;
        dev.timerCounter = 0;
        timerTable.getSelectionModel().select(dev.timerCounter);
    }

    @FXML
    private void pauseEvent(ActionEvent event) {
        // Pause only changes the state, so the counter and the step's time left are kept and play
        // resumes from them.
        dev.timerstate = TimerAndPulsesStates.PAUSED;
    }

    /**
     * Each click toggles the clicked LED on or off. Its size can grow from 40 to 100 pixels as the
     * grid column stretches.
     */
    Led createLed(io in) {
        Led led = new Led();

        led.setLedColor(Color.GREEN);

        led.setCursor(Cursor.HAND);

        led.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                Led led = (Led) event.getSource();
                led.setOn(!led.isOn());
            }
        });

        led.setMinSize(40, 40);
        led.setMaxSize(100, 100);

        GridPane.setHgrow(led, Priority.ALWAYS);
        GridPane.setVgrow(led, Priority.ALWAYS);

        return led;
    }

    /**
     * Builds one column per digital output, with a 1-based number label in row 0 above its LED in
     * row 1; port 0 is labeled "1". New LEDs are appended to leds, so update(Device) must reset
     * that list first.
     */
    ScrollPane createDoPane(String name) {
        items_do_GP = new GridPane();

        do_tooltips = new ArrayList<Tooltip>();

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(25);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);

        for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalOutput).getIo().size(); i++) {
            Label lab = new Label(String.valueOf(i + 1));
            // Label font size follows fontSize, which update(Device) later ties to this grid's
            // size.
            lab.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));

            Tooltip tt = new Tooltip();
            Led led = createLed(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i));
            led.setTooltip(tt);

            lab.setTooltip(tt);

            do_tooltips.add(tt);

            leds.add(led);
            GridPane.setHalignment(lab, HPos.CENTER);
            GridPane.setHalignment(led, HPos.CENTER);

            GridPane.setValignment(lab, VPos.BOTTOM);
            GridPane.setValignment(led, VPos.TOP);

            items_do_GP.add(lab, i, 0);
            items_do_GP.add(led, i, 1);

            do_tooltips.get(i).setText(dev.getIoPorts().get(IoType.DigitalOutput).getIo().get(i).getDescription_HW_SW());
        }

        items_do_GP.setHgap(gap);
        items_do_GP.setVgap(gap);

        t_skipDO.setText("Skip " + name);

        OfflineDocument._checkDevice(items_do_GP);

        // Lifting the maximum size lets the grid fill the scroll pane, which is set to fit both
        // ways.
        items_do_GP.setMaxHeight(Integer.MAX_VALUE);
        items_do_GP.setMaxWidth(Integer.MAX_VALUE);

        ScrollPane sp = new ScrollPane(items_do_GP);

        sp.setFitToHeight(true);
        sp.setFitToWidth(true);

        return sp;
    }

    /**
     * Builds one column per analog output, with a number label above a text field that starts at
     * "1". Fields are appended to ao_textfields in port order.
     */
    GridPane createAoPane(String name) {

        GridPane itemsGP = new GridPane();

        ao_tooltips = new ArrayList<Tooltip>();

        for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogOutput).getIo().size(); i++) {
            Label lab = new Label(String.valueOf(i + 1));

            Tooltip tt = new Tooltip();
            TextField tf = new TextField("1");
            tf.setTooltip(tt);

            lab.setTooltip(tt);

            ao_tooltips.add(tt);

            ao_textfields.add(tf);

            OfflineDocument._deviceCheck(lab);

            GridPane.setHalignment(tf, HPos.CENTER);
            lab.setAlignment(Pos.CENTER);

            itemsGP.add(lab, i, 0);
            itemsGP.add(tf, i, 1);

            ao_tooltips.get(i).setText(dev.getIoPorts().get(IoType.AnalogOutput).getIo().get(i).getDescription_HW_SW());
        }

        itemsGP.setHgap(gap);
        itemsGP.setVgap(gap);

        t_skipAO.setText("Skip " + name);

        OfflineDocument._checkDevice(itemsGP);

        return itemsGP;
    }

    /**
     * Builds one column per garage-door port, with a number label above a combo box that lists
     * every GarrageDoorStates value and starts at STOP. Combos are appended to gd_combos in port
     * order.
     */
    GridPane createGdPane(String name) {

        GridPane itemsGP = new GridPane();

        gd_tooltips = new ArrayList<Tooltip>();

        for (int i = 0; i < dev.getIoPorts().get(IoType.GarrageDoor).getIo().size(); i++) {
            Label lab = new Label(String.valueOf(i + 1));
            Tooltip tt = new Tooltip();
            ComboBox<GarrageDoorStates> combo = new ComboBox<GarrageDoorStates>();

            combo.getItems().addAll(Arrays.asList(GarrageDoorStates.values()));
            combo.getSelectionModel().select(GarrageDoorStates.STOP);

            combo.setTooltip(tt);

            lab.setTooltip(tt);

            gd_tooltips.add(tt);

            gd_combos.add(combo);

            OfflineDocument._deviceCheck(lab);

            GridPane.setHalignment(combo, HPos.CENTER);
            lab.setAlignment(Pos.CENTER);

            itemsGP.add(lab, i, 0);
            itemsGP.add(combo, i, 1);

            gd_tooltips.get(i).setText(dev.getIoPorts().get(IoType.GarrageDoor).getIo().get(i).getDescription_HW_SW());
        }

        itemsGP.setHgap(gap);
        itemsGP.setVgap(gap);

        t_skipGD.setText("Skip " + name);

        OfflineDocument._checkDevice(itemsGP);

        return itemsGP;
    }

    /**
     * Called by the polling thread with true while the timer is RUNNING and false otherwise, so
     * editing, import and the skip toggles are locked only during a run. Export and the play,
     * pause and stop handlers are not affected here.
     */
    public void disableGUI(boolean disable) {
        btnAdd.setDisable(disable);
        btnDel.setDisable(disable);
        btnDelAll.setDisable(disable);
        btnSet.setDisable(disable);
        btnInsert.setDisable(disable);
        btnImport.setDisable(disable);

        ao_pane.setDisable(disable);
        do_pane.setDisable(disable);
        gd_pane.setDisable(disable);

        total_units.setDisable(disable);

        t_skipAO.setDisable(disable);
        t_skipDO.setDisable(disable);
        t_skipGD.setDisable(disable);
    }

    public TimerWindowController(GridPane parentGP) {
        this.parentGP = parentGP;

        // Starts at 10 until update(Device) binds it to the digital-output grid.
        fontSize = new SimpleIntegerProperty(10);
        left_seconds.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));
        total_seconds.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));
        left_units.styleProperty().bind(Bindings.concat("-fx-font-size: ", fontSize.asString(), ";"));

        timerTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Loads the selected step into the editor. The loops follow the step's own list sizes and
        // write into the widget at the same index. The seconds labels show the string
        // OfflineDocument._deviceCheck returns for the units value and the device's RefreshTime
        // setting.
        timerTable.getSelectionModel().selectedItemProperty().addListener(
                (
                        ObservableValue<? extends TimerModel> obs, TimerModel oldSelection, TimerModel newSelection
                ) -> {
                    if (newSelection != null) {
                        int RefreshTime = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "RefreshTime").toString());

                        ArrayList<String> do_states = newSelection.getDo_states();

                        for (int i = 0; i < do_states.size(); i++) {
                            leds.get(i).setOn(do_states.get(i).equalsIgnoreCase("1"));
                        }

                        ArrayList<String> ao_states = newSelection.getAo_states();

                        for (int i = 0; i < ao_states.size(); i++) {
                            ao_textfields.get(i).setText(ao_states.get(i));
                        }

                        ArrayList<GarrageDoorStates> gd_states = newSelection.getGd_states();

                        for (int i = 0; i < gd_states.size(); i++) {
                            gd_combos.get(i).getSelectionModel().select(gd_states.get(i));
                        }

                        total_units.setText(String.valueOf(newSelection.getTotalTime()));
                        left_units.setText(String.valueOf(newSelection.getTimeLeft()));

                        total_seconds.setText(OfflineDocument._deviceCheck(newSelection.getTotalTime(), RefreshTime));
                        left_seconds.setText(OfflineDocument._deviceCheck(newSelection.getTimeLeft(), RefreshTime));
                    }
                }
        );

        // PropertyValueFactory looks up these names reflectively on TimerModel for each row's cell
        // text.
        do_col.setCellValueFactory(new PropertyValueFactory<TimerModel, String>("Douts"));
        ao_col.setCellValueFactory(new PropertyValueFactory<TimerModel, String>("Aouts"));
        gd_col.setCellValueFactory(new PropertyValueFactory<TimerModel, String>("GDouts"));

        do_pane = new TitledPane();
        do_pane.setCollapsible(false);

        t_skipDO = new ToggleButton();
        t_skipDO.setGraphic(new ImageView(imgSkip));
        // Each change of the toggle is written straight into the device's skip flag, including
        // changes set from code in update(Device).
        t_skipDO.selectedProperty().addListener(
                (observable, oldValue, newValue) -> dev.settSkipDO(newValue)
        );

        OfflineDocument._checkDevice(do_pane);

        ao_pane = new TitledPane();
        ao_pane.setCollapsible(false);

        t_skipAO = new ToggleButton();
        t_skipAO.setGraphic(new ImageView(imgSkip));
        t_skipAO.selectedProperty().addListener(
                (observable, oldValue, newValue) -> dev.settSkipAO(newValue)
        );

        OfflineDocument._checkDevice(ao_pane);

        gd_pane = new TitledPane();
        gd_pane.setCollapsible(false);

        t_skipGD = new ToggleButton();
        t_skipGD.setGraphic(new ImageView(imgSkip));
        t_skipGD.selectedProperty().addListener(
                (observable, oldValue, newValue) -> dev.settSkipGD(newValue)
        );

        OfflineDocument._checkDevice(gd_pane);

        //GUI update thread
        Task<Void> TimerTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                while (true) {
                    if (dev != null) {
                        if (dev.getTimerProgramStates().size() > 0) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    int RefreshTime = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "RefreshTime").toString());
                                    int pos = dev.getTimerCounter();

                                    // While running, the row of the current counter is selected,
                                    // which also fires the selection listener, and the units and
                                    // seconds labels follow that step's time. Any other state,
                                    // including PAUSED and INIT, shows the stop image with the
                                    // state name.
                                    if (dev.getTimerstate() == TimerAndPulsesStates.RUNNING) {
                                        timerTable.getSelectionModel().select(pos);
                                        left_units.setText(String.valueOf(dev.getTimerProgramStates().get(pos).getTimeLeft()));
                                        timerStateImg.setImage(imgPlay);
                                        timerStateLabel.setText(dev.getTimerstate().toString());

                                        if (dev.getTimerProgramStates().size() > 0) {
                                            total_seconds.setText(OfflineDocument._deviceCheck(dev.getTimerProgramStates().get(pos).getTotalTime(), RefreshTime));
                                            left_seconds.setText(OfflineDocument._deviceCheck(dev.getTimerProgramStates().get(pos).getTimeLeft(), RefreshTime));
                                        }
                                    } else {
                                        timerStateImg.setImage(imgStop);
                                        timerStateLabel.setText(dev.getTimerstate().toString());
                                    }

                                    disableGUI(dev.getTimerstate() == TimerAndPulsesStates.RUNNING);
                                }
                            });
                        }
                    }

                    Thread.sleep(25);
                }
            }
        };

        // As a daemon, this endless thread does not keep the JVM alive after the window closes.
        Thread th = new Thread(TimerTask);
        th.setName("TimerWindow Th");
        th.setDaemon(true);
        th.start();

        parentGP.add(wrapperTimerGP, 0, 0);

        OfflineDocument._checkDevice(wrapperTimerGP);
    }

    /**
     * Rebuilds the editor for the given device. Widget lists are reset before the create*Pane
     * calls because those methods append to them. row counts the port groups the device has, and
     * each group's pane and skip toggle take the next row or column.
     */
    public void update(Device dev) {

        this.dev = dev;

        btnRepeat.setSelected(dev.isRepeatProgram());

        // The table gets its own observable list holding the device's steps; edits must still go
        // to both lists.
        list = FXCollections.observableArrayList(dev.timerProgramStates);

        timerTable.setItems(list);

        do_col.setVisible(false);
        ao_col.setVisible(false);
        gd_col.setVisible(false);

        tskipGP.getChildren().clear();

        leds = new ArrayList<Led>();
        ao_textfields = new ArrayList<TextField>();
        gd_combos = new ArrayList<ComboBox<GarrageDoorStates>>();

        timerGP.getChildren().clear();

        int row = 0;

        if (dev.getIoPorts().get(IoType.DigitalOutput).getIo().size() > 0) {
            String DoName = dev.getIoPorts().get(IoType.DigitalOutput).getTabName();

            do_col.setVisible(true);
            do_col.setText(DoName);

            do_pane.setText(DoName);
            timerGP.add(do_pane, 0, row);
            do_pane.setContent(createDoPane(DoName));

            tskipGP.addColumn(row, t_skipDO);

            // The toggle takes the device's stored flag, and its listener writes any change back.
            t_skipDO.selectedProperty().set(dev.istSkipDO());

            row++;

            OfflineDocument._deviceCheck(t_skipDO);
        } else {
            // A missing group counts as skipped, so allOutputsSkipped ignores it.
            t_skipDO.selectedProperty().set(true);
        }

        if (dev.getIoPorts().get(IoType.AnalogOutput).getIo().size() > 0) {
            String AoName = dev.getIoPorts().get(IoType.AnalogOutput).getTabName();
            ao_col.setVisible(true);
            ao_col.setText(AoName);
            ao_pane.setText(AoName);
            timerGP.add(ao_pane, 0, row);
            ao_pane.setContent(createAoPane(AoName));

            tskipGP.addColumn(row, t_skipAO);

            t_skipAO.selectedProperty().set(dev.istSkipAO());

            row++;

            OfflineDocument._deviceCheck(t_skipAO);
        } else {
            t_skipAO.selectedProperty().set(true);
        }

        if (dev.getIoPorts().get(IoType.GarrageDoor).getIo().size() > 0) {
            String GdName = dev.getIoPorts().get(IoType.GarrageDoor).getTabName();
            gd_col.setVisible(true);
            gd_col.setText(GdName);
            gd_pane.setText(GdName);
            timerGP.add(gd_pane, 0, row);
            gd_pane.setContent(createGdPane(GdName));

            tskipGP.addColumn(row, t_skipGD);

            t_skipGD.selectedProperty().set(dev.istSkipGD());

            row++;

            OfflineDocument._deviceCheck(t_skipGD);
        } else {
            t_skipGD.selectedProperty().set(true);
        }

        // With one group or none the skip toggles are removed, since skipping the only group would
        // leave play refusing to run. With two groups the columns split 50/50; with three they
        // split 33.33/33.33/33.34, which adds up to 100.
        if (row <= 1) {
            tskipGP.getChildren().clear();
        } else if (row == 2) {
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(50);

            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(50);

            tskipGP.getColumnConstraints().setAll(col1, col2);
        } else if (row == 3) {
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(33.33);

            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(33.33);

            ColumnConstraints col3 = new ColumnConstraints();
            col3.setPercentWidth(33.34);

            tskipGP.getColumnConstraints().setAll(col1, col2, col3);
        }

        try {
            // Font size is (width + height) / 50 of the digital grid; a 400 by 100 grid gives 10.
            fontSize.bind(items_do_GP.widthProperty().add(items_do_GP.heightProperty()).divide(50));
        } catch (Exception ex) {
            // items_do_GP is not created when the device has no digital outputs
        }
    }
}
