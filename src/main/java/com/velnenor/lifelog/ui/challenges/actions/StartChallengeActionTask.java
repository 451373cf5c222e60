package com.velnenor.lifelog.ui.challenges.actions;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;
import com.velnenor.lifelog.model.challenges.ChallengeServerResponseData;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.provider.ContentHandlerFactory;

/**
 * Asynchronous task for handling messages towards the ChallengeService.
 * Sends a callback to the main thread after execution has completed.
 */
public class StartChallengeActionTask extends AbstractActionTask {

    // Holders for checking on conflict with other ongoing challenges
    private final String mType;

    /**
     * Passed with mType to the local conflict lookup.
     */
    private final String mDefId;

    /**
     * Constructor.
     *
     * @param c The application context to pass to the data retriever.
     * @param callback The callback to report to.
     * @param actionComponent The ActionComponent used for starting the challenge.
     * @param errorMsgResId The id of the resource describing the error, to be used for callback.
     * @param dfId The defId of the new challenge.
     * @param type The type of the new challenge.
     */
    public StartChallengeActionTask(Context c,
            ActionCallback callback,
            ActionComponent actionComponent,
            int errorMsgResId,
            String dfId,
            String type) {
        super(c, callback, actionComponent, errorMsgResId);
        mType = type;
        mDefId = dfId;
    }

    @Override
    protected final ActionResult doInBackground(Void... params) {
        ActionResult result = null;

        // Check for a conflicting challenge
        Challenge conflictingDone = ContentHandlerFactory.getChallengesHandler(mAppContext)
                .getConflictingChallenge(mType, mDefId);

        // A conflict found in local storage is reported without a server call or analytics event.
        // A FAILED response carrying the conflict code is built locally so onPostExecute can route
        // it to onConflict.
        if (conflictingDone != null) {
            // Report the conflict without contacting the server
            ChallengeServerResponse response =
                    new ChallengeServerResponse("FAILED", "currentChallenge-type-already-active");
            ChallengeServerResponseData data =
                    new ChallengeServerResponseData(conflictingDone.getDefId(),
                            conflictingDone.getChallengeId(),
                            conflictingDone.getTitle());
            // The data must be set, because onPostExecute reads getData().getChallengeId() for the
            // conflict callback.
            response.setData(data);
            result = new ActionResult(response);
            return result;
        }

        // Reached only when no conflicting challenge is stored locally.
        ChallengeServerResponse response = mDataRetriever.performChallengeAction(mActionComponent);

        sendAnalyticsEvent(mActionComponent);

        // Every server-side failure returns null, which onPostExecute reports through onFail.
        if (response == null || hasFailed(response) || isNotAcceptOP(response)) {
            // Start failed, abort operation
            return result;
        }

        mDataRetriever.getAndStoreChallenges(false);
        result = new ActionResult(response);

        return result;
    }

    /**
     * Compared to the super one, we here check on the "currentChallenge-type-already-active" error
     * to give a {@link ActionCallback#onConflict(ActionComponent, String)
     * onConflict(ActionComponent, String)} callback notification if this happens.
     * @param result of the execution
     */
    @Override
    protected final void onPostExecute(ActionResult result) {
        // doInBackground returns non-null only for an "OK" response or the locally built conflict
        // response. Each non-null result therefore matches one of the two branches below.
        if (result == null) {
            mCallback.onFail(mErrorResId);
        } else {
            ChallengeServerResponse response = result.getResponse();
            if (TextUtils.equals(response.getMessage(), "OK")) {
                mCallback.onSuccess();
            } else if (TextUtils.equals(
                    response.getMessageCode(), "currentChallenge-type-already-active")) {
                // Passes the new action together with the id of the ongoing challenge, the pair
                // ReplaceChallengeActionTask takes.
                mCallback.onConflict(mActionComponent, response.getData().getChallengeId());
            }
        }
    }

}
