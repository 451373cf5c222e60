package com.velnenor.lifelog.activityengine.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for generating source info during the construction of events
 */
public class SourceInfo {
    /**
     * Keys used in the JSON representation of a source info
     */
    public static final class Parameter {
        private static final String OPERATOR = "operator";
        private static final String MANUFACTURER = "manufacturer";
        private static final String ID = "id";
        private static final String NAME = "name";
        public static final String CONNECTED_TYPE = "connected_type";
        private static final String TYPE = "type";

        private Parameter() {
            // NOOP
        }
    }

    /**
     * Set once from a Context or replaced by the explicit setter. Every factory method copies from
     * it and dereferences it without a null check, so one of the setters must run before any
     * source info is created.
     */
    private static SourceInfo sPhoneSourceInfo;

    private final String mPhoneDeviceId;
    private final String mSmartBandDeviceId;
    private final String mDeviceName;
    private final String mOperatorName;
    private final String mManufacturerName;
    private final Type mType;
    private final ConnectedDeviceType mConnectedDeviceType;

    private SourceInfo(String phoneDeviceId, String smartBandDeviceId, String deviceName, String operatorName,
                       String manufacturerName, Type type, ConnectedDeviceType connectedDeviceType) {
        mPhoneDeviceId = phoneDeviceId;
        mSmartBandDeviceId = smartBandDeviceId;
        mDeviceName = deviceName;
        mOperatorName = operatorName;
        mManufacturerName = manufacturerName;
        mType = type;
        mConnectedDeviceType = connectedDeviceType;
    }

    /**
     * Smart band sources always have a null operator and the EventFactory.Manufacturer.SONY string
     * as manufacturer. Only the connected device type varies between them.
     */
    private SourceInfo(String phoneDeviceId, String connectedDeviceId, String deviceName, ConnectedDeviceType type) {
        this(phoneDeviceId, connectedDeviceId, deviceName, null, EventFactory.Manufacturer.SONY.toString(),
                Type.SMART_BAND, type);
    }

    /**
     * Set the singleton instance of the phone source info
     *
     * @param context The context of the invoker
     */
    @SuppressLint("HardwareIds")
    public static void setPhoneSourceInfo(Context context) {
        // Only the first call has any effect. Later calls keep the stored values, while the
        // explicit overload below always overwrites them.
        if (sPhoneSourceInfo == null) {
            // ANDROID_ID becomes the phone id shared by every source, and it is the prefix of
            // every smart band device id.
            final String phoneId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            final String productName = Build.MODEL;
            final String operatorName = getSimOperatorName(context);
            final String manufacturerName = Build.MANUFACTURER;
            sPhoneSourceInfo = new SourceInfo(phoneId, null, productName, operatorName,
                    manufacturerName, Type.PHONE, ConnectedDeviceType.PHONE);
        }
    }

    /**
     * Set the device info explicitly
     *
     * @param phoneId          - The id of the phone
     * @param phoneOperator    - The sim operator
     * @param phoneProductName - The product name of the phone
     * @param manName          - the manufacturer name of the phone
     */
    public static void setPhoneSourceInfo(String phoneId,
                                          String phoneOperator,
                                          String phoneProductName,
                                          String manName) {
        // Replaces the singleton unconditionally, even after the Context overload has set it.
        sPhoneSourceInfo = new SourceInfo(phoneId, null, phoneProductName, phoneOperator,
                manName, Type.PHONE, ConnectedDeviceType.PHONE);
    }

    /**
     * Factory method that returns a common source info for phone events
     *
     * Note: The phone source info must be set before calling this method
     *
     * @return The phone source info
     */
    public static SourceInfo newPhoneSourceInfo() {
        // Each call returns a new object built from the singleton's fields.
        return new SourceInfo(sPhoneSourceInfo.mPhoneDeviceId, null,
                sPhoneSourceInfo.mDeviceName, sPhoneSourceInfo.mOperatorName,
                sPhoneSourceInfo.mManufacturerName, Type.PHONE, ConnectedDeviceType.PHONE);
    }

    /**
     * Factory method that returns a common source info for user events
     *
     * Note: The phone source info must be set before calling this method
     *
     * @return The user source info
     */
    public static SourceInfo newUserSourceInfo() {
        // Same phone identity as the phone source, differing only in type USER. getDeviceId
        // returns "Unknown" for it, because only PHONE and SMART_BAND ids are composed.
        return new SourceInfo(sPhoneSourceInfo.mPhoneDeviceId, null,
                sPhoneSourceInfo.mDeviceName, sPhoneSourceInfo.mOperatorName,
                sPhoneSourceInfo.mManufacturerName, Type.USER, ConnectedDeviceType.PHONE);
    }

    /**
     * Creates a source info for a connected device to the current phone
     *
     * @param deviceName The name of the device
     * @param deviceId   The unique id of the connected device
     * @param type       The type of the connected device
     * @return The source info object
     */
    public static SourceInfo createConnectedDeviceSourceInfo(String deviceName, String deviceId,
                                                             ConnectedDeviceType type) {
        // Get the phone device info
        SourceInfo phoneSourceInfo = SourceInfo.newPhoneSourceInfo();

        // The phone id comes from the singleton, and the given device id becomes the smart band
        // part of the composite id.
        return new SourceInfo(phoneSourceInfo.mPhoneDeviceId, deviceId, deviceName, type);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getOperatorName() {
        return mOperatorName;
    }

    public String getManufacturerName() {
        return mManufacturerName;
    }

    public Type getSourceType() {
        return mType;
    }

    public ConnectedDeviceType getConnectedDeviceType() {
        return mConnectedDeviceType;
    }

    /**
     * Method that returns the phone device id if the source is the phone, otherwise it returns
     * the both phone device id and smart band device id separated by a slash for smart band devices
     *
     * @return The id of the uniquely identified device
     */
    public String getDeviceId() {
        // With phone id "abc" and smart band id "xyz" this gives "abc/xyz". fromString splits at
        // the first "/", so the phone id must contain no "/" for the id to read back unchanged.
        String deviceId;
        switch (mType) {
            case PHONE:
                deviceId = mPhoneDeviceId;
                break;

            case SMART_BAND:
                deviceId = mPhoneDeviceId + "/" + mSmartBandDeviceId;
                break;

            // Any other source
            default:
                // USER sources also land here.
                deviceId = Type.UNKNOWN.getName();
                break;
        }

        return deviceId;
    }


    /**
     * Method that returns the connected device id if the source is the smart band, otherwise
     * it returns the name of the unknown type
     *
     * @return The connected device id
     */
    public String getConnectedDeviceId() {
        // Every type other than SMART_BAND reports "Unknown", even when a phone id is stored.
        String deviceId = Type.UNKNOWN.getName();

        if (mType == Type.SMART_BAND) {
            deviceId = mSmartBandDeviceId;
        }

        return deviceId;
    }

    /**
     * putOpt drops null values, so a null name produces no "name" key. Type is written by display
     * name and the connected type by constant name, matching what each fromString compares
     * against.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.putOpt(Parameter.ID, getDeviceId());
        jsonObj.putOpt(Parameter.NAME, mDeviceName);
        jsonObj.putOpt(Parameter.TYPE, mType.getName());
        jsonObj.putOpt(Parameter.CONNECTED_TYPE, mConnectedDeviceType.name());

        // Empty operator and manufacturer are omitted. fromString reads an absent key back as "",
        // so null and empty values come back as "".
        if (!TextUtils.isEmpty(mOperatorName)) {
            jsonObj.putOpt(Parameter.OPERATOR, mOperatorName);
        }

        if (!TextUtils.isEmpty(mManufacturerName)) {
            jsonObj.putOpt(Parameter.MANUFACTURER, mManufacturerName);
        }
        return jsonObj;
    }

    /**
     * Returns null when the JSON cannot be built. The error is only logged.
     */
    public String toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = toJSONObject();
        } catch (JSONException e) {
            Logger.e("Failed to create source info! " + e.getMessage());
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Return name of SIM operator
     */
    private static String getSimOperatorName(Context context) {
        String simOperator = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator is read only when the SIM is ready. Any other state, such as absent or
        // locked, goes to the fallback below.
        int simState = tm.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                simOperator = tm.getSimOperatorName();
                break;
            default:
                break;
        }

        // Falls back to the build brand only when it differs from the manufacturer (case-sensitive
        // compare). Otherwise the result may be null or empty.
        if (TextUtils.isEmpty(simOperator)) {
            final String brand = Build.BRAND;
            String man = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(brand) && !brand.equals(man)) {
                simOperator = brand;
            }
        }

        return simOperator;
    }

    public static SourceInfo fromString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // name, id, type and connected_type are required. A missing key throws JSONException,
            // which leads to the unknown source returned at the end.
            String name = jsonObject.getString(Parameter.NAME);
            String id = jsonObject.getString(Parameter.ID);
            String typeString = jsonObject.getString(Parameter.TYPE);
            ConnectedDeviceType connectedDeviceType =
                    ConnectedDeviceType.fromString(jsonObject.getString(Parameter.CONNECTED_TYPE));
            // An unrecognised type string maps to UNKNOWN rather than failing.
            Type type = Type.fromString(typeString);

            // Defaults to "" instead of null, so an omitted key reads back as empty. toJSONObject
            // then omits it again.
            String manufacturer="";
            if(jsonObject.has(Parameter.MANUFACTURER)) {
                manufacturer = jsonObject.getString(Parameter.MANUFACTURER);
            }

            String operator="";
            if(jsonObject.has(Parameter.OPERATOR)) {
                operator = jsonObject.getString(Parameter.OPERATOR);
            }

            switch (type) {
                case USER:
                    // USER and PHONE ignore the stored connected type and treat the whole id as
                    // the phone id.
                    return new SourceInfo(id, null, name, operator, manufacturer, Type.USER, ConnectedDeviceType.PHONE);
                case PHONE:
                    return new SourceInfo(id, null, name, operator, manufacturer, Type.PHONE, ConnectedDeviceType.PHONE);
                case SMART_BAND:
                    // Splits at the first "/": "abc/x/y" gives phone id "abc" and smart band id
                    // "x/y".
                    int idx = id.indexOf("/");
                    String connectedid = id.substring(idx + 1, id.length());
                    String phoneid = id.substring(0, idx);
                    return new SourceInfo(phoneid, connectedid, name, operator, manufacturer, Type.SMART_BAND, connectedDeviceType);
                case UNKNOWN:
                    return new SourceInfo(
                            "",
                            "",
                            Type.UNKNOWN.getName(),
                            ConnectedDeviceType.UNKNOWN);
            }
        } catch (JSONException e) {
            Logger.d(LogcatCategory.DEFAULT, "Failed to create SourceInfo object from string : "
                    + jsonString);
            Logger.d(LogcatCategory.SMARTBAND_DEVICES, "Failed to create SourceInfo object from string : "
                    + jsonString + " " + e.getMessage());
        }

        // Built through the smart band constructor, so this fallback has type SMART_BAND,
        // connected type UNKNOWN and name "Unknown", and getDeviceId returns "/".
        return new SourceInfo(
                "",
                "",
                Type.UNKNOWN.getName(),
                ConnectedDeviceType.UNKNOWN);
    }

    /**
     * Contains the source types
     */
    public enum Type {
        UNKNOWN("Unknown"),
        PHONE("Phone"),
        SMART_BAND("SmartBand"),
        USER("User");

        private final String mName;

        Type(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Compares against display names case-insensitively, so "smartband" gives SMART_BAND.
         * Never returns null.
         */
        public static Type fromString(String type) {
            Type[] types = Type.values();
            for (Type t : types) {
                if (t.mName.equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return Type.UNKNOWN;
        }

    }

    /**
     * Class that represents device types of connected devices, each with the package name
     * of its host app.
     */
    public enum ConnectedDeviceType {
        SWR10("com.velnenor.smartconnect.hostapp.ellis"),
        SWR30("com.velnenor.hostapp.swr30"),
        SWR12("com.velnenor.hostapp.everest"),
        ANDROID_WEAR("com.google.android.wearable.app"),
        PHONE("com.velnenor.lifelog"),
        UNKNOWN("Unknown");

        private final String mHostAppPackageName;

        ConnectedDeviceType(String hostPackagename) {
            this.mHostAppPackageName = hostPackagename;
        }

        /**
         * Return the host app package name associated with the device type
         *
         * @return host app package name
         */
        public String getHostAppPackageName() {
            return mHostAppPackageName;
        }

        /**
         * Return ConnectedDeviceType extracted from the String. Returns null if no suitable
         * ConnectedDeviceType found.
         *
         * @param type String representation of ConnectedDeviceType
         * @return ConnectedDeviceType extracted from the String
         */
        public static ConnectedDeviceType fromString(String type) {
            ConnectedDeviceType[] values = ConnectedDeviceType.values();
            for (ConnectedDeviceType value : values) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        return "SourceInfo{" +
                "mOperatorName='" + mOperatorName + '\'' +
                ", mManufacturerName='" + mManufacturerName + '\'' +
                ", mPhoneDeviceId='" + mPhoneDeviceId + '\'' +
                ", mSmartBandDeviceId='" + mSmartBandDeviceId + '\'' +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mConnectedDeviceType='" + mConnectedDeviceType + '\'' +
                ", mType=" + mType +
                '}';
    }
}
