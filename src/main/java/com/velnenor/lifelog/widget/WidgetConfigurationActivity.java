/*
 * Lets the user reorder the widget's activity tiles and saves that order when Done is pressed.
 * onCreate loads the ordered, tile-eligible goal types on a background task, using the same loader
 * and saved order that the widget uses. It fills a drag-and-drop list adapter with them and only
 * then enables Done. Done writes the adapter's current order to WidgetPreferences, asks the
 * widgets to update and returns RESULT_OK with the widget id. If tiles are not to be displayed, it
 * reports success at once, requests an update and finishes.
 */
package com.velnenor.lifelog.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.ui.DragAndDropListView;
import com.velnenor.lifelog.ui.StableSwappingAdapter;
import com.velnenor.lifelog.utils.TintUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the tiles, what to display and in which order.
 *
 */
public class WidgetConfigurationActivity extends ListActivity {

    /**
     * Intent extra; if true, the configuration was opened manually and the screen view is
     * reported to analytics.
     */
    public static final String MANUAL_CONFIGURATION = "manual_config";

    /**
     * Widget id from the launching intent, 0 when the extra is absent; it is returned in each
     * RESULT_OK intent.
     */
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving the screen any way other than through Done ends configuration
        // as cancelled, which the app widget framework treats as not placing the widget.
        setResult(RESULT_CANCELED);

        final Context context = getApplicationContext();

        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        boolean isManualConfigure = getIntent().getBooleanExtra(MANUAL_CONFIGURATION, false);

        if (isManualConfigure) {
            // Only configurations started with MANUAL_CONFIGURATION set to true report this screen
            // view.
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .setScreen(Screen.WIDGET_CONFIGURATION_VIEW)
                    .reportEvents();
        }

        final WidgetPreferences widgetPreferences = WidgetPreferences.getInstance(this);

        // ensure tiles are displayed, otherwise dismiss
        if (!WidgetUtils.shallDisplayActivityTiles(this)) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // The widget is accepted with whatever order was saved before, since nothing is
            // written here.
            setResult(RESULT_OK, resultValue);
            WidgetUtils.update(context);
            finish();
        }

        setContentView(R.layout.activity_widget_configuration);

        final DraggableListAdapter adapter = new DraggableListAdapter(this);
        setListAdapter(adapter);

        final Button btDone = (Button) findViewById(R.id.bt_done);
        // Kept disabled until the background load fills the adapter, so Done cannot persist an
        // empty order.
        btDone.setEnabled(false);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // persist the activity tiles sort order
                widgetPreferences.putOrderedActivityTypes(adapter.getItems());

                // we may request update for the tiles
                WidgetUtils.update(context);

                // the system considers widget configuration successful
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            }
        });

        // populate the list in background
        new AsyncTask<Void, Void, List<ActivityType>>() {

            private ProgressBar mProgressBar;

            @Override
            protected void onPreExecute() {
                mProgressBar = (ProgressBar) findViewById(R.id.goals_progressbar);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<ActivityType> doInBackground(Void... params) {
                List<ActivityType> result = new ArrayList<>();
                // Runs off the main thread because it queries the goal content provider; OTHER is
                // excluded just as in WidgetItemDataLoader.update, so the list matches the tiles.
                for (GoalWrapper goalWrapper: WidgetItemDataLoader
                        .getInstance().getOrderedGoals(getApplicationContext())) {
                    ActivityType activityType = goalWrapper.getActivityType();
                    if (activityType != ActivityType.OTHER) {
                        result.add(activityType);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<ActivityType> result) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                adapter.addAll(result);
                adapter.notifyDataSetChanged();
                btDone.setEnabled(true);
            }
        }.execute();

    }

    /**
     * Caches the three child views of a row so recycled rows skip repeated findViewById lookups.
     */
    private static class ViewHolder {
        private final ImageView ivIcon;

        private final TextView tvTitle;

        private final ImageView ivDragIcon;

        public ViewHolder(View view) {
            ivIcon = (ImageView) view.findViewById(R.id.iv_activity_icon);
            tvTitle = (TextView) view.findViewById(R.id.tv_activity_title);
            ivDragIcon = (ImageView) view.findViewById(R.id.iv_drag_icon);
        }

    }

    /**
     * List adapter whose rows can be dragged by their handle to reorder them; Done saves its items
     * from getItems in their current order.
     */
    private static class DraggableListAdapter extends StableSwappingAdapter<ActivityType> {

        private static final float ALPHA_ITEM_DISABLED = 0.4f;

        /**
         * Constructor.
         *
         * @param context
         *            {@link Context}
         */
        public DraggableListAdapter(Context context) {
            super(context);
        }

        @Override
        protected long getIdForItem(ActivityType item) {
            // Ids come from the enum ordinal, so a row's id stays with its activity type when rows
            // are swapped.
            return item.ordinal();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_widget_tile_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // update views
            ActivityType item = getItem(position);

            int listTitle = item.getTitleResId();
            int listIcon = item.getIconResourceId(false);
            // Heart rate rows show the body effort title and icon, but the tint below still uses
            // heart rate's own primary colour.
            if(ActivityType.HEARTRATE.getType().equals(item.getType())){
                listTitle = ActivityType.BODYEFFORT.getTitleResId();
                listIcon = ActivityType.BODYEFFORT.getIconResourceId(false);
            }
            holder.tvTitle.setText(listTitle);
            holder.ivIcon.setImageResource(listIcon);

            TintUtils.tintViewBackgroundWithActivityColor(holder.ivIcon, item.getPrimaryColor());

            final View itemView = convertView;
            holder.ivDragIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ((DragAndDropListView) parent).startDrag(position, itemView, getItemId(position));
                    return false;
                }
            });

            // Rows fade to 40 % opacity while the list is disabled.
            convertView.setAlpha(parent.isEnabled() ? 1.0f : ALPHA_ITEM_DISABLED);
            return convertView;
        }

    }

}
