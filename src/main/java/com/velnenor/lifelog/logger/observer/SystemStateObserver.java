package com.velnenor.lifelog.logger.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.velnenor.lifelog.logger.location.observer.AbstractObserver;

/**
 * Relays the system broadcasts that change what the status notification shows: location
 * providers, network connectivity, locale and airplane mode.
 */
public class SystemStateObserver extends AbstractObserver<SystemStateObserver.SystemStateListener> {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                dispatch(action);
            }
        }
    };

    public SystemStateObserver(Context context, SystemStateListener listener) {
        super(context);
        addListener(listener);
    }

    /**
     * Idempotent. The mStarted flag keeps the receiver from being registered twice.
     */
    @Override
    public synchronized void start() {
        if (!mStarted) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mStarted = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }

    private void dispatch(String action) {
        for (SystemStateListener l : mListeners) {
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    l.onProviderStatusChanged();
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    l.onNetworkAvailabilityChange();
                    break;
                case Intent.ACTION_LOCALE_CHANGED:
                    l.onLanguageChanged();
                    break;
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    l.onAirplaneModeChanged();
                    break;
                default:
                    break;
            }
        }
    }

    public interface SystemStateListener {
        void onProviderStatusChanged();

        void onNetworkAvailabilityChange();

        void onLanguageChanged();

        void onAirplaneModeChanged();
    }
}
