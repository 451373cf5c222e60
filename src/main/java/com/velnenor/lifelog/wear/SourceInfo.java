/*
 * Describes the device that produced data, either as a phone or as a band tied to that phone's id,
 * and serialises the description to JSON. One of the setPhoneSourceInfo overloads must run first
 * to fill the shared static phone record. Until then, newPhoneSourceInfo and both smartband
 * factories throw NullPointerException. Each factory returns a new instance, so the setters change
 * only that instance. getDeviceId derives the id from the type, and toJSON combines it with the
 * name, type label, operator and manufacturer into a JSON string.
 */
package com.velnenor.lifelog.wear;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo {

    /**
     * mName is the label written under the JSON type key; for example, SMART_BAND gives
     * "SmartBand".
     */
    public enum Type {
        UNKNOWN("Unknown"),
        PHONE("Phone"),
        SMART_BAND("SmartBand");

        private final String mName;

        Type(String name) {
            mName = name;
        }
    }

    /**
     * Shared phone record, replaced on each setPhoneSourceInfo call; newPhoneSourceInfo copies it
     * field by field rather than handing it out.
     */
    private static SourceInfo sPhoneSourceInfo;

    private final String mPhoneDeviceId;
    private final String mOperatorName;
    private final String mManufacturerName;
    /**
     * The band id and device name stay mutable through their setters, while the phone id, operator
     * and manufacturer are fixed at construction.
     */
    private String mSmartBandDeviceId;
    private String mDeviceName;
    private Type mType;

    private static final String UNKNOWN = "Unknown";
    private static final String MANUFACTURER_NAME_SONY = "Sony";

    private static final class Parameter {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String OPERATOR = "operator";
        public static final String MANUFACTURER = "manufacturer";
    }

    private SourceInfo(String phoneDeviceId, String smartBandDeviceId, String deviceName,
            String operatorName, String manufacturerName, Type type) {
        mPhoneDeviceId = phoneDeviceId;
        mSmartBandDeviceId = smartBandDeviceId;
        mDeviceName = deviceName;
        mOperatorName = operatorName;
        mManufacturerName = manufacturerName;
        mType = type;
    }

    /**
     * Smartband constructor: no operator, the constant manufacturer name and type SMART_BAND, so
     * getDeviceId joins the phone and band ids.
     */
    private SourceInfo(String phoneDeviceId, String smartbandDeviceId, String deviceName) {
        this(phoneDeviceId, smartbandDeviceId, deviceName, null, MANUFACTURER_NAME_SONY,
                Type.SMART_BAND);
    }

    public static void setPhoneSourceInfo(String phoneIdentity, String phoneOperatorName,
            String phoneProductName, String phoneManufacturerName) {
        sPhoneSourceInfo = new SourceInfo(phoneIdentity, null, phoneProductName, phoneOperatorName,
                phoneManufacturerName, Type.PHONE);
    }

    /**
     * Builds the phone record from the platform: ANDROID_ID from secure settings, Build.MODEL as
     * name, Build.MANUFACTURER, and the operator from getSimOperatorName, which may be null.
     */
    public static void setPhoneSourceInfo(Context context) {
        String phoneDeviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL;
        String operator = getSimOperatorName(context);
        String manufacturer = Build.MANUFACTURER;
        sPhoneSourceInfo = new SourceInfo(phoneDeviceId, null, deviceName, operator, manufacturer,
                Type.PHONE);
    }

    /**
     * Copies the shared record's fields into a new PHONE instance with a null band id, so setters
     * on the copy leave the shared record unchanged.
     */
    public static SourceInfo newPhoneSourceInfo() {
        return new SourceInfo(sPhoneSourceInfo.mPhoneDeviceId, null, sPhoneSourceInfo.mDeviceName,
                sPhoneSourceInfo.mOperatorName, sPhoneSourceInfo.mManufacturerName, Type.PHONE);
    }

    public static SourceInfo createSmartbandSourceInfo(String deviceName, String identity) {
        SourceInfo phoneSourceInfo = newPhoneSourceInfo();
        return new SourceInfo(phoneSourceInfo.mPhoneDeviceId, identity, deviceName);
    }

    /**
     * The band id and device name both become "Unknown"; for phone id abc, getDeviceId then yields
     * "abc/Unknown".
     */
    public static SourceInfo createUnknownSmartbandSourceInfo() {
        SourceInfo phoneSourceInfo = newPhoneSourceInfo();
        return new SourceInfo(phoneSourceInfo.mPhoneDeviceId, UNKNOWN, UNKNOWN);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    @Nullable
    public String getOperatorName() {
        return mOperatorName;
    }

    @NonNull
    public String getManufacturerName() {
        return mManufacturerName;
    }

    @NonNull
    public String getDeviceId() {
        String deviceId;
        // SMART_BAND joins both ids with a slash: phone abc and band 42 give "abc/42", and a null
        // band id gives "abc/null". The default branch returns "Unknown".
        switch (mType) {
            case PHONE:
                deviceId = mPhoneDeviceId;
                break;
            case SMART_BAND:
                deviceId = mPhoneDeviceId + "/" + mSmartBandDeviceId;
                break;
            default:
                deviceId = UNKNOWN;
                break;
        }
        return deviceId;
    }

    public void setSmartbandDeviceId(String deviceId) {
        mSmartBandDeviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * putOpt skips a null device name, and operator and manufacturer are added only when
     * non-empty, so these keys can be absent from the result.
     */
    private JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.putOpt(Parameter.ID, getDeviceId());
        jsonObj.putOpt(Parameter.NAME, mDeviceName);
        jsonObj.putOpt(Parameter.TYPE, mType.mName);
        if (!TextUtils.isEmpty(mOperatorName)) {
            jsonObj.putOpt(Parameter.OPERATOR, mOperatorName);
        }
        if (!TextUtils.isEmpty(mManufacturerName)) {
            jsonObj.putOpt(Parameter.MANUFACTURER, mManufacturerName);
        }
        return jsonObj;
    }

    @Nullable
    public String toJSON() {
        JSONObject jsonObject = null;
        // A JSONException leaves jsonObject null, so callers receive null instead of an exception.
        try {
            jsonObject = toJSONObject();
        } catch (JSONException e) {
            // do nothing
        }

        return jsonObject != null ? jsonObject.toString() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" Manufacturer  ").append(getManufacturerName()).append("  OperatorName ")
                .append(getOperatorName()).append(" Device id ").append(getDeviceId())
                .append(" Model/Device ").append(getDeviceName());
        return sb.toString();
    }

    /**
     * Reads the SIM operator name only when the SIM state is READY. If that gives null or empty,
     * it falls back to Build.BRAND unless the brand is empty or equals Build.MANUFACTURER. The
     * result can still be null or empty, and toJSONObject then omits it.
     */
    private static String getSimOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int state = telephonyManager.getSimState();
        String operatorName = null;
        switch (state) {
            case TelephonyManager.SIM_STATE_READY:
                operatorName = telephonyManager.getSimOperatorName();
                break;
            default:
                break;
        }
        if (TextUtils.isEmpty(operatorName)) {
            String brandName = Build.BRAND;
            if (!(TextUtils.isEmpty(brandName)) && !brandName.equals(Build.MANUFACTURER)) {
                operatorName = brandName;
            }
        }
        return operatorName;
    }

}
