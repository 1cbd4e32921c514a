/*
 * A container for the controls of one event-editing grid: a GridPane, two lists of check boxes, an
 * array of combo boxes, a toggle group and an array of radio buttons. The accessors only store and
 * return references, with no copying or checks.
 */
package com.alvotro.drm_30.Models;

import java.util.ArrayList;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

public class EventModelGUI {
    //==========================================================
    //=========================================================
    //Field
    GridPane gp;
    /**
     * No field here has an initializer, so each getter returns null until its setter has run.
     */
    ArrayList<CheckBox> checks;
    ArrayList<CheckBox> checks2;
    /**
     * The raw ComboBox type means the compiler does not check the item types of these boxes.
     */
    ComboBox[] combos;
    ToggleGroup toggle;
    RadioButton[] rbs;

    public GridPane getGp() {
        return gp;
    }

    public void setGp(GridPane gp) {
        this.gp = gp;
    }

    public ArrayList<CheckBox> getChecks() {
        return checks;
    }

    public void setChecks(ArrayList<CheckBox> checks) {
        this.checks = checks;
    }

    public ArrayList<CheckBox> getChecks2() {
        return checks2;
    }

    public void setChecks2(ArrayList<CheckBox> checks2) {
        this.checks2 = checks2;
    }

    public ComboBox[] getCombos() {
        return combos;
    }

    public void setCombos(ComboBox[] combos) {
        this.combos = combos;
    }

    public ToggleGroup getToggle() {
        return toggle;
    }

    public void setToggle(ToggleGroup toggle) {
        this.toggle = toggle;
    }

    public RadioButton[] getRbs() {
        return rbs;
    }

    public void setRbs(RadioButton[] rbs) {
        this.rbs = rbs;
    }
}
