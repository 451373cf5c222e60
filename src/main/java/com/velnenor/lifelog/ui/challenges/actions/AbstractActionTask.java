package com.velnenor.lifelog.ui.challenges.actions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.cards.Perform;
import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.service.DataRetriever;

/**
 * Abstract AsyncTask within the scope of ui.challenges.actions, that sends a callback to the main
 * thread after execution has completed.
 */
abstract class AbstractActionTask extends AsyncTask<Void, Void, ActionResult> {

    /**
     * Kept so subclasses can reach local storage as well as the DataRetriever built from it.
     */
    final Context mAppContext;

    final ActionComponent mActionComponent;

    final ActionCallback mCallback;

    final DataRetriever mDataRetriever;

    final int mErrorResId;

    /**
     * Constructor.
     *
     * @param appContext The application context to pass to the data retriever.
     * @param callback The callback to report to.
     * @param actionComponent The ActionComponent used for performing a challenge action.
     * @param errorResId The id of the resource describing the error, to be used for callback.
     */
    AbstractActionTask(Context appContext,
            ActionCallback callback,
            ActionComponent actionComponent,
            int errorResId) {
        mAppContext = appContext;
        mActionComponent = actionComponent;
        mCallback = callback;
        // Each task builds its own DataRetriever from the context it was given.
        mDataRetriever = new DataRetriever(mAppContext);
        mErrorResId = errorResId;
    }

    /**
     * Runs on a worker thread. A null result means failure; any non-null result is treated as
     * success by the default onPostExecute.
     */
    @Override
    protected abstract ActionResult doInBackground(Void... params);

    @Override
    protected void onPostExecute(ActionResult result) {
        // Runs on the main thread. Only nullness is checked here, so subclasses must return null
        // for every failed response.
        if (result == null) {
            mCallback.onFail(mErrorResId);
        } else {
            mCallback.onSuccess();
        }
    }

    /**
     * Determines whether the response is successful or not.
     *
     * @param response The response to evaluate.
     * @return true if the {@link ChallengeServerResponse} is not of 'OK' message type
     */
    static boolean hasFailed(ChallengeServerResponse response) {
        // TextUtils.equals treats two nulls as equal, so a null message counts as failed. The
        // response itself must be non-null.
        return !TextUtils.equals(response.getMessage(), "OK");
    }

    /**
     * Determines whether the server accepted the operation or not.
     *
     * @param response The response to evaluate.
     * @return true if the {@link ChallengeServerResponse} did not contain an
     *         'operation-accept' message code.
     */
    static boolean isNotAcceptOP(ChallengeServerResponse response) {
        // A null message code also counts as not accepted.
        return !TextUtils.equals(response.getMessageCode(), "operation-accept");
    }

    /**
     * Sends an analytics event.
     *
     * @param ac The {@link ActionComponent}, describing the analytics action. If the action
     *        string is null or empty, no event is sent.
     */
    protected final void sendAnalyticsEvent(ActionComponent ac) {
        // ac must be non-null. A missing perform or body skips the event, as an empty action
        // string does.
        Perform perform = ac.getPerform();
        if (perform != null && perform.getBody() != null) {
            String action = perform.getBody().getAction();
            if (!TextUtils.isEmpty(action)) {
                Event event = EventFactory.createEvent(
                        EventCategory.CHALLENGES, EventAction.CLICK, action);
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            }
        }
    }

}
