/*
 * Holds the data for one installed app as the adapter shows it: name, package, icon, description,
 * ApplicationInfo, a type label and two flags. The disabled flag decides how a row or grid cell is
 * drawn. The adapter rewrites it after each enable or disable request, so it holds the result that
 * request reported, not a fresh read of the device. Instances order by name so a list of them can
 * be sorted.
 */
package com.belsaria.disabler;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;

public class AppModel implements Comparable<AppModel>, Serializable {
    String appDescription;
    String appName;
    String packageName;
    Drawable appIcon;
    ApplicationInfo applicationInfo;
    boolean disabled;
    boolean bloatware;
    /**
     * Every model starts labelled "System" until setAppType or setBloatware changes it, and the
     * detail dialog shows this label.
     */
    String appType ="System";
    File apkFile;


    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public boolean isBloatware() {
        return bloatware;
    }

    public void setBloatware(boolean bloatware) {
        // Sets the type label to "Bloatware" as well as storing the flag, and the adapter draws
        // the name in red when the flag is true.
        setAppType("Bloatware");
        this.bloatware = bloatware;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;

    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {

        this.applicationInfo = applicationInfo;
    }

    @Override
    public int compareTo(AppModel another) {
        // Uses String.compareTo, which is case-sensitive and compares UTF-16 code units, so
        // "Zebra" sorts before "apple". Both names must be non-null.
        return this.getAppName().compareTo(another.getAppName());

    }
}
