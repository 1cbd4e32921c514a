/*
 * Drives a logger window that finds CSV log files either in a local directory tree or in an XML
 * listing fetched over HTTP from the device, filters them by the two date pickers, downloads or
 * re-downloads them, and plots their columns on three JFreeChart charts. The constructor builds
 * the temperature, digital and analog charts, their per-channel check boxes and context menus, and
 * wires list selection so that choosing files calls openSelectedFiles. Every network or file
 * action runs as a JavaFX Task through runTask, which shows a cancellable progress dialog bound to
 * the task message and reports success or failure. Connection values such as IP, Port, Password,
 * LoggerFilePath, Retries and ReadTimeout are looked up by key in dev's connection settings at
 * each use, so a changed setting applies to the next action. Parsed data reaches the charts only
 * through Platform.runLater, because the tasks run on their own threads.
 */
package com.alvotro.drm_30.Controllers;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.InputOutput.io;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.opencsv.CSVReader;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LoggerWindowController extends Controller {

    /**
     * Upper bound on how many files openSelectedFiles will parse at once; a larger selection shows
     * an error and opens nothing. Only the local list allows multiple selection, so only it can
     * reach the limit.
     */
    final static int MAX_SEL_FILES = 10;

    /**
     * Chooses where listFiles and openSelectedFiles look: the LoggerFilePath directory on disk, or
     * the device over HTTP.
     */
    enum AccessType {typeLocal, typeRemote}
    /**
     * Orientation of the date/time tick labels on a chart's domain axis, applied by applyTicks.
     */
    enum DateTimeTicks {horizontal, vertical}
    /**
     * auto lets JFreeChart fit both axes to the data; def pins the value axis to channel 0's
     * hardware min and max (see applyRange).
     */
    enum Range {auto, def}

    /**
     * Current range and tick choice, one pair per chart; the context-menu handlers map each IoType
     * to its pair, and the constructor applies the initial values, auto range and vertical ticks.
     */
    Range di_range = Range.auto;
    DateTimeTicks di_ticks = DateTimeTicks.vertical;
    Range ai_range = Range.auto;
    DateTimeTicks ai_ticks = DateTimeTicks.vertical;
    Range ti_range = Range.auto;
    DateTimeTicks ti_ticks = DateTimeTicks.vertical;

    /**
     * Device whose connection settings and IO port descriptions supply every chart title, unit
     * label, range limit and URL used here.
     */
    Device dev;
    JFreeChart chartTI;
    /**
     * A Swing ChartPanel is created for each chart alongside the JavaFX ChartViewer that is placed
     * in the panes; openSelectedFiles calls repaint on these panels after swapping datasets.
     */
    ChartPanel chartPanelTI;
    JFreeChart chartDI;
    ChartPanel chartPanelDI;
    JFreeChart chartAI;
    ChartPanel chartPanelAI;
    /**
     * Paint table indexed by renderer position: openSelectedFiles uses entries 0-15 for the
     * digital series and 0-7 for the analog and temperature series, and derives each tooltip
     * heading color from the same entry.
     */
    public static Color[] seriesColors = {
            new Color(250, 5, 9),
            new Color(0, 17, 255),
            new Color(66, 244, 235),
            new Color(244, 161, 66),
            new Color(244, 66, 220),
            new Color(3, 125, 25),
            new Color(154, 125, 198),
            new Color(78, 250, 15),
            new Color(5, 115, 240),
            new Color(170, 4, 185),
            new Color(217, 195, 254),
            new Color(221, 30, 250),
            new Color(239, 250, 30),
            new Color(254, 185, 247),
            new Color(0, 255, 144),
            new Color(255, 59, 0),
            new Color(250, 5, 9),
            new Color(0, 17, 255),
            new Color(66, 244, 235),
            new Color(244, 161, 66),
            new Color(244, 66, 220),
            new Color(3, 125, 25),
            new Color(154, 125, 198),
            new Color(78, 250, 15),
            new Color(250, 5, 9),
            new Color(0, 17, 255),
            new Color(66, 244, 235),
            new Color(244, 161, 66),
            new Color(244, 66, 220),
            new Color(3, 125, 25),
            new Color(154, 125, 198),
            new Color(78, 250, 15)
    };
    XYStepRenderer DI_renderer;
    /**
     * Backing lists copied into the list views once at construction; later refreshes fill the
     * views directly through getItems().setAll.
     */
    ObservableList<String> localFilesList, remoteFilesList;
    GridPane ti_cb_gp;
    ChartViewer viewerTI;
    ChartViewer viewerAI;
    ChartViewer viewerDI;

    public Tab getAiTab() {
        return aiTab;
    }
    public void setAiTab(Tab aiTab) {
        this.aiTab = aiTab;
    }
    public Tab getDiTab() {
        return diTab;
    }
    public void setDiTab(Tab diTab) {
        this.diTab = diTab;
    }
    public Tab getTiTab() {
        return tiTab;
    }
    public void setTiTab(Tab tiTab) {
        this.tiTab = tiTab;
    }
    /**
     * auto turns on auto-range for both axes. def parses Min_HW and Max_HW of channel 0 of the
     * given IO type as integers and fixes only the value axis, so text that is not an integer,
     * such as a decimal, makes Integer.parseInt throw NumberFormatException. Switching back to
     * auto re-enables fitting for both axes.
     */
    private void applyRange(IoType iotype, XYPlot plot, Range range){
        ValueAxis yAxis = plot.getRangeAxis();
        if (range == Range.auto){
            plot.getDomainAxis().setAutoRange(true);
            plot.getRangeAxis().setAutoRange(true);
        } else{
            int min = Integer.parseInt(dev.getIoPorts().get(iotype).getIo().get(0).getMin_HW());
            int max = Integer.parseInt(dev.getIoPorts().get(iotype).getIo().get(0).getMax_HW());
            yAxis.setRange(min, max);
        }
    }
    /**
     * Flips the date axis tick labels between vertical and horizontal. The cast requires the
     * plot's domain axis to be a DateAxis, which holds for all three charts because both the
     * time-series and the step chart factories create one.
     */
    private void applyTicks(IoType iotype, XYPlot plot, DateTimeTicks ticks){
        DateAxis xAxis = (DateAxis) plot.getDomainAxis();
        if (ticks == DateTimeTicks.horizontal){
            xAxis.setVerticalTickLabels(false);
        }
        else {
            xAxis.setVerticalTickLabels(true);
        }

    }
    /**
     * Appends two submenus to the viewer's context menu: Range (Auto/Default) and Date/time ticks
     * (Horizontal/Vertical). Each pair shares a ToggleGroup so only one radio item can be checked;
     * every handler records the choice in the field matching iotype and applies it to the given
     * plot at once. No item is set selected here, so until the user picks one the menu shows no
     * check mark for the initial state.
     */
    private void addViewerMenus(ChartViewer viewer, IoType iotype, XYPlot plot){
        ValueAxis yAxis = plot.getRangeAxis();
        DateAxis xAxis = (DateAxis) plot.getDomainAxis();

        ToggleGroup tg1 = new ToggleGroup();
        ToggleGroup tg2 = new ToggleGroup();

        Menu ti_mi_range = new Menu("Range");
        RadioMenuItem ti_mi_range_auto = new RadioMenuItem("Auto");
        tg1.getToggles().add(ti_mi_range_auto);
        ti_mi_range_auto.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                // The three ifs map iotype to its own field; an IoType other than these three only
                // reaches applyRange.
                if (iotype == IoType.AnalogInput){
                    ai_range = Range.auto;
                }
                if (iotype == IoType.DigitalInput){
                    di_range = Range.auto;
                }
                if (iotype == IoType.TemperatureInput){
                    ti_range = Range.auto;
                }

                applyRange(iotype, plot, Range.auto);
            }
        });
        RadioMenuItem ti_mi_range_def = new RadioMenuItem("Default");
        tg1.getToggles().add(ti_mi_range_def);
        ti_mi_range_def.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                if (iotype == IoType.AnalogInput){
                    ai_range = Range.def;
                }
                if (iotype == IoType.DigitalInput){
                    di_range = Range.def;
                }
                if (iotype == IoType.TemperatureInput){
                    ti_range = Range.def;
                }
                applyRange(iotype, plot, Range.def);
            }
        });
        ti_mi_range.getItems().add(ti_mi_range_auto);
        ti_mi_range.getItems().add(ti_mi_range_def);
        viewer.getContextMenu().getItems().add(ti_mi_range);

        Menu ti_mi_datetime = new Menu("Date/time ticks");
        RadioMenuItem ti_mi_datetime_h = new RadioMenuItem("Horizontal");
        tg2.getToggles().add(ti_mi_datetime_h);
        ti_mi_datetime_h.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                if (iotype == IoType.AnalogInput){
                    ai_ticks = DateTimeTicks.horizontal;
                }
                if (iotype == IoType.DigitalInput){
                    di_ticks = DateTimeTicks.horizontal;
                }
                if (iotype == IoType.TemperatureInput){
                    ti_ticks = DateTimeTicks.horizontal;
                }
                applyTicks(iotype, plot, DateTimeTicks.horizontal);
            }
        });
        RadioMenuItem ti_mi_datetime_v = new RadioMenuItem("Vertical");
        tg2.getToggles().add(ti_mi_datetime_v);
        ti_mi_datetime_v.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                if (iotype == IoType.AnalogInput){
                    ai_ticks = DateTimeTicks.vertical;
                }
                if (iotype == IoType.DigitalInput){
                    di_ticks = DateTimeTicks.vertical;
                }
                if (iotype == IoType.TemperatureInput){
                    ti_ticks = DateTimeTicks.vertical;
                }
                applyTicks(iotype, plot, DateTimeTicks.vertical);
            }
        });
        ti_mi_datetime.getItems().add(ti_mi_datetime_h);
        ti_mi_datetime.getItems().add(ti_mi_datetime_v);
        viewer.getContextMenu().getItems().add(ti_mi_datetime);
    }

    public LoggerWindowController(Device dev) {
        this.dev = dev;

        // local files list
        localFilesList = FXCollections.observableArrayList(new ArrayList<String>());
        localFilesListView.getItems().setAll(localFilesList);
        // Multiple selection lets several local files be merged into one plot, up to
        // MAX_SEL_FILES.
        localFilesListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Cells show the file name and a tooltip with the file's size on disk, looked up under
        // LoggerFilePath at each cell update.
        localFilesListView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override public ListCell<String> call(ListView<String> param) {
                final Tooltip tooltip = new Tooltip();

                final ListCell<String> cell = new ListCell<String>() {
                    @Override public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            String FilePath = ParameterUtils.findValue(dev.getConnSettings(), "LoggerFilePath").toString();
                            File file = new File(FilePath + System.getProperty ("file.separator") + item);
                            // Size in KB with two decimals: 1536 bytes gives round(1.5 * 100) /
                            // 100 = 1.5. A file that is not found reports 0, because File.length
                            // returns 0 for it.
                            double size = Math.round(file.length() / 1024.0 * 100.0) / 100.0;
                            setText(item);
                            tooltip.setText("size: " + size + "KB");
                            setTooltip(tooltip);
                        } else {
                            setText(null);
                            setTooltip(null);
                        }
                    }
                };

                return cell;
            }
        });

        // remote files list
        remoteFilesList = FXCollections.observableArrayList(new ArrayList<String>());
        remoteFilesListView.getItems().setAll(remoteFilesList);
        // Single selection: each remote selection downloads and parses exactly one file.
        remoteFilesListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // temperature inputs chart
        chartTI = ChartFactory.createTimeSeriesChart(dev.getIoPorts().get(IoType.TemperatureInput).getTabName(), "Date/Time", dev.getIoPorts().get(IoType.TemperatureInput).getIo().get(0).getUnits_HW(), null, true, true, true);
        // Tab titles come from the IO port group, matching the chart title built just above.
        tiTab.setText(dev.getIoPorts().get(IoType.TemperatureInput).getTabName());
        final XYPlot plotTI = (XYPlot) chartTI.getPlot();
        plotTI.getRangeAxis();
        chartPanelTI = new ChartPanel(chartTI);
        // Black background with white range gridlines; the same styling is repeated for the other
        // two charts.
        plotTI.setBackgroundPaint(Color.black);
        plotTI.setRangeGridlinePaint(Color.white);
        DateAxis xAxisTI = (DateAxis) plotTI.getDomainAxis();
        // ChartDateFormat adds day and month only to ticks at midnight, keeping the other tick
        // labels to a time of day.
        xAxisTI.setDateFormatOverride(new ChartDateFormat());
        viewerTI = new ChartViewer(chartTI);
        // The viewer fills cell (0,0); the check-box row goes in row 2 of the same GridPane.
        tiPane.add(viewerTI, 0, 0);
        GridPane.setHgrow(tiPane, Priority.ALWAYS);
        GridPane.setVgrow(tiPane, Priority.ALWAYS);


        // Each chart's check boxes sit in their own GridPane, one column per channel.
        final GridPane ti_cb_gp = new GridPane();
        tiPane.add(ti_cb_gp, 0, 2);
        // One check box per temperature channel, labelled TI1, TI2 and so on; the user data holds
        // the zero-based channel index, which is also the renderer index openSelectedFiles gives
        // that channel's series.
        for (int i = 0; i < dev.getIoPorts().get(IoType.TemperatureInput).getIo().size(); i++){
            final CheckBox cb = new CheckBox("TI" + (i+1));
            cb.setUserData(i);
            cb.setSelected(true);
            cb.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    try {
                        CheckBox cb = (CheckBox) event.getSource();
                        // Shows or hides series 0 of renderer i, the only series each per-channel
                        // dataset holds. For an index that has no renderer yet, such as before any
                        // file is loaded, getRenderer returns null and the resulting exception is
                        // swallowed, so the click has no effect on the chart.
                        plotTI.getRenderer(Integer.parseInt(cb.getUserData().toString())).setSeriesVisible(0, cb.isSelected());
                    } catch (Exception e){
                    }
                }
            });
            ti_cb_gp.add(cb, i, 0);
            OfflineDocument._checkDevice(cb);
        }

        // Initial state from the field defaults: auto range and vertical tick labels.
        applyRange(IoType.TemperatureInput, plotTI, ti_range);
        applyTicks(IoType.TemperatureInput, plotTI, ti_ticks);
        addViewerMenus(viewerTI, IoType.TemperatureInput, plotTI);

        // digital inputs chart
        chartDI = ChartFactory.createXYStepChart(dev.getIoPorts().get(IoType.DigitalInput).getTabName(), "Date/Time", dev.getIoPorts().get(IoType.DigitalInput).getIo().get(0).getUnits_HW(), null, PlotOrientation.VERTICAL, true, true, false);
        // Digital inputs use a step chart, so each level holds until the next sample instead of
        // being joined by sloped lines.
        diTab.setText(dev.getIoPorts().get(IoType.DigitalInput).getTabName());
        final XYPlot plotDI = (XYPlot) chartDI.getPlot();
        plotDI.getRangeAxis();
        chartPanelDI = new ChartPanel(chartDI);
        plotDI.setBackgroundPaint(Color.black);
        plotDI.setRangeGridlinePaint(Color.white);
        DateAxis xAxisDI = (DateAxis) plotDI.getDomainAxis();
        xAxisDI.setDateFormatOverride(new ChartDateFormat());
        viewerDI = new ChartViewer(chartDI);
        // Added without row or column constraints, so GridPane places the viewer at its default
        // cell (0,0).
        diPane.getChildren().add(viewerDI);
        GridPane.setHgrow(diPane, Priority.ALWAYS);
        GridPane.setVgrow(diPane, Priority.ALWAYS);



        final GridPane di_cb_gp = new GridPane();
        diPane.add(di_cb_gp, 0, 2);
        for (int i = 0; i < dev.getIoPorts().get(IoType.DigitalInput).getIo().size(); i++){
            final CheckBox cb = new CheckBox("DI" + (i+1));
            cb.setUserData(i);
            cb.setSelected(true);
            cb.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    try {
                        CheckBox cb = (CheckBox) event.getSource();
                        plotDI.getRenderer(Integer.parseInt(cb.getUserData().toString())).setSeriesVisible(0, cb.isSelected());
                    } catch (Exception e){
                    }
                }
            });
            di_cb_gp.add(cb, i, 0);
            OfflineDocument._checkDevice(cb);
        }

        applyRange(IoType.DigitalInput, plotDI, di_range);
        applyTicks(IoType.DigitalInput, plotDI, di_ticks);
        addViewerMenus(viewerDI, IoType.DigitalInput, plotDI);

        // analog inputs chart
        chartAI = ChartFactory.createTimeSeriesChart(dev.getIoPorts().get(IoType.AnalogInput).getTabName(), "Date/Time", dev.getIoPorts().get(IoType.AnalogInput).getIo().get(0).getUnits_HW(), null, true, true, false);
        aiTab.setText(dev.getIoPorts().get(IoType.AnalogInput).getTabName());
        final XYPlot plotAI = (XYPlot) chartAI.getPlot();
        plotAI.getRangeAxis();
        chartPanelAI = new ChartPanel(chartAI);
        plotAI.setBackgroundPaint(Color.black);
        plotAI.setRangeGridlinePaint(Color.white);
        DateAxis xAxisAI = (DateAxis) plotAI.getDomainAxis();
        xAxisAI.setDateFormatOverride(new ChartDateFormat());
        viewerAI = new ChartViewer(chartAI);


        final GridPane ai_cb_gp = new GridPane();
        aiPane.add(ai_cb_gp, 0, 2);
        // Added after the check-box row; with no constraints it also lands in cell (0,0).
        aiPane.getChildren().add(viewerAI);
        GridPane.setHgrow(aiPane, Priority.ALWAYS);
        GridPane.setVgrow(aiPane, Priority.ALWAYS);
        for (int i = 0; i < dev.getIoPorts().get(IoType.AnalogInput).getIo().size(); i++){
            final CheckBox cb = new CheckBox("AI" + (i+1));
            cb.setUserData(i);
            cb.setSelected(true);
            cb.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    try {
                        CheckBox cb = (CheckBox) event.getSource();
                        plotAI.getRenderer(Integer.parseInt(cb.getUserData().toString())).setSeriesVisible(0, cb.isSelected());
                    } catch (Exception e){
                    }
                }
            });
            ai_cb_gp.add(cb, i, 0);
            OfflineDocument._checkDevice(cb);
        }

        applyRange(IoType.AnalogInput, plotAI, ai_range);
        applyTicks(IoType.AnalogInput, plotAI, ai_ticks);
        addViewerMenus(viewerAI, IoType.AnalogInput, plotAI);


        // Any change of the selected item with an index of at least zero opens the selection;
        // clearing the selection (index -1) does nothing. Each change starts a separate load task.
        remoteFilesListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (remoteFilesListView.getSelectionModel().getSelectedIndex() >= 0){
                    openSelectedFiles(LoggerWindowController.AccessType.typeRemote, remoteFilesListView.getSelectionModel().getSelectedItems());
                }
            }
        });
        // For the local list each change of the selected item re-reads all currently selected
        // files, so extending a selection reparses the earlier files too.
        localFilesListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (localFilesListView.getSelectionModel().getSelectedIndex() >= 0){
                    openSelectedFiles(LoggerWindowController.AccessType.typeLocal, localFilesListView.getSelectionModel().getSelectedItems());
                }
            }
        });

        // A double click reopens the current remote selection even when it did not change, which
        // the selection listener alone would not do.
        remoteFilesListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent click) {
                if (click.getClickCount() == 2) {
                    openSelectedFiles(LoggerWindowController.AccessType.typeRemote, remoteFilesListView.getSelectionModel().getSelectedItems());
                }
            }
        });

        // populate date range
        dateChooserCombo1.setValue(LocalDate.parse(OfflineDocument._checkDevice("yyyy-MM-dd", -1), DateTimeFormatter.ISO_DATE));
        // Both defaults arrive as yyyy-MM-dd strings parsed with ISO_DATE; listFiles later
        // receives the picker values reformatted as MM/dd/yy.
        dateChooserCombo2.setValue(LocalDate.parse(OfflineDocument._checkDevice("yyyy-MM-dd", 0), DateTimeFormatter.ISO_DATE));
    }
    @FXML
    private void refreshLocalDirListAction(ActionEvent event) {
        try {
            // Passing null as the task works here because only the remote branch of listFiles
            // polls the task.
            localFilesListView.getItems().setAll(listFiles(null, AccessType.typeLocal, true, dateChooserCombo1.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")), dateChooserCombo2.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy"))));
            Alert successAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
            successAlert.setHeaderText("Success");
            successAlert.setTitle("Success");
            successAlert.setContentText("There were found " + localFilesListView.getItems().size() + " files!");
            successAlert.showAndWait();
        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error");
            errorAlert.setTitle("Error");
            errorAlert.setContentText(ex.getMessage());
            errorAlert.showAndWait();
        }
    }
    /**
     * Shows a non-modal progress dialog whose text follows the task's message, then starts the
     * task on a new thread. Closing the dialog calls cancel(false), which does not interrupt the
     * thread, so a task stops only where its own code polls isCancelled. The three state handlers
     * run on the FX thread; each hides the progress dialog, and the success and failure handlers
     * may add a result dialog.
     */
    private void runTask(String caption, Task<Void> task){
        // setup progress dialog
        Alert alert = new AlvotroAlert(Alert.AlertType.INFORMATION, "", ButtonType.CANCEL);
        alert.setTitle(caption);
        alert.setHeaderText(caption);
        alert.setOnCloseRequest(new EventHandler<DialogEvent>() {
            @Override
            public void handle(DialogEvent event) {
                task.cancel(false);
            }
        });
        // While bound, the dialog text can change only through the task's updateMessage; setting
        // the content text directly would throw.
        alert.contentTextProperty().bind(task.messageProperty());
        alert.show();

        // success callback
        EventHandler eh_succ = new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                alert.hide();
                // A task that never called updateMessage leaves the message null, and then only
                // the progress dialog closes.
                if (event.getSource().getMessage() != null){
                    Alert successAlert = new AlvotroAlert(Alert.AlertType.INFORMATION);
                    successAlert.setHeaderText("Success");
                    successAlert.setTitle("Success");
                    successAlert.setContentText(event.getSource().getMessage());
                    successAlert.showAndWait();
                }
            }
        };

        // error callback
        EventHandler eh_err = new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                alert.hide();
                // The error dialog shows only getMessage of the thrown exception, which is why the
                // tasks below build messages that name the file or directory before throwing.
                if (event.getSource().getException() != null){
                    Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
                    errorAlert.setHeaderText("Error");
                    errorAlert.setTitle("Error");
                    errorAlert.setContentText(event.getSource().getException().getMessage());
                    errorAlert.showAndWait();
                }
            }
        };

        // cancel callback
        EventHandler eh_cancel = new EventHandler<WorkerStateEvent>() {
            public void handle(WorkerStateEvent event) {
                // A cancelled task closes the dialog silently; no partial result is reported.
                alert.hide();
            }
        };

        // register callbacks and start the task
        task.setOnSucceeded(eh_succ);
        task.setOnCancelled(eh_cancel);
        task.setOnFailed(eh_err);
        // A plain thread per task keeps network and file I/O off the FX thread.
        new Thread(task).start();
    }
    /**
     * Background download of device log files into LoggerFilePath. skipExisting keeps only names
     * with no local file yet; skipDates lists every remote file instead of only those between the
     * picker dates. The four Download actions below pick the four combinations of these flags.
     */
    private class downloadTask extends Task<Void> {
        boolean skipExisting, skipDates;
        public downloadTask(boolean skipExisting, boolean skipDates){
            this.skipExisting = skipExisting;
            this.skipDates = skipDates;
        }
        /**
         * Gives the inner Runnable a reference to this task, since this inside the anonymous class
         * refers to the Runnable.
         */
        public Task getMyTask(){
            return this;
        }
        @Override
        protected Void call() throws Exception {
            String IP = ParameterUtils.findValue(dev.getConnSettings(), "IP").toString();
            String Port = ParameterUtils.findValue(dev.getConnSettings(), "Port").toString();
            String Pass = ParameterUtils.findValue(dev.getConnSettings(), "Password").toString();
            String FilePath = ParameterUtils.findValue(dev.getConnSettings(), "LoggerFilePath").toString();
            int c_t = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "ReadTimeout").toString());
            int r_t = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "ReadTimeout").toString());
            int retries = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "Retries").toString());

            ArrayList<String> res;
            ArrayList<String> res2 = new ArrayList<String>();
            updateMessage("Getting file list...");
            // With skipDates the empty date strings make listFiles' date parsing fail, leaving
            // both bounds empty so every name passes.
            if (skipDates){
                res = listFiles(this, AccessType.typeRemote, false, "", "");
            } else {
                res = listFiles(this, AccessType.typeRemote, false, dateChooserCombo1.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")), dateChooserCombo2.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")));
            }
            // Checked after the listing, which may take several retries, so a cancel during
            // listing stops before any file is written.
            if (isCancelled())
                return null;

            // check files
            for (int i = 0; i < res.size(); i++) {
                // A name that is an existing local directory is never downloaded. With
                // skipExisting an existing file is left untouched, otherwise it is overwritten:
                // for a listing of A.CSV and B.CSV where B.CSV exists locally, skipExisting yields
                // only A.CSV.
                File f = new File(FilePath + System.getProperty ("file.separator") + res.get(i));
                if (!f.isDirectory()) {
                    if (skipExisting) {
                        if (!f.exists())
                            res2.add(res.get(i));
                    } else {
                        res2.add(res.get(i));
                    }
                }
            }
            // download files
            for (int i = 0; i < res2.size(); i++) {
                if (isCancelled())
                    return null;

                // Progress text such as "Downloading file [2 / 5] -> name" is shown in the bound
                // progress dialog.
                updateMessage("Downloading file [" + (i + 1) + " / " + res2.size() + "] -> " + res2.get(i));
                // Each file is fetched by name from the device root, with the password passed as
                // the pw query parameter.
                String path = "http://" + IP + ":" + Port + "/" + res2.get(i) + "?pw=" + Pass;

                // try open stream
                for (int k = 0; k < retries; k++) {
                    // Up to Retries attempts per file; any exception while connecting, reading or
                    // writing starts a new attempt that reopens the URL and recreates the local
                    // file from the start. The last failed attempt throws, failing the task while
                    // files copied earlier stay on disk. With Retries at zero nothing is fetched
                    // and no error is raised.
                    try {
                        BufferedInputStream in = new BufferedInputStream(new URL(path).openStream());
                        FileOutputStream fileOutputStream = new FileOutputStream(FilePath + System.getProperty("file.separator") + res2.get(i));
                        final byte dataBuffer[] = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                            // Cancel is polled between chunks of up to 8192 bytes; both streams
                            // are closed and the partly written file remains on disk.
                            if (isCancelled()) {
                                fileOutputStream.close();
                                in.close();
                                return null;
                            }
                            fileOutputStream.write(dataBuffer, 0, bytesRead);
                        }
                        fileOutputStream.close();
                        in.close();
                        // Leaves the retry loop after a complete copy.
                        break;
                    } catch (Exception e) {
                        updateMessage("Downloading file [" + (i + 1) + " / " + res2.size() + "] -> " + res2.get(i) + " retry " + (k + 1));
                        if (k == retries - 1) throw new Exception("Error downloading file " + res2.get(i) + ": " + e.toString());
                        continue;
                    }
                }
            }
            // Queued to the FX thread before call returns, so it runs ahead of the succeeded
            // handler, whose dialog then shows the message set here. The count is the size of the
            // refreshed local listing under the same date rule, not the number of files just
            // transferred. Any exception inside is ignored.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // refresh file list
                    try {
                        ArrayList<String> res;
                        if (skipDates){
                            res = listFiles(null, AccessType.typeLocal, false, "", "");
                        } else {
                            // getMyTask is passed for a local listing, where listFiles does not
                            // poll the task.
                            res = listFiles(getMyTask(), AccessType.typeLocal, false, dateChooserCombo1.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")), dateChooserCombo2.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")));
                        }
                        localFilesListView.getItems().setAll(res);
                        updateMessage("Download complete, " + res.size() + " files were downloaded!");
                    } catch (Exception ex) {
                    }
                }
            });
            return null;
        }
    }
    @FXML
    private void DownloadNewFilesOnlyWIthInRange(ActionEvent event) {
        // Flags (true, false): only files missing locally, only within the picker dates.
        runTask("Download new files only within range", new downloadTask(true, false));
    }
    @FXML
    private void DownloadAllFilesWIthInRange(ActionEvent event) {
        runTask("Download all files within range", new downloadTask(false, false));
    }
    @FXML
    private void DownloadAllNewFiles(ActionEvent event) {
        // Flags (true, true): every remote file missing locally, with no date filter.
        runTask("Download all new files", new downloadTask(true, true));
    }
    @FXML
    private void DownloadAllFiles(ActionEvent event) {
        runTask("Download all files", new downloadTask(false, true));
    }
    @FXML
    private void updateSelectedFilesOnly(ActionEvent event) {
        // only when at least one local file is selected
        if (localFilesListView.getSelectionModel().getSelectedItems().size() >= 1) {
            // Re-downloads each selected local file from the device, overwriting the local copy;
            // with nothing selected no task is started.
            runTask("Updating", new Task<Void>(){
                @Override
                protected Void call() throws Exception {
                    String FilePath = ParameterUtils.findValue(dev.getConnSettings(), "LoggerFilePath").toString();
                    String IP = ParameterUtils.findValue(dev.getConnSettings(), "IP").toString();
                    String Port = ParameterUtils.findValue(dev.getConnSettings(), "Port").toString();
                    String Pass = ParameterUtils.findValue(dev.getConnSettings(), "Password").toString();
                    // Selected names are read from the list view's selection model inside the
                    // background task.
                    ObservableList list = localFilesListView.getSelectionModel().getSelectedItems();
                    int retries = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "Retries").toString());
                    for (int i = 0; i < list.size(); i++) {
                        updateMessage("Updating file [" + (i + 1) + "/" + list.size() + "]: " + list.get(i));
                        String path = "http://" + IP + ":" + Port + "/" + list.get(i) + "?pw=" + Pass;

                        // try open stream
                        boolean flag = false;
                        // flag records whether some attempt completed the copy. Unlike
                        // downloadTask, failed attempts do not throw inside the loop; the check
                        // after it raises one error naming the file and the device Name setting.
                        for (int k = 0; k < retries; k++) {
                            try {
                                BufferedInputStream in = new BufferedInputStream(new URL(path).openStream());
                                FileOutputStream fileOutputStream = new FileOutputStream(FilePath + System.getProperty("file.separator") + list.get(i));
                                final byte dataBuffer[] = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                                    if (isCancelled()) {
                                        fileOutputStream.close();
                                        in.close();
                                        return null;
                                    }
                                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                                }
                                flag = true;
                                fileOutputStream.close();
                                in.close();
                                break;
                            } catch (Exception e) {
                                updateMessage("Downloading file [" + (i+1) + " / " + list.size() + "] -> " + list.get(i) + " retry " + (k + 1));
                                continue;
                            }
                        }
                        // The success message is set after each file, so the dialog ends on
                        // "File(s) updated!" after the last one. The first file whose attempts all
                        // fail stops the task, and the files after it are not updated.
                        if (flag)
                            updateMessage("File(s) updated!");
                        else
                            throw new Exception("Error updating file: " + list.get(i) + ". The file does not exist in the " + ParameterUtils.findValue(dev.getConnSettings(), "Name") + " storage or the connection was lost.");
                    }
                    return null;
                }
            });
        }
    }
    @FXML
    private void refreshRemoteDirListAction(ActionEvent event) {
        // Fetches the device's file list between the picker dates on a task thread and hands the
        // result to the FX thread for the remote list view.
        runTask("Download files list", new Task<Void> () {
            public Task getTask(){
                return this;
            }
            @Override
            protected Void call() throws Exception {
                updateMessage("Downloading " + ParameterUtils.findValue(dev.getConnSettings(), "Name") + " files list...");
                // getTask lets listFiles and readRemoteFileList poll this task for cancellation.
                final ArrayList<String> res = listFiles(getTask(), AccessType.typeRemote, true, dateChooserCombo1.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")), dateChooserCombo2.getValue().format(DateTimeFormatter.ofPattern("MM/dd/yy")));
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        remoteFilesListView.getItems().setAll(res);
                    }
                });
                // Set after the runLater is queued; the success dialog shows this count.
                updateMessage("Download complete, " + res.size() + " files were found!");
                return null;
            }
        });
    }
    public Pane getLoggerPane() {
        return LoggerPane;
    }
    public void setLoggerPane(AnchorPane LoggerPane) {
        this.LoggerPane = LoggerPane;
    }

    @FXML
    ListView<String> localFilesListView, remoteFilesListView;
    @FXML
    Pane LoggerPane;
    @FXML
    DatePicker dateChooserCombo1, dateChooserCombo2;
    @FXML
    GridPane tiPane, diPane, aiPane;
    @FXML
    Tab aiTab, diTab, tiTab;

    /**
     * Tick label format for the date axes: a tick whose hour and minute are both zero shows day
     * and abbreviated month plus time (d.MMM HH:mm:ss), and every other tick shows only HH:mm:ss.
     * The hour and minute come from the deprecated Date getters, which use the default time zone,
     * as the two SimpleDateFormat patterns do.
     */
    class ChartDateFormat extends DateFormat{
        final SimpleDateFormat hourFmt = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat datFmt = new SimpleDateFormat("d.MMM HH:mm:ss");

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            if (date.getHours() == 0 && date.getMinutes() == 0)
                return datFmt.format(date, toAppendTo, fieldPosition);
            return hourFmt.format(date, toAppendTo, fieldPosition);
        }
        /**
         * Parsing accepts only the HH:mm:ss form.
         */
        @Override
        public Date parse(String source, ParsePosition pos) {
            return hourFmt.parse(source, pos);
        }
    }
    /**
     * Builds the HTML tooltip for a temperature series: the series key in the given color, then
     * the y value as a float followed by °C.
     */
    class TI_xyToolTipGenerator implements XYToolTipGenerator {
        String color;
        public TI_xyToolTipGenerator(String color){
            this.color = color;
        }

        @Override
        public String generateToolTip(XYDataset xyDataset, int series, int item) {
            Number y1 = xyDataset.getY(series, item);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(String.format("<html><p style='color:" + color + ";'>Temperature sensor: %s</p>", xyDataset.getSeriesKey(series)));
            stringBuilder.append("Temperature: " + String.valueOf(y1.floatValue()) + "°C");
            stringBuilder.append("</html>");
            return stringBuilder.toString();
        }
    }
    /**
     * Digital tooltip: a y value whose int part is 1 reads ON (HIGH); any other value, including
     * 0, reads OFF (LOW).
     */
    class DI_xyToolTipGenerator implements XYToolTipGenerator {
        String color;
        public DI_xyToolTipGenerator(String color){
            this.color = color;
        }
        @Override
        public String generateToolTip(XYDataset xyDataset, int series, int item) {
            Number y1 = xyDataset.getY(series, item);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(String.format("<html><p style='color:" + color + ";'>Digital input: %s</p>", xyDataset.getSeriesKey(series)));
            stringBuilder.append("State: " + (y1.intValue()==1?"ON (HIGH)":"OFF (LOW)"));
            stringBuilder.append("</html>");
            return stringBuilder.toString();
        }
    }
    @SuppressWarnings("unchecked")
    XYSeries toXYSeries(TimeSeries t, String name){
        XYSeries res = new XYSeries(name, false, true);
        for (int i = 0; i < t.getItemCount(); i++) {
            res.addOrUpdate(t.getDataItem(i).getPeriod().getEnd().getTime(), t.getDataItem(i).getValue().intValue());
        }
        return res;
    }
    /**
     * Opens the URL with default connection settings and reads it with the platform's default
     * charset.
     */
    InputStreamReader openStream(Task task, String urlString) throws MalformedURLException, IOException {
        URL stockURL = new URL(urlString);
        return new InputStreamReader(stockURL.openStream());
    }
    /**
     * Fetches the device's XML file list and turns it into file names. Lines are joined (readLine
     * drops line ends), the listed tags are removed, a comma is put after each .CSV, and the text
     * is split on commas. Example: <LogFiles>< file>A.CSV< /file>< file>B.CSV< /file></LogFiles>
     * becomes A.CSVB.CSV, then A.CSV,B.CSV, and splits to [A.CSV, B.CSV], split dropping the
     * trailing empty piece. Tag and extension matching is case-sensitive.
     */
    String[] readRemoteFileList(Task<Void> task, String urlString) throws Exception {
        String as = "";
        int retries = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "Retries").toString());
        int c_t = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "ReadTimeout").toString());
        int r_t = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "ReadTimeout").toString());
        // Up to Retries attempts, each with connect and read timeouts from ReadTimeout; the last
        // failure is rethrown. With Retries at zero nothing is read and the result is a single
        // empty string.
        for (int i=0; i < retries; i++){
            try {
                URL newUrl = new URL(urlString);
                OfflineDocument._checkDevice(urlString);
                URLConnection con = newUrl.openConnection();

                con.setConnectTimeout(c_t);
                con.setReadTimeout(r_t);

                // try open stream
                InputStream in = con.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    // task must be non-null because it is polled for each line; a cancel returns
                    // the names gathered so far, parsed the same way.
                    if (task.isCancelled()){
                        in.close();
                        return as.replace("< file>", "").replace("< /file>","").replace("<LogFiles>","").replace("</LogFiles>","").replace(".CSV",".CSV,").replace("\n","").replace("\r","").split(",");
                    }
                    as = as + inputLine;
                    OfflineDocument._checkDevice((Object) inputLine);
                }
                in.close();
                break;
            } catch (Exception e){
                if (i == retries - 1) throw e;
                continue;
            }
        }
        return as.replace("< file>", "").replace("< /file>","").replace("<LogFiles>","").replace("</LogFiles>","").replace(".CSV",".CSV,").replace("\n","").replace("\r","").split(",");
    }

    /**
     * Loads the selected CSV logs from the device or from LoggerFilePath, parses them in a task
     * and replaces the datasets of all three charts. Column 0 of each row is a timestamp; columns
     * 1-16 become digital series, 17-24 analog and 25-32 temperature, each series in its own
     * dataset and renderer.
     */
    void openSelectedFiles(AccessType type, final ObservableList<String> selectedFiles){

        // limit the number of selected files
        if (selectedFiles.size() > MAX_SEL_FILES) {
            Alert errorAlert = new AlvotroAlert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Error");
            errorAlert.setContentText("Too many files selected. The maximum number is: " + MAX_SEL_FILES);
            errorAlert.showAndWait();
            return;
        }

        runTask("Processing file(s)", new Task<Void>(){
            public Task getTask(){
                return this;
            }
            @Override
            protected Void call() throws Exception {
                try {

                    String FilePath = ParameterUtils.findValue(dev.getConnSettings(), "LoggerFilePath").toString();
                    // define input streams for all selected files
                    ArrayList<InputStreamReader> is = new ArrayList<InputStreamReader>();
                    InputStream ii = null;
                    // open the inputStreams
                    if (type == LoggerWindowController.AccessType.typeRemote) {
                        for (int k = 0; k < selectedFiles.size(); k++) {
                            String prefix = "";

                            if (selectedFiles.size() > 1){
                                prefix = "Downloading remote files ";
                            }
                            else {
                                prefix = "Downloading remote file ";
                            }
                            updateMessage(prefix + selectedFiles.get(k));

                            int retries = Integer.parseInt(ParameterUtils.findValue(dev.getConnSettings(), "Retries").toString());
                            // Remote: each file gets up to Retries attempts to open its stream; a
                            // file whose attempts all fail adds no reader and is left out of the
                            // plot without an error. A cancel closes the readers opened so far.
                            for (int i = 0; i < retries; i++){
                                    try {
                                        if (isCancelled()) {
                                            for (int z = 0; z < is.size(); z++)
                                                is.get(z).close();
                                            return null;
                                        }
                                        is.add(openStream(getTask(),
                                                "http://" + ParameterUtils.findValue(dev.getConnSettings(), "IP") + ":" + ParameterUtils.findValue(dev.getConnSettings(), "Port") + "/" + selectedFiles.get(k) + "?pw=" + ParameterUtils.findValue(dev.getConnSettings(), "Password")));
                                        break;
                                    } catch (Exception e){
                                        updateMessage(prefix + selectedFiles.get(k) + " retry " + (i+1));
                                        continue;
                                    }
                                }
                        }
                    } else {
                        for (int k = 0; k < selectedFiles.size(); k++) {
                            if (selectedFiles.size() > 1)
                                updateMessage("Opening local files " + selectedFiles.get(k));
                            else
                                updateMessage("Opening local file " + selectedFiles.get(k));

                            // Local: a missing file throws FileNotFoundException, which the outer
                            // catch reports as "Error opening file(s) - ..." with its message.
                            ii = new FileInputStream(FilePath + System.getProperty ("file.separator") + selectedFiles.get(k));
                            is.add(new InputStreamReader(ii));
                        }
                    }
                    ArrayList<InputStreamReader> in = is;

                    // read the required fields
                    int index[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};

                    // data to show
                    ArrayList<TimeSeries> ts = new ArrayList<TimeSeries>();
                    // Progress is shown per file only when several are open: with 3 files it reads
                    // 0%, 33% and 66%.
                    for (int j = 0; j < in.size(); j++) {
                        // update progress
                        if (in.size() > 1)
                            updateMessage("Progress: " + String.valueOf(j * 100 / in.size()) + "%");

                        // CSVReader splits each line into fields, handling quoted values.
                        BufferedReader in2 = new BufferedReader(in.get(j));
                        CSVReader reader = new CSVReader(in2);
                        String[] nextLine;
                        // the first line holds the series names

                        nextLine = reader.readNext();
                        // The header row supplies series names from columns 1-32; a header with
                        // fewer than 33 columns throws ArrayIndexOutOfBoundsException, reported
                        // through the outer catch. New series are appended for every file, but
                        // rows from all files are written into ts 0-31, so several files merge
                        // into the first file's series, and a second present in two files keeps
                        // the value read last.
                        String name[] = new String[index.length];
                        for (int i = 0; i < index.length; i++) {
                            name[i] = nextLine[index[i]];
                            ts.add(new TimeSeries(name[i]));
                        }
                        while ((nextLine = reader.readNext()) != null) {
                            if (isCancelled()) {
                                for (int h = 0; h < in.size(); h++)
                                    in.get(h).close();
                                return null;
                            }
                            // nextLine[] is an array of values from the line
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            // A timestamp that does not match yyyy/MM/dd HH:mm:ss throws
                            // ParseException outside the inner try and fails the whole load. Rows
                            // are keyed by the second, so two rows in the same second keep the
                            // later values.
                            Date date = simpleDateFormat.parse(nextLine[0]);
                            RegularTimePeriod t = new Second(date);
                            try {
                                for (int i = 0; i < index.length; i++) {
                                    String s = nextLine[index[i]] + " ";
                                }
                                // A missing or non-numeric value stops the row at that column:
                                // earlier columns of the row keep their values, later ones get
                                // none for that second.
                                for (int i = 0; i < index.length; i++)
                                    ts.get(i).addOrUpdate(t, Double.parseDouble(nextLine[index[i]]));
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (type == LoggerWindowController.AccessType.typeLocal) {
                        ii.close();
                    }
                    // Chart updates run on the FX thread after parsing. Temperature takes ts 24-31
                    // as datasets 0-7, digital takes ts 0-15 as datasets 0-15 with step renderers,
                    // and analog takes ts 16-23 as datasets 0-7. Setting a dataset at an index
                    // replaces what an earlier load put there, so the charts show only the latest
                    // selection.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 24; i < 32; i++) {
                                    chartTI.getXYPlot().setDataset(i - 24, new TimeSeriesCollection(ts.get(i)));
                                    // Tooltip color matches the series paint: new Color(250, 5,
                                    // 9).getRGB() is 0xfffa0509, toHexString gives fffa0509, and
                                    // substring(2) drops the alpha byte to leave #fa0509.
                                    chartTI.getXYPlot().setRenderer(i - 24, new StandardXYItemRenderer(StandardXYItemRenderer.LINES, new TI_xyToolTipGenerator("#" + Integer.toHexString(seriesColors[i - 24].getRGB()).substring(2))));
                                    chartTI.getXYPlot().getRenderer(i - 24).setSeriesPaint(0, seriesColors[i - 24]);
                                }
                                for (int i = 0; i < 16; i++) {
                                    chartDI.getXYPlot().setDataset(i, new XYSeriesCollection(toXYSeries(ts.get(i), ts.get(i).getKey().toString())));
                                    chartDI.getXYPlot().setRenderer(i, new XYStepRenderer(new DI_xyToolTipGenerator("#" + Integer.toHexString(seriesColors[i].getRGB()).substring(2)), null));
                                    chartDI.getXYPlot().getRenderer(i).setSeriesPaint(0, seriesColors[i]);
                                }
                                for (int i = 16; i < 24; i++) {
                                    chartAI.getXYPlot().setDataset(i - 16, new TimeSeriesCollection(ts.get(i)));
                                    // Analog series use a renderer built with the default
                                    // constructor, so they get no custom tooltip generator.
                                    chartAI.getXYPlot().setRenderer(i - 16, new StandardXYItemRenderer());
                                    chartAI.getXYPlot().getRenderer(i - 16).setSeriesPaint(0, seriesColors[i - 16]);
                                }
                                chartPanelTI.repaint();
                                chartPanelDI.repaint();
                                chartPanelAI.repaint();
                            } catch (Exception e) {
                            }
                        }
                    });
                    // Queued after the runLater; this message is what the success dialog shows,
                    // even if the chart update above fails and its exception is ignored.
                    updateMessage("File(s) opened successfully!");
                } catch (Exception e){
                    // Every failure in call, from I/O to parsing, is rethrown with the "Error
                    // opening file(s) - " prefix and the original message, which the error dialog
                    // displays.
                    throw new Exception("Error opening file(s) - " + e.getMessage());
                }
                return null;
            }
        });
    }
    /**
     * Depth-first walk that adds every regular file under directoryName to files; subdirectories
     * are entered and other entries skipped. If the path is not a readable directory,
     * File.listFiles returns null and the loop throws NullPointerException, which both callers
     * catch.
     */
    public static void listFilesRecursively(String directoryName, ArrayList<File> files) {
        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();

        for (File file : fList) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                listFilesRecursively(file.getAbsolutePath(), files);
            }
        }
    }

    /**
     * Returns the name that sorts highest, ignoring case, among all files under inDir, starting
     * from 00000000.CSV; if no name sorts above that start value it is returned unchanged, and a
     * failure during the walk returns an empty string.
     */
    public static String getLastFileFromDir(String inDir)
    {
        String tempFile = "00000000.CSV";

        try
        {
            ArrayList<File> myfiles = new ArrayList<File>();
            listFilesRecursively(inDir, myfiles);
            for (int i = 0; i < myfiles.size(); i++)
            {
                if (myfiles.get(i).getName().compareToIgnoreCase(tempFile) > 0)
                    tempFile = myfiles.get(i).getName();
            }
            return tempFile;
        }
        catch (Exception e)
        {
            return "";
        }
    }
    /**
     * Lists file names between two MM/dd/yy dates, either from a recursive walk of LoggerFilePath,
     * which flattens subdirectories to bare names, or from the device's XML list via
     * readRemoteFileList.
     */
    ArrayList<String> listFiles(Task<Void> task, AccessType type, boolean ifMessage, String inDate1, String inDate2) throws Exception{
        String IP = ParameterUtils.findValue(dev.getConnSettings(), "IP").toString();
        String Port = ParameterUtils.findValue(dev.getConnSettings(), "Port").toString();
        String Pass = ParameterUtils.findValue(dev.getConnSettings(), "Password").toString();
        String FilePath = ParameterUtils.findValue(dev.getConnSettings(), "LoggerFilePath").toString();

        ArrayList<String> result = new ArrayList<String>();

        String date1 = "";
        String date2 = "";

        // Bounds are yyMMdd plus a suffix: the first date gets 00.csv and the second ZZ.csv. If
        // the first date fails to parse, as with the empty strings passed for skipDates, both
        // bounds stay empty and every name passes; if only the second fails, just the upper bound
        // is empty and ignored.
        DateFormat originalFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        DateFormat targetFormat = new SimpleDateFormat("yyMMdd");
        try {
            date1 = targetFormat.format(originalFormat.parse(inDate1)) + "00.csv";
            date2 = targetFormat.format(originalFormat.parse(inDate2)) + "ZZ.csv";
        } catch (Exception e) {

        }

        if (type == AccessType.typeLocal) {
            try {
                ArrayList<File> myfiles = new ArrayList<File>();
                listFilesRecursively(FilePath, myfiles);
                for (int i = 0; i < myfiles.size(); i++) {
                    // A name passes when, ignoring case, it is at or above date1 and at or below
                    // date2, an empty bound passing everything. For a day prefix P inside the
                    // range, P12.CSV passes because 12 sorts after 00 and before ZZ; a name for
                    // the day after the upper date has a larger six-digit prefix and is dropped.
                    if (((myfiles.get(i).getName().compareToIgnoreCase(date1) >= 0 || date1.equalsIgnoreCase("") || date1.equalsIgnoreCase(myfiles.get(i).getName())) &&
                            (myfiles.get(i).getName().compareToIgnoreCase(date2) <= 0 || date2.equalsIgnoreCase("") || date2.equalsIgnoreCase(myfiles.get(i).getName())))) {
                        result.add(myfiles.get(i).getName());
                    }
                }
            } catch (Exception e) {
                // Any local failure, including a missing directory, becomes this message naming
                // the directory; the original cause is not carried along.
                throw new Exception("Error loading local files, please check the directory: " + FilePath);
            }

        } else {
            try {
                // The remote listing is log_files.xml on the device, with the password in the pw
                // query parameter as for file downloads.
                String[] res = readRemoteFileList(task, "http://" + IP + ":" + Port + "/log_files.xml?pw=" + Pass);
                for (int i = 0; i < res.length; i++) {
                    if (((res[i].compareToIgnoreCase(date1) >= 0 || date1.equalsIgnoreCase("") || date1.equalsIgnoreCase(res[i])) &&
                            (res[i].compareToIgnoreCase(date2) <= 0 || date2.equalsIgnoreCase("") || date2.equalsIgnoreCase(res[i])))) {
                        result.add(res[i]);
                    }
                }
            } catch (Exception ex) {
                // Wraps the cause's toString, so the error dialog shows the exception class along
                // with its message.
                throw new Exception("Error loading remote files: " + ex.toString());
            }
        }
        return result;
    }
}
