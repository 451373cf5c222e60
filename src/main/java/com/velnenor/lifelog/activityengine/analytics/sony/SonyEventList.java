/*
 * Builds the analytics report that is serialized to JSON with Gson. createReport gathers vendor,
 * app version, device id, model, OS release, locale, SIM and network codes and user id from a
 * single process-wide EventListValues holder, then wraps them with the events in an immutable
 * object. The holder is created lazily on first use and keeps the application context. It caches
 * the settings device id once it is read, while every other value is read again on each report.
 */
package com.velnenor.lifelog.activityengine.analytics.sony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.activityengine.authentication.AuthenticationStore;

import java.util.List;
import java.util.Locale;

/**
 * Class which wraps the JSON Event List that is to be sent for analytics.
 */
public class SonyEventList {

    /**
     * The JSON keys come from the SerializedName annotations, not the field names, so renaming a
     * field leaves the payload unchanged while editing an annotation changes it.
     */
    @SerializedName("vendor")
    private final String mVendor;
    @SerializedName("app_version")
    private final String mAppVersion;
    @SerializedName("device_id")
    private final String mDeviceId;
    @SerializedName("model")
    private final String mModel;
    @SerializedName("os_version_release")
    private final String mOsVersionRelease;
    @SerializedName("locale")
    private final String mLocale;
    @SerializedName("mcc")
    private final String mMcc;
    @SerializedName("mnc")
    private final String mMnc;
    @SerializedName("network_mcc")
    private final String mNetworkMcc;
    @SerializedName("network_mnc")
    private final String mNetworkMnc;
    @SerializedName("user_id")
    private final String mUserId;
    /**
     * Serialized as a JSON array in the same order as the list passed to createReport.
     */
    @SerializedName("events")
    private final SonyEvent[] mSonyEvents;

    /**
     * Create a Event List object from a list of SonyEvents.
     * The {@link Context} is needed to populate some of the non event specific fields, such as
     * deviceId and network MCC/MNC.
     *
     * @param context to get context specific data from the device.
     * @param sonyEvents to wrap in the list.
     * @return the sony event list that wraps the list of sony events.
     */
    public static SonyEventList createReport(Context context, List<SonyEvent> sonyEvents) {
        // Only the context given on the very first call is kept; contexts passed on later calls
        // are ignored.
        EventListValues eventListValues = EventListValues.getInstance(context);

        // toArray builds a new array, so later adds or removes on the caller's list do not change
        // this report, although the event objects themselves are shared.
        return new SonyEventList(eventListValues.getVendor(),
                eventListValues.getAppVersion(),
                eventListValues.getDeviceId(),
                eventListValues.getModel(),
                eventListValues.getOsVersionRelease(),
                eventListValues.getLocale(),
                eventListValues.getSimMcc(),
                eventListValues.getSimMnc(),
                eventListValues.getNetworkMcc(),
                eventListValues.getNetworkMnc(),
                eventListValues.getUserId(),
                sonyEvents.toArray(new SonyEvent[sonyEvents.size()]));
    }

    private SonyEventList(String vendor, String appVersion, String deviceId,
                          String deviceModel, String osVersionRelease, String locale,
                          String mcc, String mnc, String networkMcc, String networkMnc,
                          String userId,
                          SonyEvent[] sonyEvents) {
        mVendor = vendor;
        mAppVersion = appVersion;
        mDeviceId = deviceId;
        mModel = deviceModel;
        mOsVersionRelease = osVersionRelease;
        mLocale = locale;
        mMcc = mcc;
        mMnc = mnc;
        mNetworkMcc = networkMcc;
        mNetworkMnc = networkMnc;
        mUserId = userId;

        mSonyEvents = sonyEvents;
    }

    private static class EventListValues {

        /**
         * Only the application context is stored (see getInstance), which lives as long as the
         * process, so this static reference does not hold an activity.
         */
        @SuppressLint("StaticFieldLeak")
        private static volatile EventListValues sReportValues = null;
        private static final Object[] LOCK = new Object[0];

        private final Context mContext;
        private String mDeviceId;

        /**
         * Using the singleton pattern for passing the {@link Context} along.
         *
         * @param context the {@link Context}.
         * @return the only instance of {@link EventListValues} used.
         */
        private static EventListValues getInstance(Context context) {
            // Double-checked creation: the volatile field makes a published instance visible to
            // other threads, and the second check inside the lock stops two racing threads from
            // each creating one.
            if (sReportValues == null) {
                synchronized (LOCK) {
                    if (sReportValues == null) {
                        sReportValues = new EventListValues(context.getApplicationContext());
                    }
                }
            }

            return sReportValues;
        }

        private EventListValues(Context context) {
            mContext = context;
        }

        String getVendor() {
            return Build.MANUFACTURER;
        }

        String getAppVersion() {
            return "4.0.A.0.39";
        }

        @SuppressLint("HardwareIds")
        String getDeviceId() {
            // Cached after the first non-null read; a null result is looked up again on the next
            // call.
            if (mDeviceId == null) {
                mDeviceId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            return mDeviceId;
        }

        String getModel() {
            return Build.MODEL;
        }

        String getOsVersionRelease() {
            return Build.VERSION.RELEASE;
        }

        String getLocale() {
            return Locale.getDefault().toString();
        }

        String getSimMcc() {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // The SIM operator string is the MCC followed by the MNC. The MCC is its first three
            // characters and the MNC is the rest, e.g. "310260" gives "310" and "260". A null,
            // empty or three-character value gives null for both getSimMcc and getSimMnc.
            String mccmnc = tm.getSimOperator();

            return (mccmnc != null && mccmnc.length() > 3) ? mccmnc.substring(0, 3) : null;
        }

        String getSimMnc() {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String mccmnc = tm.getSimOperator();

            return (mccmnc != null && mccmnc.length() > 3) ?  mccmnc.substring(3) : null;
        }

        String getNetworkMcc() {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Same split as the SIM codes, but applied to the operator of the network currently
            // registered, which can differ from the SIM when roaming.
            String mccmnc = tm.getNetworkOperator();

            return (mccmnc != null && mccmnc.length() > 3) ? mccmnc.substring(0, 3) : null;
        }

        String getNetworkMnc() {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            String mccmnc = tm.getNetworkOperator();

            return (mccmnc != null && mccmnc.length() > 3) ? mccmnc.substring(3) : null;
        }

        String getUserId() {
            // Reads the userId row from the authentication content provider; returns null when no
            // such row exists.
            return AuthenticationStore.loadUserId(mContext);
        }
    }
}
