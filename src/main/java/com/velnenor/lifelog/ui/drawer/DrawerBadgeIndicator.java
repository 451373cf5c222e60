/*
 * Declares the drawable that must follow the drawer's slide progress and switch a badge on or off.
 */
package com.velnenor.lifelog.ui.drawer;

import android.graphics.drawable.Drawable;

/**
 * Home-as-up indicator of the drawer: follows the drawer's slide and can show a badge.
 */
abstract class DrawerBadgeIndicator extends Drawable {
    /**
     * @param progress how far the drawer is open, 0 closed to 1 open
     */
    public abstract void setProgress(float progress);

    public abstract void setBadgeEnabled(boolean state);
}
