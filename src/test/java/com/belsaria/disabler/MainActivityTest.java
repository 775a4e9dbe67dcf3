/*
 * Drives MainActivity end to end under Robolectric. setUp seeds the package manager with seven
 * packages, each with a system flag and one of two signatures, plus a fixed memory report. launch
 * then installs an EnterpriseDeviceManager as the "enterprise_policy" service, optionally grants
 * device-admin rights, and presets the licence flag before running the activity's lifecycle. Tests
 * observe the app through started intents, toasts, dialogs, preferences and each package's enabled
 * state. Work the app runs on other threads is awaited by polling until no dialog is showing,
 * advancing the main looper between polls.
 */
package com.belsaria.disabler;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.Signature;
import android.database.DataSetObserver;
import android.os.Debug;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it joins itself: MainActivity launched as the launcher would, with the device's part
 * (the stand-in "enterprise_policy" service, admin rights, installed packages, memory) done here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PLATFORM is the signature of the "android" package. In listsTheAppsInFourTabs a
     * system-flagged package signed with OTHER (com.example.vendor) is still typed "Non System",
     * so matching the platform signature, not the system flag alone, makes an app "System".
     */
    private static final Signature PLATFORM = new Signature("0a0b0c");
    private static final Signature OTHER = new Signature("0d0e0f");
    /**
     * These match the action and extra key of the licence status broadcast, so licenseBroadcast
     * can hand the app's receiver any error code, or none.
     */
    private static final String LICENSE_ACTION = "edm.intent.action.license.status";
    private static final String LICENSE_CODE = "edm.intent.extra.license.errorcode";

    private Context context;
    private PackageManager pm;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pm = context.getPackageManager();
        // The "android" package and Settings are installed but missing from appsList in
        // listsTheAppsInFourTabs, so the app leaves both out of every list.
        install("android", "Android System", ApplicationInfo.FLAG_SYSTEM, PLATFORM);
        install("com.example.notes", "notes", 0, OTHER);
        install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, PLATFORM);
        install("com.example.vendor", "Vendor Tool", ApplicationInfo.FLAG_SYSTEM, OTHER);
        install("com.facebook.katana", "Facebook", ApplicationInfo.FLAG_SYSTEM, PLATFORM);
        install("com.att.myWireless", "AT&T", ApplicationInfo.FLAG_SYSTEM, PLATFORM);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, PLATFORM);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536 MB of 3072 MB free; listsTheAppsInFourTabs expects the label "1536 / 3072 MB" and
        // the RAM bar at 1536 * 100 / 3072 = 50.
        memory.availMem = 1536L * 1048576L;
        memory.totalMem = 3072L * 1048576L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Every package gets FLAG_INSTALLED plus the given flags, and the same sizes: 4 MB code, 2 MB
     * data and 1 MB cache, which the details dialog test reads back through formatFileSize.
     */
    private void install(String packageName, String label, int flags, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.codeSize = 4L * 1048576L;
        stats.dataSize = 2L * 1048576L;
        stats.cacheSize = 1048576L;
        shadowOf(pm).addPackage(info, stats);
    }

    /**
     * Order matters: the service goes on the activity's own base context after buildActivity but
     * before setup, and the admin grant and licence flag are set before setup runs the lifecycle,
     * so the activity sees them from its first callback.
     */
    private void launch(boolean admin, boolean licensed) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext()))
                .setSystemService("enterprise_policy", new EnterpriseDeviceManager(activity));
        if (admin) grantAdmin();
        // commit writes the flag synchronously, so it is stored before setup; with licensed false
        // the app goes to activation, and that activation is refused in this environment.
        prefs().edit().putBoolean(context.getString(R.string.admin_pref_key), licensed).commit();
        controller.setup();
        idle();
    }

    private void grantAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, DeviceAdmin.class));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    private boolean licensed() {
        return prefs().getBoolean(context.getString(R.string.admin_pref_key), false);
    }

    private void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every task due by then,
        // including delivered broadcasts and handler messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the app's worker threads finish and their results reach the main thread. */
    private void waitForDialogsToClose() throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, about 10 s of real time, because worker threads
        // run in real time while the main looper moves only when idle is called; the final assert
        // fails the test if a dialog is still up.
        for (int i = 0; i < 200 && showingDialogs() > 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(0, showingDialogs());
    }

    private int showingDialogs() {
        int showing = 0;
        // getShownDialogs keeps every dialog shown during the test, closed ones too, so only those
        // still showing are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) showing++;
        return showing;
    }

    private void launchList() throws InterruptedException {
        launch(true, true);
        waitForDialogsToClose();
    }

    /**
     * Searches the fragment of the pager's current page, so a test must call setCurrentItem and
     * idle before asking for another page; below, page 0 is read as grid_view and page 1 as
     * listView.
     */
    private AdapterView<?> shownTab(int listOrGrid) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        View page = activity.adapter.getItem(pager.getCurrentItem()).getView();
        return page.findViewById(listOrGrid);
    }

    private List<String> names(List<AppModel> apps) {
        List<String> names = new ArrayList<>();
        for (AppModel app : apps) names.add(app.getAppName());
        return names;
    }

    private List<String> shownNames(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Reads the adapter rather than appsList, so any active search filter shows in the result.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((AppModel) adapter.getItem(i)).getAppName());
        return names;
    }

    /**
     * Returns null when the package is not in appsList, as for the "android" package.
     */
    private AppModel app(String packageName) {
        for (AppModel app : activity.appsList)
            if (app.getPackageName().equals(packageName)) return app;
        return null;
    }

    private boolean enabledOnDevice(String packageName) {
        // The default state counts as enabled, so a package never touched reads enabled and only
        // an explicit DISABLED setting counts as off.
        int state = pm.getApplicationEnabledSetting(packageName);
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    private void licenseBroadcast(Integer code) {
        Intent intent = new Intent(LICENSE_ACTION).setPackage(context.getPackageName());
        // A null code sends the broadcast without the error-code extra; licenseErrorCodes shows
        // the app treats that as an unknown error, while 0 activates the licence.
        if (code != null) intent.putExtra(LICENSE_CODE, code);
        context.sendBroadcast(intent);
        idle();
    }

    @Test
    public void withoutAdminRightsAsksForThemAtLaunchAndFromTheButton() {
        launch(false, false);
        assertAskedForAdminRights();
        ArrayList<View> buttons = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(buttons, "Activate admin",
                View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertAskedForAdminRights();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.findViewById(R.id.viewpager));
    }

    private void assertAskedForAdminRights() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(new ComponentName(activity, DeviceAdmin.class),
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void licenseIsRefusedByTheServerThenActivatedByASuccessBroadcast() throws InterruptedException {
        launch(true, false);
        assertTrue(ShadowToast.showedToast("Cannot block apps error: "
                + context.getString(R.string.err_licence_invalid_license)));
        assertTrue(ShadowToast.showedToast("Internet must be connected for activation"));
        assertEquals(1, showingDialogs());
        assertFalse(licensed());
        assertNull(activity.findViewById(R.id.viewpager));

        licenseBroadcast(0);
        assertTrue(licensed());
        waitForDialogsToClose();
        assertNotNull(activity.findViewById(R.id.viewpager));
    }

    @Test
    public void licenseErrorCodes() {
        launch(false, false);
        licenseBroadcast(301);
        assertEquals(0, ShadowToast.shownToastCount());
        licenseBroadcast(null);
        assertEquals("Internet must be connected for activation", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Cannot block apps error: " + context.getString(R.string.err_unknown)));
        assertFalse(licensed());
    }

    @Test
    public void revokingAdminRightsClearsTheLicenseFlag() {
        // The flag is set directly, and DeviceAdmin's onReceive is called with the disabled action
        // and no activity; it must leave the flag false.
        prefs().edit().putBoolean(context.getString(R.string.admin_pref_key), true).commit();
        new DeviceAdmin().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(licensed());
    }

    @Test
    public void listsTheAppsInFourTabs() throws InterruptedException {
        // Clock is disabled before launch, so its AppModel reads disabled. The bloatware and
        // carrier packages are typed Bloatware and Carrier although both are platform-signed
        // system apps like Clock, so those types win over System; the Installed grid shows only
        // the two Non System apps, with lowercase "notes" after "Vendor Tool".
        pm.setApplicationEnabledSetting("com.example.clock", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        launchList();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Installed", "All apps", "Bloatwares", "Carrier Apps"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());

        assertEquals(Arrays.asList("AT&T", "Clock", "Facebook", "Vendor Tool", "notes"), names(activity.appsList));
        assertEquals(Arrays.asList("Vendor Tool", "notes"), shownNames(shownTab(R.id.grid_view).getAdapter()));
        assertEquals(Arrays.asList("Facebook"), names(activity.bloatwares));
        assertEquals(Arrays.asList("AT&T"), names(activity.carrierApps));

        assertEquals("Carrier", app("com.att.myWireless").getAppType());
        assertEquals("System", app("com.example.clock").getAppType());
        assertEquals("Bloatware", app("com.facebook.katana").getAppType());
        assertEquals("Non System", app("com.example.vendor").getAppType());
        assertTrue(app("com.example.clock").isDisabled());
        assertFalse(app("com.example.notes").isDisabled());

        assertEquals("1536 / 3072 MB", ((TextView) activity.findViewById(R.id.lbl_memory_available)).getText());
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progress_ram)).getProgress());
    }

    @Test
    public void searchFiltersTheShownTabByName() throws InterruptedException {
        // Page 1 lists all five apps; the search box sits in the list's parent view. "CLO" leaving
        // only Clock shows the filter ignores case, and clearing the box restores all five.
        launchList();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        EditText search = ((View) shownTab(R.id.listView).getParent()).findViewById(R.id.inputSearch);
        search.setText("CLO");
        assertEquals(Arrays.asList("Clock"), shownNames(shownTab(R.id.listView).getAdapter()));
        search.setText("");
        assertEquals(5, shownTab(R.id.listView).getAdapter().getCount());
    }

    @Test
    public void listSwitchAndGridTapToggleAnApp() throws InterruptedException {
        // Grid cell 1 is notes: each tap flips its device state and sets or clears the disabled
        // icon. On page 1, row 1 is Clock and row 2 is the bloatware package; each switch follows
        // the device state and toasts the new state.
        launchList();
        AdapterView<?> grid = shownTab(R.id.grid_view);
        // A null convertView makes the adapter build a fresh cell bound to position 1, so clicks
        // go through the same listener a shown cell would have.
        View cell = grid.getAdapter().getView(1, null, grid);
        cell.performClick();
        assertFalse(enabledOnDevice("com.example.notes"));
        assertNotNull(((ImageView) cell.findViewById(R.id.disabled_icon)).getDrawable());
        cell.performClick();
        assertTrue(enabledOnDevice("com.example.notes"));
        assertNull(((ImageView) cell.findViewById(R.id.disabled_icon)).getDrawable());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        AdapterView<?> list = shownTab(R.id.listView);
        Switch toggle = list.getAdapter().getView(1, null, list).findViewById(R.id.switch_disabled);
        toggle.performClick();
        assertFalse(enabledOnDevice("com.example.clock"));
        assertFalse(toggle.isChecked());
        assertEquals("Clock is Disabled", ShadowToast.getTextOfLatestToast());
        toggle.performClick();
        assertTrue(enabledOnDevice("com.example.clock"));
        assertTrue(toggle.isChecked());
        assertEquals("Clock is Enabled", ShadowToast.getTextOfLatestToast());

        // the device refuses: the package is gone, so the app stays shown as enabled
        shadowOf(pm).removePackage("com.facebook.katana");
        toggle = list.getAdapter().getView(2, null, list).findViewById(R.id.switch_disabled);
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertFalse(app("com.facebook.katana").isDisabled());
        assertEquals("Facebook is Enabled", ShadowToast.getTextOfLatestToast());
    }

    /** The device's memory report for a running process, which Robolectric does not give. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 2048; // kilobytes
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void rowOpensTheDetailsWhoseButtonTogglesTheApp() throws InterruptedException {
        // Only the bloatware package gets a running process (pid 42), so its details have a RAM
        // figure to look up.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.facebook.katana", 42, null)));
        launchList();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        AdapterView<?> list = shownTab(R.id.listView);
        // Row 2 of page 1 is the bloatware package; clicking the row opens its details dialog.
        list.getAdapter().getView(2, null, list).performClick();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("Facebook", ((TextView) details.findViewById(R.id.txt_app_name)).getText());
        assertEquals("com.facebook.katana", ((TextView) details.findViewById(R.id.txt_app_package)).getText());
        assertEquals("Bloatware", ((TextView) details.findViewById(R.id.txt_app_type)).getText());
        assertEquals(PackageDescriptions.getPckgDesc("com.facebook.katana"),
                ((TextView) details.findViewById(R.id.txt_description)).getText().toString());
        // Code, data and cache sizes are the 4 MB, 2 MB and 1 MB that install gave every package.
        assertEquals(Formatter.formatFileSize(activity, 4L * 1048576L),
                ((TextView) details.findViewById(R.id.txt_size_value)).getText());
        assertEquals(Formatter.formatFileSize(activity, 2L * 1048576L),
                ((TextView) details.findViewById(R.id.txt_used_data)).getText());
        assertEquals(Formatter.formatFileSize(activity, 1048576L),
                ((TextView) details.findViewById(R.id.txt_cache_usage)).getText());
        assertEquals(Formatter.formatFileSize(activity, 2L * 1048576L),
                ((TextView) details.findViewById(R.id.txt_ram_usage)).getText());

        // The dialog's button flips the state the same way the switch does: the first press
        // disables the package and the second enables it again.
        details.findViewById(R.id.btn_disable).performClick();
        assertFalse(enabledOnDevice("com.facebook.katana"));
        details.findViewById(R.id.btn_disable).performClick();
        assertTrue(enabledOnDevice("com.facebook.katana"));
    }

    @Test
    public void menuActionsChangeTheirAppsAndRefreshTheShownTab() throws InterruptedException {
        launchList();
        // Counts change notifications on the grid adapter: one per menu action, so three after the
        // bloatware, carrier and enable actions. Each disable action touches only its own group,
        // and enable_apps re-enables every listed app.
        final int[] refreshed = {0};
        shownTab(R.id.grid_view).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });

        // Bloatware disabling leaves the carrier package enabled, so the two groups are handled
        // separately.
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.bloatware_disable));
        waitForDialogsToClose();
        assertEquals(1, refreshed[0]);
        assertFalse(enabledOnDevice("com.facebook.katana"));
        assertTrue(enabledOnDevice("com.att.myWireless"));

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.carrier_apps_disable));
        waitForDialogsToClose();
        assertFalse(enabledOnDevice("com.att.myWireless"));
        assertTrue(enabledOnDevice("com.example.clock"));

        activity.onOptionsItemSelected(activity.menu.findItem(R.id.enable_apps));
        waitForDialogsToClose();
        for (AppModel app : activity.appsList) assertTrue(enabledOnDevice(app.getPackageName()));
        assertEquals(3, refreshed[0]);

        // the device refuses: the package is gone, so the app stays marked as enabled
        shadowOf(pm).removePackage("com.att.myWireless");
        activity.onOptionsItemSelected(activity.menu.findItem(R.id.carrier_apps_disable));
        waitForDialogsToClose();
        assertFalse(app("com.att.myWireless").isDisabled());
    }
}
