/*
 * A data record for importing or exporting an IO element's setup: its device type, IO type and
 * ParametersGroup, tagged with a version string.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Enums.DeviceType;
import com.alvotro.drm_30.Enums.IoType;
import com.alvotro.drm_30.Parameter.ParametersGroup;

public class ImportExportIOSkinModel {
    //==========================================================
    //=========================================================
    //Field
    DeviceType devType;
    IoType ioType ;
    ParametersGroup parametersGroup;
    /**
     * Each new instance starts at "3.8", while the other three fields stay null until their
     * setters run.
     */
    String ver = "3.8";

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public DeviceType getDevType() {
        return devType;
    }

    public void setDevType(DeviceType devType) {
        this.devType = devType;
    }

    public IoType getIoType() {
        return ioType;
    }

    public void setIoType(IoType ioType) {
        this.ioType = ioType;
    }

    public ParametersGroup getParametersGroup() {
        return parametersGroup;
    }

    public void setParametersGroup(ParametersGroup parametersGroup) {
        this.parametersGroup = parametersGroup;
    }
}
