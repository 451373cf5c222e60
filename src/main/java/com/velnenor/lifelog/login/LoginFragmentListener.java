package com.velnenor.lifelog.login;

/**
 * Callback interface used by the child Fragments to communicate to the hosting Activity.
 */
public interface LoginFragmentListener {
    /**
     * Callback for when the Fragment wants to transit to the next step in the login process.
     */
    void onFragmentResult(int requestCode, String data);

    /**
     * Callback for when the Fragment wants to go back in the login process.
     */
    void onPrevious();

    /**
     * Called when we want to suspend the account creation process temporarily.
     */
    void onSuspendAccountCreation();
}
