/*
 * Supplies the widget's collection views, drawing one tile per loaded goal item for a single
 * widget id in either the portrait or the landscape layout. onDataSetChanged refreshes the shared
 * WidgetItemDataLoader instance. getCount, getViewAt and getItemId then read items from it by
 * position, so they see whatever the last update left. The tile count is capped by the grid's cell
 * count, and each tile's background is a bitmap whose coloured height shows goal progress.
 * onDestroy empties the same shared list that every adapter built by the two services reads.
 */
package com.velnenor.lifelog.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Binder;
import android.os.Bundle;
import android.util.Pair;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * A {@link RemoteViewsService.RemoteViewsFactory} that provides dynamic
 * views content with an dynamic item count.
 *
 */
public class RemoteViewAdapter implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;

    /**
     * True selects the portrait item layout and portrait cell measurements; false selects the
     * landscape ones.
     */
    private final boolean mIsPortrait;

    private final int mWidgetId;

    private final WidgetItemDataLoader mWidgetItemLoader;

    public RemoteViewAdapter(Context context, boolean portrait, int widgetId) {
        mContext = context;
        mIsPortrait = portrait;
        mWidgetId = widgetId;
        mWidgetItemLoader = WidgetItemDataLoader.getInstance();
    }

    @Override
    public void onCreate() {
        // not needed
    }

    @Override
    public void onDataSetChanged() {
        // clear calling identity so the content provider is queried with this process' identity
        long token = Binder.clearCallingIdentity();
        try {
            mWidgetItemLoader.update(mContext);
        } finally {
            // restore the caller's identity
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onDestroy() {
        // The loader is a single shared instance, so this clears the items for every adapter, not
        // just this one.
        mWidgetItemLoader.clear();
    }

    @Override
    public int getCount() {
        final Pair<Integer, Integer> cells = WidgetUtils.getNumberOfCells(mContext, mIsPortrait,
                mWidgetId);
        int goals = mWidgetItemLoader.getSize();
        // Worked example: a grid of 3 by 2 cells with 8 loaded items shows 6 tiles; with 4 items
        // it shows 4.
        return Math.min(goals, cells.first * cells.second);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews remoteView =
                new RemoteViews(mContext.getPackageName(), mIsPortrait ?
                        R.layout.appwidget_provider_item : R.layout.appwidget_provider_item_land);
        final Pair<Integer, Integer> activityTileSize =
                WidgetUtils.getCellSize(mContext, mIsPortrait, mWidgetId);

        WidgetItemData data = getItem(position);

        if(data != null) {
            // Stays "-" for types the switch does not list, and for heart rate without a positive
            // reading.
            String format = "-";
            switch(data.getActivityType()) {
                case CALORIES:
                case STEPS:
                case PHOTO:
                    format = PresentationHelper.getValue(data.getValue(), false);
                    break;
                case HEARTRATE:
                    if(data.getValue() > 0) {
                        format = PresentationHelper.getValue(data.getValue(), false);
                    }
                    break;
                case WALKING:
                case RUNNING:
                case SLEEP:
                case BICYCLE:
                case TRANSPORTATION:
                case BOOKS:
                case BROWSING:
                case ENTERTAINMENT:
                case COMMUNICATION:
                case GAME:
                case MUSIC:
                case WATCH:
                    // The value is rounded to whole minutes first, e.g. 89.6 becomes 90.
                    format = TimeUtils.convertMinutesToMinutesAndHours(Math.round(data.getValue()));
                    break;
                default:
                    break;
            }

            remoteView.setTextViewText(R.id.app_widget_value, format);
            // The activity type picks the unit string resource from the value truncated to int,
            // e.g. 3.7 passes 3.
            remoteView.setTextViewText(R.id.app_widget_unit, mContext.getString(data
                    .getActivityType().getUnit((int) data.getValue())));
            Bitmap bm = Bitmap
                    .createBitmap(activityTileSize.first, activityTileSize.second, Bitmap.Config.ARGB_8888);
            // The whole tile starts in the dark shade; the lighter overlay added below covers the
            // part of the goal not yet reached.
            bm.eraseColor(data.getActivityType().getPrimaryDarkColor());

            float inverseProgress = 1.0f - data.getProgress();
            // Worked example: a 200 px tall tile at progress 0.25 gives inverseProgress 0.75, so a
            // 150 px top strip in the primary colour lies over a 50 px dark bottom; at progress 1
            // the strip height is 0 and no overlay is drawn.
            int value = (int) (activityTileSize.second * inverseProgress);
            if(!ActivityType.isNoGoalActivityType(data.getActivityType()) && value > 0) {
                Bitmap progressBm = Bitmap.createBitmap(activityTileSize.first, value,
                        Bitmap.Config.ARGB_8888);
                progressBm.eraseColor(data.getActivityType().getPrimaryColor());
                bm = mergeBitmaps(bm, progressBm);
            }

            remoteView.setImageViewResource(R.id.app_widget_icon, data.getResId());
            remoteView.setImageViewBitmap(R.id.app_widget_bg, bm);

            final Intent clickIntent = new Intent();
            Bundle extras = new Bundle();
            String activityType = data.getActivityType().getType();
            // Heart rate tiles open the body effort view, matching the body effort icon the loader
            // assigns them.
            if(ActivityType.HEARTRATE.getType().equals(activityType)){
                activityType = ActivityType.BODYEFFORT.getType();
            }
            extras.putString("extra_activity_type", activityType);
            clickIntent.putExtras(extras);
            // The fill-in intent is merged into the click template set on the collection view, so
            // only the activity type extra differs per tile.
            remoteView.setOnClickFillInIntent(R.id.app_widget_click, clickIntent);
        }

        return remoteView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Uses the portrait item layout whatever the orientation.
        return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_provider_item);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        WidgetItemData item = mWidgetItemLoader.getItem(position);
        // Positions outside the loaded list give -1.
        return item != null ? item.hashCode() : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public WidgetItemData getItem(int position) {
        return  mWidgetItemLoader.getItem(position);
    }

    /**
     * Copies bmp1 into a new bitmap of the same size and config, then paints bmp2 over it from the
     * top-left corner; any part of bmp2 beyond bmp1's bounds is clipped.
     */
    private Bitmap mergeBitmaps(Bitmap bmp1, Bitmap bmp2){
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
                bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);

        return bmOverlay;
    }
}
