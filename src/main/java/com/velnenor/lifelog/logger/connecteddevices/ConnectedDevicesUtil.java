/*
 * Detects which wearable host apps are installed, turns wearable data items into sessions, and
 * keeps one stored record per connected device in the default key-value provider. Every host app
 * check goes through getInstalledHostApps, which queries PackageManager afresh on each call.
 * Device records are rows keyed "connected_device" whose value is the device's SourceInfo JSON
 * extended with a last-read time. updateSourceInfo replaces a device's row, and
 * loadSyncedSourceInfo reads the rows back, pruning those of unknown device type. The two public
 * record methods share the class lock, so a read cannot interleave with a delete-and-insert.
 */
package com.velnenor.lifelog.logger.connecteddevices;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.engine.model.ActivityType;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedDevicesUtil {

    /**
     * Provider key that marks every device record row; both reading and writing filter on it.
     */
    private final static String KEY_CONNECTED_DEVICE = "connected_device";

    /**
     * Host packages probed, in this order; getInstalledHostApps returns the installed subset in
     * the same order.
     */
    private static final String[] HOST_APP_PACKAGE_NAMES = new String[] {
            SourceInfo.ConnectedDeviceType.SWR10.getHostAppPackageName(),
            SourceInfo.ConnectedDeviceType.SWR12.getHostAppPackageName(),
            SourceInfo.ConnectedDeviceType.SWR30.getHostAppPackageName(),
            SourceInfo.ConnectedDeviceType.ANDROID_WEAR.getHostAppPackageName()};

    private ConnectedDevicesUtil() {/*NOP*/}

    public static boolean isAnyHostAppInstalled(Context context) {
        final List<String> installedHostApps = getInstalledHostApps(context);
        return !installedHostApps.isEmpty();
    }

    public static boolean isSwr12Installed(Context context) {
        final List<String> installedHostApps = getInstalledHostApps(context);
        return installedHostApps.contains(
                SourceInfo.ConnectedDeviceType.SWR12.getHostAppPackageName());
    }

    /**
     * Covers three of the four host apps; the ANDROID_WEAR host does not count here.
     */
    public static boolean isSleepLoggingSmartWearInstalled(Context context) {
        final List<String> installedHostApps = getInstalledHostApps(context);
        return installedHostApps.contains(
                SourceInfo.ConnectedDeviceType.SWR10.getHostAppPackageName())
                || installedHostApps.contains(
                        SourceInfo.ConnectedDeviceType.SWR12.getHostAppPackageName())
                || installedHostApps.contains(
                        SourceInfo.ConnectedDeviceType.SWR30.getHostAppPackageName());
    }

    /**
     * Gives the same answer as isSleepLoggingSmartWearInstalled, so the Wear host is excluded here
     * too.
     */
    static boolean isAnySmartBandHostAppInstalled(Context context) {
        return isSleepLoggingSmartWearInstalled(context);
    }

    static boolean isWearHostAppInstalled(Context context) {
        final List<String> installedHostApps = getInstalledHostApps(context);
        return installedHostApps.contains(
                SourceInfo.ConnectedDeviceType.ANDROID_WEAR.getHostAppPackageName());
    }

    /**
     * getApplicationInfo serves only as an existence probe. Success adds the package and
     * NameNotFoundException skips it, so an empty list means none of the four is installed.
     */
    private static List<String> getInstalledHostApps(Context context) {
        final List<String> installedHostApps = new ArrayList<>();
        final PackageManager packageManager = context.getPackageManager();
        for (String packageName : HOST_APP_PACKAGE_NAMES) {
            try {
                packageManager.getApplicationInfo(packageName, 0);
                installedHostApps.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Not in installed apps.
            }
        }
        return installedHostApps;
    }

    /**
     * The source info is stored as JSON and the sleep state as its server value, so the session
     * keeps no reference to the data item.
     */
    public static Session createSessionFromDataItem(SmartWearDataItem dataItem) {
        Session session = new Session(dataItem.getActivityType(),
                dataItem.getSourceInfo().toJSON(),
                dataItem.getStartTime(),
                dataItem.getEndTime(),
                dataItem.getSleepState().toServerValue());
        return session;
    }

    /**
     * Persists a session that has ended. A sleep session is reported to the listener first.
     */
    public static void persistSession(Context context, Session session,
            SmartWearSessionListener listener) {
        // The listener is dereferenced only for SLEEP sessions, and it hears of the sleep before
        // the session is written.
        if (session.getPhysicalActivity() == ActivityType.SLEEP) {
            listener.onSmartWearSleepDetected(session.getStartTime(), session.getEndTime());
        }
        SessionUtils.persistSession(context, session);
    }

    public static synchronized List<StoredSourceInfo> getStoredSourceInfoList(Context context) {
        return loadSyncedSourceInfo(context);
    }

    public static synchronized void updateSourceInfo(Context context,
                                                     SourceInfo sourceInfo,
                                                     long lastReadData) {
        Logger.d(LogcatCategory.SMARTBAND_DEVICES, "persistSourceInfo -> " + sourceInfo);
        // INVALID_ID remains only if no stored row matches. With duplicate matches, the id of the
        // last one wins and only that row is replaced.
        long id = StoredSourceInfo.INVALID_ID;
        List<StoredSourceInfo> sourceInfoList = loadSyncedSourceInfo(context);
        for (StoredSourceInfo s : sourceInfoList) {
            // Device ids are compared ignoring case, so "AB12" and "ab12" name the same record.
            if (s.getSourceInfo().getConnectedDeviceId()
                    .equalsIgnoreCase(sourceInfo.getConnectedDeviceId())) {
                id = s.getDatabaseId();
            }
        }

        ContentResolver contentResolver = context.getContentResolver();
        StoredSourceInfo storedSourceInfo = new StoredSourceInfo(sourceInfo, lastReadData);
        ContentValues cv = new ContentValues();

        // The old row is deleted and a new one inserted rather than updated, so the record gets a
        // fresh database id on each call.
        if (id != StoredSourceInfo.INVALID_ID) {
            Uri uri = ContentUris.withAppendedId(
                    DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, id);
            contentResolver.delete(uri, null, null);
        }
        // The value is the JSON from StoredSourceInfo.toString, including lastReadData.
        cv.put("value", storedSourceInfo.toString());
        cv.put("key", KEY_CONNECTED_DEVICE);
        contentResolver.insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv);
    }

    /**
     * Called only from the synchronized methods, because it can delete rows while reading.
     */
    private static List<StoredSourceInfo> loadSyncedSourceInfo(Context context) {
        List<StoredSourceInfo> storedSourceInfoList = new ArrayList<>();
        final String where = "key=?";
        final String[] whereargs = new String[] {KEY_CONNECTED_DEVICE};
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(
                DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE,
                null,
                where,
                whereargs,
                null)){

            // A null cursor yields an empty list.
            if (cursor != null) {
                final int keyColumnIndex = cursor.getColumnIndexOrThrow("key");
                final int valueColumnIndex = cursor.getColumnIndexOrThrow("value");
                final int idColumnIndex = cursor.getColumnIndexOrThrow("_id");

                while (cursor.moveToNext()) {
                    final String key = cursor.getString(keyColumnIndex);
                    if(key==null)
                        continue;
                    switch (key) {
                        case KEY_CONNECTED_DEVICE:
                            final String value = cursor.getString(valueColumnIndex);
                            final long id = cursor.getLong(idColumnIndex);
                            StoredSourceInfo storedSourceInfo =
                                    StoredSourceInfo.fromString(value, id);

                            // Rows whose stored device type resolves to UNKNOWN are deleted during
                            // iteration, so later reads no longer see them.
                            if (storedSourceInfo.getSourceInfo().getConnectedDeviceType()
                                    != SourceInfo.ConnectedDeviceType.UNKNOWN) {
                                storedSourceInfoList.add(storedSourceInfo);
                            } else {
                                Uri uri = ContentUris.withAppendedId(
                                        DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, id);
                                context.getContentResolver().delete(uri, null, null);
                            }
                            break;
                        default:// ignore unknown
                    }
                }
            }
        }

        return storedSourceInfoList;
    }

    /**
     * One device record: its SourceInfo, the last-read time, and the provider row id it was loaded
     * from.
     */
    public static class StoredSourceInfo {
        /**
         * Marks a record built in memory that has no provider row yet; updateSourceInfo also uses
         * it to mean no matching row was found.
         */
        private static final long INVALID_ID = -1;
        private static final String KEY_LAST_READ_DATA = "last_read_data";
        private final SourceInfo mSourceInfo;
        private final long mLastReadData;
        private final long mDatabaseId;

        StoredSourceInfo(SourceInfo sourceInfo, long lastReadData, long id) {
            mSourceInfo = sourceInfo;
            mLastReadData = lastReadData;
            mDatabaseId = id;
        }

        StoredSourceInfo(SourceInfo sourceInfo, long lastReadData) {
            mSourceInfo = sourceInfo;
            mLastReadData = lastReadData;
            mDatabaseId = INVALID_ID;
        }

        /**
         * Parses the same JSON string twice, once as SourceInfo and once for last_read_data. If
         * that field is absent or unparsable, lastReadData falls back to 0 and an error is logged.
         */
        static StoredSourceInfo fromString(String sourceInfo, long id) {
            SourceInfo source = SourceInfo.fromString(sourceInfo);
            long lastReadData = 0;
            try {
                JSONObject object = new JSONObject(sourceInfo);
                lastReadData = object.getLong(KEY_LAST_READ_DATA);
            } catch (Exception e) {
                Logger.e("Failed to create JSON object for StoredSourceInfo");
            }
            return new StoredSourceInfo(source, lastReadData, id);
        }

        long getLastReadData() {
            return mLastReadData;
        }

        long getDatabaseId() {
            return mDatabaseId;
        }

        /**
         * Treats mLastReadData as epoch milliseconds and formats it through DateUtils, with a day
         * as the smallest relative unit.
         */
        public String getLastReadDataAsString(Context ctx) {
            return DateUtils.getRelativeDateTimeString(ctx,
                    mLastReadData,
                    DateUtils.DAY_IN_MILLIS,
                    DateUtils.SECOND_IN_MILLIS,
                    0).toString();
        }

        /**
         * Resolves the host package from the device type; PackageManager returns null when that
         * package has no launch intent.
         */
        public Intent getHostAppLaunchIntent(Context context) {
            String packageName =
                    mSourceInfo.getConnectedDeviceType().getHostAppPackageName();
            PackageManager pm = context.getPackageManager();
            return pm.getLaunchIntentForPackage(packageName);
        }

        public SourceInfo getSourceInfo() {
            return mSourceInfo;
        }

        @Override
        public String toString() {
            // If building the SourceInfo JSON fails before assignment, object stays null and null
            // is returned, which updateSourceInfo would then store as the value.
            JSONObject object = null;
            try {
                object = mSourceInfo.toJSONObject();
                object.putOpt(KEY_LAST_READ_DATA, getLastReadData());
            } catch (JSONException e) {
                Logger.e("Failed to create JSON object for StoredSourceInfo");
            }
            return object != null ? object.toString() : null;
        }
    }

}
