/*
 * Builds the drawer shown in the offline state. The constructor fills the header, then the item
 * list, then calls load, which walks that list. The header shows a fixed drawable and the stored
 * user's name, with title, icon and action switched off. Insights, locations, dashboard and
 * settings are listed but disabled, and tapping them opens the sign-in promotion; device info,
 * debug and help stay usable, the first two only in beta or development-type builds outside monkey
 * runs.
 */
package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.build.LoggerFlavor;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.hint.SignInPromoActivity;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

class OfflineDrawer implements Drawer {

    private DrawerHeader mDrawerHeader;

    private List<DrawerItem> mDrawerContentList;

    private boolean mHasBadge;

    /**
     * load iterates mDrawerContentList, so createDrawerContent must run first or load would hit a
     * null list.
     */
    OfflineDrawer(Context context) {
        createDrawerHeader();
        createDrawerContent(context);
        load(context);
    }

    @Override
    public DrawerHeader getHeader() {
        return mDrawerHeader;
    }

    @Override
    public List<DrawerItem> getContent() {
        return mDrawerContentList;
    }

    @Override
    public boolean hasBadge() {
        return mHasBadge;
    }

    @Override
    public void load(Context context) {
        // Built in a local so the field changes only once, after all items are updated.
        boolean hasBadge = false;
        for (DrawerItem di : mDrawerContentList) {
            di.update(context);
            if (di.hasBadge()) {
                hasBadge = true;
            }
        }
        mHasBadge = hasBadge;
    }

    private void createDrawerHeader() {
        mDrawerHeader = new DrawerHeader() {
            @Override
            public int getProfileResId(Context context) {
                return R.drawable.offthegrid;
            }

            @Override
            public String getContentTitle(Context context) {
                // Deactivate title
                return null;
            }

            @Override
            public String getContentBodyText(Context context) {
                // With no stored user the body text is empty rather than null.
                User user = UserSharedPreferencesHelper.getUser(context, false);
                return user != null ? user.getUsername() : "";
            }

            @Override
            public int getContentBodyIconId(Context context) {
                // Deactivate icon
                return 0;
            }

            @Override
            public Action getContentAction() {
                // Deactivate action
                return null;
            }
        };
    }

    private void createDrawerContent(Context context) {
        // DEBUG_ENABLED is true only for the beta release type; isDebugFlavor is true for the
        // DEVELOPMENT or LUT logger flavor; isMonkey is true while the UI test monkey drives the
        // device.
        final boolean DEBUG_ENABLED = Config.RELEASE_TYPE == ReleaseType.BETA;
        boolean isMonkey = ActivityManager.isUserAMonkey();
        boolean isDebugFlavor = com.velnenor.lifelog.logger.build.Config.isCurrentFlavor(LoggerFlavor.DEVELOPMENT)
                || com.velnenor.lifelog.logger.build.Config.isCurrentFlavor(LoggerFlavor.LUT);

        List<DrawerItem> items = new ArrayList<>();

        // The order of includeIn calls sets the order on screen.
        DefaultDrawerItem.from(DrawerEntry.INSIGHTS)
                .disabled()
                .withClickAction(createDisabledClickAction())
                .includeIn(items, context);
        DefaultDrawerItem.from(DrawerEntry.LOCATIONS)
                .disabled()
                .withClickAction(createDisabledClickAction())
                .includeIn(items, context);

        addSeparator(items, context.getString(R.string.drawer_label_tools));

        DefaultDrawerItem.from(DrawerEntry.MANAGE_DASHBOARD)
                .disabled()
                .withClickAction(createDisabledClickAction())
                .includeIn(items, context);
        DefaultDrawerItem.from(DrawerEntry.SETTINGS)
                .disabled()
                .withClickAction(createDisabledClickAction())
                .includeIn(items, context);

        // Untitled separator before the diagnostic and help entries.
        addSeparator(items);

        // E.g. a beta release, non-development flavor and no monkey shows device info but hides
        // debug; during a monkey run both are hidden.
        DefaultDrawerItem.from(DrawerEntry.DEVICE_CAPABILITY_INFO)
                .includeIn(items, context, (DEBUG_ENABLED || isDebugFlavor) && !isMonkey);
        DefaultDrawerItem.from(DrawerEntry.DEBUG)
                .includeIn(items, context, isDebugFlavor && !isMonkey);
        DefaultDrawerItem.from(DrawerEntry.HELP)
                .includeIn(items, context);

        mDrawerContentList = items;
    }

    /**
     * Skips a null or finishing activity so the promotion is not launched from a closing screen.
     */
    private static DrawerItem.Action createDisabledClickAction() {
        return new DrawerItem.Action() {
            @Override
            public void run(Activity activity) {
                if (activity != null && !activity.isFinishing()) {
                    SignInPromoActivity.launch(activity);
                }
            }
        };
    }

    /**
     * One overload adds a plain separator, the other a titled one.
     */
    private static void addSeparator(List<DrawerItem> items) {
        items.add(new SeparatorDrawerItem());
    }

    private static void addSeparator(List<DrawerItem> items, String title) {
        items.add(new SeparatorDrawerItem(title));
    }
}
