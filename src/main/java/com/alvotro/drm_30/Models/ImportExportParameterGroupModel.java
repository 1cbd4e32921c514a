/*
 * A data record for import and export that pairs a ParametersGroup with a DeviceType and a device
 * link string, plus a version string.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Parameter.ParametersGroup;

public class ImportExportParameterGroupModel {
    //==========================================================
    //=========================================================
    //Field
    DeviceType type;
    ParametersGroup parametersGroup;
    /**
     * This stays null until setDeviceLink runs, and no format is checked.
     */
    String deviceLink;
    //---------------------------------------------------------
    //Properties


    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * Although it is declared after its accessors, the field is still "3.8" on every new instance,
     * because initialisers run at construction wherever they appear.
     */
    String ver = "3.8";


    public String getDeviceLink() {
        return deviceLink;
    }

    public void setDeviceLink(String deviceLink) {
        this.deviceLink = deviceLink;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public ParametersGroup getParametersGroup() {
        return parametersGroup;
    }

    public void setParametersGroup(ParametersGroup parametersGroup) {
        this.parametersGroup = parametersGroup;
    }
}
