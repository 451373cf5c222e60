package com.velnenor.lifelog.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Class that constructs RemoteViews for the widget depending on what is to be displayed.
 */
public class LifelogWidgetViewBuilder {

    // Build parameters
    private final Context mContext;

    /**
     * Every field is optional. build() skips whatever is null.
     */
    private Intent mPortraitRemoteAdapter;
    private Intent mLandscapeRemoteAdapter;
    private PendingIntent mItemPendingIntentTemplate;
    /**
     * Defaults to false, which builds the out-of-box layout.
     */
    private boolean mDisplayTiles;
    private WidgetSyncState mSyncState;

    private PendingIntent mStaticContentPendingIntent;
    private PendingIntent mConfigurationPendingIntent;

    /**
     * Constructor
     * @param context Context to use for resources.
     */
    public LifelogWidgetViewBuilder(Context context) {
        mContext = context;
    }

    /**
     * Sets what to be displayed. When true is builds tiles view when false it's out of box view.
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder displayActivityTiles(boolean displayActivityTiles) {
        mDisplayTiles = displayActivityTiles;
        return this;
    }

    /**
     * Sets PendingIntent for static content area.
     * @param staticContentPendingIntent {@PendingIntent} to use
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder setStaticContentPendingIntent(PendingIntent staticContentPendingIntent) {
        mStaticContentPendingIntent = staticContentPendingIntent;
        return this;
    }

    /**
     * Sets PendingIntent for configuration.
     * @param configurationpendingIntent {@PendingIntent} to use
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder setConfigurationPendingIntent(PendingIntent configurationpendingIntent) {
        mConfigurationPendingIntent = configurationpendingIntent;
        return this;
    }

    /**
     * Sets remote adapter to use for activities list view.
     * @param portrait {@Intent} for portrait orientation
     * @param landscape {@Intent} for landscape orientation
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder setRemoteAdapter(Intent portrait, Intent landscape) {
        mPortraitRemoteAdapter = portrait;
        mLandscapeRemoteAdapter = landscape;
        return this;
    }

    /**
     * Sets PendingIntent template that will be used when clicking on an item in activities list view.
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder setItemPendingIntentTemplate(PendingIntent itemPendingIntentTemplate) {
        mItemPendingIntentTemplate = itemPendingIntentTemplate;
        return this;
    }

    /**
     * Sets the current sync state.
     * @param syncState {@WidgetSyncState}
     * @return self for chaining
     */
    public LifelogWidgetViewBuilder setSyncState(WidgetSyncState syncState) {
        mSyncState = syncState;
        return this;
    }

    /**
     * Builds the widget view with parameters set on the builder.
     * @return A RemoteView that can be set to widget instance.
     */
    public RemoteViews build() {
        // Only the fields for the chosen layout are used. The tiles view ignores the static
        // content intent, and the out-of-box view ignores adapters, the item template, sync state
        // and configuration.
        if (mDisplayTiles) {
            return buildTilesWidgetView();
        } else {
            return buildOOBWidgetView();
        }
    }

    private RemoteViews buildTilesWidgetView() {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_provider);

        // Portrait and landscape each have their own list view in the layout. Each gets an adapter
        // only if one was set, and the click template only when it has an adapter.
        if (mPortraitRemoteAdapter != null) {
            remoteViews.setRemoteAdapter(R.id.activities_view, mPortraitRemoteAdapter);
            if (mItemPendingIntentTemplate != null) {
                remoteViews.setPendingIntentTemplate(R.id.activities_view, mItemPendingIntentTemplate);
            }
        }

        if (mLandscapeRemoteAdapter != null) {
            remoteViews.setRemoteAdapter(R.id.activities_view_land, mLandscapeRemoteAdapter);
            if (mItemPendingIntentTemplate != null) {
                remoteViews.setPendingIntentTemplate(R.id.activities_view_land, mItemPendingIntentTemplate);
            }

        }

        // A null or Unknown state leaves both indicators as the layout defines them. The other
        // states show at most one indicator.
        if (mSyncState != null) {
            switch (mSyncState) {
                case Completed:
                    remoteViews.setViewVisibility(R.id.reload_failed_indicator, View.GONE);
                    remoteViews.setViewVisibility(R.id.reload_indicator, View.GONE);
                    break;
                case Failed:
                    remoteViews.setViewVisibility(R.id.reload_failed_indicator, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.reload_indicator, View.GONE);
                    break;
                case Started:
                    remoteViews.setViewVisibility(R.id.reload_failed_indicator, View.GONE);
                    remoteViews.setViewVisibility(R.id.reload_indicator, View.VISIBLE);
                    break;
                case Unknown:
                    // NOP
                    break;
                // Reached only if WidgetSyncState gains a constant not handled here.
                default:
                    Logger.w("Invalid mSyncState: " + mSyncState);
            }
        }

        // Configuration Button.
        if (mConfigurationPendingIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.bt_widget_configuration, mConfigurationPendingIntent);
        }

        return remoteViews;
    }

    private RemoteViews buildOOBWidgetView() {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_out_of_box);
        if (mStaticContentPendingIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.rl_oob_content, mStaticContentPendingIntent);
        }
        return remoteViews;
    }
}
