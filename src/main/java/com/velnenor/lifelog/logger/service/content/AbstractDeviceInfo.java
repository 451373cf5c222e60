package com.velnenor.lifelog.logger.service.content;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common handle interface of the producing device.
 *
 */
public abstract class AbstractDeviceInfo implements UploadElement {

    /**
     * The product identification number.
     */
    protected String mDeviceId;

    /**
     * The customer product name.
     */
    protected String mDeviceName;

    /**
     * The product type name.
     */
    protected Type mType;

    /**
     * Device type.
     */
    public enum Type {
        /**
         * Each constant's name string is written as the "type" value in device JSON, so renaming
         * it changes the uploaded data.
         */
        UNKNOWN("Unknown"),
        PHONE("Phone"),
        SMART_BAND("SmartBand");

        private final String mName;

        private Type(final String name) {
            mName = name;
        }

        /**
         * Get name.
         *
         * @return The name of the type.
         */
        public String getName() {
            return mName;
        }
    }

    /**
     * A null or empty product ID is rejected with IllegalArgumentException. The name and type are
     * stored without any check and may be null.
     */
    protected AbstractDeviceInfo(final String productId, final String productName,
                final Type type) {
        if (TextUtils.isEmpty(productId)) {
            throw new IllegalArgumentException("device ID should not be null");
        }
        mDeviceId = productId;
        mDeviceName = productName;
        mType = type;
    }

    /**
     * Return the identification number of the device.
     *
     * @return The product identification.
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Return the device type.
     *
     * @return The device type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Return the json object which includes device info.
     *
     * @return the object.
     * @throws JSONException the failure of generating json object.
     */
    @Override
    public abstract JSONObject toJSONObject() throws JSONException;

}
