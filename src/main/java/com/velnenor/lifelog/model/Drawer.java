/*
 * Builds the two navigation-drawer setups, one for a signed-in user and one for the try-it-out
 * mode, each as a header plus a list of items and separators. The static factories add entries
 * from the PreparedItem enum to a DrawerContent.Builder in a fixed order. Some entries are dropped
 * by build flavor, by release type, or when the monkey test tool is driving the UI. Each
 * PreparedItem holds an icon, a label, a grayed-out flag and an Action. Tapping an item opens the
 * matching screen, for some with a request code whose result comes back to the calling activity,
 * and often logs an analytics event. In the try-it-out setup the items are grayed out and open the
 * sign-in promo instead.
 */
package com.velnenor.lifelog.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.analytics.ReleaseType;
import com.velnenor.lifelog.debug.DebugActivity;
import com.velnenor.lifelog.debug.DeviceCapabilityActivity;
import com.velnenor.lifelog.logger.build.Config;
import com.velnenor.lifelog.logger.build.LoggerFlavor;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.login.LoginActivity;
import com.velnenor.lifelog.ui.BookmarkListActivity;
import com.velnenor.lifelog.ui.SettingsActivity;
import com.velnenor.lifelog.ui.TrackingModeActivity;
import com.velnenor.lifelog.ui.card.CardListActivity;
import com.velnenor.lifelog.ui.challenges.ChallengesTabActivity;
import com.velnenor.lifelog.ui.dashboard.ManageDashboardActivity;
import com.velnenor.lifelog.ui.drawer.DrawerContent;
import com.velnenor.lifelog.ui.drawer.DrawerHeader;
import com.velnenor.lifelog.ui.drawer.DrawerItem;
import com.velnenor.lifelog.ui.hint.SignInPromoActivity;
import com.velnenor.lifelog.ui.location.LocationsActivity;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.Locale;

/**
 * The constructor is private, so instances come only from getDefaultDrawer and getTryItOutDrawer,
 * and each holds a header and a content list that never change after construction.
 */
public class Drawer {

    /**
     * Request code which is used for the manage dashboard action in the drawer.
     */
    public static final int REQUEST_CODE_MANAGE_DASHBOARD = 41501;
    /**
     * Request code which is used for the life bookmarks action in the drawer.
     */
    public static final int REQUEST_CODE_LIFE_BOOKMARKS = 41502;
    /**
     * Request code which is used for the challenges action in the drawer.
     */
    public static final int REQUEST_CODE_CHALLENGES = 41503;
    /**
     * Intent data key telling whether something has been changed.
     */
    public static final String REQUEST_DATA_KEY_CHANGED = "key_changed";
    /**
     * Timestamp key that is used with requests from the drawer.
     */
    public static final String REQUEST_DATA_KEY_TIMESTAMP = "intent_data_timestamp";
    /**
     * Zero is not a valid Android resource id, so it is used as the "no drawable" value for header
     * icons and for items that have no icon.
     */
    private static final int NO_ICON = 0;
    /**
     * Scheme passed to Uri.fromParts in SEND_FEEDBACK to build the mailto URI for the feedback
     * recipient.
     */
    private static final String ACTION_MAIL_TO = "mailto";
    /**
     * Recipient of the feedback email built by SEND_FEEDBACK.
     */
    private static final String FEEDBACK_EMAIL = "feedback@support.example";
    /**
     * Label of the separator that starts the tools group, used by both drawer setups.
     */
    private static final int LABEL_TOOLS = R.string.drawer_label_tools;
    /**
     * Set once in the constructor and returned as is by getDrawerHeader.
     */
    private final DrawerHeader mDrawerHeader;
    private final DrawerContent mDrawerContent;

    /**
     * Callers get instances only through the two static factories below.
     */
    private Drawer(DrawerHeader drawerHeader, DrawerContent drawerContent) {
        mDrawerHeader = drawerHeader;
        mDrawerContent = drawerContent;
    }

    public DrawerHeader getDrawerHeader() {
        return mDrawerHeader;
    }

    public DrawerContent getDrawerContent() {
        return mDrawerContent;
    }

    /**
     * This function creates the drawer with the components which will be used.
     *
     * @param isDrawerUsedForTracking is {@code <code>true</code>} if the tracking mode item shall
     * be shown, otherwise {@code <code>false</code>}
     */
    public static Drawer getDefaultDrawer(boolean isDrawerUsedForTracking) {
        // The builder keeps entries in call order, so the order of the addItem and addSeparator
        // calls below is the order the drawer shows them.
        final DrawerContent.Builder drawerContentBuilder = DrawerContent.getContentBuilder();
        // True for the DEVELOPMENT or LUT flavor; this turns on the tracking and debug items even
        // when the caller did not ask for tracking.
        final boolean isDevelopmentDrawerItem = Config.isCurrentFlavor(LoggerFlavor.DEVELOPMENT)
                || Config.isCurrentFlavor(LoggerFlavor.LUT);
        final boolean isBetaFlavor = Config.RELEASE_TYPE == ReleaseType.BETA;
        // ActivityManager.isUserAMonkey reports whether the monkey test tool is driving the UI;
        // that run then hides items that leave the app or open debug screens.
        final boolean isUserMonkey = ActivityManager.isUserAMonkey();
        // These four navigation items and the two tool items after the separator are always added,
        // whatever the flavor.
        addItem(drawerContentBuilder, PreparedItem.INSIGHTS);
        addItem(drawerContentBuilder, PreparedItem.CHALLENGES);
        addItem(drawerContentBuilder, PreparedItem.VIEW_BOOKMARKS);
        addItem(drawerContentBuilder, PreparedItem.LOCATIONS);
        addSeparator(drawerContentBuilder, LABEL_TOOLS);
        addItem(drawerContentBuilder, PreparedItem.MANAGE_DASHBOARD);
        addItem(drawerContentBuilder, PreparedItem.SETTINGS);
        // Shown when the caller asks for tracking or on a development flavor; for example,
        // getDefaultDrawer(false) on a release flavor leaves it out.
        addItem(drawerContentBuilder, PreparedItem.TRACKING_MODE,
                isDrawerUsedForTracking || isDevelopmentDrawerItem);
        addSeparator(drawerContentBuilder);
        // On a beta build under the monkey tool, (true || x) && false is false, so the item is
        // hidden; on a beta build without the monkey tool it is shown.
        addItem(drawerContentBuilder, PreparedItem.DEVICE_CAPABILITY_INFO,
                (isBetaFlavor || isDevelopmentDrawerItem) && !isUserMonkey);
        // Only development flavors get the debug screen, and never under the monkey tool.
        addItem(drawerContentBuilder, PreparedItem.DEBUG, isDevelopmentDrawerItem && !isUserMonkey);
        // Hidden under the monkey tool because it opens an email chooser outside the app.
        addItem(drawerContentBuilder, PreparedItem.SEND_FEEDBACK, !isUserMonkey);
        addItem(drawerContentBuilder, PreparedItem.HELP);
        // The header reads the stored user again on each call, so it shows the current profile
        // each time it is drawn.
        final DrawerHeader drawerHeader = new DrawerHeader() {
            @Override
            public int getProfileResId(Context context) {
                User user = UserSharedPreferencesHelper.getUser(context, false);
                String gender = user.getGender();
                // Only the exact MALE value selects the male picture; any other gender value gets
                // the female picture.
                if (gender.equals(UserProfileContract.Gender.MALE)) {
                    return R.drawable.ic_default_profile_male;
                } else {
                    return R.drawable.ic_default_profile_female;
                }
            }

            @Override
            public String getContentTitle(Context context) {
                Resources resources = context.getResources();
                // The title is a fixed string and the username below it is the body text.
                return resources.getString(R.string.drawer_header_signed_in_as);
            }

            @Override
            public String getContentBodyText(Context context) {
                User user = UserSharedPreferencesHelper.getUser(context, false);
                return user.getUsername();
            }

            @Override
            public int getContentBodyIconId(Context context) {
                // No icon sits next to the username in the signed-in header.
                return NO_ICON;
            }

            @Override
            public DrawerHeader.Action getContentAction() {
                // A null action here means the signed-in header has no tap action, unlike the
                // try-it-out header, which opens the login screen.
                return null;
            }
        };
        // create() turns the collected entries into the DrawerContent that the drawer will hold.
        return new Drawer(drawerHeader, drawerContentBuilder.create());
    }

    /**
     * Builds the drawer for try-it-out mode. It has the same layout as the default drawer, but
     * with the TRYITOUT items, no tracking mode and no send-feedback item, and its debug gating
     * uses release type instead of flavor.
     */
    public static Drawer getTryItOutDrawer() {
        final DrawerContent.Builder drawerContentBuilder = DrawerContent.getContentBuilder();
        // Despite its name, this checks the release type, not the build flavor as getDefaultDrawer
        // does.
        final boolean isInternalFlavor = Config.RELEASE_TYPE == ReleaseType.INTERNAL;
        final boolean isUserMonkey = ActivityManager.isUserAMonkey();
        // Every TRYITOUT item is grayed out and opens the sign-in promo when tapped, not the real
        // screen.
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_INSIGHTS);
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_CHALLENGES);
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_VIEW_BOOKMARKS);
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_LOCATIONS);
        addSeparator(drawerContentBuilder, LABEL_TOOLS);
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_MANAGE_DASHBOARD);
        addItem(drawerContentBuilder, PreparedItem.TRYITOUT_SETTINGS);
        addSeparator(drawerContentBuilder);
        // Shown for beta or internal release types, and hidden under the monkey tool.
        addItem(drawerContentBuilder, PreparedItem.DEVICE_CAPABILITY_INFO,
                (Config.RELEASE_TYPE == ReleaseType.BETA || isInternalFlavor) && !isUserMonkey);
        // The debug item appears only on internal release types when the monkey tool is not
        // running.
        addItem(drawerContentBuilder, PreparedItem.DEBUG, isInternalFlavor && !isUserMonkey);
        addItem(drawerContentBuilder, PreparedItem.HELP);
        // The header has no profile picture and no title; its body is the uppercased login label
        // with a sign-in icon, and tapping it opens the login screen.
        final DrawerHeader drawerHeader = new DrawerHeader() {
            @Override
            public int getProfileResId(Context context) {
                return NO_ICON;
            }

            @Override
            public String getContentTitle(Context context) {
                return null;
            }

            @Override
            public String getContentBodyText(Context context) {
                Resources resources = context.getResources();
                // Uppercasing uses the device's default locale, so language-specific case rules
                // apply.
                return resources.getString(R.string.login_btn).toUpperCase(Locale.getDefault());
            }

            @Override
            public int getContentBodyIconId(Context context) {
                return R.drawable.ic_sign_in;
            }

            @Override
            public DrawerHeader.Action getContentAction() {
                // A new Action is built on each call; it keeps no state.
                return new DrawerHeader.Action() {
                    @Override
                    public void run(Activity activity) {
                        // The activity is passed as a Context, so the login screen starts in a new
                        // task without a request code.
                        launchActivity(activity, LoginActivity.class);
                    }
                };
            }
        };
        return new Drawer(drawerHeader, drawerContentBuilder.create());
    }


    /**
     * This function adds an item to the supplied {@link DrawerContent.Builder} builder.
     *
     * @param builder is the builder which will hold all items
     * @param item is the item which will be added
     */
    private static void addItem(DrawerContent.Builder builder, PreparedItem item) {
        // The item's enum ordinal is its id, so the drawer can map a tapped entry back to its
        // PreparedItem.
        builder.addItem(item.getId(), item.mIconResId, item.mNameResId, item.mAction,
                item.mIsGrayedOut);
    }

    /**
     * When the predicate is false, the item is left out of the drawer entirely; it is not shown
     * grayed out.
     */
    private static void addItem(DrawerContent.Builder builder, PreparedItem item,
            boolean predicate) {
        if (predicate) {
            builder.addItem(item.getId(), item.mIconResId, item.mNameResId, item.mAction,
                    item.mIsGrayedOut);
        }
    }

    /**
     * A separator with no label, used to close off a group.
     */
    private static void addSeparator(DrawerContent.Builder builder) {
        builder.addSeparator();
    }

    /**
     * A separator that shows the given string resource as a group heading.
     */
    private static void addSeparator(DrawerContent.Builder builder, int labelResId) {
        builder.addLabelSeparator(labelResId);
    }

    /**
     * This function is a used for starting an activity with the supplied context.
     *
     * @param context {@link Context}
     * @param clazz {@link Class}
     */
    private static void launchActivity(Context context, Class clazz) {
        // FLAG_ACTIVITY_NEW_TASK is always added so this also works when the context is not an
        // activity. The same intent is used for every target class, not just settings.
        Intent settingsIntent = new Intent(context, clazz);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settingsIntent);
    }

    /**
     * This function is a used for starting an activity with the supplied activity and request code.
     *
     * @param activity {@link Activity}
     * @param clazz {@link Class}
     * @param requestCode request code used for {@link Activity#startActivityForResult(Intent, int)}
     */
    private static void launchActivity(Activity activity, Class clazz, int requestCode) {
        // No FLAG_ACTIVITY_NEW_TASK here. With that flag the platform would return a canceled
        // result at once, so the caller would never get the real result for the request code.
        Intent settingsIntent = new Intent(activity, clazz);
        activity.startActivityForResult(settingsIntent, requestCode);
    }

    /**
     * This function launches the {@link com.velnenor.lifelog.ui.hint.SignInPromoActivity} if the
     * supplied {@code activity} is not {@code null} and not finishing.
     *
     * @param activity {@link Activity} is the activity used for showing the sign in promo page
     */
    private static void launchTryItOutAction(Activity activity) {
        // A null or finishing activity can no longer host a new screen, so the tap is ignored.
        if (activity != null && !activity.isFinishing()) {
            SignInPromoActivity.launch(activity);
        }
    }

    /**
     * This function is used to send an event with the GoogleAnalyticsManager with a pre-defined
     * category, action and label.
     *
     * @param appContext {@link Context} used for getting the analytics manager
     * @param label is the pre-defined analytics event label
     */
    private static void sendAnalyticsEvent(Context appContext, EventLabel label) {
        // Events go to the CLIENT analytics account.
        GoogleAnalyticsManager gaManager = GoogleAnalyticsFactory
                .getManager(appContext, AnalyticsAccountType.CLIENT);
        // Every drawer event uses the DRAWER category and CLICK action; only the label tells items
        // apart.
        Event drawerEvent = EventFactory.createEvent(EventCategory.DRAWER, EventAction.CLICK, label);
        gaManager.pushEvent(drawerEvent);
    }

    /**
     * An {@link Enum} with the application specific drawer items.
     */
    public enum PreparedItem {
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        INSIGHTS(
                R.drawable.ic_insights,
                R.string.drawer_item_insights,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // The screen is started first and the analytics event is sent after it,
                        // with the CARD label.
                        launchActivity(activity, CardListActivity.class);
                        sendAnalyticsEvent(activity, EventLabel.CARD);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        CHALLENGES(
                R.drawable.ic_challenges,
                R.string.drawer_item_challenges,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // The request code lets the calling activity match the challenges result
                        // in onActivityResult against REQUEST_CODE_CHALLENGES.
                        launchActivity(activity,
                                ChallengesTabActivity.class,
                                REQUEST_CODE_CHALLENGES
                        );
                        sendAnalyticsEvent(activity, EventLabel.CHALLENGES);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        VIEW_BOOKMARKS(
                R.drawable.ic_bookmark,
                R.string.bookmark_activity_name,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // Started for a result so the caller can react to bookmark changes
                        // returned under REQUEST_CODE_LIFE_BOOKMARKS.
                        launchActivity(activity,
                                BookmarkListActivity.class,
                                REQUEST_CODE_LIFE_BOOKMARKS
                        );
                        sendAnalyticsEvent(activity, EventLabel.BOOKMARK_BUTTON);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        LOCATIONS(
                R.drawable.ic_locations,
                R.string.drawer_item_locations,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // Started in a new task with no result expected; the analytics event uses
                        // the map view label.
                        launchActivity(activity, LocationsActivity.class);
                        sendAnalyticsEvent(activity, EventLabel.MAP_VIEW_BUTTON);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        MANAGE_DASHBOARD(
                R.drawable.ic_manage_dashboard,
                R.string.drawer_item_manage_dashboard,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // The caller gets a result under REQUEST_CODE_MANAGE_DASHBOARD and can
                        // check it for REQUEST_DATA_KEY_CHANGED.
                        launchActivity(activity,
                                ManageDashboardActivity.class,
                                REQUEST_CODE_MANAGE_DASHBOARD
                        );
                        sendAnalyticsEvent(activity, EventLabel.MANAGE_DASHBOARD_DRAWER_BUTTON);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        SETTINGS(
                R.drawable.ic_settings,
                R.string.option_menu_settings,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // Settings opens without a request code, so no result comes back to the
                        // drawer's activity.
                        launchActivity(activity, SettingsActivity.class);
                        sendAnalyticsEvent(activity, EventLabel.SETTINGS_OPTION_BUTTON);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        DEVICE_CAPABILITY_INFO(
                NO_ICON,
                R.string.drawer_item_device_capability_info,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // A debug-style screen that sends no analytics event, the same as DEBUG
                        // below.
                        launchActivity(activity, DeviceCapabilityActivity.class);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        DEBUG(
                NO_ICON,
                R.string.drawer_item_debug,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchActivity(activity, DebugActivity.class);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        SEND_FEEDBACK(
                NO_ICON,
                R.string.drawer_item_send_feedback,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // The subject, chooser title and body text all come from localized
                        // resources.
                        Resources resources = activity.getResources();
                        String user = UserSharedPreferencesHelper.getLoggedInUsername(activity);
                        // The subject is a fixed bracketed prefix plus the localized subject. The
                        // username is added at 757 with no separator between them.
                        String subject = "[3.0.A.2.4] "
                                + resources.getString(
                                  R.string.send_email_feedback_subject);
                        String chooserTitle = resources.getString(
                                R.string.send_email_feedback_chooser_title);
                        String additionalInformation = resources.getString(
                                R.string.send_email_feedback_details);
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // email addresses.
                        Uri uri = Uri.fromParts(ACTION_MAIL_TO, FEEDBACK_EMAIL, null);
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                uri);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject + user);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, additionalInformation);
                        // A chooser is always shown, even if only one email app could handle the
                        // intent.
                        Intent chooserIntent = Intent.createChooser(emailIntent,
                                chooserTitle);
                        // Needed so the chooser can start from this context in a new task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooserIntent);
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        HELP(
                NO_ICON,
                R.string.drawer_item_help,
                new DrawerItem.Action() {
                    // The package name whose installed version is looked up and then sent to the
                    // help pages.
                    static final String LIFELOG_APP_NAME = "com.velnenor.lifelog";
                    // Only checked for whether it is installed; if the lookup throws, run falls
                    // back to the web help page.
                    static final String SUPPORT_APP_NAME = "com.velnenor.support";
                    // One Intent is created per enum constant and reused on every tap. setFlags
                    // and setData overwrite the earlier values, so no state carries over between
                    // taps.
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Builds a query string from the app name, its version code,
                    // Build.VERSION.RELEASE, manufacturer, model and the default locale's toString
                    // (for example "en_US"), and opens it with ACTION_VIEW.
                    private void invokeWebHelp(Context context, Intent intent, String version) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("https://support.example/in-device/getSoftwareSupport.htm?");
                        sb.append("sourceAppName=");
                        sb.append(LIFELOG_APP_NAME);
                        sb.append("&sourceAppVersion=");
                        sb.append(version);
                        sb.append("&sourceAppView=Main");
                        sb.append("&androidVersion=");
                        sb.append(Build.VERSION.RELEASE);
                        sb.append("&manufacturer=");
                        sb.append(Build.MANUFACTURER);
                        sb.append("&model=");
                        sb.append(Build.MODEL);
                        sb.append("&locale=");
                        sb.append(Locale.getDefault());
                        sb.append("&output=html");
                        // setFlags replaces any earlier flags rather than adding to them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(sb.toString()));

                        context.startActivity(intent);
                    }

                    // First gets this app's version code. If the support app is installed, it
                    // opens the help scheme URI. If that fails with ActivityNotFoundException, or
                    // the support app lookup throws, it falls back to invokeWebHelp. If this app's
                    // own lookup fails, nothing opens.
                    @Override
                    public void run(Activity activity) {
                        try {
                            PackageInfo pInfo = activity.getPackageManager()
                                    .getPackageInfo(LIFELOG_APP_NAME, PackageManager.GET_META_DATA);
                            // The int version code becomes its decimal string, for example 1234
                            // becomes "1234", and both the help URI and the web query use it.
                            String lifelogVersion = Integer.toString(pInfo.versionCode);
                            try {
                                // The returned PackageInfo is ignored; the call serves only as an
                                // install check, since getPackageInfo throws NameNotFoundException
                                // when the package is missing.
                                activity.getPackageManager()
                                        .getPackageInfo(SUPPORT_APP_NAME,
                                                PackageManager.GET_META_DATA);
                                StringBuilder sb = new StringBuilder();
                                sb.append("help://com.velnenor.helpapp/support?app=");
                                sb.append(LIFELOG_APP_NAME);
                                sb.append("&version=");
                                sb.append(lifelogVersion);
                                sb.append("&category=Main");
                                Uri uri = Uri.parse(sb.toString());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(uri);
                                try {
                                    // The support app may be installed but not handle the help
                                    // scheme; the catch below sends the user to the web page
                                    // instead.
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    invokeWebHelp(activity, intent, lifelogVersion);
                                }
                            } catch (Exception e) {
                                /*
                                 * No support app exists. We use the link to the external support page directly.
                                 */
                                invokeWebHelp(activity, intent, lifelogVersion);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            /*
                             * Should never occur.
                             */
                        }
                    }
                }
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_INSIGHTS(
                R.drawable.ic_insights,
                R.string.drawer_item_insights,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // Each TRYITOUT action only opens the sign-in promo, passed through
                        // launchTryItOutAction's null and finishing check.
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_CHALLENGES(
                R.drawable.ic_challenges,
                R.string.drawer_item_challenges,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_VIEW_BOOKMARKS(
                R.drawable.ic_bookmark,
                R.string.bookmark_activity_name,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_LOCATIONS(
                R.drawable.ic_locations,
                R.string.drawer_item_locations,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_MANAGE_DASHBOARD(
                R.drawable.ic_manage_dashboard,
                R.string.drawer_item_manage_dashboard,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRYITOUT_SETTINGS(
                R.drawable.ic_settings,
                R.string.option_menu_settings,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        launchTryItOutAction(activity);
                    }
                },
                true
        ),
        /**
         * {@link PreparedItem} for drawer {@link Drawer}.
         */
        TRACKING_MODE(
                R.drawable.ic_tracking_mode,
                R.string.drawer_item_tracking_mode,
                new DrawerItem.Action() {
                    @Override
                    public void run(Activity activity) {
                        // Started in a new task with no request code and no analytics event.
                        launchActivity(activity, TrackingModeActivity.class);
                    }
                }
        );

        /**
         * Resource ids kept for DrawerContent.Builder.addItem; NO_ICON (0) means the item has no
         * icon.
         */
        @DrawableRes
        private final int mIconResId;
        @StringRes
        private final int mNameResId;
        /**
         * Runs with the activity hosting the drawer when the item is tapped.
         */
        private final DrawerItem.Action mAction;
        /**
         * Set only through the four-argument constructor; the three-argument one always sets it to
         * false.
         */
        private final boolean mIsGrayedOut;

        /**
         * Creates a {@code <code>PreparedItem</code>}.
         *
         * @param iconResId {@link DrawableRes} is the drawable id
         * @param nameResId {@link StringRes} is the string resource id
         * @param action {@link com.velnenor.lifelog.ui.drawer.DrawerItem.Action} is the action
         */
        PreparedItem(@DrawableRes int iconResId, @StringRes int nameResId,
                DrawerItem.Action action) {
            // Items built with three arguments are never grayed out; every TRYITOUT constant uses
            // the four-argument form with true.
            mIconResId = iconResId;
            mNameResId = nameResId;
            mAction = action;
            mIsGrayedOut = false;
        }

        /**
         * Creates a {@code <code>PreparedItem</code>}.
         *
         * @param iconResId {@link DrawableRes} is the drawable id
         * @param nameResId {@link StringRes} is the string resource id
         * @param action {@link com.velnenor.lifelog.ui.drawer.DrawerItem.Action} is the action
         * @param isGrayedOut boolean describing if the item should be grayed out
         */
        PreparedItem(@DrawableRes int iconResId, @StringRes int nameResId,
                DrawerItem.Action action, boolean isGrayedOut) {
            mIconResId = iconResId;
            mNameResId = nameResId;
            mAction = action;
            mIsGrayedOut = isGrayedOut;
        }

        /**
         * Gets the id of this item.
         *
         * @return an integer equal to the item's ordinal value
         */
        public int getId() {
            // The id is the declaration position, for example INSIGHTS is 0 and TRACKING_MODE is
            // 16, so inserting or reordering constants changes every id after that point.
            return ordinal();
        }
    }
}
