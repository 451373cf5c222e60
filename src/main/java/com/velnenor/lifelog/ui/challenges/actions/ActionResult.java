package com.velnenor.lifelog.ui.challenges.actions;

import com.velnenor.lifelog.model.challenges.ChallengeServerResponse;

/**
 * Holder object for the ChallengeServerResponse.
 */
class ActionResult {

    /**
     * Holds the response for a non-null result, which onPostExecute reads.
     */
    private final ChallengeServerResponse mResponse;

    /**
     * Constructor.
     * @param response wrapped in this object, expected to be not null
     */
    public ActionResult(ChallengeServerResponse response) {
        mResponse = response;
    }

    /**
     * @return The {@link ChallengeServerResponse} associated with the current action.
     */
    public ChallengeServerResponse getResponse() {
        return mResponse;
    }
}
