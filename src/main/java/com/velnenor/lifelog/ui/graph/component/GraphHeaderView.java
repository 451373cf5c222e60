/*
 * Fills the header above a graph with a date line, a title or total, and an optional button.
 * Body-metrics types show their title and a button that opens GraphInfoActivity. Other types show
 * the progress total on a clearing load, formatted and animated in once the text is measured. For
 * sleep at view type 0 with any manual or automatic sleep, the button becomes an edit control. It
 * opens the only sleep session directly, and otherwise shows a popup list sized by
 * measureContentWidth. onDestroy clears the button's click listener.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.ListPopupWindow;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.ui.graph.GraphInfoActivity;
import com.velnenor.lifelog.ui.graph.GraphViewDataHolder;
import com.velnenor.lifelog.ui.graph.SleepSession;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This view represents the chart title summary of the graph.
 * It shows the date and the total value of activity during the time displayed in the graph
 *
 */
public class GraphHeaderView extends RelativeLayout implements Component {

    /**
     * Start values for the header text's entry animation: 97% scale and 10% alpha, grown and faded
     * to full over 200 ms.
     */
    private static final float HEADER_START_SCALE = 0.97f;

    private static final float HEADER_START_ALPHA = 0.1f;

    private static final long HEADER_ENTER_DURATION = 200;

    /**
     * Looked up again on every setData and kept so onDestroy and the popup anchor can reach it.
     */
    private ImageButton mEditButton;

    /**
     * Inflates graph_header_layout through GraphUtils; the cast assumes that layout's root is this
     * class.
     */
    public static GraphHeaderView inflate(ViewGroup container) {
        return (GraphHeaderView) GraphUtils.inflate(container, R.layout.graph_header_layout);
    }

    public GraphHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setData(final GraphViewData data) {
        final ActivityType activityType = data.mActivityType;
        GraphViewDataHolder graphViewDataHolder = data.mGraphViewHolder;

        Resources res = data.mContext.getResources();
        final TextView headerText = (TextView) findViewById(R.id.graph_view_summary);
        mEditButton = (ImageButton) findViewById(R.id.graph_info);
        // The button is hidden at the start of every call; only the body-metrics branch or the
        // sleep edit case below shows it again.
        mEditButton.setVisibility(INVISIBLE);
        TextView dateText = (TextView) findViewById(R.id.graph_view_date);
        dateText.setText(data.mHeader);

        switch (activityType.getCategory()) {
            case BODYMETRICS:
                mEditButton.setVisibility(View.VISIBLE);
                // Body-metrics headers show only the type's title, never a progress total.
                mEditButton.setOnClickListener(new OnInfoClickListener(data, activityType));
                headerText.setText(res.getString(activityType.getTitleResId()));
                break;
            default:
                String titleText;
                // Without a clearing load, the total is blanked rather than kept from an earlier
                // call.
                if (data.mClearProgress) {
                    if (data.mGraphStatsData.mIsTimeFormat) {
                        // Time-format stats show progress as a duration string with its unit.
                        titleText = TimeUtils.getTimeFormattedStringWithUnit(data.mContext, graphViewDataHolder.progress);
                    } else if (ActivityType.WEIGHT.equals(activityType)) {
                        titleText = res.getString(activityType.getTitleResId());
                    } else {
                        // The unit resource is chosen from Math.round(progress): 1.4 asks for the
                        // unit of 1, and 2.6 for the unit of 3.
                        titleText = PresentationHelper.getValue(graphViewDataHolder.progress, false)
                                + ' ' + res.getString(activityType.getUnit(Math.round(graphViewDataHolder.progress)));
                    }
                    headerText.setText(titleText);
                    // Waits for a measured size before animating. Pivot X 0 makes the text grow
                    // from its left edge.
                    ViewUtils.waitForMeasure(headerText, new ViewUtils.OnMeasuredCallback() {
                        @Override
                        public void onMeasured(View view, int w, int h) {
                            headerText.setPivotX(0);
                            headerText.setAlpha(HEADER_START_ALPHA);
                            headerText.setScaleX(HEADER_START_SCALE);
                            headerText.setScaleY(HEADER_START_SCALE);
                            headerText.animate().alpha(1).scaleX(1).scaleY(1)
                                    .setInterpolator(new FastOutSlowInInterpolator())
                                    .setDuration(HEADER_ENTER_DURATION).start();
                        }
                    });
                } else {
                    headerText.setText("");
                }

                // The button stays hidden when mManualSleep and mAutoSleep are both 0, and at any
                // view type other than 0.
                if (activityType == ActivityType.SLEEP && data.mViewType == 0
                            && (data.mManualSleep != 0 || data.mAutoSleep != 0)) {
                    mEditButton.setImageResource(R.drawable.ic_manual_edit);
                    mEditButton.setVisibility(View.VISIBLE);
                    mEditButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Exactly one session goes straight to editing its start and end. Any
                            // other count opens the chooser, which has no rows when there are no
                            // sessions.
                            if (1 == data.mGraphData.mSleepSessionList.size()) {
                                long sleepSessionStartTime = data.mGraphData.mSleepSessionList.get(0).mStartTime;
                                long sleepSessionEndTime = data.mGraphData.mSleepSessionList.get(0).mEndTime;
                                data.addActivityListener.onEditManualActivityButtonClicked(
                                        sleepSessionStartTime,
                                        sleepSessionEndTime);
                            } else {
                                showOptionsMenu(data);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
        // ignore
    }

    @Override
    public void onDestroy() {
        // Clears the click listener so it no longer holds the data passed to setData.
        if (mEditButton != null) {
            mEditButton.setOnClickListener(null);
        }
    }


    /**
     * Measures the width of the given adapter.
     *
     * @param adapter the adapter to measure
     * @return the width (in pixels) of the widest item
     */
    private static int measureContentWidth(ArrayAdapter adapter) {
        // Measures every item without constraints and keeps the widest. For example, rows of 180,
        // 240 and 210 px give 240, and an empty adapter gives 0.
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A view is reused only while consecutive items share a view type; a new type forces a
            // fresh one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (mMeasureParent == null) {
                // A throwaway parent lets getView build layout params without attaching the item
                // anywhere.
                mMeasureParent = new FrameLayout(adapter.getContext());
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    private void showOptionsMenu(final GraphViewData data) {

        final ListPopupWindow popup = new ListPopupWindow(getContext());
        List<String> popupItems = new ArrayList<String>();
        long startTime;
        long endTime;
        // Adds one row per session, written as start time - end time, in list order so a clicked
        // position maps back to the same session.
        for (SleepSession sleepSession: data.mGraphData.mSleepSessionList) {
            startTime = sleepSession.mStartTime;
            endTime = sleepSession.mEndTime;
            String headerTitle = DateUtils.formatDateTime(this.getContext(), startTime, DateUtils.FORMAT_SHOW_TIME)
                    + " - "
                    + DateUtils.formatDateTime(this.getContext(), endTime, DateUtils.FORMAT_SHOW_TIME);
            popupItems.add(headerTitle);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
                android.R.layout.simple_list_item_1, popupItems);
        popup.setAdapter(adapter);
        popup.setModal(true);
        // The popup is exactly as wide as its widest row.
        popup.setWidth(measureContentWidth(adapter));

        int marginEnd = getResources().getDimensionPixelOffset(R.dimen.default_margin_medium);

        popup.setAnchorView(mEditButton);
        popup.setDropDownGravity(Gravity.END);
        // The popup is shifted left by the medium margin and up by the button height, so the list
        // opens over the button, aligned to its end.
        popup.setHorizontalOffset(-marginEnd);
        popup.setVerticalOffset(-mEditButton.getHeight());

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long sleepSessionStartTime = data.mGraphData.mSleepSessionList.get(position).mStartTime;
                long sleepSessionEndTime = data.mGraphData.mSleepSessionList.get(position).mEndTime;
                data.addActivityListener.onEditManualActivityButtonClicked(sleepSessionStartTime, sleepSessionEndTime);
                // The popup is dismissed after the edit callback, so each pick starts exactly one
                // edit.
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Opens GraphInfoActivity with the activity type under the extra key activityType.
     * FLAG_ACTIVITY_NEW_TASK lets the data's context start it even when that context is not an
     * Activity.
     */
    private static class OnInfoClickListener implements OnClickListener {

        private final GraphViewData mData;
        private final ActivityType mActivityType;

        public OnInfoClickListener(GraphViewData data, ActivityType activityType) {
            mData = data;
            mActivityType = activityType;
        }

        @Override
        public void onClick(View view) {
            Intent graphInfo = new Intent(mData.mContext, GraphInfoActivity.class);
            graphInfo.putExtra("activityType", mActivityType.getType());
            graphInfo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mData.mContext.startActivity(graphInfo);
        }
    }

}
