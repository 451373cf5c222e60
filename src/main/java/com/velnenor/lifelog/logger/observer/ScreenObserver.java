package com.velnenor.lifelog.logger.observer;

/**
 * Screen state observer of the older logger family. Its users (the log managers and the power
 * save detector) only take the listener.
 */
public class ScreenObserver {

    public interface ScreenStateListener {
        public void onScreenOn();

        public void onScreenOff();
    }
}
