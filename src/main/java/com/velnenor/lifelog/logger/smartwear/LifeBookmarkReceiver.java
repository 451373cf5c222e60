/*
 * Turns a bookmark broadcast from a band into a stored bookmark. The broadcast must carry a
 * timestamp and a non-empty identity, or it is ignored. The identity and product name become the
 * smartband source info, whose device id, the timestamp and the product name make up the Bookmark
 * that SessionUtils stores.
 */
package com.velnenor.lifelog.logger.smartwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.logger.provider.SessionUtils;
import com.velnenor.lifelog.logger.smartwear.bookmark.Bookmark;

/**
 * Receives Smart wear Bookmarks and stores them.
 */
public class LifeBookmarkReceiver extends BroadcastReceiver {

    /**
     * Sentinel meaning "no timestamp extra"; a sent timestamp of exactly -100 is also dropped.
     */
    private static final long NO_TIMESTAMP = -100L;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle params = intent.getExtras();
        if (params != null) {
            long timestamp = params.getLong("timestamp", NO_TIMESTAMP);
            String identity = intent.getStringExtra("identity");
            if (timestamp != NO_TIMESTAMP && !TextUtils.isEmpty(identity)) {
                // A missing product name falls back to "swr10".
                String productName = params.getString("product_name", "swr10");
                SourceInfo sourceInfo = SourceInfo.createSmartbandSourceInfo(productName, identity);
                // The bookmark carries the device id derived from the source info, not the raw
                // identity string.
                Bookmark bookmark = new Bookmark(sourceInfo.getDeviceId(), timestamp, productName);
                SessionUtils.storeBookmark(context, bookmark);
            }
        }
    }
}
