/*
 * Wraps a host View and the system AccessibilityManager for one scene. Sounds and announcements go
 * through the view, and events are built with the view as their source, because the scene's
 * components are not views themselves. Sending events and announcing do nothing while no
 * accessibility service is on.
 */
package com.velnenor.flix.components.accessibility;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The accessibility of one scene, carried out through the view that shows the scene: sounds,
 * spoken announcements and accessibility events on behalf of the scene's components.
 */
public class Accessibility {
    protected final View mView;
    /**
     * May be null if the system service is unavailable; isEnabled checks it before sendEvent uses
     * it.
     */
    protected final AccessibilityManager mManager;

    public Accessibility(View view) {
        mView = view;
        mManager = (AccessibilityManager) view.getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * @return true while an accessibility service (e.g. a screen reader) is on.
     */
    public boolean isEnabled() {
        return mManager != null && mManager.isEnabled();
    }

    /**
     * Plays one of the SoundEffectConstants through the view (if its sound effects are on).
     */
    public void playSoundEffect(int soundConstant) {
        mView.playSoundEffect(soundConstant);
    }

    /**
     * Sends an accessibility event of the given type, with the text spoken for it.
     */
    public void sendEvent(int eventType, String text) {
        if (!isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setSource(mView);
        event.setClassName(mView.getClass().getName());
        event.setPackageName(mView.getContext().getPackageName());
        // A null text leaves the event's text list empty.
        if (text != null) {
            event.getText().add(text);
        }
        mManager.sendAccessibilityEvent(event);
    }

    /**
     * Reports an AccessibilityNodeInfo action that a component performed, as the matching event.
     */
    public void performAction(int action) {
        // Only click and long click map to events; any other action sends nothing.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            sendEvent(AccessibilityEvent.TYPE_VIEW_CLICKED, null);
        } else if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
            sendEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, null);
        }
    }

    /**
     * Speaks the text through the active accessibility service.
     */
    public void announce(String text) {
        if (text != null && isEnabled()) {
            mView.announceForAccessibility(text);
        }
    }
}
