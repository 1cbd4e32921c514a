/*
 * Holds settings-screen state: a list of Tab objects, a list of ConfigurationTabController
 * objects, a list of ParametersGroup lists and the name of a selected tab. The three lists start
 * empty. The getters hand back these same list objects, so additions made by callers change the
 * model directly, while the setters swap in whole new lists.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Controllers.ConfigurationTabController;
import com.alvotro.drm_30.Parameter.ParametersGroup;

import java.util.ArrayList;

import javafx.scene.control.Tab;

public class DeviceSettingsModel {
    //==========================================================
    //=========================================================
    //Field
    ArrayList<Tab>  sConfTabs = new ArrayList<>();
    ArrayList<ConfigurationTabController> sConfControllers = new ArrayList<>();
    /**
     * Each inner list is one set of ParametersGroup entries; nothing here ties its positions to
     * those of the tab or controller lists.
     */
    ArrayList<ArrayList<ParametersGroup>> sPanelSettings = new ArrayList<>();
    /**
     * This stays null until setsSelectedTab is called.
     */
    String sSelectedTab;

    //---------------------------------------------------------
    //Properties


    public String getsSelectedTab() {
        return sSelectedTab;
    }

    public void setsSelectedTab(String sSelectedTab) {
        this.sSelectedTab = sSelectedTab;
    }

    public ArrayList<ArrayList<ParametersGroup>> getsPanelSettings() {
        return sPanelSettings;
    }

    public void setsPanelSettings(ArrayList<ArrayList<ParametersGroup>> sPanelSettings) {
        this.sPanelSettings = sPanelSettings;
    }

    public ArrayList<Tab> getsConfTabs() {
        return sConfTabs;
    }

    public void setsConfTabs(ArrayList<Tab> sConfTabs) {
        this.sConfTabs = sConfTabs;
    }

    public ArrayList<ConfigurationTabController> getsConfControllers() {
        return sConfControllers;
    }

    public void setsConfControllers(ArrayList<ConfigurationTabController> sConfControllers) {
        this.sConfControllers = sConfControllers;
    }
}
