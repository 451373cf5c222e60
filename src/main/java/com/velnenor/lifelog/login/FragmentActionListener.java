package com.velnenor.lifelog.login;

/**
 * Interface used for communication between fragments used in the LoginActivity.
 */
public interface FragmentActionListener {

    /**
     * Method which is called when a login fragment want to transfer the user to another login fragment.
     *
     * @param buttonPressed     ID of which button that is pressed
     * @param usernameOrInfo    Username of the user, or other info depending on the buttonPressed ID
     */
    public void onFragmentAction(int buttonPressed, String usernameOrInfo);

    /**
     * Method which is called by the fragment. Use this method to check if the
     * currently visible fragment is the last fragment in the transaction stack.
     *
     * @param buttonPressed     ID of which button that is pressed
     * @return True if the fragment is the last one, else false
     */
    public boolean isLastState(int buttonPressed);
}
