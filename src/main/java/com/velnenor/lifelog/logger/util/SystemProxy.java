/*
 * Wraps Android system queries for airplane mode, Wi-Fi and mobile-data settings, active network
 * state, SIM status and location providers. Settings reads are static and take a context.
 * Connectivity, telephony and location reads go through an instance that looks up the system
 * service from its stored context on every call. The static wrappers at the end create such an
 * instance for each call.
 */
package com.velnenor.lifelog.logger.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SystemProxy {

    public static final int WIFI_DISABLED = 0;
    public static final int WIFI_DISABLED_AIRPLANE_ON = 3;

    /**
     * Global settings key read by isMobileNetWorkEnabled; it is a literal rather than one of the
     * Settings.Global constants used by the other reads.
     */
    private static final String MOBILE_DATA = "mobile_data";

    private Context mContext;

    public SystemProxy(Context context) {
        mContext = context;
    }

    /**
     * Any nonzero AIRPLANE_MODE_ON value counts as on; a missing setting falls back to 0, so it
     * reads as off.
     */
    public static boolean isAirplaneMode(Context context) {
        int state = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, WIFI_DISABLED);
        return state != WIFI_DISABLED;
    }

    /**
     * Returns the raw WIFI_ON value unchanged, or 0 when the setting is absent.
     */
    public static int getWifiState(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.WIFI_ON, WIFI_DISABLED);
    }

    /**
     * Only a stored value of exactly 1 counts as enabled; a missing key defaults to 0 and gives
     * false.
     */
    public static boolean isMobileNetWorkEnabled(Context context) {
        int state = Settings.Global.getInt(context.getContentResolver(),
                MOBILE_DATA, WIFI_DISABLED);
        return state == 1;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null covers both a missing ConnectivityManager and no active network; every caller
        // treats null as not connected, not roaming or type -1.
        return  (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The ConnectivityManager type of the active network, or -1 when no network is active.
     */
    public int getActiveNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    public boolean isNetworkRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    public boolean isActiveNetworkMetered() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the ConnectivityManager is unavailable.
        return cm != null && cm.isActiveNetworkMetered();
    }

    public String getSimOperatorName() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    public boolean hasReadyMobileNetwork() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        return  tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(
                Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocationServiceEnabled() {
        LocationManager lm = (LocationManager) mContext.getSystemService(
                Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Each static helper builds a throwaway instance around the given context for a single query.
     */
    public static boolean isConnected(Context context) {
        return new SystemProxy(context).isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        return new SystemProxy(context).isGPSEnabled();
    }

    public static boolean isNetworkLocationServiceEnabled(Context context) {
        return new SystemProxy(context).isNetworkLocationServiceEnabled();
    }
}
