/*
 * Maps the app state to its drawer: DEFAULT, TRY_IT_OUT and OFFLINE each get their own Drawer,
 * built with the given context.
 */
package com.velnenor.lifelog.model.drawer;

import android.content.Context;

import com.velnenor.lifelog.model.AppState;

public class DrawerFactory {

    /**
     * Only the static factory method is used; no instances.
     */
    private DrawerFactory() {
    }

    public static Drawer createDrawer(Context context, AppState.State appState) {
        Drawer drawer = null;
        switch (appState) {
            case DEFAULT:
                drawer = new DefaultDrawer(context);
                break;
            case TRY_IT_OUT:
                drawer = new TryItOutDrawer(context);
                break;
            case OFFLINE:
                drawer = new OfflineDrawer(context);
                break;
            // Any other state leaves drawer null, and null is returned.
            default:
                // Do nothing
        }

        return drawer;
    }
}
