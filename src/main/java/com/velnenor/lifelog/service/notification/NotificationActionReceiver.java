/*
 * getActionPendingIntent stores the action in a static map under a fresh id and builds a broadcast
 * intent that carries that id and the optional extra. When the notification is tapped, onReceive
 * removes the action by its id and runs it with the extra. The map lives only in memory, so after
 * the process restarts a tap finds nothing and does nothing. An action that is never tapped stays
 * in the map.
 */
package com.velnenor.lifelog.service.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the action a notification, or one of its buttons, was built with when the user taps it.
 * The actions are kept in this process under an id that the pending intent carries; an action is
 * dropped once it has run.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String ACTION_NOTIFICATION = "com.velnenor.lifelog.NOTIFICATION_ACTION";
    private static final String EXTRA_ACTION_ID = "notification_action_id";
    private static final String EXTRA_ACTION_EXTRA = "notification_action_extra";

    /**
     * Concurrent because actions are added from whatever thread builds a notification and removed
     * on the main thread in onReceive.
     */
    private static final Map<Integer, NotificationAction> sActions = new ConcurrentHashMap<>();
    /**
     * Starts at a random value so ids differ between process runs; incrementAndGet wraps around
     * past Integer.MAX_VALUE.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(new Random().nextInt());

    /**
     * What a tap does.
     */
    public interface NotificationAction {
        /**
         * @param context The receiver's context
         * @param extra The bundle given with the action, null if none
         */
        void handleAction(Context context, Bundle extra);
    }

    /**
     * A pending intent that runs the action with the extra when sent.
     */
    public static PendingIntent getActionPendingIntent(Context context, NotificationAction action,
            Bundle extra) {
        int id = sNextId.incrementAndGet();
        sActions.put(id, action);
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(ACTION_NOTIFICATION);
        intent.putExtra(EXTRA_ACTION_ID, id);
        if (extra != null) {
            intent.putExtra(EXTRA_ACTION_EXTRA, extra);
        }
        // The id is the request code, so every action gets its own pending intent.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast whose action is not the one set in getActionPendingIntent.
        if (!ACTION_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        // Uses remove rather than get, so a second delivery with the same id finds nothing and the
        // action runs at most once.
        NotificationAction action = sActions.remove(intent.getIntExtra(EXTRA_ACTION_ID, -1));
        if (action != null) {
            action.handleAction(context, intent.getBundleExtra(EXTRA_ACTION_EXTRA));
        }
    }
}
