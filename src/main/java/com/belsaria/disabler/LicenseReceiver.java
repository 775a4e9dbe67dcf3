/*
 * Handles license-status broadcasts from the enterprise device manager. Error code 0 with a
 * registered handler sends message 4 to that handler and stores true under the admin preference
 * key. Any other code except 301 shows two long toasts, the first naming the error found in
 * mapCodes.
 */
package com.belsaria.disabler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.widget.Toast;

public class LicenseReceiver extends BroadcastReceiver {

    /**
     * This is static, so receivers built with the no-argument constructor still use the handler
     * passed to the last LicenseReceiver(Handler) call.
     */
    private static Handler handler;

    private Context mContext;

    private SharedPreferences.Editor adminLicensePrefsEditor;

    private SharedPreferences adminLicensePrefs;

    private static final SparseIntArray mapCodes = new SparseIntArray();

    public LicenseReceiver(){

    }

    public LicenseReceiver(Handler handler) {
       LicenseReceiver.handler = handler;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        populateCodes(mContext);
        adminLicensePrefsEditor = mContext.getSharedPreferences(mContext.getString(R.string.pref_name), Context.MODE_PRIVATE).edit();

        if (intent != null) {
            String action = intent.getAction();

            if (action != null  && action.equals("edm.intent.action.license.status") ) {
                // Defaults to -1 when the extra is missing. That code is not in mapCodes, so the
                // toast falls back to err_unknown.
                int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);

                // Success is acted on only when a handler has been registered.
                if(errorCode == 0 && handler != null){
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    handler.sendMessage(msg);
                    adminLicensePrefsEditor.putBoolean(mContext.getString(R.string.admin_pref_key),true);
                    adminLicensePrefsEditor.commit();
                }else if(errorCode != 301){
                    Toast.makeText(mContext,"Cannot block apps error: "+mContext.getString(mapCodes.get(errorCode, R.string.err_unknown)), Toast.LENGTH_LONG).show();
                    Toast.makeText(mContext,"Internet must be connected for activation", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Rebuilt on every broadcast. Clearing first leaves exactly these eleven codes, and any other
     * code is looked up with err_unknown as the default.
     */
    public static void populateCodes(Context context) {
        mapCodes.clear();
        mapCodes.put(301, R.string.err_internal);
        mapCodes.put(401, R.string.err_internal_server);
        mapCodes.put(201, R.string.err_licence_invalid_license);
        mapCodes.put(204, R.string.err_invalid_package_name);
        mapCodes.put(203, R.string.err_licence_terminated);
        mapCodes.put(501, R.string.err_network_disconnected);
        mapCodes.put(502, R.string.err_network_general);
        mapCodes.put(205, R.string.err_not_current_date);
        mapCodes.put(101, R.string.err_null_params);
        mapCodes.put(102, R.string.err_unknown);
        mapCodes.put(601, R.string.err_user_disagrees_license_agreement);
    }
}
