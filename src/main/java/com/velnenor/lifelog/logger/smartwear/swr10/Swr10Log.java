/*
 * Maps a band's identity and product name to the data1 and data2 columns of a log row and hands
 * every other column to the subclass. Reading goes through the superclass's ContentValues
 * constructor, which calls extractExtendedValue for each key. Writing goes through
 * toContentValues, which puts the two device columns and then asks appendDataTo for the rest. Each
 * device column read also updates the inherited source info, so both views of the band agree.
 */
package com.velnenor.lifelog.logger.smartwear.swr10;

import android.content.ContentValues;

import com.velnenor.lifelog.logger.AbstractLog;
import com.velnenor.lifelog.logger.SourceInfo;
import com.velnenor.lifelog.logger.smartwear.DeviceInfo;

/**
 * Base of the SWR10 log rows (Swr10ActivityLog, Swr10StepLog): the band's identity and product
 * name in data1 and data2, the subclass's own columns from data3 on. Written from its subclasses,
 * on the pattern of AbstractSwr30Log.
 */
public abstract class Swr10Log extends AbstractLog {

    private static final String IDENTITY = "data1";
    private static final String PRODUCT_NAME = "data2";

    /** No initializer: the ContentValues constructor fills it while the superclass is built. */
    private DeviceInfo mDeviceInfo;

    public Swr10Log(String uuid, String userId, String type, DeviceInfo deviceInfo,
            long timestamp) {
        // The source info is built from the same device info, so mSourceInfo and mDeviceInfo agree
        // from the start.
        super(uuid, userId, timestamp, type, SourceInfo.createSmartbandSourceInfo(
                deviceInfo.getProductName(), deviceInfo.getIdentity()));
        mDeviceInfo = deviceInfo;
    }

    public Swr10Log(ContentValues values) {
        super(values);
    }

    @Override
    protected void extractExtendedValue(ContentValues values, String key) {
        if (IDENTITY.equals(key) || PRODUCT_NAME.equals(key)) {
            // Whichever of data1 or data2 arrives first creates the holder; the other then fills
            // the same object.
            if (mDeviceInfo == null) {
                mDeviceInfo = new DeviceInfo();
            }
            String value = values.getAsString(key);
            if (IDENTITY.equals(key)) {
                mDeviceInfo.setIdentity(value);
                // Mirrors the identity into the inherited source info as its band device id, so
                // both report the same band.
                mSourceInfo.setSmartbandDeviceId(value);
            } else {
                mDeviceInfo.setProductName(value);
                mSourceInfo.setDeviceName(value);
            }
        } else {
            // Every key other than the two device columns goes to the subclass, whatever its name.
            extractData(values, key);
        }
    }

    protected abstract void extractData(ContentValues values, String key);

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    protected ContentValues toContentValues(ContentValues values) {
        // A log read from values without data1 or data2 has no device info, and then neither
        // column is written back.
        if (mDeviceInfo != null) {
            values.put(IDENTITY, mDeviceInfo.getIdentity());
            values.put(PRODUCT_NAME, mDeviceInfo.getProductName());
        }
        return appendDataTo(values);
    }

    protected abstract ContentValues appendDataTo(ContentValues values);
}
