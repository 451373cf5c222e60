package com.velnenor.lifelog.ui.viewpager;

/**
 * Callback for returning to a fragment; the code's meaning is set by the caller.
 */
public interface ChallengeDataListener {

    /**
     * Called when returning to a fragment
     *
     * @param code, the code passed along with the return
     */
    void onReturnToFragment(int code);
}
