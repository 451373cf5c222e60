// Stand-in for the Kiip rewards SDK's me.kiip.sdk.Kiip. There is no reward server here: sessions
// open and close locally and a saved moment earns no reward, except in test mode, where every
// moment saved in an open session earns a test Poptart naming it. Callbacks arrive on the main
// thread.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Kiip {
    private static Kiip sInstance;

    private final Application mApplication;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mTestMode;
    private boolean mSessionOpen;

    private Kiip(Application application) {
        mApplication = application;
    }

    /** The key and secret name the app to the reward server, which this stand-in has not. */
    public static synchronized Kiip init(Application application, String key, String secret) {
        if (key == null || secret == null) {
            throw new IllegalArgumentException("Kiip needs an app key and secret");
        }
        sInstance = new Kiip(application);
        return sInstance;
    }

    public static synchronized Kiip getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Kiip.init was not called");
        }
        return sInstance;
    }

    public void setTestMode(boolean testMode) {
        mTestMode = testMode;
    }

    public void startSession(Callback callback) {
        mSessionOpen = true;
        finish(callback, null);
    }

    public void endSession(Callback callback) {
        mSessionOpen = false;
        finish(callback, null);
    }

    public void saveMoment(String momentId, final Callback callback) {
        if (!mSessionOpen) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(Kiip.this, new IllegalStateException("no open session"));
                }
            });
            return;
        }
        finish(callback, mTestMode ? new Poptart(mApplication, momentId) : null);
    }

    private void finish(final Callback callback, final Poptart poptart) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(Kiip.this, poptart);
            }
        });
    }

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception e);
    }
}
