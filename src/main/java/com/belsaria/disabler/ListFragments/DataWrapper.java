/*
 * Holds an app list and an enterprise device manager together as one Serializable value; the
 * getters hand back the same references the setters stored, and both stay null until set.
 */
package com.belsaria.disabler.ListFragments;

import android.app.enterprise.EnterpriseDeviceManager;

import com.belsaria.disabler.AppModel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries one tab's apps and the enterprise device manager in a fragment's arguments.
 */
public class DataWrapper implements Serializable {
    ArrayList<AppModel> appsList;
    EnterpriseDeviceManager edm;

    public ArrayList<AppModel> getAppsList() {
        return appsList;
    }

    public void setAppsList(ArrayList<AppModel> appsList) {
        this.appsList = appsList;
    }

    public EnterpriseDeviceManager getEdm() {
        return edm;
    }

    public void setEdm(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }
}
