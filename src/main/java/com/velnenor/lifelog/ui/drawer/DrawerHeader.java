package com.velnenor.lifelog.ui.drawer;

import android.app.Activity;
import android.content.Context;

/**
 * Supplies the picture, title, body text, icon and click action of the drawer header. Its Action
 * is a separate type from DrawerItem.Action, but both take the Activity to run on.
 */
public interface DrawerHeader {

    /**
     * @param context a context to retrieve any required values from
     * @return a resource id with the profile picture for this header or 0
     */
    int getProfileResId(Context context);

    /**
     * @param context a context to retrieve any required values from
     * @return the content title for this header or null
     */
    String getContentTitle(Context context);

    /**
     * @param context a context to retrieve any required values from
     * @return the content text for this item, if the String is null
     *         then this content will not be shown.
     */
    String getContentBodyText(Context context);

    /**
     * @param context a context to retrieve any required values from
     * @return the resource id of the content icon for this item
     */
    int getContentBodyIconId(Context context);

    /**
     * @return an action to execute when the content is clicked,
     * if it's null nothing will execute.
     */
    Action getContentAction();

    /**
     * An action that can be run when the header content is clicked
     */
    interface Action {
        /**
         * Execute the action.
         * @param activity the activity to run the action on
         */
        void run(Activity activity);
    }
}
