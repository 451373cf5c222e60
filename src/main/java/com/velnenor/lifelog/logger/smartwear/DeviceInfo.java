package com.velnenor.lifelog.logger.smartwear;

/**
 * Identity and product name of a device. Either may be null, since the no-argument constructor
 * leaves both unset and the setters accept any value.
 */
public class DeviceInfo {
    protected String mIdentity;
    protected String mProductName;

    public DeviceInfo(){}

    public DeviceInfo(String identity, String productName) {
        mIdentity = identity;
        mProductName = productName;
    }

    /**
     * Set an identity of the device.
     */
    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    /**
     * Return an identity of the device.
     */
    public String getIdentity() {
        return mIdentity;
    }

    /**
     * Set the product name of the device.
     */
    public void setProductName(String productName) {
        mProductName = productName;
    }

    /**
     * Return the product name of the device.
     */
    public String getProductName() {
        return mProductName;
    }
}
