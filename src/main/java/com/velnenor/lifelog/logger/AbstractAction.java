package com.velnenor.lifelog.logger;

/**
 * Base class for Actions that can be executed on a logger thread.
 *
 */
public abstract class AbstractAction implements Runnable {

    /**
     * Listener to be informed when the action is completed.
     */
    public interface ActionCompleteListener {

        /**
         * Invoked when the action has been completed
         * @param action the name of the action completed
         */
        void onActionComplete(String action);
    }

    /**
     * Constructs an abstract action
     * @param action the name of the action, passed to the listener on completion.
     */
    public AbstractAction(String action) {
        mAction = action;
    }

    /**
     * Sets a listener that will be invoked when the action has been executed
     * @param listener the listener
     */
    public void setCompleteListener(ActionCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        // The listener is told only after execute returns normally. If execute throws, no
        // completion is dispatched.
        execute();
        dispatchActionCompleted(mAction);
    }

    /**
     * Executes the action on the logger thread.
     * Used to sub-class the abstract action class.
     */
    protected abstract void execute();

    /**
     * Dispatches completion of an action to a registered listener
     * @param action the name of the action completed
     */
    protected void dispatchActionCompleted(String action) {
        // The listener is optional; without one, completion passes silently.
        if (mListener != null) {
            mListener.onActionComplete(action);
        }
    }

    protected String mAction;
    protected ActionCompleteListener mListener;

}
