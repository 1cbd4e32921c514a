/*
 * A simple bean holding whether a request is enabled and its RequestType; enabled defaults to
 * false and type to null until their setters run.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Enums.RequestType;

public class Request {
    //==========================================================
    //=========================================================
    //Field
    private boolean enabled;
    private RequestType type;
    //---------------------------------------------------------
    //Properties
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public RequestType getType() {
        return type;
    }

    public void setType(RequestType type) {
        this.type = type;
    }
}
