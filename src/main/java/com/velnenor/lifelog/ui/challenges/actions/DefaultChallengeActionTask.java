package com.velnenor.lifelog.ui.challenges.actions;

import android.content.Context;

import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;

/**
 * Asynchronous task for handling messages towards the ChallengeService.
 * Sends a callback to the main thread after execution has completed.
 */
public class DefaultChallengeActionTask extends AbstractActionTask {

    private final boolean mUpdatePlayer;

    /**
     * Constructor.
     *
     * @param c The application context to pass to the data retriever.
     * @param callback The callback to report to.
     * @param actionComponent The ActionComponent used for performing a challenge action.
     * @param errorMsgResId The id of the resource describing the error, to be used for callback.
     * @param updatePlayer Whether the player should be acquired from the server on successful
     * operation.
     */
    public DefaultChallengeActionTask(Context c,
            ActionCallback callback,
            ActionComponent actionComponent,
            int errorMsgResId,
            boolean updatePlayer) {
        super(c, callback, actionComponent, errorMsgResId);
        mUpdatePlayer = updatePlayer;
    }

    @Override
    protected final ActionResult doInBackground(Void... params) {
        ActionResult result = null;

        // A null response means the request itself did not complete.
        ChallengeServerResponse response = mDataRetriever.performChallengeAction(mActionComponent);

        // The event is sent once the request returns, whether or not the server reported success.
        sendAnalyticsEvent(mActionComponent);

        // For the successful case, re-fetch challenges and player if needed
        if (response == null || hasFailed(response)) {
            // Action failed, abort operation
            return result;
        }

        // Stored challenges are refreshed only after success. Unlike the start and replace tasks,
        // the message code is not checked here.
        mDataRetriever.getAndStoreChallenges(false);
        if (mUpdatePlayer) {
            mDataRetriever.getAndStorePlayer();
        }
        // This non-null result makes onPostExecute call onSuccess.
        result = new ActionResult(response);

        return result;
    }

}
