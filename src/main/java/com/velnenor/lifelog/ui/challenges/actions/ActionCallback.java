package com.velnenor.lifelog.ui.challenges.actions;

import com.velnenor.lifelog.model.challenges.Components.ActionComponent;

/**
 * Interface for handling callbacks when a challenge action is requested.
 */
public interface ActionCallback {

    /**
     * Called when the challenge action was a success.
     */
    public void onSuccess();

    /**
     * Called when the challenge action was not a success.
     *
     * @param operationId The resource id of the error string to show to the user.
     */
    public void onFail(int operationId);

    /**
     * Called when there is a conflict between the requested challenge and another ongoing
     * challenge, preventing it to be started.
     *
     * @param ac The {@link ActionComponent} describing the replacement action.
     * @param challengeId The id of the ongoing challenge that needs to be cancelled.
     */
    public void onConflict(ActionComponent ac, String challengeId);

}
