/*
 * Holds per-device UI state: monitoring panes and monitoring tabs keyed by IoType, a list of
 * configuration tabs, a list of configuration tab controllers, the name of the selected tab, and
 * an init flag. Every collection starts empty, and each setter replaces the whole collection with
 * the caller's instance rather than copying it.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Controllers.ConfigurationTabController;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Security3.IoGroupPane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Tab;

public class deviceData {
	public String getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(String selectedTab2) {
		this.selectedTab = selectedTab2;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init2) {
		this.init = init2;
	}

	/**
	 * One pane per IoType; putting the same type again replaces the earlier pane.
	 */
	private Map<IoType, IoGroupPane> monPanelsMap = new HashMap<IoType, IoGroupPane>();
	private Map<IoType, com.alvotro.drm_30.Security5.MonitoringTab> monTabsMap = new HashMap<IoType, com.alvotro.drm_30.Security5.MonitoringTab>();
	private ArrayList<Tab> confTabs = new ArrayList<Tab>();
	private ArrayList<ConfigurationTabController> confControllers = new ArrayList<ConfigurationTabController>();
	/**
	 * Starts as an empty string rather than null.
	 */
	private String selectedTab="";
	/**
	 * Defaults to false until setInit is called.
	 */
	private boolean init;
	
	public ArrayList<Tab> getConfTabs() {
		return confTabs;
	}

	public void setConfTabs(ArrayList<Tab> confTabsMap2) {
		this.confTabs = confTabsMap2;
	}

	public ArrayList<ConfigurationTabController> getConfControllers() {
		return confControllers;
	}

	public void setConfControllers(ArrayList<ConfigurationTabController> confControllersMap2) {
		this.confControllers = confControllersMap2;
	}

	public Map<IoType, com.alvotro.drm_30.Security5.MonitoringTab> getMonTabsMap() {
		return monTabsMap;
	}

	public void setMonTabsMap(Map<IoType, com.alvotro.drm_30.Security5.MonitoringTab> monTabsMap2) {
		this.monTabsMap = monTabsMap2;
	}

	public Map<IoType, IoGroupPane> getMonPanelsMap() {
		return monPanelsMap;
	}

	public void setMonPanelsMap(Map<IoType, IoGroupPane> monPanelsMap2) {
		this.monPanelsMap = monPanelsMap2;
	}

	

}
