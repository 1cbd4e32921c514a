package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Enums.IoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceFileModel_sys {
    //==========================================================
    //=========================================================
    //Field
    String version;
    String date;
    String source;
    ArrayList<Device> devices = new ArrayList<>();
    Map<String, Map<IoType, ArrayList<ImportExportIOSkinModel>>> importExportIOSkinModelArray = new HashMap<>();
    //---------------------------------------------------------
    //Properties

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public Map<String, Map<IoType, ArrayList<ImportExportIOSkinModel>>> getImportExportIOSkinModelArray() {
        return importExportIOSkinModelArray;
    }

    public void setImportExportIOSkinModelArray(Map<String, Map<IoType, ArrayList<ImportExportIOSkinModel>>> importExportIOSkinModelArray) {
        this.importExportIOSkinModelArray = importExportIOSkinModelArray;
    }
}
