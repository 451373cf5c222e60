/*
 * Card at the top of the weight graph that shows the selected day's weight and an add or edit
 * button. On the landing screen it also shows the latest weigh-in and how long ago it was. setData
 * runs in two passes keyed on mClearProgress: the first hides the value and buttons and makes the
 * content transparent while a dots loader shows. The second pass fills in the data and fades the
 * content back in. On the landing screen the latest weight is read on a background thread and
 * posted to the views when done; init must run after inflation, before any data arrives.
 */
package com.velnenor.lifelog.ui.graph.component.weight;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.WeightHandler;
import com.velnenor.lifelog.ui.graph.GraphViewDataHolder;
import com.velnenor.lifelog.ui.graph.component.Component;
import com.velnenor.lifelog.ui.graph.component.GraphUtils;
import com.velnenor.lifelog.ui.graph.component.GraphViewData;
import com.velnenor.lifelog.ui.widget.DotsLoadingView;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeightHeaderView extends CardView implements View.OnClickListener, Component {

    /**
     * Static and single-threaded, so weight lookups from all header instances run one at a time in
     * submission order.
     */
    private final static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    /**
     * Milliseconds for the fade-in of the animation container in toggleAddEditUI.
     */
    private static final long ANIMATION_DURATION = 700;
    private TextView mDateText;
    private TextView mUnitText;
    private TextView mValueText;
    private TextView mLastValueText;
    private TextView mLastValueTimeText;
    private View mAnimationContainer;
    /**
     * Kept for onClick; it stays null until the first setData, so clicks before then do nothing.
     */
    private GraphViewData mData;
    private DotsLoadingView mDotsLoadingView;
    private ImageButton mEditButton;
    private ImageView mAddButton;

    public static WeightHeaderView inflate(ViewGroup container) {
        WeightHeaderView weightHeaderView = (WeightHeaderView) GraphUtils
                .inflate(container, R.layout.weight_header_layout);
        weightHeaderView.init();
        return weightHeaderView;
    }

    public WeightHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(GraphViewData data) {
        mData = data;
        // All of these views are looked up in init; if any is missing, setData only stores the
        // data and changes nothing on screen.
        if (mDateText != null && mValueText != null && mUnitText != null && mLastValueText != null
                && mLastValueTimeText != null && mAddButton != null && mEditButton != null
                && mAnimationContainer != null && mDotsLoadingView != null) {
            // A false flag is the loading pass: the content is hidden and set fully transparent,
            // so the later fade in toggleAddEditUI starts from alpha 0.
            if (!data.mClearProgress) {
                //start loading animation
                mAddButton.setVisibility(View.INVISIBLE);
                mEditButton.setVisibility(View.INVISIBLE);
                mUnitText.setVisibility(View.INVISIBLE);
                mValueText.setVisibility(View.INVISIBLE);
                mAnimationContainer.setAlpha(0);
                mDotsLoadingView.setColor(ActivityType.WEIGHT.getPrimaryColor());
            } else {
                mDateText.setText(data.mHeader);

                GraphViewDataHolder graphViewDataHolder = data.mGraphViewHolder;
                // Progress holds the day's weight; above zero it is shown, otherwise the add
                // button is offered instead.
                final float progress = graphViewDataHolder.progress;
                if (data.mGraphData.mIsLandingFragment) {
                    final Context context = getContext();
                    AsyncTask<Object, Object, WeightData> mLoadWeightTask =
                            new AsyncTask<Object, Object, WeightData>() {

                        @Override
                        protected WeightData doInBackground(Object... params) {
                            WeightHandler weightHandler = ContentHandlerFactory
                                    .getWeightHandler(context);
                            // Runs off the UI thread on sExecutor and reads only stored weights
                            // and the user profile.
                            WeightData latest = weightHandler.getLastWeightData(context);
                            // No weight logged yet: fall back to the start weight from the profile
                            if (latest == null) {
                                // The fallback dates the profile's first weight with the account
                                // creation date, so the relative time shows how long ago the
                                // account was created.
                                User user = User.getUser(context);
                                String accountCreatedDateString = user.getAccountCreatedDate();
                                float weightInKg = user.getFirstWeight();
                                latest = new WeightData(accountCreatedDateString, weightInKg,
                                        "");
                            }
                            return latest;
                        }

                        @Override
                        protected void onPostExecute(WeightData result) {
                            // onPostExecute runs on the UI thread, so the views can be updated
                            // here; the add/edit state waits for the lookup, so both appear
                            // together in one fade.
                            toggleAddEditUI(progress);
                            if (result != null) {
                                String timestampString = result.getTimestamp();
                                long timestampLong = TimeUtils.parseTimestring(timestampString);
                                // DAY_IN_MILLIS as the minimum resolution means anything under a
                                // day is reported at day granularity rather than in hours or
                                // minutes.
                                String timeSpanText = (String)
                                        DateUtils.getRelativeTimeSpanString(timestampLong,
                                                System.currentTimeMillis(),
                                                DateUtils.DAY_IN_MILLIS);
                                String weightWithUnit =
                                        getWeightWithUnit(result.getWeight());
                                mLastValueText.setText(weightWithUnit);
                                mLastValueTimeText.setText(timeSpanText);
                                mLastValueText.setVisibility(View.VISIBLE);
                                mLastValueTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                    mLoadWeightTask.executeOnExecutor(sExecutor);
                } else {
                    // Off the landing screen the last weigh-in line is hidden, and the buttons
                    // update at once without a background lookup.
                    mLastValueText.setVisibility(View.INVISIBLE);
                    mLastValueTimeText.setVisibility(View.INVISIBLE);
                    toggleAddEditUI(progress);
                }
            }
        }
    }

    private void toggleAddEditUI(float progress) {
        // When a weight exists, shows the formatted value with the edit button; otherwise only the
        // add button shows. Both paths then hide the loader and fade the container to fully opaque
        // over ANIMATION_DURATION.
        if (progress > 0) {
            mAddButton.setVisibility(View.INVISIBLE);
            mEditButton.setVisibility(View.VISIBLE);
            mUnitText.setVisibility(View.VISIBLE);
            mValueText.setText(PresentationHelper.getFormattedWeight(getContext(), progress));
            mValueText.setVisibility(View.VISIBLE);
        } else {
            mAddButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.INVISIBLE);
            mUnitText.setVisibility(View.INVISIBLE);
            mValueText.setVisibility(View.INVISIBLE);
        }
        mDotsLoadingView.setVisibility(View.GONE);
        mAnimationContainer.animate().alpha(1).setDuration(ANIMATION_DURATION).start();
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
    }

    @Override
    public void onDestroy() {
    }

    private void init() {
        mDateText = (TextView)findViewById(R.id.date_text);
        mUnitText = (TextView)findViewById(R.id.weight_unit_text);
        mValueText = (TextView)findViewById(R.id.weight_value_text);
        mLastValueText = (TextView)findViewById(R.id.last_weight_in_value);
        mLastValueTimeText = (TextView)findViewById(R.id.last_weigh_in_time);
        mAnimationContainer = findViewById(R.id.animation_container);
        mDotsLoadingView = (DotsLoadingView)findViewById(R.id.dots_loading);
        mAddButton = (ImageView)findViewById(R.id.add_btn);
        mEditButton = (ImageButton)findViewById(R.id.edit_btn);
        mAddButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        // The unit label is set once here from the weight type's first unit string, and setData
        // never changes it.
        mUnitText.setText(getResources().getString(ActivityType.WEIGHT.getUnit(0)));
    }

    @Override
    public void onClick(View v) {
        // Add and edit both open the same manual entry flow, dated with the time of the graph's
        // first block.
        if (mData != null) {
            mData.addActivityListener.onAddManualActivityButtonClicked(ActivityType.WEIGHT,
                    mData.mGraphData.getBlock(0).getTime());
        }
    }

    private String getWeightWithUnit(float weight) {
        Context context = getContext();
        String unit = getResources().getString(ActivityType.WEIGHT.getUnit(0));
        boolean isImperial = (User.getUser(context).getUnitSystem() ==
                            UserProfileContract.UnitSystem.IMPERIAL);
        // Imperial weights are converted from kilograms to a whole pound count and joined with the
        // unit string; metric values use PresentationHelper's kilogram format.
        if (isImperial) {
            // convert from kg to pounds if imperial
            int lastWeightInImperial = ImperialUnitHelpers
                    .convertFloatKilogramsToPounds(weight);
            return lastWeightInImperial + " " + unit;
        } else {
            return PresentationHelper
                    .getFormattedKgWithUnit(getContext().getResources(), weight);
        }

    }

}
