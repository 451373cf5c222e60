package com.velnenor.lifelog.model.drawer;

import android.content.Context;

import java.util.List;

/**
 * This interface represent the design guide for drawers.
 */
public interface Drawer {

    /**
     * Get the drawer header.
     *
     * @return The header
     */
    DrawerHeader getHeader();

    /**
     * Get the drawer content list.
     *
     * @return The content
     */
    List<DrawerItem> getContent();

    /**
     * Load the drawer.
     *
     * @param context The context
     */
    void load(Context context);

    /**
     * Check if any drawer item has a badge.
     * @return true if a badge is present
     */
    boolean hasBadge();
}
