/*
 * Each public method captures what it needs on the calling thread and queues the work on a single
 * background thread. The calls return at once, and their effects happen in call order. update adds
 * a notification, with true as the fourth constructor argument, for each card id not yet stored.
 * markAsRead rewrites the matching notifications with false there, and clearAll deletes them all.
 */
package com.velnenor.lifelog.service.notification;

import android.content.Context;

import com.velnenor.lifelog.model.Notification;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.NotificationHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the stored notification rows in step with the cards: each card gets one unread badge
 * notification, which is hidden once read. The work runs on one background thread, in call
 * order.
 */
public class NotificationServiceHelper {
    /**
     * A single thread that is never shut down, so tasks never overlap and a markAsRead queued
     * after update sees the notifications that update added.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Removes every stored notification.
     */
    public static void clearAll(Context context) {
        // Takes the application context, so the handler does not hold the caller's context while
        // the task waits on the executor.
        final NotificationHandler handler = new NotificationHandler(context.getApplicationContext());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handler.clearAll();
            }
        });
    }

    /**
     * Hides the notifications of the data type; only the one with the data id when it is not
     * null.
     */
    public static void markAsRead(Context context, final Notification.DataType dataType,
            final String dataId) {
        final NotificationHandler handler = new NotificationHandler(context.getApplicationContext());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Notification> updated = new ArrayList<>();
                for (Notification n : handler.getNotifications()) {
                    // A null dataId matches every notification of the type; otherwise both type
                    // and id must match.
                    boolean match = n.getDataType() == dataType
                            && (dataId == null || dataId.equals(n.getDataId()));
                    // Matching notifications are rebuilt rather than changed, copying every field
                    // except the flag; the others go back as they were.
                    updated.add(match ? new Notification(n.getDataId(), n.getDataType(),
                            n.getNotificationType(), false, n.getData()) : n);
                }
                // The full list is written back even when nothing matched.
                handler.updateNotifications(updated);
            }
        });
    }

    /**
     * Adds an unread badge notification for each stored card that has none yet.
     */
    public static void update(Context context) {
        final Context appContext = context.getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationHandler handler = new NotificationHandler(appContext);
                List<Notification> notifications = new ArrayList<>(handler.getNotifications());
                Set<String> known = new HashSet<>();
                // Seeds the set with every stored data id, whatever its data type.
                for (Notification n : notifications) {
                    known.add(n.getDataId());
                }
                boolean added = false;
                for (CardItem card : ContentHandlerFactory.getCardsHandler(appContext)
                        .getCards(-1L, -1)) {
                    // Set.add returns false for an id already present, so a card that already has
                    // a notification, or a repeated card id, gets none added.
                    if (known.add(card.getId())) {
                        notifications.add(new Notification(card.getId(),
                                Notification.DataType.CARD, Notification.NotificationType.BADGE,
                                true, null));
                        added = true;
                    }
                }
                // Skips the write when no card was new.
                if (added) {
                    handler.updateNotifications(notifications);
                }
            }
        });
    }
}
