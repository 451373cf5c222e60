package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.content.Context;

/**
 * Interface to make the drawer composable.
 */
public interface DrawerHeader {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    String getContentTitle(Context context);

    /**
     * Body text and its icon are resolved per call from the given Context.
     */
    String getContentBodyText(Context context);

    int getContentBodyIconId(Context context);

    int getProfileResId(Context context);

    /**
     * Information banner content click action.
     */
    Action getContentAction();

    /**
     * This has the same shape as DrawerItem.Action but is a separate type, so the two are not
     * interchangeable.
     */
    public interface Action {
        /**
         * Execute action.
         *
         * @param activity
         */
        void run(Activity activity);
    }

    // CHECKSTYLE.ON

}
