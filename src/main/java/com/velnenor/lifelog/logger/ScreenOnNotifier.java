/*
 * Turns each screen-on event into an ACTION_SCREEN_ON broadcast restricted to this app's own
 * package; screen-off events are ignored.
 */
package com.velnenor.lifelog.logger;

import android.content.Context;
import android.content.Intent;

import com.velnenor.lifelog.logger.observer.ScreenObserver;

public class ScreenOnNotifier implements ScreenObserver.ScreenStateListener {
    public static final String ACTION_SCREEN_ON = "com.velnenor.lifelog.logger.ACTION_SCREEN_ON";

    private final Context mContext;

    public ScreenOnNotifier(Context context) {
        mContext = context;
    }

    @Override
    public void onScreenOn() {
        Intent intent = new Intent(ACTION_SCREEN_ON);
        // setPackage limits delivery to receivers inside this app's package.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onScreenOff() {

    }

}
