package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.content.Context;

/**
 * Interface to make the drawer composable.
 */
public interface DrawerItem {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    /**
     * @param context source
     * {@link DrawerAdapter#updateItems(Context)}
     */
    public void update(Context context);

    public String getLabel();

    public String getSubLabel();

    /**
     * Requires {@link com.velnenor.lifelog.ui.views.DrawerListItemView}.
     *
     * @return resource id
     */
    public int getIconResourceId();

    /**
     * Enabled and clickable are independent. A separator is enabled but never clickable.
     */
    public boolean isEnabled();

    public boolean isClickable();

    public void onClick(Activity activity);

    /**
     * A badge may be present as a string while hasBadge reports false; SeparatorDrawerItem returns
     * "" with false.
     */
    public boolean hasBadge();

    public String getBadge();

    /**
     * Implemented by the click actions declared in DrawerEntry.
     */
    public static interface Action {

        /**
         * Execute action.
         *
         * @param activity
         */
        public void run(Activity activity);
    }

    // CHECKSTYLE.ON

}
