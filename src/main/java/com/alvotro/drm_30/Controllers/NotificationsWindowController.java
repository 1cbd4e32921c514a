/*
 * Keeps the application-wide notification list and shows it in a sortable, filterable table with a
 * detail pane for the selected entry. SNMP traps reach it through a receiver listener that builds
 * each notification off the FX thread and hands it to the FX thread to add to the shared list. A
 * background task wakes every second and shows a pop-up for each entry not yet marked as notified,
 * depending on per-type settings in MainApp.appSettings. The constructor and config() both create
 * the observable list, wrap it in a FilteredList and then a SortedList, and publish all three
 * through static fields on MainApp that other code reads. Button handlers delete, mark unread,
 * export and import entries, always changing the source list so the filtered and sorted views
 * follow.
 */
package com.alvotro.drm_30.Controllers;

import com.adventnet.snmp.beans.SnmpTrapReceiver;
import com.adventnet.snmp.beans.TrapEvent;
import com.adventnet.snmp.beans.TrapListener;
import com.adventnet.snmp.snmp2.SnmpException;
import com.alvotro.drm_30.Enums.NotificationFilter;
import com.alvotro.drm_30.Enums.NotificationType;
import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.NotificationDeserializer;
import com.alvotro.drm_30.Notifications.AlvotroNotification;
import com.alvotro.drm_30.Notifications.mqttNotification;
import com.alvotro.drm_30.Notifications.trapNotification;
import com.alvotro.drm_30.Parameter.ParameterUtils;
import com.alvotro.drm_30.Security7.OfflineDocument;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

/**
 * Controller for the notifications pane; most of its state lives in static MainApp fields
 * (notifications, filteredNotifications, sortedNotifications, notificationsEnabled,
 * snmpTrapReceiver), so a second setup replaces what the first one published.
 */
public class NotificationsWindowController extends Controller {

    @FXML
    Label notificationFoundResults;
    @FXML
    Label notificationTotalResults;
    @FXML
    TextField notificationFilterTf;
    @FXML
    ToggleButton enableNotifications;
    @FXML
    TableView<AlvotroNotification> notificationsTable;
    @FXML
    TextArea notificationMessage;
    @FXML
    Button notificationDeleteBtn;
    @FXML
    Button notificationMarkAsUnreadBtn;
    @FXML
    ComboBox<NotificationFilter> comboFilter;
    @FXML
    TableColumn<AlvotroNotification, String> notificationsDateCol;
    @FXML
    TableColumn<AlvotroNotification, String> notificationsTypeCol;
    @FXML
    TableColumn<AlvotroNotification, String> notificationsSenderCol;
    @FXML
    TableColumn<AlvotroNotification, String> notificationsTopicCol;
    @FXML
    Label labelTo;
    @FXML
    Label labelTopic;
    @FXML
    Label labelFrom;
    @FXML
    SplitPane sp;
    @FXML
    Button notificationExportAllBtn;
    @FXML
    Button notificationExportBtn;
    @FXML
    Button notificationImportBtn;

    /**
     * The one listener instance registered with the trap receiver; the same object is added and
     * removed by the enable toggle, so removal can find it.
     */
    private TrapListener trapListener;

    /**
     * Builds the whole pane in one pass: list wrappers, row styling, counters, filter, selection
     * detail, columns, trap receiver and the one-second notify task, then switches the enable
     * toggle on.
     */
    public NotificationsWindowController(AnchorPane parent) {

        // The split pane is attached to the caller's container, so this controller's view only
        // appears inside the given AnchorPane.
        parent.getChildren().add(sp);

        MainApp.notificationsEnabled = new SimpleBooleanProperty();

        // Bound, not copied: the flag follows the toggle from here on and cannot be set directly
        // while bound.
        MainApp.notificationsEnabled.bind(enableNotifications.selectedProperty());

        // Replaces any earlier list, so code holding the old MainApp.notifications reference will
        // no longer see additions.
        MainApp.notifications = FXCollections.observableArrayList(new ArrayList<>());

        // Multiple selection is needed because the delete handler removes every selected row at
        // once.
        notificationsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        notificationsTable.setRowFactory(new Callback<TableView<AlvotroNotification>, TableRow<AlvotroNotification>>() {

            @Override
            public TableRow<AlvotroNotification> call(TableView<AlvotroNotification> param) {
                return new TableRow<AlvotroNotification>() {
                    @Override
                    protected void updateItem(AlvotroNotification item, boolean empty) {
                        super.updateItem(item, empty);
                        // Rows are reused as the table scrolls, so the style is reset for read and
                        // empty rows; without the else branches a reused row could keep bold text
                        // from an unread item it showed before.
                        if (item != null) {
                            if (!item.isRead()) {
                                setStyle("-fx-font-weight: bold");
                            } else {
                                setStyle("");
                            }
                        } else {
                            setStyle("");
                        }
                    }

                };
            }
        });

        // Predicate p -> true shows everything until the filter text changes; the filter and sort
        // wrappers are views over the source list and are updated by changing it.
        MainApp.filteredNotifications = new FilteredList(MainApp.notifications, p -> true);
        MainApp.sortedNotifications = new SortedList(MainApp.filteredNotifications);

        // Binding the comparator makes header clicks on the table re-sort the SortedList instead
        // of the table's item list, which keeps selection indexes and exported order in step with
        // what is shown.
        MainApp.sortedNotifications.comparatorProperty().bind(notificationsTable.comparatorProperty());
        notificationsTable.setItems(MainApp.sortedNotifications);

        // All enum values are offered and the first one is preselected, so the filter predicate
        // normally has a field to compare against.
        comboFilter.getItems().addAll(NotificationFilter.values());
        comboFilter.getSelectionModel().select(0);

        // Listens to the filtered view, so the count changes both when items arrive and when the
        // predicate is replaced.
        MainApp.filteredNotifications.addListener(new ListChangeListener<AlvotroNotification>() {
            @Override
            public void onChanged(Change<? extends AlvotroNotification> c) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // With an empty filter the label shows 0 rather than the full size; the
                        // full size is shown by the total counter below.
                        if (notificationFilterTf.getText() != null && !notificationFilterTf.getText().isEmpty()) {
                            notificationFoundResults.setText("Filtered Results: " + String.valueOf(MainApp.filteredNotifications.size()));
                        } else {
                            notificationFoundResults.setText("Filtered Results: 0");
                        }
                    }
                });
            }
        });

        // Counts the source list, so the total ignores the filter; e.g. 12 stored and 3 matching
        // shows Total 12, Filtered 3.
        MainApp.notifications.addListener(new ListChangeListener<AlvotroNotification>() {

            @Override
            public void onChanged(Change<? extends AlvotroNotification> c) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        notificationTotalResults.setText("Total Results: " + String.valueOf(MainApp.notifications.size()));
                    }
                });
            }

        });

        // A new predicate is built only when the text changes; the combo box value is read each
        // time the predicate runs, so changing the combo alone does not re-filter until the text
        // changes again.
        notificationFilterTf.textProperty().addListener((observable, oldValue, newValue) -> {
            MainApp.filteredNotifications.setPredicate(notif -> {
                // An empty or null filter text lets every entry through.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();

                // Matching is a case-insensitive substring test on one field chosen by the combo
                // box; e.g. filter "Ab" with Sender chosen keeps a sender "xaby" because "xaby"
                // contains "ab".
                NotificationFilter type = comboFilter.getValue();
                String value = "";

                // If the combo value is null or none of these seven cases, value stays empty and
                // any non-empty filter text rejects the entry.
                if (type == NotificationFilter.Type) {
                    value = notif.getType().toString().toLowerCase();
                } else if ( type == NotificationFilter.Message) {
                    value = notif.getMessage().toString().toLowerCase();
                } else if ( type == NotificationFilter.Subject) {
                    value = notif.getTopic().toString().toLowerCase();
                } else if ( type == NotificationFilter.Date) {
                    value = notif.getDate().toString().toLowerCase();
                } else if ( type == NotificationFilter.From) {
                    value = notif.getSenderDetailed().toString().toLowerCase();
                } else if ( type == NotificationFilter.Sender) {
                    value = notif.getSender().toString().toLowerCase();
                } else if ( type == NotificationFilter.Receiver) {
                    value = notif.getReceiver().toString().toLowerCase();
                }

                if (value.contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });

        // Selecting a row marks that notification read and fills the detail area from it; with
        // several rows selected this fires for the selected item the model reports.
        notificationsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                newSelection.setRead(true);
                // refresh() makes the row factory run again so the newly read row loses its bold
                // style at once.
                notificationsTable.refresh();
                notificationMessage.setText(newSelection.getMessage());
                labelFrom.setText(newSelection.getSenderDetailed());
                labelTopic.setText(newSelection.getTopic());
                labelTo.setText(newSelection.getReceiver());
                OfflineDocument._WindowAlertscControler();
            }
        });

        // PropertyValueFactory looks up each named property or its getter by reflection on
        // AlvotroNotification, so a renamed getter leaves that column empty without a compile
        // error.
        notificationsDateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        notificationsTypeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
        notificationsSenderCol.setCellValueFactory(new PropertyValueFactory<>("sender"));
        notificationsTopicCol.setCellValueFactory(new PropertyValueFactory<>("topic"));

        // Receiver is stored on MainApp so the enable toggle handler can stop and restart the same
        // instance.
        MainApp.snmpTrapReceiver = new SnmpTrapReceiver();
        MainApp.snmpTrapReceiver.setCommunityAuthEnable(false);

        // Trap callbacks come from the receiver's own thread; the notification is built there and
        // only the list add runs on the FX thread, because the observable list drives the table.
        trapListener = new TrapListener() {
            public void receivedTrap(TrapEvent te) {
                try {
                    // If building a notification from the trap throws, the stack trace is printed
                    // and that trap is dropped; later traps are still handled.
                    AlvotroNotification dn = new trapNotification(te);
                    Platform.runLater(() -> MainApp.notifications.add(dn));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // The port comes from the trapServerPort setting as text; a value that is not an
            // integer throws NumberFormatException, which this catch does not cover.
            MainApp.snmpTrapReceiver.setPortWithExceptionMsg(Integer.parseInt(ParameterUtils.findValue(MainApp.appSettings, "trapServerPort").toString()));
            // When opening the port throws SnmpException the listener is not added and no message
            // is shown, so traps are not received until the toggle is switched off and on again.
            MainApp.snmpTrapReceiver.addTrapListener(trapListener);
        } catch (SnmpException ex) {
        }

        // Endless polling task: every second it posts one scan of the list to the FX thread, where
        // the list and the pop-ups can be touched.
        Task<Void> notificationsThread = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                while (true) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < MainApp.notifications.size(); i++) {

                                // While the app is full screen or the main stage is iconified
                                // nothing is marked, so pending entries stay pending and pop up on
                                // the first scan after the window is back.
                                if (!MainApp.fullScreen) {
                                    if (MainApp.getMainWindowController().getStage().isIconified()) {
                                        //do not show notifications
                                    } else {
                                        // The notify flag is set before the per-type setting is
                                        // checked, so each entry gets at most one chance to pop
                                        // up; one arriving while its setting is false is never
                                        // shown later.
                                        if (!MainApp.notifications.get(i).isNotify()) {
                                            MainApp.notifications.get(i).setNotify(true);

                                            // Only TRAP and MQTT types are handled; any other type
                                            // is marked notified without a pop-up.
                                            if (MainApp.notifications.get(i).getType() == NotificationType.TRAP) {
                                                if (Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "enableSNMPTrapNotifications").toString())) {
                                                    MainApp.notifications.get(i).showNotification();
                                                }
                                            } else if (MainApp.notifications.get(i).getType() == NotificationType.MQTT) {
                                                if (Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "enableMQTT").toString())) {
                                                    MainApp.notifications.get(i).showNotification();
                                                }
                                            }
                                            OfflineDocument._WindowAlertscControler();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    try {
                        // An interrupt only skips the rest of the sleep; the loop keeps running.
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        continue;
                    }
                }
            }
        };

        // The task runs on a plain thread started here, once per constructor call.
        Thread thread = new Thread(notificationsThread);
        thread.start();

        // Setting selection in code does not fire the toggle's action handler, so this only drives
        // the bound notificationsEnabled flag; the receiver was already set up above.
        enableNotifications.selectedProperty().set(true);

    }

    @FXML
    private void notificationDeleteAllBtnAction(ActionEvent event) {
        // Confirmation uses custom Yes/No button types, so the result is checked by ButtonData
        // rather than by comparing with ButtonType.OK.
        Alert errorAlert = new AlvotroAlert(AlertType.CONFIRMATION);
        errorAlert.setTitle("Delete");
        errorAlert.setHeaderText("Do you really want to delete all notifications?");
        errorAlert.setContentText("");
        ButtonType okButton = new ButtonType("Yes", ButtonData.YES);
        ButtonType noButton = new ButtonType("No", ButtonData.NO);
        errorAlert.getButtonTypes().setAll(okButton, noButton);
        errorAlert.showAndWait();

        // Clearing the source list also empties the filtered and sorted views and fires the total
        // counter listener.
        if (errorAlert.getResult().getButtonData() == ButtonData.YES) {
            MainApp.notifications.clear();
            OfflineDocument._WindowAlertscControler();
        }
    }

    @FXML
    private void notificationDeleteBtnAction(ActionEvent event) {
        Alert errorAlert = new AlvotroAlert(AlertType.CONFIRMATION);
        errorAlert.setTitle("Delete");
        errorAlert.setHeaderText("Do you really want to delete selected notification?");
        errorAlert.setContentText("");
        ButtonType okButton = new ButtonType("Yes", ButtonData.YES);
        ButtonType noButton = new ButtonType("No", ButtonData.NO);
        errorAlert.getButtonTypes().setAll(okButton, noButton);
        errorAlert.showAndWait();

        if (errorAlert.getResult().getButtonData() == ButtonData.YES) {
            // The selection list is a live view that changes as items go away, so it is copied
            // first and the selection cleared before removing.
            List items = new ArrayList(notificationsTable.getSelectionModel().getSelectedItems());
            notificationsTable.getSelectionModel().clearSelection();
            // Removal runs on the source list; an object equal to a selected one is removed
            // wherever it sits, whatever the current filter.
            MainApp.notifications.removeAll(items);
            OfflineDocument._WindowAlertscControler();
        }
    }

    @FXML
    private void notificationMarkAsUnreadBtnAction(ActionEvent event) {
        // Uses only the focused selected index, so with several rows selected just one is marked
        // unread.
        int selIndex = notificationsTable.getSelectionModel().getSelectedIndex();
        if (selIndex >= 0) {
            // the index refers to the sorted/filtered table view, not the source list
            notificationsTable.getItems().get(selIndex).setRead(false);
            OfflineDocument._WindowAlertscControler();
        }
    }

    @FXML
    private void enableNotificationsEvent(ActionEvent event) {
        // The handler reads the state after the click: on means open the configured port and
        // attach the listener, off means stop the receiver and detach it.
        if (enableNotifications.isSelected()) {
            try {
                MainApp.snmpTrapReceiver.setPortWithExceptionMsg(Integer.parseInt(ParameterUtils.findValue(MainApp.appSettings, "trapServerPort").toString()));
                MainApp.snmpTrapReceiver.addTrapListener(trapListener);
            } catch (SnmpException ex) {
                // Unlike the constructor, a failed port open here is reported to the user with the
                // port number.
                OfflineDocument.showError("UDP port " + ParameterUtils.findValue(MainApp.appSettings, "trapServerPort").toString() + "can not be opened");
            }
        } else {
            MainApp.snmpTrapReceiver.stop();
            MainApp.snmpTrapReceiver.removeTrapListener(trapListener);
        }
    }
    
    /**
     * Repeats the constructor's setup but starts the polling task first and assumes
     * MainApp.notificationsEnabled already exists, since it binds it without creating it.
     */
    public void config() {
        // This polling task has no full-screen or iconified check, so pop-ups are shown whenever
        // an unnotified entry is found; each call to config() starts one more such thread.
        Task<Void> notificationsThread = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                while (true) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Same once-per-entry rule as the constructor's task: the notify flag
                            // is set before the per-type setting decides whether to show the
                            // pop-up.
                            for (int i = 0; i < MainApp.notifications.size(); i++) {
                                if (!MainApp.notifications.get(i).isNotify()) {
                                    MainApp.notifications.get(i).setNotify(true);

                                    if (MainApp.notifications.get(i).getType() == NotificationType.TRAP) {
                                        if (Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "enableSNMPTrapNotifications").toString())) {
                                            MainApp.notifications.get(i).showNotification();
                                        }
                                    } else if (MainApp.notifications.get(i).getType() == NotificationType.MQTT) {
                                        if (Boolean.parseBoolean(ParameterUtils.findValue(MainApp.appSettings, "enableMQTT").toString())) {
                                            MainApp.notifications.get(i).showNotification();
                                        }
                                    }
                                    OfflineDocument._WindowAlertscControler();
                                }
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        continue;
                    }
                }
            }
        };

        Thread thread = new Thread(notificationsThread);
        thread.start();

        // Fails if notificationsEnabled is still bound elsewhere is not checked; binding again
        // simply replaces the earlier binding to the same toggle.
        MainApp.notificationsEnabled.bind(enableNotifications.selectedProperty());

        // A new empty list replaces the current one, so entries received before this call are no
        // longer shown.
        MainApp.notifications = FXCollections.observableArrayList(new ArrayList<>());

        notificationsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        notificationsTable.setRowFactory(new Callback<TableView<AlvotroNotification>, TableRow<AlvotroNotification>>() {

            @Override
            public TableRow<AlvotroNotification> call(TableView<AlvotroNotification> param) {
                return new TableRow<AlvotroNotification>() {
                    @Override
                    protected void updateItem(AlvotroNotification item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            if (!item.isRead()) {
                                setStyle("-fx-font-weight: bold");
                            } else {
                                setStyle("");
                            }
                        } else {
                            setStyle("");
                        }
                    }

                };
            }
        });

        MainApp.filteredNotifications = new FilteredList(MainApp.notifications, p -> true);
        MainApp.sortedNotifications = new SortedList(MainApp.filteredNotifications);

        MainApp.sortedNotifications.comparatorProperty().bind(notificationsTable.comparatorProperty());
        notificationsTable.setItems(MainApp.sortedNotifications);

        // Values are appended, not replaced, so each call to config() adds another copy of the
        // filter entries to the combo box.
        comboFilter.getItems().addAll(NotificationFilter.values());
        comboFilter.getSelectionModel().select(0);

        MainApp.filteredNotifications.addListener(new ListChangeListener<AlvotroNotification>() {
            @Override
            public void onChanged(Change<? extends AlvotroNotification> c) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (notificationFilterTf.getText() != null && !notificationFilterTf.getText().isEmpty()) {
                            notificationFoundResults.setText("Filtered Results: " + String.valueOf(MainApp.filteredNotifications.size()));
                        } else {
                            notificationFoundResults.setText("Filtered Results: 0");
                        }
                    }
                });
            }
        });

        MainApp.notifications.addListener(new ListChangeListener<AlvotroNotification>() {

            @Override
            public void onChanged(Change<? extends AlvotroNotification> c) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        notificationTotalResults.setText("Total Results: " + String.valueOf(MainApp.notifications.size()));
                    }
                });
            }

        });

        notificationFilterTf.textProperty().addListener((observable, oldValue, newValue) -> {
            MainApp.filteredNotifications.setPredicate(notif -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();

                NotificationFilter type = comboFilter.getValue();
                String value = "";

                if (type == NotificationFilter.Type) {
                    value = notif.getType().toString().toLowerCase();
                } else if ( type == NotificationFilter.Message) {
                    value = notif.getMessage().toString().toLowerCase();
                } else if ( type == NotificationFilter.Subject) {
                    value = notif.getTopic().toString().toLowerCase();
                } else if ( type == NotificationFilter.Date) {
                    value = notif.getDate().toString().toLowerCase();
                } else if ( type == NotificationFilter.From) {
                    value = notif.getSenderDetailed().toString().toLowerCase();
                } else if ( type == NotificationFilter.Sender) {
                    value = notif.getSender().toString().toLowerCase();
                } else if ( type == NotificationFilter.Receiver) {
                    value = notif.getReceiver().toString().toLowerCase();
                }

                if (value.contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });

        notificationsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if (newSelection != null) {
                newSelection.setRead(true);
                notificationsTable.refresh();
                notificationMessage.setText(newSelection.getMessage());
                labelFrom.setText(newSelection.getSenderDetailed());
                labelTopic.setText(newSelection.getTopic());
                labelTo.setText(newSelection.getReceiver());
                OfflineDocument._WindowAlertscControler();
            }
        });

        notificationsDateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        notificationsTypeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
        notificationsSenderCol.setCellValueFactory(new PropertyValueFactory<>("sender"));
        notificationsTopicCol.setCellValueFactory(new PropertyValueFactory<>("topic"));

        MainApp.snmpTrapReceiver = new SnmpTrapReceiver();
        MainApp.snmpTrapReceiver.setCommunityAuthEnable(false);

        // Here the notification is built inside the FX-thread runnable with no catch, so a failure
        // while building it is thrown on the FX thread instead of being printed and skipped.
        trapListener = new TrapListener() {
            public void receivedTrap(TrapEvent te) {
                Platform.runLater(() -> MainApp.notifications.add(new trapNotification(te)));
            }
        };

        // Same port setup as the constructor; an SnmpException is ignored and leaves the listener
        // unregistered.
        try {
            MainApp.snmpTrapReceiver.setPortWithExceptionMsg(Integer.parseInt(ParameterUtils.findValue(MainApp.appSettings, "trapServerPort").toString()));
            MainApp.snmpTrapReceiver.addTrapListener(trapListener);
        } catch (SnmpException ex) {
            
        }
    }

    /**
     * Passes the full source list, regardless of filter or sort order, to
     * OfflineDocument._checkDevice with the list's generic type and the chosen path.
     */
    @FXML
    private void notificationExportEvent(ActionEvent event) {

        // Extension filters are cleared before showing the chooser, so any file name can be
        // picked.
        MainApp.fileChooser.getFc().getExtensionFilters().clear();
        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        // A cancelled dialog returns null, and nothing is written or shown.
        if (file == null) {
            return;
        }

        try {
            // The anonymous TypeToken subclass keeps the generic List<AlvotroNotification> type at
            // runtime; the success alert is shown only if this call returns without throwing.
            OfflineDocument._checkDevice(new TypeToken<List<AlvotroNotification>>() {
            }, MainApp.notifications, file.getAbsolutePath());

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
     * Passes the sorted and filtered view, so only rows currently shown are written, in table
     * order.
     */
    @FXML
    private void notificationExportAllEvent(ActionEvent event) {

        MainApp.fileChooser.getFc().getExtensionFilters().clear();
        File file = MainApp.fileChooser.showSaveDialog(MainApp.getMainWindowController().getStage());

        if (file == null) {
            return;
        }

        try {
            OfflineDocument._checkDevice(new TypeToken<List<AlvotroNotification>>() {
            }, MainApp.sortedNotifications, file.getAbsolutePath());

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
     * Reads a JSON array of notifications and, if accepted, replaces the whole list; any
     * exception, including a null result from an empty file, ends in the error alert and leaves
     * the list unchanged.
     */
    @FXML
    private void notificationImportEvent(ActionEvent event) {

        try {
            
            MainApp.fileChooser.getFc().getExtensionFilters().clear();
            File file = MainApp.fileChooser.showOpenDialog(MainApp.getMainWindowController().getStage());

            if (file == null) {
                return;
            }
            
            // The deserializer reads each object's "type" field and builds the registered subclass
            // for "MQTT" or "TRAP", so entries come back as their concrete notification classes.
            NotificationDeserializer deserializer = new NotificationDeserializer("type");
            deserializer.registerNotificationType("MQTT", mqttNotification.class);
            deserializer.registerNotificationType("TRAP", trapNotification.class);
            // Registering the adapter for the base type makes Gson use it for every element of the
            // List<AlvotroNotification> below.
            Gson gson = new GsonBuilder().registerTypeAdapter(AlvotroNotification.class, deserializer).create();    
            JsonReader reader = new JsonReader(new FileReader(file.getAbsolutePath()));
            
            ArrayList<AlvotroNotification> notif = gson.fromJson(reader, new TypeToken<List<AlvotroNotification>>() {
            }.getType());
            
            // Only the first entry's version is checked, by String.compareTo, which compares
            // character by character: e.g. "2.9" against "3.0" stops at '2' < '3' and the file is
            // refused.
            if (notif.size() > 0 && notif.get(0).getVer().compareTo("3.0") < 0) {
                Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
                errorAlert.setHeaderText("Error loading file");
                errorAlert.setTitle("Error loading file");
                errorAlert.setContentText("File ver is " + notif.get(0).getVer() + ", current min supported ver for files is " + "3.0");  
                errorAlert.showAndWait();
                return;
            }

            // Both calls happen on the FX thread inside the handler, so the table sees the list
            // cleared and refilled with the loaded entries.
            MainApp.notifications.clear();
            MainApp.notifications.setAll(notif);

        } catch (Exception ex) {
            Alert errorAlert = new AlvotroAlert(AlertType.ERROR);
            errorAlert.setHeaderText("Error loading file");
            errorAlert.setTitle("Error loading file");
            errorAlert.setContentText(ex.getMessage());  
            errorAlert.showAndWait();
            return;
        }
        // Reached only when the try block finished without an exception and without the version
        // return.
        Alert errorAlert = new AlvotroAlert(AlertType.INFORMATION);
        errorAlert.setHeaderText("Suceess"); 
        errorAlert.setTitle("Success");
        errorAlert.setContentText("File imported successfully!"); 
        errorAlert.showAndWait();

    }
}
