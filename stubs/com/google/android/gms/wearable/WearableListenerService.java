// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService. The
// data layer of this stand-in (DataLayer) starts the listener services of the app's package whose
// intent filter takes DATA_CHANGED_ACTION or MESSAGE_RECEIVED_ACTION (with a wear:// data uri, so
// a filter may also name the scheme, host and path prefix); the event travels in the intent and is
// handed to onDataChanged or onMessageReceived on the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String DATA_CHANGED_ACTION = "com.google.android.gms.wearable.DATA_CHANGED";
    public static final String MESSAGE_RECEIVED_ACTION =
            "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (DATA_CHANGED_ACTION.equals(intent.getAction())) {
                DataEventBuffer buffer = DataLayer.dataEventsOf(intent);
                try {
                    onDataChanged(buffer);
                } finally {
                    buffer.release();
                }
            } else if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                onMessageReceived(DataLayer.messageEventOf(intent));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
