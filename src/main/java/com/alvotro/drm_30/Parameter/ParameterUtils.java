/*
 * Keeps JavaFX settings forms in step with lists of Parameter objects, and answers questions about
 * those lists. Each parameter fills three grid cells in a row, and its input node is the middle
 * one. Grouped forms have an Accordion as child 0 of the outer grid, with one TitledPane per
 * group. Each pane holds a ScrollPane wrapping a GridPane. Groups are ordered by first appearance,
 * and a null group counts as "General Settings". buildAccordion must create that layout before the
 * update, refresh, apply and enable routines, which find nodes by the same index math.
 */
package com.alvotro.drm_30.Parameter;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.ParameterType;
import com.alvotro.drm_30.InputOutput.ioGroup;
import com.alvotro.drm_30.Models.AlvotroAlert;
import com.alvotro.drm_30.Models.ImportExportParameterGroupModel;
import com.alvotro.drm_30.Security7.OfflineDocument;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

public class ParameterUtils {
    /**
     * Group name used wherever a parameter's group is null, so those parameters share one pane.
     */
    static final String unnamedGroup = "General Settings";

    /**
     * Walks the grid's children in order and gives each child marked with property "1" the next
     * parameter's value. The parameter index advances only for children that show a value, so the
     * marked children must match the list order. A TableView is only refreshed and takes no
     * parameter. An exception inside one child's own try block is swallowed and the walk goes on.
     * An exception outside those blocks ends the walk silently.
     */
    public static void updateGridFromParams(ArrayList<Parameter> params, GridPane gp) {
        try {
            int param_pos = 0;
            for (int i = 0; i < gp.getChildren().size(); i++) {
                Node child = gp.getChildren().get(i);
                if (child.getProperties().get("1") != null) {
                    // A Label is not any of the types below, so after this it drops through the
                    // else-if chain untouched.
                    if (child instanceof Label) {
                        Label lab = (Label) child;
                        lab.setText(params.get(param_pos++).getValue().toString());
                    }
                    if (child instanceof TableView) {
                        TableView mytable = (TableView) child;
                        mytable.refresh();
                    } else if (child instanceof TextField) {
                        try {
                            TextField mytf = (TextField) child;
                            mytf.setText(params.get(param_pos++).getValue().toString());
                        } catch (Exception e) {

                        }
                    } else if (child instanceof ComboBox) {
                        // Selects the first item whose available value equals the current value,
                        // ignoring case, and falls back to index 0 when none match. For example,
                        // available values Off and On with value "on" select index 1. param_pos
                        // advances only after the selection.
                        try {
                            ComboBox comboBox = (ComboBox) child;
                            int pos = 0;
                            for (int j = 0; j < comboBox.getItems().size(); j++) {
                                if (params.get(param_pos).getAvailableValues()[j].toString().equalsIgnoreCase(params.get(param_pos).valueProperty().get())) {
                                    pos = j;
                                    break;
                                }
                            }
                            comboBox.getSelectionModel().select(pos);
                            param_pos++;
                        } catch (Exception e) {

                        }
                    } else if (child instanceof CheckBox) {
                        // Only "1" or "true" in any case selects the box. "TRUE" selects it, while
                        // "0" or "yes" clears it.
                        try {
                            CheckBox cb = (CheckBox) child;
                            String val = params.get(param_pos++).getValue().toString();
                            if (val.equalsIgnoreCase("1") || val.toLowerCase().equalsIgnoreCase("true")) {
                                cb.setSelected(true);
                            } else {
                                cb.setSelected(false);
                            }
                        } catch (Exception e) {

                        }
                    } else if (child instanceof GridPane) {
                        try {
                            GridPane childGP = (GridPane) child;
                            // Property "2" on a nested grid names its kind: a BitMask grid holds
                            // one CheckBox per bit, and a Password grid holds its TextField at
                            // child 0.
                            if (childGP.getProperties().get("2").toString().equalsIgnoreCase("BitMask")) {
                                for (int k = 0; k < params.get(param_pos).getBitsCount(); k++) {
                                    CheckBox cb = (CheckBox) childGP.getChildren().get(k);
                                    // Box k is selected when _checkDevice returns 1 for the
                                    // integer-parsed value and k. A value that does not parse
                                    // throws, and the catch below skips this grid.
                                    if (OfflineDocument._checkDevice(Integer.parseInt(params.get(param_pos).getValue().toString()), k) == 1) {
                                        cb.setSelected(true);
                                    } else {
                                        cb.setSelected(false);
                                    }
                                }
                                param_pos++;
                            } else if (childGP.getProperties().get("2").toString().equalsIgnoreCase("Password")) {
                                try {
                                    TextField mytf = (TextField) childGP.getChildren().get(0);
                                    mytf.setText(params.get(param_pos++).getValue().toString());
                                } catch (Exception e) {

                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Enables or disables all three cells of every parameter whose tag matches, ignoring case, not
     * just the first match. For example, a match at i = 2 toggles children 6, 7 and 8. This only
     * fits a flat grid laid out by rebuildSettingsGrid.
     */
    public static void setConnectionEnabled(GridPane connGP, ArrayList<Parameter> connSettings, String TAG, boolean enable) {
        for (int i = 0; i < connSettings.size(); i++) {
            if (connSettings.get(i).getTag() != null && connSettings.get(i).getTag().equalsIgnoreCase(TAG)) {
                Node middleNode = connGP.getChildren().get(3 * i + 1);
                middleNode.setDisable(!enable);
                Node firstNode = connGP.getChildren().get(3 * i);
                firstNode.setDisable(!enable);
                Node lastNode = connGP.getChildren().get(3 * i + 2);
                lastNode.setDisable(!enable);
            }
        }
    }

    /**
     * Returns the value of the first parameter whose tag matches, ignoring case. It returns null
     * both when no tag matches and when the match holds a null value.
     */
    public static Object findValue(ArrayList<Parameter> params, String TAG) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getTag() != null && params.get(i).getTag().equalsIgnoreCase(TAG)) {
                return params.get(i).getValue();
            }
        }
        return null;
    }

    /**
     * Pushes each tagged parameter's value into its input node inside the accordion panes. For
     * groups A, null, A the groups are [A, General Settings], and the third parameter is the
     * second member of A, so it uses child 3*1+1 = 4 of pane 0's grid.
     */
    public static void updateGroupNodes(GridPane connGP, ArrayList<Parameter> connSettings) {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        for (int i = 0; i < connSettings.size(); i++) {
            String group = connSettings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        for (int i = 0; i < groups.size(); i++) {
            int count = 0;
            for (int j = 0; j < connSettings.size(); j++) {
                String group = connSettings.get(j).getGroup();
                if (group == null) {
                    group = unnamedGroup;
                }

                TitledPane tp = acc.getPanes().get(i);
                ScrollPane sp = (ScrollPane) tp.getContent();
                GridPane gp = (GridPane) sp.getContent();

                // count rises for untagged parameters too, because they still take three cells in
                // their pane.
                if (group.equalsIgnoreCase(groups.get(i))) {
                    Node node = gp.getChildren().get(3 * (count++) + 1);
                    if (connSettings.get(j).getTag() != null) connSettings.get(j).populateNode(node);
                }
            }
        }
    }

    /**
     * Same group and index walk as updateGroupNodes, but calls refreshNode in place of
     * populateNode.
     */
    public static void refreshGroupNodes(GridPane connGP, ArrayList<Parameter> connSettings) {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        for (int i = 0; i < connSettings.size(); i++) {
            String group = connSettings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        for (int i = 0; i < groups.size(); i++) {
            int count = 0;
            for (int j = 0; j < connSettings.size(); j++) {
                String group = connSettings.get(j).getGroup();
                if (group == null) {
                    group = unnamedGroup;
                }

                TitledPane tp = acc.getPanes().get(i);
                ScrollPane sp = (ScrollPane) tp.getContent();
                GridPane gp = (GridPane) sp.getContent();

                if (group.equalsIgnoreCase(groups.get(i))) {
                    Node node = gp.getChildren().get(3 * (count++) + 1);
                    if (connSettings.get(j).getTag() != null) connSettings.get(j).refreshNode(node);
                }
            }
        }
    }

    /**
     * Lays out every parameter in one flat grid, with row index equal to list position.
     * applyParameters and setConnectionEnabled rely on that 3*i index math.
     */
    public static void rebuildSettingsGrid(GridPane connGP, ArrayList<Parameter> settings) {
        connGP.getChildren().clear();
        for (int i = 0; i < settings.size(); i++) {
            settings.get(i).addToGrid(connGP, i);
        }
        connGP.setHgap(5);
        connGP.setVgap(5);
    }

    /**
     * Creates the group panes only when the accordion is empty. Otherwise it reuses the existing
     * panes by position, so the group order must be unchanged since they were built.
     */
    public static void buildAccordion(GridPane connGP, ArrayList<Parameter> settings) {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        boolean add = acc.getPanes().isEmpty();

        for (int i = 0; i < settings.size(); i++) {
            String group = settings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (!groups.contains(group)) {
                if (add) {
                    GridPane gp = new GridPane();
                    gp.setHgap(5);
                    gp.setVgap(5);
                    gp.setPadding(new Insets(5));
                    ScrollPane sp = new ScrollPane(gp);
                    TitledPane pane = new TitledPane(group, sp);
                    acc.getPanes().add(pane);
                    // i is 0 only for the first setting, and that setting always opens a new
                    // group, so the first pane starts expanded.
                    if (i == 0) {
                        acc.setExpandedPane(pane);
                    }
                }
                groups.add(group);
            }

        }

        for (int i = 0; i < groups.size(); i++) {
            TitledPane tp = acc.getPanes().get(i);
            ScrollPane sp = (ScrollPane) tp.getContent();
            GridPane gp = (GridPane) sp.getContent();
            // Clearing first lets a rebuild replace old rows without stacking duplicates. Rows are
            // numbered within each group, matching the 3*count+1 lookups elsewhere.
            gp.getChildren().clear();
            int count = 0;
            for (int j = 0; j < settings.size(); j++) {
                String group = settings.get(j).getGroup();
                if (group == null) {
                    group = unnamedGroup;
                }
                if (group.equalsIgnoreCase(groups.get(i))) {
                    settings.get(j).addToGrid(gp, (count++));
                }
            }
        }
    }

    /**
     * Reads the user's input back into the parameters of a flat grid. An exception from readNode
     * propagates, and the parameters before it have already taken their new values.
     */
    public static void applyParameters(GridPane connGP, ArrayList<Parameter> connSettings) throws Exception {
        for (int i = 0; i < connSettings.size(); i++) {
            // each parameter takes three grid cells; the second one is its input node
            Node node = connGP.getChildren().get(3 * i + 1);
            connSettings.get(i).readNode(node);
        }
    }

    /**
     * Grouped counterpart of applyParameters. It skips untagged parameters but still counts their
     * slots, and it stops at the first readNode exception.
     */
    public static void applyGroupParameters(GridPane connGP, ArrayList<Parameter> connSettings) throws Exception {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        for (int i = 0; i < connSettings.size(); i++) {
            String group = connSettings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        for (int i = 0; i < groups.size(); i++) {
            int count = 0;
            for (int j = 0; j < connSettings.size(); j++) {
                String group = connSettings.get(j).getGroup();
                if (group == null) {
                    group = unnamedGroup;
                }

                TitledPane tp = acc.getPanes().get(i);
                ScrollPane sp = (ScrollPane) tp.getContent();
                GridPane gp = (GridPane) sp.getContent();

                if (group.equalsIgnoreCase(groups.get(i))) {
                    Node node = gp.getChildren().get(3 * (count++) + 1);
                    if (connSettings.get(j).getTag() != null) connSettings.get(j).readNode(node);
                }
            }
        }
    }

    /**
     * Reads only the member at position number within each group, for every group that has that
     * many members. For example, number = 1 reads the second member of each group with two or
     * more. Unlike applyGroupParameters, it does not skip untagged parameters.
     */
    public static void applyGroupParameterAt(GridPane connGP, ArrayList<Parameter> connSettings, int number) throws Exception {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        for (int i = 0; i < connSettings.size(); i++) {
            String group = connSettings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        for (int i = 0; i < groups.size(); i++) {
            TitledPane tp = acc.getPanes().get(i);
            ScrollPane sp = (ScrollPane) tp.getContent();
            GridPane gp = (GridPane) sp.getContent();
            int count = 0;
            for (int j = 0; j < connSettings.size(); j++) {
                String group = connSettings.get(j).getGroup();
                if (group == null) {
                    group = unnamedGroup;
                }
                if (group.equalsIgnoreCase(groups.get(i))) {
                    if (number == count) {
                        Node node = gp.getChildren().get(3 * number + 1);
                        connSettings.get(j).readNode(node);
                    }
                    count += 1;
                }
            }
        }
    }

    /**
     * Finds the pane to toggle by the group's position in first-appearance order. A null group
     * argument is read as "General Settings". indexOf compares case-sensitively, and a name that
     * is absent gives -1, so the get call throws.
     */
    public static void setGroupEnabled(GridPane connGP, ArrayList<Parameter> connSettings, String group, boolean enable) {
        Accordion acc = (Accordion) connGP.getChildren().get(0);

        ArrayList<String> groups = new ArrayList<>();
        for (int i = 0; i < connSettings.size(); i++) {
            String paramGroup = connSettings.get(i).getGroup();
            if (group == null) {
                group = unnamedGroup;
            }
            if (paramGroup == null) {
                paramGroup = unnamedGroup;
            }
            if (!groups.contains(paramGroup)) {
                groups.add(paramGroup);
            }
        }
        acc.getPanes().get(groups.indexOf(group)).setDisable(!enable);
    }

    public static Parameter findParameter(ArrayList<Parameter> connSettings, String TAG) {
        for (int i = 0; i < connSettings.size(); i++) {
            if (connSettings.get(i).getTag() != null && connSettings.get(i).getTag().equalsIgnoreCase(TAG)) {
                return connSettings.get(i);
            }
        }
        return null;
    }

    /**
     * Returns true when any table cell outside column 0 has its read request set. Column 0 of each
     * row is skipped here and in anyTableCanUse.
     */
    public static boolean anyTableHasAlert(ArrayList<Parameter> params) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getType() == ParameterType.param_table) {
                ArrayList<ArrayList<Parameter>> in_params = params.get(i).getTableData();
                for (int k = 0; k < in_params.size(); k++) {
                    for (int l = 1; l < in_params.get(k).size(); l++) {
                        Parameter c_p = in_params.get(k).get(l);
                        if (c_p.isRequestForRead()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan as anyTableHasAlert, but for the write request flag.
     */
    public static boolean anyTableCanUse(ArrayList<Parameter> params) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getType() == ParameterType.param_table) {
                ArrayList<ArrayList<Parameter>> in_params = params.get(i).getTableData();
                for (int k = 0; k < in_params.size(); k++) {
                    for (int l = 1; l < in_params.get(k).size(); l++) {
                        Parameter c_p = in_params.get(k).get(l);
                        if (c_p.isRequestForWrite()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasTableParam(ArrayList<Parameter> params) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getType() == ParameterType.param_table) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins each io's state as text, in list order, with no separator. States 1, 0, 1 give "101",
     * and an empty group gives "".
     */
    public static String ioStatesString(ioGroup group) {
        String res = "";
        for (int i = 0; i < group.getIo().size(); i++) {
            res += group.getIo().get(i).getState() + "";
        }
        return res;
    }

    /**
     * Checks the device's configuration parameters. When read is true it tests the read request
     * flag, otherwise the write flag, and it stops at the first one set.
     */
    public static boolean anyGroupFlag(Device dev, boolean read) {
        for (int i = 0; i < dev.getConfParameters().size(); i++) {
            boolean res;
            if (read) {
                res = dev.getConfParameters().get(i).isRequestForRead();
            } else {
                res = dev.getConfParameters().get(i).isRequestForWrite();
            }
            if (res) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates every plain parameter and every table cell, including column 0. At the first
     * invalid one it shows a blocking error naming its label and message and returns false. The
     * new alert is assigned only to the local copy of messageAlert, so the caller's reference is
     * unchanged. Because showAndWait is used, this must run on the JavaFX application thread.
     */
    public static boolean validateParams(ArrayList<Parameter> params, Alert messageAlert) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getType() == ParameterType.param_table) {
                ArrayList<ArrayList<Parameter>> in_params = params.get(i).getTableData();
                for (int k = 0; k < in_params.size(); k++) {
                    for (int l = 0; l < in_params.get(k).size(); l++) {
                        Parameter c_p = in_params.get(k).get(l);
                        if (!c_p.isValid()) {
                            messageAlert = new AlvotroAlert(Alert.AlertType.ERROR, "", ButtonType.OK);
                            messageAlert.setHeaderText("Error");
                            messageAlert.setTitle("Error");
                            messageAlert.setContentText(c_p.getLabel() + " " + c_p.getErrorMessage() + "!");
                            messageAlert.showAndWait();
                            return false;
                        }
                    }
                }
            } else {
                if (!params.get(i).isValid()) {
                    messageAlert = new AlvotroAlert(Alert.AlertType.ERROR, "", ButtonType.OK);
                    messageAlert.setHeaderText("Error");
                    messageAlert.setTitle("Error");
                    messageAlert.setContentText(params.get(i).getLabel() + " " + params.get(i).getErrorMessage() + "!");
                    messageAlert.showAndWait();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies values by position from obj's group, so both groups must have the same parameters and
     * table shapes. Each value goes through toString, so a null source value throws a
     * NullPointerException, which hasMissingParams would report. The grid is updated afterwards so
     * it shows the imported values.
     */
    public static void importParamValues(ParametersGroup parametersGroup, ImportExportParameterGroupModel obj, GridPane panelGP) {
        for (int i = 0; i < parametersGroup.getParams().size(); i++) {
            if (parametersGroup.getParams().get(i).getType() == ParameterType.param_table) {
                ArrayList<ArrayList<Parameter>> table = parametersGroup.getParams().get(i).getTableData();
                for (int j = 0; j < table.size(); j++) {
                    for (int k = 0; k < table.get(j).size(); k++) {
                        table.get(j).get(k).setValue(obj.getParametersGroup().getParams().get(i).getTableData().get(j).get(k).getValue().toString());
                    }
                }
            } else {
                parametersGroup.getParams().get(i).setValue(obj.getParametersGroup().getParams().get(i).getValue().toString());
            }
        }
        ParameterUtils.updateGridFromParams(parametersGroup.getParams(), panelGP);
    }

    /**
     * Returns true if any parameter or table cell is null or holds a null value.
     */
    public static boolean hasMissingParams(ParametersGroup parametersGroup) {
        for (int i = 0; i < parametersGroup.getParams().size(); i++) {
            if (parametersGroup.getParams().get(i).getType() == ParameterType.param_table) {
                ArrayList<ArrayList<Parameter>> table = parametersGroup.getParams().get(i).getTableData();
                for (int j = 0; j < table.size(); j++) {
                    for (int k = 0; k < table.get(j).size(); k++) {
                        if (table.get(j).get(k) == null || table.get(j).get(k).getValue() == null) {
                            return true;
                        }
                    }
                }
            } else {
                if (parametersGroup.getParams().get(i) == null || parametersGroup.getParams().get(i).getValue() == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
