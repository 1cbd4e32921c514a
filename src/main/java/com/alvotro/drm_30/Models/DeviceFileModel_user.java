/*
 * A plain holder for per-user device-file state: a linked DeviceFileModel_sys, a selected device
 * index, a string-to-string map of selected tabs and a version string.
 */
package com.alvotro.drm_30.Models;

import java.util.HashMap;
import java.util.Map;

public class DeviceFileModel_user {
    //==========================================================
    //=========================================================
    //Field
    DeviceFileModel_sys deviceFileModel_sys;
    /**
     * This defaults to 0 when never set, and nothing here checks it against any device list.
     */
    int selectedDevice;
    /**
     * The map starts empty; the getter returns this same map, so caller changes alter the model,
     * and setSelTabs replaces the reference.
     */
    Map<String,String> selTabs = new HashMap<>();
    //---------------------------------------------------------
    //Properties

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public Map<String, String> getSelTabs() {
        return selTabs;
    }

    public void setSelTabs(Map<String, String> selTabs) {
        this.selTabs = selTabs;
    }

    public DeviceFileModel_sys getDeviceFileModel_sys() {
        return deviceFileModel_sys;
    }

    public void setDeviceFileModel_sys(DeviceFileModel_sys deviceFileModel_sys) {
        this.deviceFileModel_sys = deviceFileModel_sys;
    }

    public int getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(int selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    /**
     * Each new instance starts at "3.8" even though the field is declared last, because field
     * initialisers run at construction wherever they appear.
     */
    String ver = "3.8";
}
