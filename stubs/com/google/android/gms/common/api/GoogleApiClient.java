// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. Connecting
// asks GoogleApiAvailability whether the services can run here; the callbacks then run on the
// client's handler (the main looper unless one is set).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;

        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private Handler mHandler;
        private android.app.Activity mAutoManaged;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /** Adds an API with its options; the options stay with the caller, the API is named. */
        public Builder addApi(Api api, Object options) {
            return addApi(api);
        }

        /**
         * The client connects when the activity starts and disconnects when it stops; failures
         * go to the listener.
         */
        public Builder enableAutoManage(android.app.Activity activity,
                OnConnectionFailedListener listener) {
            mAutoManaged = activity;
            if (listener != null) {
                mFailedListeners.add(listener);
            }
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder setHandler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public GoogleApiClient build() {
            if (mApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            GoogleApiClient client = new GoogleApiClient(mContext, mApis,
                    mHandler != null ? mHandler : new Handler(Looper.getMainLooper()));
            client.mCallbacks.addAll(mCallbacks);
            client.mFailedListeners.addAll(mFailedListeners);
            if (mAutoManaged != null) {
                client.autoManage(mAutoManaged);
            }
            return client;
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<Api> mApis;
    private final Handler mHandler;
    private final List<ConnectionCallbacks> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new CopyOnWriteArrayList<>();
    private volatile int mState = DISCONNECTED;

    private GoogleApiClient(Context context, List<Api> apis, Handler handler) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mApis = new ArrayList<>(apis);
        mHandler = handler;
    }

    private void autoManage(final android.app.Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(
                new android.app.Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {
                    }

                    @Override
                    public void onActivityStarted(android.app.Activity a) {
                        if (a == activity) {
                            connect();
                        }
                    }

                    @Override
                    public void onActivityResumed(android.app.Activity a) {
                    }

                    @Override
                    public void onActivityPaused(android.app.Activity a) {
                    }

                    @Override
                    public void onActivityStopped(android.app.Activity a) {
                        if (a == activity) {
                            disconnect();
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {
                    }

                    @Override
                    public void onActivityDestroyed(android.app.Activity a) {
                        if (a == activity) {
                            a.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
    }

    public Context getContext() {
        return mContext;
    }

    public boolean hasApi(Api api) {
        return mApis.contains(api);
    }

    public void connect() {
        synchronized (this) {
            if (mState != DISCONNECTED) {
                return;
            }
            mState = CONNECTING;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    /** Connects on the calling thread and returns the outcome; callbacks are not called. */
    public ConnectionResult blockingConnect() {
        synchronized (this) {
            if (mState == CONNECTED) {
                return new ConnectionResult(ConnectionResult.SUCCESS);
            }
            ConnectionResult result = check();
            mState = result.isSuccess() ? CONNECTED : DISCONNECTED;
            return result;
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        synchronized (this) {
            mState = DISCONNECTED;
        }
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    public boolean isConnecting() {
        return mState == CONNECTING;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
        if (isConnected()) {
            dispatchConnected(callbacks);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return mCallbacks.contains(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return mFailedListeners.contains(listener);
    }

    private ConnectionResult check() {
        return new ConnectionResult(
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext));
    }

    private void finishConnect() {
        ConnectionResult result;
        synchronized (this) {
            if (mState != CONNECTING) {
                return;
            }
            result = check();
            mState = result.isSuccess() ? CONNECTED : DISCONNECTED;
        }
        if (result.isSuccess()) {
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    private void dispatchConnected(final ConnectionCallbacks callbacks) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    callbacks.onConnected(null);
                }
            }
        });
    }
}
