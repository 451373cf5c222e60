/*
 * Forwards the Application's activity life-cycle callbacks for one Activity, matched by identity,
 * along with memory-trim callbacks, to registered listeners. When asked, it also forwards them to
 * scene components that implement the listener interfaces. Each event builds a fresh target list:
 * a copy of the explicit listeners, then the matching components in preorder, skipping any already
 * listed. register hooks both callback kinds into the Application once, and the destroyed event
 * unhooks them after its targets have run.
 */
package com.velnenor.flix.components.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

/**
 * Hands the life cycle and memory events of one activity on to listeners, and optionally to every
 * component of the scene that implements {@link ActivityLifeCycleListener} or
 * {@link ActivityEventListener}. Events of other activities are ignored.
 */
public class ActivityEventDispatcher implements Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {

    /**
     * Internal event codes passed to dispatch to choose which listener method to call.
     */
    private static final int CREATED = 0, STARTED = 1, RESUMED = 2, PAUSED = 3, STOPPED = 4,
            SAVE_STATE = 5, DESTROYED = 6;

    protected final Scene mScene;
    protected final Activity mActivity;
    protected final ArrayList<ActivityLifeCycleListener> mLifeCycleListeners =
            new ArrayList<ActivityLifeCycleListener>();
    protected final ArrayList<ActivityEventListener> mEventListeners =
            new ArrayList<ActivityEventListener>();
    /**
     * Read at every event, so a later register call can switch component delivery on or off.
     */
    protected boolean mDispatchToComponents;
    /**
     * Guards against registering twice and against unregistering when nothing is registered.
     */
    protected boolean mRegistered;

    public ActivityEventDispatcher(Scene scene, Activity activity) {
        mScene = scene;
        mActivity = activity;
    }

    /**
     * Starts listening to the activity; it stops by itself once the activity is destroyed.
     * Without an activity nothing is registered.
     *
     * @param dispatchToComponents true to also hand the events to the scene's components.
     * @return this dispatcher.
     */
    public ActivityEventDispatcher register(boolean dispatchToComponents) {
        mDispatchToComponents = dispatchToComponents;
        // A repeated call only updates mDispatchToComponents; with a null activity nothing is
        // hooked up, so no event ever arrives.
        if (mActivity != null && !mRegistered) {
            mRegistered = true;
            mActivity.getApplication().registerActivityLifecycleCallbacks(this);
            mActivity.getApplication().registerComponentCallbacks(this);
        }
        return this;
    }

    protected void unregister() {
        if (mRegistered) {
            mRegistered = false;
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            mActivity.getApplication().unregisterComponentCallbacks(this);
        }
    }

    public void addListener(ActivityLifeCycleListener listener) {
        mLifeCycleListeners.add(listener);
    }

    public void addListener(ActivityEventListener listener) {
        mEventListeners.add(listener);
    }

    private void dispatch(Activity activity, int event, Bundle state) {
        // The Application reports the callbacks of every activity, so events of other activities
        // are dropped here.
        if (activity != mActivity) {
            return;
        }
        // A copy, so the component scan can add to it without touching mLifeCycleListeners.
        ArrayList<ActivityLifeCycleListener> targets =
                new ArrayList<ActivityLifeCycleListener>(mLifeCycleListeners);
        if (mDispatchToComponents) {
            collect(mScene, ActivityLifeCycleListener.class, targets);
        }
        for (ActivityLifeCycleListener l : targets) {
            switch (event) {
                case CREATED: l.onActivityCreated(); break;
                case STARTED: l.onActivityStarted(); break;
                case RESUMED: l.onActivityResumed(); break;
                case PAUSED: l.onActivityPaused(); break;
                case STOPPED: l.onActivityStopped(); break;
                case SAVE_STATE: l.onActivitySaveInstanceState(state); break;
                // DESTROYED is the only code that reaches default.
                default: l.onActivityDestroyed(); break;
            }
        }
        // Unhooked only after every target has heard onActivityDestroyed.
        if (event == DESTROYED) {
            unregister();
        }
    }

    private static <T> void collect(Component component, Class<T> type, ArrayList<T> out) {
        // The scene itself is tested too, and the contains check keeps a component that is also an
        // explicit listener from being called twice.
        if (type.isInstance(component) && !out.contains(component)) {
            out.add(type.cast(component));
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            collect(component.getChild(i), type, out);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(activity, CREATED, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(activity, STARTED, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(activity, RESUMED, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(activity, PAUSED, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(activity, STOPPED, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatch(activity, SAVE_STATE, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(activity, DESTROYED, null);
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory trims are application-wide, so no activity check applies; the targets are built
        // the same way as for life-cycle events.
        ArrayList<ActivityEventListener> targets =
                new ArrayList<ActivityEventListener>(mEventListeners);
        if (mDispatchToComponents) {
            collect(mScene, ActivityEventListener.class, targets);
        }
        for (ActivityEventListener l : targets) {
            l.onTrimMemory(level);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
