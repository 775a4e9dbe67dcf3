/*
 * Feeds AppModel entries to a list or grid view and lets the user disable or enable each app
 * through the enterprise device manager's application policy. It keeps two lists: appModelList is
 * what the view shows, and unfilteredAppList is a copy of the full set that filter rebuilds
 * appModelList from. Each layout binds an AppModel to a Holder of widgets. A tap on the switch,
 * the grid cell or the dialog button goes to setApplicationState, which calls the policy, stores
 * the result in the model, updates whichever widget the Holder has and asks the activity to
 * refresh its memory figure. setEdm must be called before any toggle.
 */
package com.belsaria.disabler;

import android.app.ActivityManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Debug;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CustomAdapter extends BaseAdapter {
    /**
     * This is static, so all adapters share one inflater, and each constructor replaces it with
     * one from the latest activity.
     */
    private static LayoutInflater inflater = null;
    MainActivity activity;
    List<AppModel> appModelList;
    /**
     * Full snapshot that filter restores from, while appModelList may shrink under a search.
     */
    ArrayList<AppModel> unfilteredAppList;
    EnterpriseDeviceManager edm;
    boolean displayGrid;

    public CustomAdapter(MainActivity mainActivity, ArrayList<AppModel> appList) {
        // The caller's list object itself is kept rather than copied, so filter later clears and
        // refills that same list.
        this.appModelList = appList;
        if(unfilteredAppList==null){
            unfilteredAppList = new ArrayList<AppModel>();
        }else{
            unfilteredAppList.clear();
        }
        // The snapshot is taken before any filtering, so clearing appModelList later does not lose
        // entries.
        unfilteredAppList.addAll(appModelList);
        this.activity = mainActivity;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * No list is set here, so getCount reports 0 until setAppModelList runs. The flag picks grid
     * cells over list rows for every item.
     */
    public CustomAdapter(MainActivity mainActivity,boolean showGrid) {
        this.activity = mainActivity;
        this.displayGrid =showGrid;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Replaces the shown list, retakes the full snapshot from it and redraws. Later filter calls
     * work on this new list.
     */
    public void setAppModelList(ArrayList<AppModel> appList){
        this.appModelList = appList;
        if(unfilteredAppList==null){
            unfilteredAppList = new ArrayList<>();
        }else{
            unfilteredAppList.clear();
        }
        unfilteredAppList.addAll(appModelList);
        this.notifyDataSetChanged();
    }
    public EnterpriseDeviceManager getEdm() {
        return edm;
    }

    public void setEdm(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }
    @Override
    public int getCount() {
        // The null check covers the constructor that takes no list.
        return (appModelList == null) ? 0 : appModelList.size();

    }

    @Override
    public Object getItem(int position) {
        return appModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the apps whose names contain the text as a substring, ignoring case under the default
     * locale. For example, "cam" keeps "Camera" and "Webcam Tool". Each call starts again from
     * unfilteredAppList, so typing "ca" after "cam" widens the results again. An empty string
     * restores every app.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // This clears the shared list in place, so the caller's list changes along with the view.
        appModelList.clear();
        if (charText.length() > 0) {
            for (AppModel app : unfilteredAppList) {
                if (app.getAppName().toLowerCase(Locale.getDefault()).contains(charText)){
                    appModelList.add(app);
                }
            }
        } else {
            appModelList.addAll(unfilteredAppList);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return displayGrid? getGridView(position) : getListView(position);
    }

    /**
     * Grid cells fill only iconDisabled on the Holder and leave btnDisable null, which is how
     * setApplicationState knows to update the icon.
     */
    private View getGridView(final int position) {
        final Holder holder = new Holder();
        final AppModel appModel = appModelList.get(position);

        final View gridViewItem = inflater.inflate(R.layout.grid_view_layout, null);
        holder.txtLabel = (TextView) gridViewItem.findViewById(R.id.grid_item_label);
        holder.img = (ImageView) gridViewItem.findViewById(R.id.grid_item_image);
        holder.iconDisabled = (ImageView) gridViewItem.findViewById(R.id.disabled_icon);
        holder.txtLabel.setText(appModel.getAppName());
        holder.img.setImageDrawable(appModel.getAppIcon());

        // There is no else branch, because the cell is freshly inflated and has no old icon to
        // clear.
        if(appModel.isDisabled()){
            holder.iconDisabled.setImageResource(R.mipmap.disabled);
        }

        if (appModel.isBloatware()) {
            // An opaque red colour marks bloatware names, and list rows use the same value.
            holder.txtLabel.setTextColor(0xfff21f1f);
        }

        // Tapping a grid cell toggles the app directly, without opening the detail dialog.
        gridViewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApplicationState(appModel, holder);
            }
        });

        return gridViewItem;
    }

    @NonNull
    private View getListView(final int position) {
        final Holder holder = new Holder();
        final AppModel appModel = appModelList.get(position);

        final View rowView = inflater.inflate(R.layout.list_view, null);
        holder.txtLabel = (TextView) rowView.findViewById(R.id.txt_Label);
        holder.txtPackage = (TextView) rowView.findViewById(R.id.txt_package);
        holder.img = (ImageView) rowView.findViewById(R.id.image_icon);
        holder.btnDisable = (Switch) rowView.findViewById(R.id.switch_disabled);
        holder.txtLabel.setText(appModel.getAppName());
        holder.txtPackage.setText(appModel.getPackageName());
        holder.img.setImageDrawable(appModel.getAppIcon());
        // A checked switch means enabled, so the disabled flag is inverted.
        holder.btnDisable.setChecked(!appModel.isDisabled());

        if (appModel.isBloatware()) {
            holder.txtLabel.setTextColor(0xfff21f1f);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets this row's holder, so its button also updates this row's switch.
                CustomDialog appDetailDialog = new CustomDialog(activity, appModel, holder);
                appDetailDialog.show();
            }
        });
        holder.btnDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApplicationState(appModel, holder);
            }
        });
        return rowView;
    }

    /**
     * Chooses the request from the model's current flag: an enabled app goes to
     * setDisableApplication and a disabled one goes to setEnableApplication. The returned boolean
     * is taken as success and stored as the new state. For example, if an enabled app's disable
     * call returns true, disabled becomes true, the toast says "Disabled" and the switch is
     * unchecked. If the call returns false, the app stays enabled and the toast says "Enabled".
     * edm must be non-null here.
     */
    private void setApplicationState(AppModel appModel, Holder holder) {
        String message;
        if (!appModel.isDisabled()) {
            boolean result = edm.getApplicationPolicy().setDisableApplication(appModel.getPackageName());
            appModel.setDisabled(result);
            message = result ? "Disabled" : "Enabled";
            // A null btnDisable means the holder belongs to a grid cell. The icon is then shown,
            // or cleared by passing resource 0.
            if(holder.btnDisable!=null){
                holder.btnDisable.setChecked(!result);
            }else{
                if (holder.iconDisabled != null)
                    holder.iconDisabled.setImageResource(result? R.mipmap.disabled : 0);
            }
        } else {
            boolean result = edm.getApplicationPolicy().setEnableApplication(appModel.getPackageName());
            appModel.setDisabled(!result);
            message = result ? "Enabled" : "Disabled";

            if(holder.btnDisable!=null){
                holder.btnDisable.setChecked(result);
            }else{
                if (holder.iconDisabled != null)
                    holder.iconDisabled.setImageResource(!result? R.mipmap.disabled : 0);
            }
        }
        // This runs after every attempt, whether or not it succeeded.
        activity.updateAvailableMemory();
        Toast.makeText(activity, appModel.getAppName() + " is " + message, Toast.LENGTH_SHORT).show();

    }


    /**
     * Widgets for one row or cell. List rows fill txtLabel, txtPackage, img and btnDisable, grid
     * cells fill txtLabel, img and iconDisabled, and the rest stay null.
     */
    public class Holder {
        TextView txtLabel;
        TextView txtPackage;
        ImageView img;
        Switch btnDisable;
        ImageView iconDisabled;
    }

    /**
     * Detail popup for one app. Views are looked up in onCreate, the storage sizes are filled in
     * later by a callback, and RAM is measured at once.
     */
    private class CustomDialog extends AlertDialog {
        final AlertDialog instance;
        AppModel appModel;
        Holder holder;
        ActivityManager activityManager;
        TextView txtAppName;
        TextView txtAppPackage;
        TextView txtAppSize;
        TextView txtAppDataSize;
        TextView txtRamSize;
        TextView txtAppType;
        ImageView imgAppIcon;
        Button buttonDisable;
        TextView txtAppCacheUsage;
        TextView txtAppDescription;

        protected CustomDialog(Context context, AppModel appModel, Holder holder) {
            super(context);
            this.holder = holder;
            this.appModel = appModel;
            instance = this;
            activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.app_detail_layout);
            txtAppName = (TextView) findViewById(R.id.txt_app_name);
            txtAppDataSize = (TextView) findViewById(R.id.txt_used_data);
            txtRamSize = (TextView) findViewById(R.id.txt_ram_usage);
            txtAppType = (TextView) findViewById(R.id.txt_app_type);
            txtAppSize = (TextView) findViewById(R.id.txt_size_value);
            txtAppPackage = (TextView) findViewById(R.id.txt_app_package);
            txtAppCacheUsage = (TextView) findViewById(R.id.txt_cache_usage);
            txtAppDescription = (TextView) findViewById(R.id.txt_description);
            imgAppIcon = (ImageView) findViewById(R.id.app_icon);
            buttonDisable = (Button) findViewById(R.id.btn_disable);

            txtAppName.setText(appModel.getAppName());
            txtAppPackage.setText(appModel.getPackageName());
            txtAppType.setText(appModel.getAppType());
            txtAppDescription.setText(appModel.getAppDescription());
            imgAppIcon.setImageDrawable(appModel.getAppIcon());
            // Sizes arrive later through a callback, and until then the three size fields keep
            // whatever text the layout gives them.
            getAppSize(appModel.getApplicationInfo());
            // RAM is read once when the dialog is created and is not refreshed. Total PSS is in
            // kilobytes, so it is turned into bytes for the formatter.
            txtRamSize.setText(Formatter.formatFileSize(activity, getRunningProcessRamUsage(appModel.packageName) * 1024L));
            buttonDisable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog's own text does not change here, but the shared holder lets the
                    // list row's switch follow the new state.
                    setApplicationState(appModel, holder);
                }
            });

        }


        private void onPackageStatsLoaded(PackageStats mStats) {
            // The code, data and cache sizes in PackageStats are byte counts, and formatFileSize
            // turns them into readable units.
            txtAppSize.setText(Formatter.formatFileSize(activity, mStats.codeSize));
            txtAppDataSize.setText(Formatter.formatFileSize(activity, mStats.dataSize));
            txtAppCacheUsage.setText(Formatter.formatFileSize(activity, mStats.cacheSize));
        }


        // getPackageSizeInfo is a hidden API, so it is called through reflection
        private void getAppSize(ApplicationInfo appInfo) {
            try {

                PackageManager pm = activity.getPackageManager();
                Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, appInfo.packageName,
                        new IPackageStatsObserver.Stub() {

                            @Override
                            public void onGetStatsCompleted(
                                    final PackageStats pStats, boolean succeeded) throws RemoteException {
                                Log.i("ABC", "codeSize: " + pStats.codeSize);
                                // The observer callback can arrive off the UI thread, and views
                                // may only be changed on the UI thread, so the update is posted
                                // there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPackageStatsLoaded(pStats);
                                    }
                                });
                            }
                        });

            } catch (Exception e) {
                // Any reflection failure, such as a missing method, denied access or an invocation
                // error, is only logged, and the size fields stay unfilled.
                Log.d("Accessing Method", String.valueOf(e.getMessage()));
            }
        }

        /**
         * Returns total PSS for the process whose name exactly equals the package name, and 0 if
         * there is none. The value is in kilobytes. Processes with suffixed names are not counted.
         */
        private int getRunningProcessRamUsage(String packageName) {
            ArrayList<String> runningProcessesNames = new ArrayList<String>();
            // Keyed by process name. If two running processes report the same name, the later pid
            // overwrites the earlier one.
            Map<String, Integer> pidMap = new TreeMap<String, Integer>();
            int ramUsage = 0;

            for (ActivityManager.RunningAppProcessInfo runningAppProcess : activityManager.getRunningAppProcesses()) {
                runningProcessesNames.add(runningAppProcess.processName);
                pidMap.put(runningAppProcess.processName, runningAppProcess.pid);
            }
            // The early return keeps pidMap.get from returning null, which would throw when it is
            // unboxed to int below.
            if (!runningProcessesNames.contains(packageName))
                return 0;

            int pid = pidMap.get(packageName);

            int[] pids = new int[]{pid};

            // getProcessMemoryInfo returns one entry per pid in the order given, so index 0
            // belongs to this process.
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);

            if (memoryInfoArray.length > 0) {
                Debug.MemoryInfo pidMemoryInfo = memoryInfoArray[0];
                ramUsage = pidMemoryInfo.getTotalPss();
            }

            return ramUsage;
        }

    }
}
