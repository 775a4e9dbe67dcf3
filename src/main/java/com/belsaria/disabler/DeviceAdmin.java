/*
 * When the app loses device-admin rights, this receiver writes false under the admin preference
 * key in the app's private shared preferences. It uses commit, so the write finishes before the
 * callback returns.
 */
package com.belsaria.disabler;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DeviceAdmin extends DeviceAdminReceiver {
    SharedPreferences.Editor appBlockPrefsEditor;

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context,intent);

        appBlockPrefsEditor = context.getSharedPreferences(context.getString(R.string.pref_name),Context.MODE_PRIVATE).edit();
        appBlockPrefsEditor.putBoolean(context.getString(R.string.admin_pref_key),false);
        appBlockPrefsEditor.commit();
    }


}
