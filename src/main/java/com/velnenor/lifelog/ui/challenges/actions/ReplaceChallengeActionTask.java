package com.velnenor.lifelog.ui.challenges.actions;

import android.content.Context;

import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;

/**
 * Asynchronous task for handling messages towards the ChallengeService.
 * Sends a callback to the main thread after execution has completed.
 */
public class ReplaceChallengeActionTask extends AbstractActionTask {

    private final String mConflictingId;

    /**
     * Constructor.
     *
     * @param c The application context to pass to the data retriever.
     * @param callback The callback to report to.
     * @param actionComponent The ActionComponent of the new challenge action.
     * @param errorMsgResId The id of the resource describing the error, to be used for callback.
     * @param conflictingId The id of the ongoing challenge that will be substituted.
     */
    public ReplaceChallengeActionTask(Context c,
            ActionCallback callback,
            ActionComponent actionComponent,
            int errorMsgResId,
            String conflictingId) {
        super(c, callback, actionComponent, errorMsgResId);
        mConflictingId = conflictingId;
    }

    @Override
    protected final ActionResult doInBackground(Void... params) {
        ActionResult result = null;

        // The ongoing challenge is cancelled first. If that fails, the new action is never sent
        // and no analytics event is recorded.
        ChallengeServerResponse response = mDataRetriever.cancelChallenge(mConflictingId);

        // Cancel the conflicting challenge before starting the new one
        if (response == null || hasFailed(response)) {
            // Cancel failed, abort operation
            return result;
        }

        // Runs only after a successful cancel. If the start then fails, the old challenge stays
        // cancelled.
        response = mDataRetriever.performChallengeAction(mActionComponent);
        sendAnalyticsEvent(mActionComponent);

        // Success needs both an "OK" message and an "operation-accept" code.
        if (response == null || hasFailed(response) || isNotAcceptOP(response)) {
            // Start failed, abort operation
            return result;
        }

        // Only challenges are refreshed; the player is not fetched here.
        mDataRetriever.getAndStoreChallenges(false);
        result = new ActionResult(response);

        return result;
    }

}
