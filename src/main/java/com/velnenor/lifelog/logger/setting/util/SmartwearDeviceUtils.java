package com.velnenor.lifelog.logger.setting.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds which supported wearable host apps are installed and launches them. Each preference key
 * maps to one host app package.
 */
public class SmartwearDeviceUtils {

    private static final String SMARTBAND_SWR10_HOST_APP_PACKAGE_NAME
                    = "com.velnenor.smartconnect.hostapp.ellis";
    private static final String SMARTBAND_SWR12_HOST_APP_PACKAGE_NAME
                    = "com.velnenor.hostapp.everest";
    private static final String SMARTBAND_SWR30_HOST_APP_PACKAGE_NAME
                    = "com.velnenor.hostapp.swr30";
    private static final String SMARTWATCH3_HOST_APP_PACKAGE_NAME
                    = "com.google.android.wearable.app";

    private static final Map<String, String> mHostAppNameMap;

    static {
        HashMap<String, String> appNameMap = new HashMap<String, String>();
        appNameMap.put("pref_key_smartband_swr10",
                SMARTBAND_SWR10_HOST_APP_PACKAGE_NAME);
        appNameMap.put("pref_key_smartband_swr12",
                SMARTBAND_SWR12_HOST_APP_PACKAGE_NAME);
        appNameMap.put("pref_key_smartband_swr30",
                SMARTBAND_SWR30_HOST_APP_PACKAGE_NAME);
        appNameMap.put("pref_key_smartwatch3",
                SMARTWATCH3_HOST_APP_PACKAGE_NAME);
        // Fixed after class load; entries cannot be changed at runtime.
        mHostAppNameMap = Collections.unmodifiableMap(appNameMap);
    }

    /**
     * Check if HostApp of any supported devices is installed on the device.
     *
     * @param context
     *            : context
     * @return installed or not.
     */
    public static boolean isHostAppInstalled(Context context) {
        boolean isInstalled = false;
        Map<String, String> installedHostAppMap = getInstalledHostApps(context);
        if (!installedHostAppMap.isEmpty()) {
            isInstalled = true;
        }
        return isInstalled;
    }

    /**
     * Returns a map having the preference key as key and host app package name as value.
     *
     * @param context
     *            : context
     * @return returns key/Value pair of installed HostApps, returns null if not found.
     */
    public static Map<String, String> getInstalledHostAppNameMap(Context context) {
        Map<String, String> installedHostAppMap = getInstalledHostApps(context);
        // An empty result becomes null, so callers must null-check instead of testing isEmpty.
        if (installedHostAppMap.isEmpty()) {
            installedHostAppMap = null;
        }
        return installedHostAppMap;
    }

    /**
     * Returns the intent to launch HostApp of different devices.
     *
     * @param context
     *            : context
     * @param deviceHostAppPackageName
     *            : Hostapp package name
     * @return intent to launch required HostApp
     */
    public static Intent createLaunchIntent(Context context, String deviceHostAppPackageName) {
        Intent ret = null;
        if (deviceHostAppPackageName != null) {
            PackageManager pm = context.getPackageManager();
            ret = pm.getLaunchIntentForPackage(deviceHostAppPackageName);
            // Packages without a launcher activity get a bare ACTION_MAIN intent limited to that
            // package.
            if (ret == null) {
                ret = new Intent();
                ret.setPackage(deviceHostAppPackageName);
                ret.setAction(Intent.ACTION_MAIN);
            }
            // Needed because the context may not be an Activity; starting an activity from a
            // non-activity context requires a new task.
            ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return ret;
    }

    /**
     * Launch the smartwear host application.
     *
     * @param context
     *            : context
     * @param intent
     *            : Intent used to launch the HostApp
     */
    public static void launchSmartwearHostApp(Context context, Intent intent) {
        if (intent != null) {
            List<ResolveInfo> list = context
                    .getPackageManager().queryIntentActivities(
                            intent, 0);
            // Starts only when some activity resolves, so the fallback intent for a package with
            // nothing to launch is a silent no-op; an ActivityNotFoundException is also ignored.
            if (list != null && list.size() > 0) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    private static Map<String, String> getInstalledHostApps(Context context) {
        Map<String, String> installedHostApp = new HashMap<String, String>();
        PackageManager packageManager = context.getPackageManager();
        Set<Map.Entry<String, String>> hostAppList = mHostAppNameMap.entrySet();
        for (Map.Entry<String, String> entry : hostAppList) {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed;
            // that entry is simply left out.
            try {
                packageManager.getApplicationInfo(entry.getValue(),
                        PackageManager.GET_META_DATA);
                installedHostApp.put(entry.getKey(), entry.getValue());
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }
        return installedHostApp;
    }

}
