package com.velnenor.lifelog.logger;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.EventFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about the log source.
 * The source info set in a log instance, or other instances of analytics data, is used
 * in the context that analytics data can be uploaded either by the phone directly,
 * or by a phone that acts in behalf of a secondary device (e.g. a smartband) where the data
 * was generated.
 *
 */
public class SourceInfo {

    private static final String UNKNOWN = "Unknown";

    // phone data
    private final String mPhoneDeviceId;
    private final String mOperatorName;
    private final String mManufacturerName;

    // smartband data
    private String mSmartBandDeviceId;

    // common
    private String mDeviceName;
    /**
     * The type is fixed at construction and decides how getDeviceId composes the id.
     */
    private Type mType;

    /**
     * Template for newPhoneSourceInfo. It stays null until setPhoneSourceInfo runs, and every
     * factory below dereferences it.
     */
    private static SourceInfo sPhoneSourceInfo;

    private SourceInfo(@NonNull final String phoneDeviceId,
                      @Nullable final String smartBandDeviceId,
                      @NonNull final String deviceName,
                      @Nullable final String operatorName,
                      @NonNull final String manufacturerName,
                      @NonNull final Type type)
    {
        mPhoneDeviceId = phoneDeviceId;
        mSmartBandDeviceId = smartBandDeviceId;
        mDeviceName = deviceName;
        mOperatorName = operatorName;
        mManufacturerName = manufacturerName;
        mType = type;
    }

    private SourceInfo(@NonNull final String phoneDeviceId,
                      @NonNull final String smartbandDeviceId,
                      @NonNull final String deviceName)
    {
        // Smartband sources have no operator and a fixed manufacturer.
        this(phoneDeviceId, smartbandDeviceId, deviceName,
                null, EventFactory.Manufacturer.SONY.toString(), Type.SMART_BAND);
    }

    /**
     * Sets the default source info (of Phone type) for creating subsequent
     * source info instances by this class.
     * Must be invoked before classes that produce analytics data are initialized.
     *
     * @param context context
     */
    public static void setPhoneSourceInfo(@NonNull final Context context) {

        String phoneDeviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String deviceName = Build.MODEL;
        String operatorName = getSimOperatorName(context);
        String manufacturerName = Build.MANUFACTURER;

        // The operator may be null when the SIM is not ready and no distinct brand exists.
        sPhoneSourceInfo = new SourceInfo(phoneDeviceId, null,
                deviceName, operatorName, manufacturerName, Type.PHONE);
    }

    /**
     * Creates a phone source info instance based on the default source.
     * Requires that {@link SourceInfo#setPhoneSourceInfo(Context)} is invoked
     * before this methods is used.
     *
     * @return new source info instance
     */
    public static SourceInfo newPhoneSourceInfo() {
        // A fresh copy is made each time, so callers can change the name or smartband id without
        // touching the template.
        return new SourceInfo(sPhoneSourceInfo.mPhoneDeviceId,
                              null,
                              sPhoneSourceInfo.mDeviceName,
                              sPhoneSourceInfo.mOperatorName,
                              sPhoneSourceInfo.mManufacturerName,
                              Type.PHONE);
    }

    /**
     * Creates smartband source info instance
     *
     * @param deviceName name of the smartband
     * @param identity identity of the smartband
     * @return new source info instance
     */
    public static SourceInfo createSmartbandSourceInfo(@NonNull final String deviceName, @NonNull final String identity) {

        SourceInfo phoneSource = newPhoneSourceInfo();

        // The resulting id is composite, for example phone id "abc" and identity "xyz" give
        // "abc/xyz".
        return new SourceInfo(phoneSource.mPhoneDeviceId, identity, deviceName);
    }

    /**
     * Creates an unknown smartband source info instance
     *
     * @return new source info instance
     */
    public static SourceInfo createUnknownSmartbandSourceInfo() {

        SourceInfo phoneSource = newPhoneSourceInfo();

        // Both the smartband id and the name are "Unknown", so the device id becomes the phone id
        // followed by "/Unknown".
        return new SourceInfo(phoneSource.mPhoneDeviceId, UNKNOWN, UNKNOWN);
    }

    /**
     * Gets the device name
     * @return the device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Gets the operator name
     * @return the operator name or null if the device doesn't have one (e.g a smartband).
     */
    @Nullable
    public String getOperatorName() {
        return mOperatorName;
    }

    /**
     * Gets the manufacturer name
     * @return the manufacturer name
     */
    @NonNull
    public String getManufacturerName() {
        return mManufacturerName;
    }

    /**
     * Gets the source type
     * @return the source type
     */
    @NonNull
    public Type getSourceType() {
        return mType;
    }

    /**
     * Gets the source device id.
     * For source types that act on-behalf of other devices, the returned id is composite
     * of two ids separated by a '/' character. The first id represents the parent device and the
     * second the id of the device where the originating data was generated from.
     * @return the device id.
     */
    @NonNull
    public String getDeviceId() {
        String result;
        switch (mType) {
            case PHONE:
                result = mPhoneDeviceId;
                break;
            case SMART_BAND:
                // A null smartband id is concatenated as the text "null", for example "abc/null".
                result = mPhoneDeviceId + "/" + mSmartBandDeviceId;
                break;
            default:
                // No factory here builds an UNKNOWN source, so this branch only serves that type.
                result = UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Gets the smartband's own id (the second part of a smartband source's device id).
     * @return the smartband id, or null for other sources
     */
    @Nullable
    public String getSmartbandDeviceId() {
        return mSmartBandDeviceId;
    }

    /**
     * Sets the smartband device id.
     * This field is only applicable for source of smartband type.
     * @param id the smartband id
     */
    public void setSmartbandDeviceId(@Nullable final String id) {
        mSmartBandDeviceId = id;
    }

    /**
     * Sets the device name, e.g: "Sony Smart Band, 2" for smartbands.
     * This field is only applicable for source of smartband type.
     * @param deviceName the smartband name.
     */
    public void setDeviceName(@Nullable final String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Creates a json object representing the instance
     * @return JSON representation of this instance.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // putOpt skips null values, so a null id or name leaves its key out. Operator and
        // manufacturer are also left out when empty.
        jsonObj.putOpt(Parameter.ID, getDeviceId());

        jsonObj.putOpt(Parameter.NAME, mDeviceName);

        jsonObj.putOpt(Parameter.TYPE, mType.getName());

        if (!TextUtils.isEmpty(mOperatorName)) {
            jsonObj.putOpt(Parameter.OPERATOR, mOperatorName);
        }

        if (!TextUtils.isEmpty(mManufacturerName)) {
            jsonObj.putOpt(Parameter.MANUFACTURER, mManufacturerName);
        }

        return jsonObj;
    }

    /**
     * Serializes the object to a json string
     * @return null if the object cannot be serialized.
     */
    @Nullable
    public String toJSON() {
        // A serialization failure is logged and yields null instead of throwing.
        JSONObject result = null;
        try {
            result = toJSONObject();
        } catch (JSONException jsonException) {
            com.velnenor.lifelog.activityengine.logging.Logger.e(
                    "Failed to create source info!" + jsonException.getMessage());
        }

        return (result != null) ? result.toString() : null;
    }

    /**
     * Checks the operator name of the phone if available
     * @param context context
     * @return the name of the operator or null if is not available
     */
    @Nullable
    private static String getSimOperatorName(final @NonNull Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String operatorName = null;

        // Checking for SIM ready
        int simState = telephonyManager.getSimState();
        // The operator name is read only from a ready SIM; every other state falls through to the
        // brand fallback.
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:

                operatorName = telephonyManager.getSimOperatorName();
                break;
            default:/*nop*/
        }

        // Fallback to brand name
        if (TextUtils.isEmpty(operatorName)) {
            String brandName = Build.BRAND;
            // The brand is used only when it differs from the manufacturer. When brand and
            // manufacturer are equal, the result stays null or empty.
            if (!TextUtils.isEmpty(brandName) && !brandName.equals(Build.MANUFACTURER)) {
                operatorName = brandName;
            }
        }

        return operatorName;
    }

    /**
     * Key names of the JSON object built by toJSONObject.
     */
    public static final class Parameter {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String OPERATOR = "operator";
        public static final String MANUFACTURER = "manufacturer";

        private Parameter() {
        }
    }

    /**
     * Supported source types
     */
    public enum Type {

        /**
         * The names given here are the values written under the "type" key.
         */
        UNKNOWN("Unknown"),
        PHONE("Phone"), // The phone where the log is generated.
        SMART_BAND("SmartBand"); // The smartband (smartwear) source of the log (e.g for secondary logs)

        private final String mName;

        Type(final String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }
}
