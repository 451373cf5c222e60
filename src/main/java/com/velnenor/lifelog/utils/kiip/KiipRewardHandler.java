/*
 * Requests Kiip rewards for fixed moments and passes each granted reward to a caller's callback.
 * start() opens a session through KiipWrapper, and until that session reports success,
 * requestReward() parks requests in mRequestQueue and replays them afterwards. Each in-flight save
 * is tracked in mRequests under its own Kiip callback, so the answer can be matched back to its
 * Request and wrapped in a Reward. stop() ends the session and empties both maps.
 */
package com.velnenor.lifelog.utils.kiip;

import android.app.Activity;
import android.content.Context;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

/**
 * This class is responsible to handle reward requests. Requests made before the Kiip session has started are queued
 * and sent once the session is started. If a request fails, no callback will be performed.
 */
public class KiipRewardHandler {


    /**
     * Invoked only when the save finishes with a non-null Poptart, meaning the server granted a
     * reward.
     */
    public interface RewardCallback {
        void onReward(Reward reward);
    }

    private static class Request {
        /**
         * Held weakly so a queued or pending request does not keep an Activity alive; once it is
         * collected, the request is dropped without a callback.
         */
        final WeakReference<Context> mContext;
        final KiipRewardMoment mRewardMoment;
        final RewardCallback mRewardCallback;

        private Request(Context context, KiipRewardMoment rewardMoment, RewardCallback rewardCallback) {
            mContext = new WeakReference<>(context);
            mRewardMoment = rewardMoment;
            mRewardCallback = rewardCallback;
        }
    }


    public static class Reward {

        private final KiipRewardMoment mRewardMoment;
        private final Poptart mPoptart;

        private Reward(KiipRewardMoment rewardMoment, Poptart poptart) {
            mRewardMoment = rewardMoment;
            mPoptart = poptart;
        }


        public KiipRewardMoment getRewardMoment() {
            return mRewardMoment;
        }

        public void show(Activity activity) {
            Event event = EventFactory.createEvent(EventCategory.REWARD, EventAction.SHOWN, mRewardMoment.getMomentId());
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();

            mPoptart.show(activity);
        }


    }



    /**
     * Keyed by moment, so a second request for the same moment before the session starts replaces
     * the first, and only the latest callback is kept.
     */
    private final Map<KiipRewardMoment, Request> mRequestQueue = new HashMap<>();
    /**
     * Keyed by callback instance; the anonymous callbacks use identity equality, so each in-flight
     * save gets its own entry.
     */
    private final Map<Kiip.Callback, Request> mRequests = new HashMap<>();
    private boolean mSessionStarted;


    public void start(final Activity activity) {
        KiipWrapper.startSession(activity, new Kiip.Callback() {
            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                mSessionStarted = true;
                for (KiipRewardMoment key : mRequestQueue.keySet()) {
                    Request request = mRequestQueue.get(key);
                    doRequestReward(request);
                }
                // Cleared after the loop rather than inside it, because removing entries while
                // iterating keySet would throw ConcurrentModificationException.
                mRequestQueue.clear();
            }

            // On failure the session is never marked started, so queued requests stay queued until
            // a later start() succeeds or stop() clears them.
            @Override
            public void onFailed(Kiip kiip, Exception e) {
                // do nothing
            }
        });
    }

    public void stop(final Activity activity) {
        KiipWrapper.endSession(activity, null);
        mSessionStarted = false;
        mRequestQueue.clear();
        // Clearing mRequests means any later onFinished finds no Request, so no reward is
        // delivered after stop().
        mRequests.clear();
    }

    /**
     * request a reward for the provided {@link KiipRewardMoment}. If a reward is granted from the backend server for
     * this moment {@link RewardCallback#onReward(Reward)} is invoked.
     */
    public void requestReward(final Context context, final KiipRewardMoment rewardMoment, RewardCallback callback) {
        Request request = new Request(context, rewardMoment, callback);
        if (mSessionStarted) {
            doRequestReward(request);
        } else {
            mRequestQueue.put(rewardMoment, request);
        }
    }

    private void doRequestReward(final Request request) {
        Context context = request.mContext.get();
        // A collected context drops the request silently, and nothing is registered in mRequests.
        if (context == null) {
            return;
        }

        Kiip.Callback kiipCallback = new Kiip.Callback() {

            @Override
            public void onFailed(Kiip kiip, Exception e) {
                mRequests.remove(this);
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                // Removing the entry instead of reading it lets each callback deliver at most
                // once.
                final Request request = mRequests.remove(this);
                if (request != null && poptart != null) {
                    Context context = request.mContext.get();
                    // Only the analytics report depends on the context; the reward is still
                    // delivered if the context was collected.
                    if (context != null) {
                        Event event = EventFactory.createEvent(EventCategory.REWARD, EventAction.RECEIVED, request.mRewardMoment.getMomentId());
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                    preparePoptart(poptart);
                    request.mRewardCallback.onReward(new Reward(request.mRewardMoment, poptart));
                }
            }
        };
        mRequests.put(kiipCallback, request);
        // KiipWrapper skips the save, and therefore the callback, when the library is not
        // initialised or the current MCC is not enabled.
        KiipWrapper.saveMoment(context, request.mRewardMoment.getMomentId(), kiipCallback);
    }

    private static void preparePoptart(Poptart poptart) {
        // remove the notification part of the poptart
        poptart.setNotification(null);
    }
}
