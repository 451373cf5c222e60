/*
 * Receives session data and messages from a paired wearable through the Wearable data layer.
 * onDataChanged turns each changed data item into session holders, rebuilds a Session from each
 * holder's JSON and source info, and persists it through SessionUtils. onMessageReceived reacts to
 * one message path by opening a phone activity with the message payload as an extra. The two
 * callbacks share no state.
 */
package com.velnenor.lifelog.logger.connecteddevices.wear;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.velnenor.lifelog.activityengine.engine.model.Session;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.wear.DataSender;
import com.velnenor.lifelog.activityengine.wear.SessionStringHolder;
import com.velnenor.lifelog.logger.provider.SessionUtils;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Receives incoming data events from the WearDataLayer i.e. sessions and calls related persists.
 */
public class WearListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.d(LogcatCategory.WEAR, "WearListenerService#onDataChanged");

        // Freezing copies the events into a list that stays usable after the buffer passed in by
        // the service is released.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        for (DataEvent event : events) {
            // Only changed items are handled; other event types, such as deletions, are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                List<SessionStringHolder> sessionHolders = DataSender.getSessionHolders(event);
                Logger.d(LogcatCategory.WEAR, "DataEvent.TYPE_CHANGED on path : "
                        + event.getDataItem().getUri().getPath());

                // A null or empty holder list only logs the path, so an item carrying no sessions
                // is skipped without error.
                if (sessionHolders != null && !sessionHolders.isEmpty()) {
                    Logger.d(LogcatCategory.WEAR, "Inserting sessions from WEAR, size : "
                            + sessionHolders.size());
                    for (SessionStringHolder holder : sessionHolders) {
                        String session = holder.mSession;
                        String sourceInfo = holder.mSourceInfo;
                        Logger.d(LogcatCategory.WEAR, "Inserting session from WEAR : " + session);

                        // Both strings are needed to rebuild the session; a holder missing either
                        // is reported to analytics and the loop moves on to the next holder.
                        if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(sourceInfo)) {
                            Session sessionObject =
                                    Session.fromJsonWithSourceInfo(session, sourceInfo);
                            SessionUtils.persistSession(getApplicationContext(), sessionObject);

                        } else {
                            Logger.toAnalytics("Insert session failed : "
                                    + session + " + " + sourceInfo);
                        }
                    }
                } else {
                    Logger.d(LogcatCategory.WEAR, "Found no sessions on path : "
                            + event.getDataItem().getUri().getPath());
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.d(LogcatCategory.WEAR, "WearListenerService#onMessageReceived");

        // Only this path is handled; any other message, or a null event, does nothing.
        if (messageEvent != null && "/lifelog/open_phone_activity".equals(messageEvent.getPath())) {
            byte[] dataReceived = messageEvent.getData();
            if (dataReceived != null) {
                // The payload bytes are decoded with the platform default charset and passed on
                // unchanged as the extra.
                String data = new String(dataReceived, Charset.defaultCharset());
                Intent intent = new Intent("com.velnenor.smartwear.intent.action.EDIT_GRAPH_ACTIVITY");
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP clears
                // any activities above an existing instance of the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("data_type_extra", data);
                startActivity(intent);
            }
        }
    }
}
