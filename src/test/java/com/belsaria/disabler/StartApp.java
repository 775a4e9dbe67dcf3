/*
 * Runs the app's first start as a single Robolectric test that prints its results instead of
 * asserting them. It installs an EnterpriseDeviceManager as the "enterprise_policy" service on the
 * activity's base context, launches MainActivity without admin rights, and prints the screen's
 * texts and the admin request the activity started. It then grants admin rights, pauses and
 * resumes so the activity checks again, runs the main looper, and prints each progress dialog
 * still showing and every toast shown.
 */
package com.belsaria.disabler;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. It does the device's part (the enterprise device
 * service, a user granting device-admin rights) and prints what the app shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext()))
                .setSystemService("enterprise_policy", new EnterpriseDeviceManager(activity));
        controller.setup();
        System.out.println("Screen: " + texts(activity.findViewById(android.R.id.content)));
        // The admin request is the intent the activity started during setup; its extra names the
        // DeviceAdmin component the rights are asked for.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        System.out.println("Asked the system for: " + asked.getAction() + " for "
                + ((ComponentName) asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)).getClassName());

        System.out.println("The user grants device-admin rights.");
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(new ComponentName(activity, DeviceAdmin.class));
        // Pausing then resuming plays the return from the system's admin screen, giving the
        // activity its chance to see the new grant.
        controller.pause().resume();
        // Runs only tasks already posted to the main thread; results that worker threads post
        // later are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing())
                System.out.println("Dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read from its shadow's private "text" field by reflection.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }

    /**
     * Collects the text of every TextView depth-first, each in brackets; Buttons extend TextView,
     * so their labels appear, and other non-group views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return "[" + ((TextView) view).getText() + "] ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
