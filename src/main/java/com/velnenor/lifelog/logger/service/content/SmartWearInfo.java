/*
 * Describes a smart wear device for upload. Its type is derived from the product name at
 * construction, and its JSON id joins the product ID with an optional identity suffix.
 */
package com.velnenor.lifelog.logger.service.content;

import android.text.TextUtils;

import com.velnenor.lifelog.logger.smartwear.Smartwear;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The smart wear device information.
 *
 */
public class SmartWearInfo extends AbstractDeviceInfo implements UploadElement {

    private String mIdentity;

    /**
     * The superclass rejects a null or empty productId with IllegalArgumentException. The identity
     * may be null.
     */
    public SmartWearInfo(final String productId, final String productName, final String identity) {
        super(productId, productName, generateType(productName));
        mIdentity = identity;
    }

    /**
     * Defaults to UNKNOWN. Only a name accepted by Smartwear.isProductNameAvailable gives
     * SMART_BAND.
     */
    private static Type generateType(final String productName) {
        Type type = Type.UNKNOWN;
        if (Smartwear.isProductNameAvailable(productName)) {
            type = Type.SMART_BAND;
        }
        return type;
    }

    /**
     * Gets identity.
     *
     * @return The identity.
     */
    public String getIdentity() {
        return mIdentity;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(mDeviceId);
        // Only SMART_BAND can be turned into JSON. Any other type, including the UNKNOWN that an
        // unrecognized product name yields, throws IllegalStateException.
        switch (mType) {
            case SMART_BAND:
                jsonObj.putOpt(Parameter.NAME, mDeviceName);
                // With device ID "A1" and identity "X", the id becomes "A1/X". A null or empty
                // identity leaves it as "A1".
                if (!TextUtils.isEmpty(mIdentity)) {
                    idBuilder.append("/").append(mIdentity);
                }
                String id = idBuilder.toString();
                jsonObj.putOpt(Parameter.ID, id);
                jsonObj.putOpt(Parameter.TYPE, mType.getName());
                break;
            default:
                throw new IllegalStateException("unknown device type");
        }
        return jsonObj;
    }

    private static final class Parameter {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
    }
}
