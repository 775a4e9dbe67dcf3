/*
 * Stand-in for the device maker's enterprise device service ("enterprise_policy"), which only the
 * device has. It serves the application policy over this device's PackageManager.
 */
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {
    private final ApplicationPolicy applicationPolicy;

    public EnterpriseDeviceManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context.getPackageManager());
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }
}
