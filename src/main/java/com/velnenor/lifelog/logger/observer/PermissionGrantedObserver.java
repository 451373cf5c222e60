package com.velnenor.lifelog.logger.observer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.logger.location.observer.AbstractObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when one of the watched runtime permissions becomes granted. Android sends
 * no broadcast for a grant, so while started the permissions that are not yet granted are checked
 * again every CHECK_INTERVAL_MS; checking ends once all of them are granted.
 */
public class PermissionGrantedObserver
        extends AbstractObserver<PermissionGrantedObserver.PermissionGrantedListener> {

    static final long CHECK_INTERVAL_MS = 5000;

    private final String[] mPermissions;
    private final List<String> mWaiting = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            check();
        }
    };

    public PermissionGrantedObserver(Context context, PermissionGrantedListener listener,
            String... permissions) {
        super(context);
        addListener(listener);
        mPermissions = permissions;
    }

    @Override
    public synchronized void start() {
        if (!mStarted) {
            mWaiting.clear();
            for (String permission : mPermissions) {
                if (!isGranted(permission)) {
                    mWaiting.add(permission);
                }
            }
            mStarted = true;
            if (!mWaiting.isEmpty()) {
                mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (mStarted) {
            mHandler.removeCallbacks(mCheck);
            mWaiting.clear();
            mStarted = false;
        }
    }

    private void check() {
        List<String> granted = new ArrayList<>();
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            for (String permission : mWaiting) {
                if (isGranted(permission)) {
                    granted.add(permission);
                }
            }
            mWaiting.removeAll(granted);
            if (!mWaiting.isEmpty()) {
                mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
            }
        }
        for (String permission : granted) {
            for (PermissionGrantedListener l : mListeners) {
                l.onPermissionGranted(permission);
            }
        }
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionGrantedListener {
        void onPermissionGranted(String permission);
    }
}
