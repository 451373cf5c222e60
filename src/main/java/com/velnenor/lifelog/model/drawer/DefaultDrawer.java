/*
 * Builds the navigation drawer's header and item list once, at construction, and then refreshes
 * every item and recomputes the badge flag on each load. The header is an anonymous DrawerHeader
 * that reads the user's gender and username from User on each call. The content list is assembled
 * in a fixed order. Some entries appear only for certain release types, when the user is allowed
 * to change tracking mode, or when a host app is installed and the UI is not being driven by a
 * monkey test. One item is added for each stored connected device. Each connected-device item
 * launches its host app and reports an analytics event on click, and re-reads stored device info
 * on update.
 */
package com.velnenor.lifelog.model.drawer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.SourceInfo;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.connecteddevices.ConnectedDevicesUtil;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;
import com.velnenor.lifelog.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class represent the default drawer.
 */

public class DefaultDrawer implements Drawer {

    private DrawerHeader mDrawerHeader;
    private List<DrawerItem> mDrawerContentList;
    /**
     * Cached result of the last load; hasBadge returns it without asking the items again, so it
     * stays stale until load runs.
     */
    private boolean mHasBadge;

    /**
     * Default constructor.
     *
     * @param context The context
     */
    public DefaultDrawer(Context context) {
        // Order matters: load iterates mDrawerContentList, so createDrawerContent must run first
        // or load would iterate a null list.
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
    public void load(Context context) {
        // Each item is updated before its badge is checked, so the flag reflects the refreshed
        // state; the loop never breaks early because every item must still be updated.
        boolean hasBadge = false;
        for (DrawerItem item : mDrawerContentList) {
            item.update(context);
            if (item.hasBadge()) {
                hasBadge = true;
            }
        }
        mHasBadge = hasBadge;
    }

    @Override
    public boolean hasBadge() {
        return mHasBadge;
    }

    private void createDrawerHeader() {
        mDrawerHeader = new DrawerHeader() {

            @Override
            public int getProfileResId(Context context) {
                // Any gender value other than MALE, including null, gets the female default image.
                return User.getUser(context).getGender() == UserProfileContract.Gender.MALE ?
                        R.drawable.ic_default_profile_male : R.drawable.ic_default_profile_female;
            }

            @Override
            public String getContentTitle(Context context) {
                return context.getResources().getString(R.string.drawer_header_signed_in_as);
            }

            @Override
            public String getContentBodyText(Context context) {
                return User.getUser(context).getUsername();
            }

            @Override
            public int getContentBodyIconId(Context context) {
                return 0;
            }

            @Override
            public Action getContentAction() {
                return null;
            }
        };
    }

    private void createDrawerContent(Context context) {
        TrackingModeHelper tmh = new TrackingModeHelper(context);
        // missingSensors holds whether the user may change tracking mode; together with an
        // internal release it decides whether TRACKING_MODE is listed.
        boolean missingSensors = tmh.isUserAllowedToChangeMode();
        boolean isBeta = Config.RELEASE_TYPE == ReleaseType.BETA;
        // True when the UI is driven by the monkey test tool; used to keep the connected-device,
        // capability-info and debug entries out of such runs.
        boolean isMonkey = ActivityManager.isUserAMonkey();
        boolean isInternal = Config.RELEASE_TYPE == ReleaseType.INTERNAL;
        boolean placeholderConnectedDevice = ConnectedDevicesUtil.isAnyHostAppInstalled(context);

        List<DrawerItem> drawerContentList = new ArrayList<>();

        DefaultDrawerItem
                .from(DrawerEntry.INSIGHTS)
                .includeIn(drawerContentList, context);

        DefaultDrawerItem
                .from(DrawerEntry.VIEW_BOOKMARKS)
                .includeIn(drawerContentList, context);

        DefaultDrawerItem
                .from(DrawerEntry.LOCATIONS)
                .includeIn(drawerContentList, context);

        DefaultDrawerItem
                .from(DrawerEntry.PROFILE)
                .includeIn(drawerContentList, context);

        // The labelled separator opens the tools group that follows.
        addSeparator(drawerContentList, context.getString(R.string.drawer_label_tools));

        DefaultDrawerItem
                .from(DrawerEntry.MANAGE_DASHBOARD)
                .includeIn(drawerContentList, context);

        DefaultDrawerItem
                .from(DrawerEntry.SETTINGS)
                .includeIn(drawerContentList, context);

        DefaultDrawerItem
                .from(DrawerEntry.TRACKING_MODE)
                .includeIn(drawerContentList, context, missingSensors || isInternal);

        // The whole connected-devices section needs an installed host app and a non-monkey run;
        // when false it adds nothing, not even its separator.
        addSmartBandItems(context, drawerContentList, placeholderConnectedDevice && !isMonkey);

        // Added unconditionally, so a build that is neither beta nor internal ends the list with
        // this separator, because both following items are skipped.
        addSeparator(drawerContentList);

        DefaultDrawerItem
                .from(DrawerEntry.DEVICE_CAPABILITY_INFO)
                .includeIn(drawerContentList, context, (isBeta || isInternal) && !isMonkey);

        DefaultDrawerItem
                .from(DrawerEntry.DEBUG)
                .includeIn(drawerContentList, context, isInternal && !isMonkey);

        mDrawerContentList = drawerContentList;
    }

    private void addSeparator(List<DrawerItem> drawerContentList) {
        drawerContentList.add(new SeparatorDrawerItem());
    }

    private void addSeparator(List<DrawerItem> drawerContentList, String label) {
        drawerContentList.add(new SeparatorDrawerItem(label));
    }

    private void addSmartBandItems(final Context ctx, final List<DrawerItem> drawerContentList,
            boolean include) {
        if (include) {
            final List<ConnectedDevicesUtil.StoredSourceInfo> sourceInfoList
                    = ConnectedDevicesUtil.getStoredSourceInfoList(ctx);
            // An empty stored list adds no section header, so there is never a lone
            // connected-devices separator.
            if (sourceInfoList.size() > 0) {
                String label = ctx.getString(R.string.drawer_label_connected_devices);
                addSeparator(drawerContentList, label);
                for (final ConnectedDevicesUtil.StoredSourceInfo ssi : sourceInfoList) {

                    SourceInfo sourceInfo = ssi.getSourceInfo();

                    // The label is fixed at build time to the device name, uppercased in the
                    // default locale; the update action below refreshes only the sub-label and the
                    // model.
                    DefaultDrawerItem.withModel(sourceInfo)
                            .icon(R.drawable.ic_smartband)
                            .label(sourceInfo.getDeviceName().toUpperCase(Locale.getDefault()))
                            .subLabel(ssi.getLastReadDataAsString(ctx))
                            .withClickAction(new DrawerItem.Action() {
                                @Override
                                public void run(Activity activity) {
                                    // The intent is fetched at click time; a null intent is
                                    // ignored by launchActivity, and the analytics event is sent
                                    // either way.
                                    Intent intent = ssi.getHostAppLaunchIntent(activity);
                                    DefaultDrawer.launchActivity(activity, intent);
                                    sendAnalyticsEvent(EventLabel.CONNECTED_DEVICES_BUTTON);
                                }
                            })
                            .withUpdateAction(new DefaultDrawerItem
                                    .UpdateAction<SourceInfo>() {
                                @Override
                                public void onUpdate(Context context,
                                        DefaultDrawerItem<SourceInfo> item) {
                                    // Re-reads the stored list on every update and matches entries
                                    // by the device id of the item's current model; if no entry
                                    // matches, the item keeps its previous sub-label and model.
                                    List<ConnectedDevicesUtil.StoredSourceInfo> sourceInfoList
                                            = ConnectedDevicesUtil
                                            .getStoredSourceInfoList(context);

                                    String deviceId = item.getModel().getDeviceId();

                                    for (ConnectedDevicesUtil
                                            .StoredSourceInfo ssi : sourceInfoList) {

                                        SourceInfo newSourceInfo = ssi.getSourceInfo();

                                        if (TextUtils.equals(deviceId,
                                                newSourceInfo.getDeviceId())) {
                                            item.setSubLabel(ssi.getLastReadDataAsString(ctx));
                                            item.setModel(newSourceInfo);
                                        }
                                    }
                                }
                            }).includeIn(drawerContentList, ctx);
                }
            }
        }
    }

    /**
     * A null intent does nothing, and a missing target activity is logged instead of thrown, so a
     * click never crashes the drawer.
     */
    private static void launchActivity(Context context, Intent intent) {
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("Did not find any matching activity for intent " + intent);
            }
        }
    }

    /**
     * Builds a DRAWER / CLICK event with the given label and reports it at once to the Google
     * analytics service under the client account type.
     */
    private static void sendAnalyticsEvent(EventLabel eventLabel) {
        Event event = EventFactory.createEvent(EventCategory.DRAWER, EventAction.CLICK, eventLabel);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
