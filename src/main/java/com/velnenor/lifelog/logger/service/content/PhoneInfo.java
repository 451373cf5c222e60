/*
 * Describes the phone that produced the logs and turns it into JSON for upload. Instances come
 * only from Builder. Builder creates the object up front with the ID, the name and the PHONE type,
 * fills the optional operator, manufacturer and model through the private setters, and hands back
 * that same object from build.
 */
package com.velnenor.lifelog.logger.service.content;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handle interface of the smart phone device.
 *
 */
public class PhoneInfo extends AbstractDeviceInfo implements UploadElement {

    private String mOperatorName;

    private String mManufacturerName;

    private String mModelName;

    /**
     * Private so that Builder is the only way to create one. The superclass rejects a null or
     * empty deviceId with IllegalArgumentException.
     */
    private PhoneInfo(final String deviceId, final String deviceName) {
        super(deviceId, deviceName, Type.PHONE);
    }

    private void setOperator(final String operatorName) {
        mOperatorName = operatorName;
    }

    private void setManufacturer(final String manufacturerName) {
        mManufacturerName = manufacturerName;
    }

    private void setModel(final String modelName) {
        mModelName = modelName;
    }

    public String getModel() {
        return mModelName;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // The id, name and type keys are always attempted, and putOpt skips a null value, so a
        // null name just leaves that key out. The three optional fields are written only when
        // non-empty; a model of "" gives no model key.
        JSONObject jsonObj = new JSONObject();
        jsonObj.putOpt(Parameter.ID, mDeviceId);
        jsonObj.putOpt(Parameter.NAME, mDeviceName);
        jsonObj.putOpt(Parameter.TYPE, mType.getName());
        if (!TextUtils.isEmpty(mOperatorName)) {
            jsonObj.putOpt(Parameter.OPERATOR, mOperatorName);
        }
        if (!TextUtils.isEmpty(mManufacturerName)) {
            jsonObj.putOpt(Parameter.MANUFACTURER, mManufacturerName);
        }
        if (!TextUtils.isEmpty(mModelName)) {
            jsonObj.putOpt(Parameter.MODEL, mModelName);
        }
        return jsonObj;
    }

    private static final class Parameter {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String OPERATOR = "operator";
        public static final String MANUFACTURER = "manufacturer";
        public static final String MODEL = "model";

    }

    public static final class Builder {

        private PhoneInfo mInfo;

        public Builder(final String deviceId, final String deviceName) {
            mInfo = new PhoneInfo(deviceId, deviceName);
        }

        public Builder setOperator(final String operatorName) {
            mInfo.setOperator(operatorName);
            return this;
        }

        public Builder setManufacturer(final String manufacturerName) {
            mInfo.setManufacturer(manufacturerName);
            return this;
        }

        public Builder setModel(final String modelName) {
            mInfo.setModel(modelName);
            return this;
        }

        /**
         * Returns the instance held since the Builder was constructed, not a copy, so later setter
         * calls on this Builder still change the object already returned.
         */
        public PhoneInfo build() {
            return mInfo;
        }
    }
}
