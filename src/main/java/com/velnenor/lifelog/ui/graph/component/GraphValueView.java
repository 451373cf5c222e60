/*
 * Fills a horizontal row with three legend items summarizing the graph data given to setData: high
 * at the start, average in the center, low at the end. Each call clears the row, then picks a
 * summary by activity type. Heart rate readings are reduced to integer beats per minute. Weight
 * readings are reduced to a maximum, minimum and mean, shown in the user's unit system. Both
 * summaries walk every block of the GraphData and every reading in it, then pass the finished
 * strings to GraphUtils.addLegendItem; other activity types leave the row empty.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.ui.graph.GraphData;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.PresentationHelper;

import java.util.List;

/**
 * Row that shows the high, average and low values of a graph.
 */
public class GraphValueView extends LinearLayout implements Component {

    /**
     * Inflates the values layout into the container through GraphUtils; the cast relies on that
     * layout's root being this class.
     */
    public static GraphValueView inflate(ViewGroup container) {
        return (GraphValueView) GraphUtils.inflate(container, R.layout.graph_values_layout);
    }

    public GraphValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(GraphViewData data) {
        ActivityType activityType = data.mActivityType;
        // Clearing first keeps repeated setData calls from stacking a second set of items onto the
        // row.
        removeAllViews();

        switch (activityType) {
            case HEARTRATE:
                addHeartRateItems(data);
                break;
            case WEIGHT:
                addWeightItems(data);
                break;
            default:
                // Any other activity type returns with the row already emptied and skips the
                // invalidate.
                return;
        }
        invalidate();
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
    }

    @Override
    public void onDestroy() {
    }

    private void addHeartRateItems(GraphViewData detailsData) {
        // Zero stands for "no reading yet" for the minimum, and it is also the value shown for all
        // three when no readings exist, so an empty graph reads 0 for high, average and low.
        int maxPulse = 0;
        int minPulse = 0;
        int pulseSum = 0;
        int pulseCount = 0;
        int averagePulse = 0;

        Resources res = detailsData.mContext.getResources();

        GraphData data = detailsData.mGraphData;
        for (int i = 0; i < data.getBlockCount(); i++) {
            Block block = data.getBlock(i);
            List<HeartRateData> hrDataList = block.getHeartRateData();

            for (HeartRateData hrData : hrDataList) {
                int heartRateBPM = hrData.getHeartRateBPM();
                maxPulse = Math.max(maxPulse, heartRateBPM);
                // The first reading seeds the minimum; after that Math.min keeps the lowest, so
                // 72, 60, 80 gives 60.
                if (minPulse == 0) {
                    minPulse = heartRateBPM;
                } else {
                    minPulse = Math.min(minPulse, heartRateBPM);
                }
                pulseSum += heartRateBPM;
                pulseCount++;
            }
        }

        if (pulseSum > 0 && pulseCount > 0) {
            // Integer division truncates: 60, 72 and 80 sum to 212 over 3 readings, giving 70
            // rather than 70.67.
            averagePulse = pulseSum / pulseCount;
        }

        String bpmString = " " + res.getString(R.string.heartrate_unit_txt);

        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_high),
                String.valueOf(maxPulse) + bpmString,
                0 /* componentId */,
                Gravity.START);
        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_avg),
                String.valueOf(averagePulse) + bpmString,
                0 /* componentId */,
                Gravity.CENTER);
        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_low),
                String.valueOf(minPulse) + bpmString,
                0 /* componentId */,
                Gravity.END);
    }

    private void addWeightItems(GraphViewData detailsData) {
        // As with heart rate, zero marks an unset minimum; an empty graph ends with all three at
        // zero, and the branches below turn that into "-".
        float maxWeight = 0;
        float minWeight = 0;
        float weightSum = 0;
        float averageWeight = 0;
        int weightCount = 0;

        Resources res = detailsData.mContext.getResources();

        GraphData data = detailsData.mGraphData;
        for (int i = 0; i < data.getBlockCount(); i++) {
            Block block = data.getBlock(i);
            List<WeightData> weightDataList = block.getWeighData();

            for (WeightData weightData : weightDataList) {
                float weight = weightData.getWeight();
                maxWeight = Math.max(maxWeight, weight);
                if (minWeight == 0) {
                    minWeight = weight;
                } else {
                    minWeight = Math.min(minWeight, weight);
                }
                weightSum += weight;
                weightCount++;
            }
        }

        if (weightSum > 0 && weightCount > 0) {
            // Float division keeps the fraction, so 70.0 and 71.0 average to 70.5.
            averageWeight = weightSum / weightCount;
        }

        // The user's unit system decides both the conversion and the formatting; stored weights
        // are treated as kilograms.
        boolean isImperial = User.getUser(detailsData.mContext).getUnitSystem() ==
                UserProfileContract.UnitSystem.IMPERIAL;
        String unitString = " " + getResources().getString(
                ActivityType.WEIGHT.getUnit(0));

        String maxString;
        String avgString;
        String minString;
        if (isImperial) {
            // convert from kg to pounds if imperial
            maxWeight = ImperialUnitHelpers.convertFloatKilogramsToPounds(maxWeight);
            minWeight = ImperialUnitHelpers.convertFloatKilogramsToPounds(minWeight);
            averageWeight = ImperialUnitHelpers.convertFloatKilogramsToPounds(averageWeight);

            // The int cast drops the fraction after conversion, so imperial strings show whole
            // numbers; any value at or below zero shows "-".
            maxString = maxWeight > 0 ? String.valueOf((int)maxWeight) + unitString : "-";
            avgString = averageWeight > 0 ? String.valueOf((int)averageWeight) + unitString : "-";
            minString = minWeight > 0 ? String.valueOf((int)minWeight) + unitString : "-";
        } else {
            // Metric high and low use the raw float text plus the unit string, while the average
            // goes through PresentationHelper's kilogram formatter.
            maxString = maxWeight > 0 ? String.valueOf(maxWeight) + unitString : "-";
            avgString = averageWeight > 0 ? PresentationHelper
                    .getFormattedKgWithUnit(res, averageWeight) : "-";
            minString = minWeight > 0 ? String.valueOf(minWeight) + unitString : "-";
        }

        // Same three positions and labels as the heart rate row, so both summaries lay out alike.
        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_high),
                maxString,
                0 /* componentId */,
                Gravity.START);
        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_avg),
                avgString,
                0 /* componentId */,
                Gravity.CENTER);
        GraphUtils.addLegendItem(this,
                res.getString(R.string.body_effort_card_value_low),
                minString,
                0 /* componentId */,
                Gravity.END);
    }
}
