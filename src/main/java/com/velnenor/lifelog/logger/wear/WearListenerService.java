/*
 * Receives data changes and messages from a paired wearable and acts on them on the phone. Each
 * changed data item is turned into a list of session holders by DataSender, and each holder's
 * session and source info is inserted into the phone's log. A message on one fixed path opens a
 * graph-editing activity and passes the message payload along as text.
 */
package com.velnenor.lifelog.logger.wear;

import android.content.Intent;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import java.nio.charset.Charset;
import java.util.List;

public class WearListenerService extends WearableListenerService {
    private static final String GRAPH_ACTIVITY_INTENT_ACTION = "com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY";

    private static final String GRAPH_ACTIVITY_DATA_TYPE_EXTRA = "data_type_extra";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.d(LogcatCategory.WEAR, "WearListenerService#onDataChanged");
        // freezeIterable returns frozen copies of the buffered events, so the loop works on a list
        // that does not depend on the buffer's own lifetime.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        for (DataEvent event : events) {
            // Events of any other type, such as deleted data items, are skipped, so only
            // TYPE_CHANGED events can add sessions.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                List<SessionStringHolder> sessionHolders = DataSender.getSessionHolders(event);
                // A null or empty holder list means the event carried no sessions, and nothing is
                // inserted.
                if (sessionHolders != null && !sessionHolders.isEmpty()) {
                    for (SessionStringHolder holder : sessionHolders) {
                        SessionUtils.insertWearSessionInLog(getApplicationContext(),
                                holder.mSession,
                                holder.mSourceInfo);
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.d(LogcatCategory.WEAR, "WearListenerService#onMessageReceived");
        if (messageEvent != null && "/lifelog/open_phone_activity".equals(messageEvent.getPath())) {
            byte[] dataReceived = messageEvent.getData();
            if (dataReceived != null) {
                // The payload is decoded with the platform default charset; a null payload means
                // no activity is started.
                String data = new String(dataReceived, Charset.defaultCharset());
                Intent intent = new Intent(GRAPH_ACTIVITY_INTENT_ACTION);
                // NEW_TASK is required because a service has no activity task of its own to start
                // into.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(GRAPH_ACTIVITY_DATA_TYPE_EXTRA, data);
                startActivity(intent);
            }
        }
    }
}
