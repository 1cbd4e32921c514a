/*
 * Holds a named set of parameters together with read and write request flags, and gives the
 * parameter list to callers by reference. copy produces an independent group by serializing the
 * object with Gson and then swapping in per-parameter copies.
 */
package com.alvotro.drm_30.Parameter;

import com.alvotro.drm_30.MainApp;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ParametersGroup{
    String Name;
    /**
     * Per-group request flags. The JSON round trip in copy carries them over to the copy.
     */
    boolean requestForRead, requestForWrite;

    ArrayList<Parameter> params = new ArrayList<>();

    /**
     * The JSON round trip copies the name and flags. Its params are then cleared and refilled with
     * each Parameter's own copy(), so the copy uses Parameter.copy rather than Gson's rebuilt
     * parameters.
     */
    public ParametersGroup copy(){
        Gson gson = MainApp.gsonBuilder.create();
        ParametersGroup res = gson.fromJson(gson.toJson(this, ParametersGroup.class), ParametersGroup.class);
        res.params.clear();
        for(int i=0; i<params.size(); i++){
            res.params.add(params.get(i).copy());
        }
        return res;
    }

    public ParametersGroup(String Name) {
        this.Name = Name;
    }

    public boolean isRequestForRead() {
        return requestForRead;
    }

    public void setRequestForRead(boolean requestForRead) {
        this.requestForRead = requestForRead;
    }

    public boolean isRequestForWrite() {
        return requestForWrite;
    }

    public void setRequestForWrite(boolean requestForWrite) {
        this.requestForWrite = requestForWrite;
    }

    public String getName() {
        return Name;
    }

    public ParametersGroup withName(String Name) {
        this.Name = Name;
        return this;
    }

    public ArrayList<Parameter> getParams() {
        return params;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this group.
     */
    public ParametersGroup withParams(ArrayList<Parameter> params) {
        this.params = params;
        return this;
    }
}
