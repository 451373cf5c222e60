// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: a result
// that is set once, handed to await() callers and to the callback, which runs on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;

    /** A pending result already holding its result. */
    public static <R extends Result> PendingResult<R> of(R result) {
        PendingResult<R> pending = new PendingResult<>();
        pending.setResult(result);
        return pending;
    }

    /** Sets the result once; later calls are ignored. */
    public void setResult(R result) {
        ResultCallback<? super R> callback;
        synchronized (this) {
            if (mDone.getCount() == 0) {
                return;
            }
            mResult = result;
            mDone.countDown();
            callback = mCallback;
        }
        if (callback != null) {
            deliver(callback, result);
        }
    }

    public R await() {
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }

    public R await(long time, TimeUnit unit) {
        try {
            mDone.await(time, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        R result;
        synchronized (this) {
            mCallback = callback;
            result = mResult;
        }
        if (mDone.getCount() == 0) {
            deliver(callback, result);
        }
    }

    /** The callback gets the result only if it comes within the given time. */
    public void setResultCallback(final ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (PendingResult.this) {
                    if (mDone.getCount() > 0 && mCallback == callback) {
                        mCallback = null;
                    }
                }
            }
        }, unit.toMillis(time));
    }

    private void deliver(final ResultCallback<? super R> callback, final R result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
