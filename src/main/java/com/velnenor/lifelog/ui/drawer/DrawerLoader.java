/*
 * Builds the drawer model off the main thread and keeps it cached between loads. Observers on the
 * key-value provider and notification URIs, plus a listener on user preferences, record which
 * source changed in mSourceSet and call onContentChanged. loadInBackground takes and clears those
 * recorded sources and reads the connected device ids. It then either reloads the cached Drawer in
 * place or builds a new DefaultDrawer when the device set has changed. Observers are registered on
 * the first onStartLoading and removed in onReset, which also drops the cached data.
 */
package com.velnenor.lifelog.ui.drawer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.drawer.DefaultDrawer;
import com.velnenor.lifelog.model.drawer.Drawer;
import com.velnenor.lifelog.model.drawer.DrawerHeader;
import com.velnenor.lifelog.model.drawer.DrawerItem;
import com.velnenor.lifelog.provider.NotificationProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loader for a drawer.
 */
class DrawerLoader extends AsyncTaskLoader<DrawerLoader.Data> {

    private enum Source {
        NONE,
        USER_PROFILE,
        KEY_VALUE_PROVIDER,
        BADGE_PROVIDER,
    }

    /**
     * Created on the constructing thread, so the observer callbacks run on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Observer callbacks write to this set and loadInBackground drains it on a worker thread, so
     * every access is synchronized on the set itself.
     */
    private final Set<Source> mSourceSet = new HashSet<>();
    private final ContentResolver mContentResolver;

    private SharedPreferences.OnSharedPreferenceChangeListener mUserPrefsListener;
    private ContentObserver mBadgeObserver;
    private ContentObserver mKeyValueObserver;
    /**
     * Holds the last delivered result; loadInBackground reuses its Drawer and compares against its
     * device set.
     */
    private Data mData;

    /**
     * Initializes a new instance.
     * @param context The application context.
     */
    public DrawerLoader(Context context) {
        super(context);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public Data loadInBackground() {
        Context context = getContext();
        boolean isCacheValid = mData != null;

        // The sources are copied and cleared under the lock, so changes reported while this load
        // runs are kept for the next one.
        Set<Source> localSet = new HashSet<>();
        synchronized (mSourceSet) {
            localSet.addAll(mSourceSet);
            mSourceSet.clear();
        }

        List<ConnectedDevicesUtil.StoredSourceInfo> currentDevices =
                ConnectedDevicesUtil.getStoredSourceInfoList(context);
        Set<String> deviceIdSet = new HashSet<>();
        for (ConnectedDevicesUtil.StoredSourceInfo device : currentDevices) {
            deviceIdSet.add(device.getSourceInfo().getDeviceId());
        }

        // Device ids are compared only after a key-value change. For example, old {a, b} and new
        // {a, c} have the same size but fail containsAll, so a new DefaultDrawer is built. Badge
        // or profile changes alone keep the cached Drawer and just reload it.
        if (isCacheValid && localSet.contains(Source.KEY_VALUE_PROVIDER)) {
            Set<String> oldSet = mData.mDevices;
            isCacheValid = oldSet.size() == deviceIdSet.size() && oldSet.containsAll(deviceIdSet);
        }

        Data data = new Data();
        // A valid cache reuses the same Drawer object, so the new Data and the previous one share
        // it.
        if (isCacheValid) {
            data.mDevices = deviceIdSet;
            data.mDrawer = mData.mDrawer;
            data.mDrawer.load(context);
        } else {
            Drawer drawer = new DefaultDrawer(context);
            data.mDevices = deviceIdSet;
            data.mDrawer = drawer;
        }

        return data;
    }

    @Override
    public void deliverResult(Data data) {
        // The result is cached even while stopped, so onStartLoading can deliver it later.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, before any reload starts.
        if (mData != null) {
            deliverResult(mData);
        }

        // Each observer is created and registered only while its field is null, so repeated starts
        // do not register it twice until onReset clears it.
        if (mKeyValueObserver == null) {
            mKeyValueObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    synchronized (mSourceSet) {
                        mSourceSet.add(Source.KEY_VALUE_PROVIDER);
                    }
                    DrawerLoader.this.onContentChanged();
                }
            };

            Uri uri = DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE;
            mContentResolver.registerContentObserver(uri, false, mKeyValueObserver);
        }

        if (mBadgeObserver == null) {
            mBadgeObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    synchronized (mSourceSet) {
                        mSourceSet.add(Source.BADGE_PROVIDER);
                    }
                    DrawerLoader.this.onContentChanged();
                }
            };

            Uri uri = NotificationProvider.URI_NOTIFICATIONS;
            mContentResolver.registerContentObserver(uri, false, mBadgeObserver);
        }

        if (mUserPrefsListener == null) {
            mUserPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the "gender" key marks the user-profile source, and every other key is
                    // ignored.
                    switch (key) {
                        case "gender":
                            synchronized (mSourceSet) {
                                mSourceSet.add(Source.USER_PROFILE);
                            }
                            DrawerLoader.this.onContentChanged();
                            break;
                    }
                }
            };
            User.addOnChangedListener(getContext(), mUserPrefsListener);
        }

        // Reloads when a change arrived while stopped or when nothing is cached yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load, but the observers stay registered and keep recording
        // changes.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        // Reset drops pending sources, the cache and every observer, so the next start loads from
        // scratch and registers the observers again.
        synchronized (mSourceSet) {
            mSourceSet.clear();
        }

        if (mData != null) {
            mData = null;
        }

        if (mKeyValueObserver != null) {
            mContentResolver.unregisterContentObserver(mKeyValueObserver);
            mKeyValueObserver = null;
        }

        if (mBadgeObserver != null) {
            mContentResolver.unregisterContentObserver(mBadgeObserver);
            mBadgeObserver = null;
        }

        if (mUserPrefsListener != null) {
            User.removeUserOnChangedListener(getContext(), mUserPrefsListener);
            mUserPrefsListener = null;
        }
    }

    /**
     * Holds the result of one load: the device id set used by the next comparison, and the Drawer
     * that the accessors forward to. loadInBackground sets both fields.
     */
    static public class Data {
        Set<String> mDevices;
        Drawer mDrawer;

        public boolean hasBadge() {
            return mDrawer.hasBadge();
        }

        public DrawerHeader getHeader() {
            return mDrawer.getHeader();
        }

        public List<DrawerItem> getContent() {
            return mDrawer.getContent();
        }
    }
}
