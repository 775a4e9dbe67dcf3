/*
 * Stand-in for the enterprise device service's application policy: it reads and changes a
 * package's enabled state through this device's PackageManager.
 */
package android.app.enterprise;

import android.content.pm.PackageManager;

public class ApplicationPolicy {
    private final PackageManager packageManager;

    ApplicationPolicy(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        int state = packageManager.getApplicationEnabledSetting(packageName);
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public boolean setDisableApplication(String packageName) {
        return setState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public boolean setEnableApplication(String packageName) {
        return setState(packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /** Returns false for a package that is not installed. */
    private boolean setState(String packageName, int state) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        packageManager.setApplicationEnabledSetting(packageName, state, 0);
        return true;
    }
}
