/*
 * Helpers for action-bar menu items: greying out the icon of a disabled item, and starting or
 * stopping a delayed, repeating pulse animation on a menu item's view.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.velnenor.lifelog.R;

import java.util.Map;
import java.util.WeakHashMap;

public class ActionBarUtils {

    /**
     * Maps each view to the token of its latest hint request; weak keys let a view be collected
     * while its hint is pending.
     */
    private static final Map<View, Object> sPendingHints = new WeakHashMap<View, Object>();

    public static void setMenuItemEnabled(Context context, boolean isEnabled, MenuItem item) {
        item.setEnabled(isEnabled);
        Drawable icon = item.getIcon();
        if (null != icon && null != context) {
            if (isEnabled) {
                icon.mutate().clearColorFilter();
            } else {
                // mutate gives this icon its own state, so the tint does not spread to other
                // drawables loaded from the same resource. SRC_IN recolours the icon's opaque
                // pixels with the pressed colour.
                icon.mutate().setColorFilter(ContextCompat.getColor(context, R.color.action_bar_button_pressed_color), PorterDuff.Mode.SRC_IN);
            }
            item.setIcon(icon);
        }
    }

    /**
     * The pulse starts after 200 ms only if this call's token is still the view's entry. For
     * example, a start followed by a stop within 200 ms leaves no entry, so nothing animates. Once
     * running, the view scales between 100% and 125% around its centre every 500 ms, reversing
     * until cleared. The Handler uses the calling thread's Looper.
     */
    public static void startHintAnimation(final View menuItemView) {
        final Object token = new Object();
        sPendingHints.put(menuItemView, token);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sPendingHints.get(menuItemView) != token) {
                    return;
                }
                sPendingHints.remove(menuItemView);
                if (menuItemView != null) {
                    ScaleAnimation anim = new ScaleAnimation(1f, 1.25f, 1f, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(500);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    menuItemView.startAnimation(anim);
                }
            }
        }, 200);
    }

    /**
     * Removing the entry cancels a hint still waiting to start. The clear is posted, so it runs
     * after work already queued on this thread's looper.
     */
    public static void stopHintAnimation(final View menuItemView) {
        sPendingHints.remove(menuItemView);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != menuItemView) {
                    menuItemView.clearAnimation();
                }
            }
        });
    }
}
