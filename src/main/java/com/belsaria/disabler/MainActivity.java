/*
 * Shows a list of installed apps with one-click enable and disable, but only after device-admin
 * and license activation. onCreate shows the admin-disabled layout and calls activateAdmin. That
 * method asks the user to add the device admin, shows the list if the stored admin flag is set, or
 * else requests license activation behind a progress dialog. displayListView runs retrieveApps on
 * a worker thread to fill the shared lists appsList, nonSystemApps, bloatwares and carrierApps; a
 * main-thread Handler then builds four tabs, one fragment per list. Menu items apply the
 * enterprise application policy to a whole list on another worker thread, then refresh the visible
 * fragment and the memory readout.
 */
package com.belsaria.disabler;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsaria.disabler.ListFragments.AllAppsFragment;
import com.belsaria.disabler.ListFragments.DataWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    Menu menu;
    PackageManager mPm;
    EnterpriseDeviceManager edm;
    /**
     * The "All apps" list; it is assigned on a worker thread in displayListView and read on the
     * main thread only after the handler message, and it is also the target of the enable-all menu
     * item.
     */
    ArrayList<AppModel> appsList;
    CustomAdapter listAdapter;
    ListView lv;
    /**
     * Shared by activateELM and displayListView; activateELM checks isShowing on it so that a
     * second activation is not requested while one is pending.
     */
    ProgressDialog ringProgressDialog;
    SharedPreferences appBlockPrefs;
    SharedPreferences.Editor appBlockPrefsEditor;
    DevicePolicyManager mDPM;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private static final String SYSTEM_PACKAGE_NAME = "android";
    EnterpriseLicenseManager elmMgr;
    MessageHandler messageHandler;
    LicenseReceiver mLicenseReceiver;
    ComponentName mCN;
    /**
     * Points at the fragment of the page on screen; bulk operations refresh only this fragment.
     */
    AllAppsFragment currentFragment;
    ViewPagerAdapter adapter;
    /**
     * The three category lists are rebuilt on each retrieveApps call and hold the same AppModel
     * objects as appsList, so a state change on one model shows in every tab containing it.
     */
    ArrayList<AppModel> nonSystemApps;
    ArrayList<AppModel> bloatwares;
    ArrayList<AppModel> carrierApps;
    Bundle bundle;
    TextView lblRamAvailableSize;
    ProgressBar ramProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBlockPrefs = MainActivity.this.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
        appBlockPrefsEditor = MainActivity.this.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE).edit();
        // for receiving a broadcast if license is activated/deactivated..etc
        messageHandler = new MessageHandler(MainActivity.this);
        if (mLicenseReceiver == null)
            mLicenseReceiver = new LicenseReceiver(messageHandler);
        // This placeholder layout stays until setListLayout swaps in activity_main.
        setContentView(R.layout.admin_disabled_view);
        activateAdmin();
    }

    public void onClickAdminButton(View v) {
        activateAdmin();
    }

    private void activateAdmin() {

        if (mDPM == null)
            mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (mCN == null)
            mCN = new ComponentName(this, DeviceAdmin.class);

        // startActivity returns at once, so the admin prompt's outcome is picked up later in
        // onResume, which starts license activation once the admin is active. If mDPM is null the
        // else branch runs.
        if (mDPM != null && !mDPM.isAdminActive(mCN)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mCN);
            startActivity(intent);
        } else {
            // A stored admin flag skips license activation and goes straight to the app list.
            if (appBlockPrefs.getBoolean(getString(R.string.admin_pref_key), false)) {
                displayListView();
            } else {
                activateELM();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so with admin already active and no stored flag
        // this path runs as well; activateELM then finds its dialog showing and does nothing.
        if (!appBlockPrefs.getBoolean(getString(R.string.admin_pref_key), false)) {
            if (mDPM != null && mDPM.isAdminActive(mCN)) {
                activateELM();
            }
        }
    }

    /**
     * Only requests activation; the result arrives asynchronously. The dialog is cancelable, so
     * after a cancel a later onResume can request activation again.
     */
    private void activateELM() {
        if (ringProgressDialog != null && ringProgressDialog.isShowing())
            return;
        elmMgr = EnterpriseLicenseManager.getInstance(this);
        elmMgr.activateLicense(MyConstants.license_key);
        ringProgressDialog = ProgressDialog.show(MainActivity.this, "Please wait...", "Activating License", true);
        ringProgressDialog.setCancelable(true);
    }

    /**
     * Method to display listview
     */
    public void displayListView() {
        // Closes the license dialog before the field is reused for the retrieval dialog.
        if (ringProgressDialog != null && ringProgressDialog.isShowing())
            ringProgressDialog.dismiss();
        // Fetched before the worker starts, because retrieveApps reads each app's enabled state
        // through it.
        edm = (EnterpriseDeviceManager) getSystemService("enterprise_policy");

        ringProgressDialog = ProgressDialog.show(this, "Please Wait", "Retrieving Apps...", true);
        // Created on the main thread, so handleMessage and setListLayout run on the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                setListLayout();
            }
        };
        new Thread(new Runnable() {
            public void run() {
                appsList = retrieveApps();
                // Sent after appsList is assigned, so setListLayout sees the filled lists.
                handler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * Returns whether there is an active network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only that some active network info exists, not that it is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    private void setListLayout() {
        // The view pager, tabs and memory views exist only in this layout, so every lookup below
        // must follow it.
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // The earlier call returned before inflating because viewPager was null. With viewPager
        // set, the menu is built again and now gets its items.
        invalidateOptionsMenu();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // Refreshing on selection lets a tab show model changes made by a bulk operation
                // while another tab was visible.
                currentFragment = (AllAppsFragment) adapter.getItem(position);
                currentFragment.refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Closes the dialog opened in displayListView.
        ringProgressDialog.dismiss();

        updateAvailableMemory();
    }

    /**
     * Integer division by 1048576 truncates both sizes to whole megabytes before widening; e.g.
     * availMem 1610612736 and totalMem 3221225472 give 1536 and 3072 MB, percentAvail 0.5,
     * progress 50 and the label "1536 / 3072 MB".
     */
    public void updateAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        double availableMegs = mi.availMem / 1048576L;
        double totalMegs = mi.totalMem / 1048576L;
        // The cast comes before the division so the fraction is kept rather than truncated to 0.
        double percentAvail = (double) mi.availMem / mi.totalMem;
        int percentageRam = (int) (100.0 * percentAvail);

        // Views are looked up on every call, so this is valid only after setListLayout has set
        // activity_main.
        lblRamAvailableSize = (TextView) findViewById(R.id.lbl_memory_available);
        ramProgressBar = (ProgressBar) findViewById(R.id.progress_ram);
        ramProgressBar.setProgress(percentageRam);
        String availableMem = (int) availableMegs + (" / ") + (int) totalMegs + " MB";
        lblRamAvailableSize.setText(availableMem);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page order fixes tab indexes 0 to 3; only the Installed page is built with isGrid true.
        adapter.addFragment(createFragment(nonSystemApps, true), "Installed");
        adapter.addFragment(createFragment(appsList, false), "All apps");
        adapter.addFragment(createFragment(bloatwares, false), "Bloatwares");
        adapter.addFragment(createFragment(carrierApps, false), "Carrier Apps");
        viewPager.setAdapter(adapter);
        // ViewPager does not fire onPageSelected for the initial page, so the first fragment is
        // set here.
        currentFragment = (AllAppsFragment) adapter.getItem(viewPager.getCurrentItem());
    }

    private AllAppsFragment createFragment(ArrayList<AppModel> list, Boolean isGrid) {
        // Overwrites currentFragment; setupViewPager then points it at the page on screen.
        currentFragment = new AllAppsFragment();
        // The fragment receives its list and the policy manager through a Serializable DataWrapper
        // under the "data" key, with the layout mode under "isGrid".
        DataWrapper fragmentData = new DataWrapper();
        fragmentData.setAppsList(list);
        fragmentData.setEdm(edm);
        bundle = new Bundle();
        bundle.putSerializable("data", fragmentData);
        bundle.putBoolean("isGrid", isGrid);
        currentFragment.setArguments(bundle);
        return currentFragment;
    }

    /**
     * An app can sit in several lists, so it is removed from all four; removal uses AppModel
     * equality, and an app absent from a list leaves that list unchanged.
     */
    public void removeApp(AppModel app) {
        nonSystemApps.remove(app);
        appsList.remove(app);
        bloatwares.remove(app);
        carrierApps.remove(app);
    }

    /**
     * Method used to retrieve various packages on a device and some information regarding each one
     */
    ArrayList<AppModel> retrieveApps() {
        // The category lists are replaced rather than cleared, so each call starts them empty.
        mPm = getPackageManager();
        bloatwares = new ArrayList<>();
        carrierApps = new ArrayList<>();
        nonSystemApps = new ArrayList<>();
        ArrayList<String> carrierPackageNames = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(
                        R.array.carrier_apps)
                )
        );

        ArrayList<String> bloatwarePackageNames = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(
                        R.array.bloatwares_list)
                )
        );

        ArrayList<String> excludedPackages = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(
                        R.array.excluded_pckgs)
                )
        );


        List<ApplicationInfo> appsInfoList = mPm.getInstalledApplications(0);
        //----------------------------------------------------------------------------
        //-- All Apps list is created here
        //----------------------------------------------------------------------------
        ArrayList<AppModel> appModelList = new ArrayList<>();
        for (ApplicationInfo appInfo : appsInfoList) {
            // The app's own package and every package in the excluded array are left out of all
            // lists.
            if (appInfo.packageName.equals(getPackageName()) || excludedPackages.contains(appInfo.packageName))
                continue;

            AppModel app = new AppModel();
            app.setApplicationInfo(appInfo);
            app.setAppName(appInfo.loadLabel(mPm).toString());
            app.setAppIcon(appInfo.loadIcon(mPm));
            // The model stores the inverse of the enabled state reported by the policy.
            app.setDisabled(!edm.getApplicationPolicy().getApplicationStateEnabled(appInfo.packageName));
            if (PackageDescriptions.getPckgDesc(appInfo.packageName) != null)
                app.setAppDescription(PackageDescriptions.getPckgDesc(appInfo.packageName));
            // A description loaded from the package overrides the one from PackageDescriptions, so
            // the built-in text is used only when the package declares none.
            if (appInfo.loadDescription(mPm) != null) {
                app.setAppDescription(appInfo.loadDescription(mPm).toString());
                Log.d("Description: ", appInfo.loadDescription(mPm).toString());
            }
            app.setPackageName(appInfo.packageName);
            // The checks are independent, so one app can land in several lists; an app both
            // non-preloaded and in the carrier array ends with type "Carrier", since that
            // assignment comes last.
            if (bloatwarePackageNames.contains(appInfo.packageName)) {
                app.setBloatware(true);
                bloatwares.add(app);
            }

            if (!isAppPreLoaded(appInfo.packageName)) {
                app.setAppType("Non System");
                nonSystemApps.add(app);
            }
            if (carrierPackageNames.contains(appInfo.packageName)) {
                app.setAppType("Carrier");
                carrierApps.add(app);
            }
            // Every app that passes the exclusion check goes into the All apps list, whatever its
            // categories.
            appModelList.add(app);

        }
        //Sort list in alphabetical order
        Collections.sort(appModelList);
        Collections.sort(nonSystemApps);
        Collections.sort(bloatwares);
        Collections.sort(carrierApps);
        return appModelList;
    }

    public boolean isAppPreLoaded(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name can not be null");
        }
        // A failed lookup is caught and leaves false, so such a package counts as non-preloaded
        // and appears under Installed.
        boolean preLoaded = false;
        try {
            ApplicationInfo ai = mPm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                preLoaded = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                // a system-flagged app only counts if it is signed like the platform
                preLoaded = preLoaded && isSystemApp(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preLoaded;
    }

    /**
     * Compares only the first signature of the package with the first signature of the "android"
     * package; a missing package returns false.
     */
    public boolean isSystemApp(String packageName) {
        PackageInfo targetPkgInfo = null;
        PackageInfo sys = null;
        boolean isSystem = false;
        try {
            targetPkgInfo = mPm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            sys = mPm.getPackageInfo(SYSTEM_PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES);
            if (targetPkgInfo != null && targetPkgInfo.signatures != null)
                if (sys.signatures[0].equals(targetPkgInfo.signatures[0])) {
                    isSystem = true;
                }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isSystem;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true even before the list exists, leaving the menu empty until setListLayout
        // invalidates it.
        this.menu = menu;
        if (null == viewPager)
            return true;
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // Enabling covers every listed app, while disabling targets only the bloatware or
            // carrier list; handled items return true.
            case R.id.enable_apps:
                setAppsState(appsList, true);
                break;
            case R.id.bloatware_disable:
                setAppsState(bloatwares, false);
                break;
            case R.id.carrier_apps_disable:
                setAppsState(carrierApps, false);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    private void setAppsState(final ArrayList<AppModel> apps, final boolean state) {
        // This local dialog shadows the field, so the license and retrieval dialog reference is
        // left unchanged.
        final ProgressDialog ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setMessage(state ? "One Click Apps Enable" : "One Click Apps Disable");
        ringProgressDialog.show();
        // Built on the main thread so that the refresh and dismiss below run on the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Refreshes the fragment on screen.
                currentFragment.refresh();
                ringProgressDialog.dismiss();
                updateAvailableMemory();
            }
        };

        new Thread(new Runnable() {
            public void run() {
                try {
                    for (AppModel app : apps) {
                        boolean result;
                        // A false state disables each package and a true state enables it, one
                        // policy call per app in list order.
                        if (!state)
                            result = edm.getApplicationPolicy().
                                    setDisableApplication(app.getPackageName());
                        else {
                            result = edm.getApplicationPolicy().
                                    setEnableApplication(app.getPackageName());
                        }
                        // The model is marked only when the policy call succeeded.
                        if (result)
                            app.setDisabled(!state);

                    }
                    // The UI refresh waits one second after the last policy call. An exception in
                    // the loop stops it, and the calls made so far are shown at once.
                    Thread.sleep(1000);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

}
