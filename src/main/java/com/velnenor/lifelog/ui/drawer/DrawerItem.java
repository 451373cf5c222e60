package com.velnenor.lifelog.ui.drawer;

import android.app.Activity;

/**
 * An generic Item for the Drawer.
 * An item can be clickable {@link DrawerItem#isClickable()} and execute an action {@link DrawerItem#getAction()}.
 */
public interface DrawerItem {

    /**
     * Is this item clickable.
     * If it's not clickable than {@link DrawerItem#getAction()} should return null.
     *
     * @return true if clickable else false
     */
    boolean isClickable();

    /**
     * Get the action for this item.
     *
     * @return the action to run or null
     */
    Action getAction();

    /**
     * Should this item be displaying the icon in a more gray color.
     *
     * @return true if grey
     */
    boolean isGrayedOut();

    /**
     * An action that can be added to DrawerItem
     */
    public interface Action {
        /**
         * Execute the action.
         * @param activity the activity to run the action on
         */
        void run(Activity activity);
    }
}
