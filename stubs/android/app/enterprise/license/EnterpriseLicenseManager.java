/*
 * Stand-in for the device maker's enterprise licence service and its licence server. This server
 * accepts no key: every activation is answered, as the real service answers, with the licence
 * status broadcast to the calling app carrying error code 201 (invalid licence).
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private static final int ERROR_INVALID_LICENSE = 201;
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String licenseKey) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.setPackage(context.getPackageName());
        status.putExtra("edm.intent.extra.license.errorcode", ERROR_INVALID_LICENSE);
        context.sendBroadcast(status);
    }
}
