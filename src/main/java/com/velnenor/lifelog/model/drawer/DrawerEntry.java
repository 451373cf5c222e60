/*
 * Defines the fixed set of main-drawer entries, each holding a label string resource, an icon
 * resource (0 when built without one), a click action and an optional update action. Click actions
 * open a screen in one of two ways. Either they start it in a new task with no result, or they
 * start it for a result under one of the request codes declared at the end. Most click actions
 * also report a drawer-click analytics event through sendAnalyticsEvent. Update actions receive a
 * context and a DefaultDrawerItem and rewrite its badge or sub-label from current app state.
 */
package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.debug.DebugActivity;
import com.velnenor.lifelog.debug.DeviceCapabilityActivity;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;
import com.velnenor.lifelog.model.Notification;
import com.velnenor.lifelog.provider.NotificationHandler;
import com.velnenor.lifelog.ui.BookmarkListActivity;
import com.velnenor.lifelog.ui.EditProfileActivity;
import com.velnenor.lifelog.ui.TrackingModeActivity;
import com.velnenor.lifelog.ui.card.CardListActivity;
import com.velnenor.lifelog.ui.dashboard.ManageDashboardActivity;
import com.velnenor.lifelog.ui.location.LocationsActivity;
import com.velnenor.lifelog.ui.settings.SettingsActivity;
import com.velnenor.lifelog.ui.challenges.ChallengesTabActivity;

import java.util.List;
import java.util.Locale;

/**
 * Entries shown in the main drawer.
 */
public enum DrawerEntry {

    // CHECKSTYLE.OFF: MissingJavadocMethod

    INSIGHTS(R.drawable.ic_insights, R.string.drawer_item_insights, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Uses the no-result launcher, so nothing comes back to the calling activity when the
            // card list closes.
            launchActivity(activity, CardListActivity.class);
            sendAnalyticsEvent(EventLabel.CARD);
        }
    }, new DefaultDrawerItem.UpdateAction() {
        @Override
        public void onUpdate(Context context, DefaultDrawerItem item) {
            NotificationHandler notificationHandler = new NotificationHandler(context);
            // The badge is the number of card notifications of badge type that the handler
            // returns. For example, three cards give "3", and none gives an empty string rather
            // than "0".
            List<Notification> cards = notificationHandler.getNotifications(
                    Notification.DataType.CARD, Notification.NotificationType.BADGE, true);
            int cardsSize = cards.size();
            // The badge is overwritten on every update, so a count that drops to zero clears the
            // previous number.
            item.setBadge((cardsSize > 0) ? String.valueOf(cardsSize) : "");
        }
    }),

    /**
     * Started for a result under REQUEST_CODE_CHALLENGES.
     */
    CHALLENGES(R.drawable.ic_challenges, R.string.drawer_item_challenges, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            launchActivity(activity, ChallengesTabActivity.class, REQUEST_CODE_CHALLENGES);
            sendAnalyticsEvent(EventLabel.CHALLENGES);
        }
    }),

    PROFILE(R.drawable.ic_profile, R.string.drawer_item_profile, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Opens the profile editor with no result and reports the PROFILE label.
            launchActivity(activity, EditProfileActivity.class);
            sendAnalyticsEvent(EventLabel.PROFILE);
        }
    }),

    VIEW_BOOKMARKS(R.drawable.ic_bookmark, R.string.bookmark_activity_name, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // The result reaches the host activity's onActivityResult under
            // REQUEST_CODE_LIFE_BOOKMARKS, which is distinct from the other two request codes so
            // the host can tell which screen returned.
            launchActivity(activity, BookmarkListActivity.class, REQUEST_CODE_LIFE_BOOKMARKS);
            sendAnalyticsEvent(EventLabel.BOOKMARK_BUTTON);
        }
    }),

    LOCATIONS(R.drawable.ic_locations, R.string.drawer_item_locations, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Opens the locations screen with no result and reports the MAP_VIEW_BUTTON label.
            launchActivity(activity, LocationsActivity.class);
            sendAnalyticsEvent(EventLabel.MAP_VIEW_BUTTON);
        }
    }),

    MANAGE_DASHBOARD(R.drawable.ic_manage_dashboard, R.string.drawer_item_manage_dashboard,
            new DrawerItem.Action() {
                @Override
                public void run(Activity activity) {
                    // Started for a result, so the host activity receives
                    // REQUEST_CODE_MANAGE_DASHBOARD when the manage-dashboard screen finishes.
                    launchActivity(activity, ManageDashboardActivity.class,
                            REQUEST_CODE_MANAGE_DASHBOARD);
                    sendAnalyticsEvent(EventLabel.MANAGE_DASHBOARD_DRAWER_BUTTON);
                }
            }),

    SETTINGS(R.drawable.ic_settings, R.string.option_menu_settings, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Opens settings with no result and reports the SETTINGS_OPTION_BUTTON label.
            launchActivity(activity, SettingsActivity.class);
            sendAnalyticsEvent(EventLabel.SETTINGS_OPTION_BUTTON);
        }
    }),

    /**
     * Built with the two-argument constructor, so the icon id is 0 and there is no update action.
     * Like DEBUG and HELP, this entry sends no analytics event.
     */
    DEVICE_CAPABILITY_INFO(R.string.drawer_item_device_capability_info,
            new DrawerItem.Action() {
                @Override
                public void run(Activity activity) {
                    launchActivity(activity, DeviceCapabilityActivity.class);
                }
            }),

    DEBUG(R.string.drawer_item_debug, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Opens the debug screen with no result; this entry has no icon and no analytics
            // event.
            launchActivity(activity, DebugActivity.class);
        }
    }),

    /**
     * No icon. Opens the support app's help for this app when it is installed, else the support
     * web page, which is told the app version, Android release, device and locale.
     */
    HELP(R.string.drawer_item_help, new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // The package name serves both as the app id in the help query and for looking up this
            // app's own version code.
            final String appName = activity.getPackageName();
            String version;
            try {
                version = Integer.toString(activity.getPackageManager()
                        .getPackageInfo(appName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // If this app's package info cannot be read, the action does nothing: no screen
                // opens and nothing is reported.
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts the target in its own task, separate from the drawer's activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // This lookup is only a probe. It throws NameNotFoundException when the support
                // package is absent, which jumps to the fallback before the help URI is set or
                // launched.
                activity.getPackageManager().getPackageInfo("com.velnenor.support", 0);
                // For a package p with version code 12, the URI ends in
                // support?app=p&version=12&category=Main.
                intent.setData(Uri.parse("help://com.velnenor.helpapp/support?app=" + appName
                        + "&version=" + version + "&category=Main"));
                activity.startActivity(intent);
            } catch (Exception e) {
                // No support app, or it does not take the help URI: the web page instead.
                intent.setData(Uri.parse("https://support.example/in-device/getSoftwareSupport.htm?"
                        + "sourceAppName=" + appName + "&sourceAppVersion=" + version
                        + "&sourceAppView=Main&androidVersion=" + Build.VERSION.RELEASE
                        + "&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL
                        + "&locale=" + Locale.getDefault() + "&output=html"));
                // This startActivity is outside any try, so an exception it throws propagates to
                // whoever called run. Locale.getDefault() is appended in its toString form, such
                // as en_US.
                activity.startActivity(intent);
            }
        }
    }),

    TRACKING_MODE(R.drawable.ic_tracking_mode, R.string.drawer_item_tracking_mode,
            new DrawerItem.Action() {
        @Override
        public void run(Activity activity) {
            // Opens the tracking-mode screen with no result and sends no analytics event.
            launchActivity(activity, TrackingModeActivity.class);
        }
    }, new DefaultDrawerItem.UpdateAction() {
        @Override
        public void onUpdate(Context context, DefaultDrawerItem item) {
            TrackingModeHelper trackingModeHelper = new TrackingModeHelper(context);
            // The engine type is read fresh on every update, so the sub-label follows a mode
            // change the next time items are updated.
            ActivityEngineType currentAEType = trackingModeHelper.getCurrentActivityEngineType();
            String details = null;
            switch (currentAEType) {
                case SONY_AEV2:
                    details = context.getString(R.string.tracking_mode_list_item_standard);
                    break;
                case AE_LIGHT:
                    details = context.getString(
                        R.string.tracking_mode_list_item_battery_saving, "");
                    break;
                case NONE:
                    details = context.getString(
                        R.string.tracking_mode_list_item_app_usage, "");
                    break;
                case GOOGLE:
                    // This label is a literal rather than a string resource, so it is not
                    // localized.
                    details = "Google Engine";
                    break;
                default:
                    // Value stays null
                    break;
            }
            // Any engine type not listed above leaves details null, and that null is passed to the
            // item as its sub-label.
            item.setSubLabel(details);
        }
    }
    );

    /**
     * Holds 0 for entries created through the constructor without an icon.
     */
    private final int mIconResId;
    private final int mNameResId;
    private final DrawerItem.Action mDefaultClickAction;
    /**
     * Null for entries built without an update action. getUpdateAction returns it unchanged, so
     * callers must check it before use.
     */
    private final DefaultDrawerItem.UpdateAction mDefaultUpdateAction;

    /**
     * No icon.
     */
    DrawerEntry(int nameResId, DrawerItem.Action defaultClickAction) {
        // Delegates with icon 0 and a null update action.
        this(0, nameResId, defaultClickAction, null);
    }

    /**
     * No update action.
     */
    DrawerEntry(int iconResId, int nameResId, DrawerItem.Action defaultClickAction) {
        // Delegates with a null update action, so getUpdateAction returns null for these entries.
        this(iconResId, nameResId, defaultClickAction, null);
    }

    /**
     * Default constructor.
     */
    DrawerEntry(int iconResId, int nameResId, DrawerItem.Action defaultClickAction,
            DefaultDrawerItem.UpdateAction defaultUpdateAction) {
        mIconResId = iconResId;
        mNameResId = nameResId;
        mDefaultClickAction = defaultClickAction;
        mDefaultUpdateAction = defaultUpdateAction;
    }

    public int getLabelResourceId() {
        return mNameResId;
    }

    public int getIconResourceId() {
        return mIconResId;
    }

    public DrawerItem.Action getClickAction() {
        return mDefaultClickAction;
    }

    public DefaultDrawerItem.UpdateAction getUpdateAction() {
        return mDefaultUpdateAction;
    }

    /**
     * Launch activity with NO RETURN.
     *
     * @param context
     * @param classToLaunch
     */
    private static void launchActivity(Context context, Class classToLaunch) {
        // Called with an Activity as the context. The FLAG_ACTIVITY_NEW_TASK flag is added, and
        // nothing is returned to the caller.
        Intent intent = new Intent(context, classToLaunch);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Launch an activity with expected return value.
     *
     * @param activity
     * @param classToLaunch
     * @param requestCode
     */
    private static void launchActivity(Activity activity, Class classToLaunch, int requestCode) {
        // No flags are added, and the result reaches the caller's onActivityResult tagged with
        // requestCode.
        Intent intent = new Intent(activity, classToLaunch);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Send an analytic event.
     *
     * @param label
     */
    private static void sendAnalyticsEvent(EventLabel label) {
        // Every drawer event shares the DRAWER category and the CLICK action; only the label tells
        // entries apart.
        Event event = EventFactory
                .createEvent(EventCategory.DRAWER, EventAction.CLICK, label);
        // Each call creates a new Google builder for the client account type, adds this single
        // event and calls reportEvents, so clicks are not batched together.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Request code when coming back from Life bookmarks.
     */
    public static final int REQUEST_CODE_LIFE_BOOKMARKS = 41502;

    /**
     * Request code when coming back from Challenges.
     */
    public static final int REQUEST_CODE_CHALLENGES = 41503;

    /**
     * Request code when coming back from Manage Dashboard.
     */
    public static final int REQUEST_CODE_MANAGE_DASHBOARD = 41501;

    /**
     * Result data key flagging a change.
     */
    public static final String REQUEST_DATA_KEY_CHANGED = "key_changed";

    /**
     * Result data key carrying a timestamp.
     */
    public static final String REQUEST_DATA_KEY_TIMESTAMP = "intent_data_timestamp";

    // CHECKSTYLE.ON

}
