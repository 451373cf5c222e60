/*
 * Stores a bookmark for each broadcast that carries both a timestamp and a non-empty identity, and
 * silently ignores every other broadcast. The identity becomes a device id through SourceInfo, and
 * SessionUtils saves the bookmark.
 */
package com.velnenor.lifelog.logger.connecteddevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.logger.connecteddevices.bookmark.Bookmark;
import com.velnenor.lifelog.logger.provider.SessionUtils;

/**
 * Receiver for bookmark events.
 */
public class LifeBookmarkReceiver extends BroadcastReceiver {

    /**
     * Sentinel for a missing timestamp extra; a broadcast whose timestamp is exactly -100 is
     * dropped as well.
     */
    private static final long NO_TIMESTAMP = -100;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            long timestamp = bundle.getLong("timestamp", NO_TIMESTAMP);
            String identity = intent.getStringExtra("identity");
            if (timestamp != NO_TIMESTAMP && !TextUtils.isEmpty(identity)) {
                // The product name defaults to "swr10", and the device type is SWR10 whatever name
                // is sent.
                String productName = bundle.getString("product_name", ("swr10"));
                SourceInfo sourceInfo = SourceInfo.createConnectedDeviceSourceInfo(
                        productName, identity, SourceInfo.ConnectedDeviceType.SWR10);
                Bookmark bookmark = new Bookmark(sourceInfo.getDeviceId(), timestamp, productName);
                SessionUtils.storeBookmark(context, bookmark);
            }
        }
    }
}
