/*
 * Turns the notification-kind extra of an intent back into an enum constant, for screens that need
 * to know which notification opened them.
 */
package com.velnenor.lifelog.service.notification;

import android.content.Intent;

import com.velnenor.lifelog.utils.NotificationUtils;

/**
 * Names the kind of notification an intent was opened from.
 */
public class NotificationService {
    /**
     * Extra naming the NotificationUtils.NotificationKind of the notification that opened a
     * screen.
     */
    public static final String EXTRA_NOTIFICATION_KIND = "notification_kind";

    /**
     * The kind of notification the intent came from, or null when it came from none.
     */
    public static NotificationUtils.NotificationKind getNotificationKindFromIntent(Intent intent) {
        String kind = intent == null ? null : intent.getStringExtra(EXTRA_NOTIFICATION_KIND);
        if (kind == null) {
            return null;
        }
        try {
            // valueOf needs the exact constant name, so an extra with another spelling or case
            // gives null instead of an exception.
            return NotificationUtils.NotificationKind.valueOf(kind);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
