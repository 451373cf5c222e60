/*
 * Sorts stress samples into high, medium, low and recovery bands by fixed thresholds and turns the
 * band counts into whole percentages. One method pools every sample of every block into a single
 * summary, which also records the last sample's value and the timestamps of the last two samples.
 * The other builds one summary per block index with those three fields set to zero. Both share the
 * same banding and the same percentage and rounding step.
 */
package com.velnenor.lifelog.ui.graph;

import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.StressSummary;

import java.util.List;

public class StressUtils {

    /**
     * Bands are tested from high down, so a value at or above a threshold lands in the highest
     * band it reaches: 80 is high, 50 is medium, 30 is low and 10 is recovery.
     */
    private static final int STRESS_THRESHOLD_HIGH = 75;
    private static final int STRESS_THRESHOLD_MEDIUM = 50;
    private static final int STRESS_THRESHOLD_LOW = 25;

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private StressUtils() {
    }

    /**
     * Go through all blocks, and check all stress data, and summarize them.
     * @param data the graph data
     * @return the summary of all blocks
     */
    public static StressSummary summarizeStressValues(GraphData data) {
        int displayStress;

        int highStressSum = 0;
        int mediumStressSum = 0;
        int lowStressSum = 0;
        int recoverySum = 0;
        int stressCount = 0;
        // Each sample moves the previous end time here, so after the loop this holds the
        // second-to-last sample's timestamp and stressEndTime holds the last.
        long stressStartTime = 0;
        long stressEndTime = 0;
        int lastStressValue = 0;

        for (int j = 0; j < data.getBlockCount(); j++) {
            Block block = data.getBlock(j);
            List<StressData> stressData = block.getStressData();
            if (stressData.size() > 0) {
                for (StressData stress : stressData) {
                    displayStress = stress.getValue();
                    if (displayStress >= StressUtils.STRESS_THRESHOLD_HIGH) {
                        highStressSum++;
                    } else if (displayStress >= StressUtils
                            .STRESS_THRESHOLD_MEDIUM) {
                        mediumStressSum++;
                    } else if (displayStress >= StressUtils.STRESS_THRESHOLD_LOW) {
                        lowStressSum++;
                    } else if (displayStress > -1) { // 0 - 24 = recovery
                        recoverySum++;
                    } else {
                        // A negative value joins no band, and this decrement cancels the increment
                        // below so it is not counted. It still updates the last value and the
                        // timestamps.
                        stressCount--;
                    }
                    stressCount++;
                    lastStressValue = displayStress;
                    stressStartTime = stressEndTime;
                    stressEndTime = stress.getTimeStampLong();
                }
            }
        }

        // The last timestamp is passed as stressTime and the one before it as secondStressTime.
        return createSummaryWithPercentages(stressCount, highStressSum, mediumStressSum, lowStressSum, recoverySum,
                stressEndTime, stressStartTime, lastStressValue);

    }

    /**
     * Summarize each block's stress data.
     * @param data the graph data
     * @return the summary of each block
     */
	public static StressSummary[] summarizeStressValuesPerBlock(GraphData data) {
		StressSummary[] summaries = new StressSummary[data.getBlockCount()];
		
        int displayStress;

        int highStressSum;
        int mediumStressSum;
        int lowStressSum;
        int recoverySum;
        int stressCount;
		
		for(int j = 0; j < data.getBlockCount(); j++) {
            Block block = data.getBlock(j);
            List<StressData> stressData = block.getStressData();
            
            // Counts are reset for every block, so each summary covers only that block's samples.
            highStressSum = 0;
            mediumStressSum = 0;
            lowStressSum = 0;
            recoverySum = 0;
            stressCount = 0;
            
            if (stressData.size() > 0) {
                for (StressData stress : stressData) {
                    displayStress = stress.getValue();
                    if (displayStress >= StressUtils.STRESS_THRESHOLD_HIGH) {
                        highStressSum++;
                    } else if (displayStress >= StressUtils
                            .STRESS_THRESHOLD_MEDIUM) {
                        mediumStressSum++;
                    } else if (displayStress >= StressUtils.STRESS_THRESHOLD_LOW) {
                        lowStressSum++;
                    } else if (displayStress > -1) { // 0 - 24 = recovery
                        recoverySum++;
                    } else {
                        stressCount--;
                    }
                    stressCount++;
                }
            }
            // A block with no samples, or only negative ones, gets an all-zero summary.
            summaries[j] = createSummaryWithPercentages(stressCount, highStressSum, mediumStressSum, lowStressSum, recoverySum,
                    0, 0, 0);
        }
		return summaries;
	}
	
    private static StressSummary createSummaryWithPercentages(int stressCount, int highStressSum, int mediumStressSum, int lowStressSum, int recoverySum, long stressTime, long secondStressTime, int lastStressValue) {
        int highStressPercent;
        int mediumStressPercent;
        int lowStressPercent;
        int recoveryPercent;
        // With no counted samples, returning early avoids dividing by zero.
        if (stressCount < 1) {
            return new StressSummary(0, 0, 0, 0, 0, 0, 0);
        } else {
            // Each share is rounded on its own, so the four may not sum to 100. For counts 1,1,1,5
            // of 8 they round to 13,13,13,63, which is 102.
            highStressPercent = Math.round(((float) highStressSum * 100) / stressCount);
            mediumStressPercent = Math.round(((float) mediumStressSum * 100) / stressCount);
            lowStressPercent = Math.round(((float) lowStressSum * 100) / stressCount);
            recoveryPercent = Math.round(((float) recoverySum * 100) / stressCount);

            int sum = highStressPercent + mediumStressPercent
                    + lowStressPercent + recoveryPercent;
            if (sum != 100) {
                // For the 102 case the error is 2 and unit is -1. High drops to 12 and medium to
                // 12, giving 12,12,13,63, which sums to 100.
                int roundOffError = sum - 100;
                int unit = roundOffError > 0 ? -1 : 1;
                roundOffError = Math.abs(roundOffError);
                // The error is at least 1 when this branch runs, so high needs no check on it.
                // Each nonzero band, in order high, medium, low, recovery, moves by at most one
                // point, and bands at 0 are skipped.
                if (highStressPercent > 0) {
                    highStressPercent = highStressPercent + unit;
                    roundOffError -= 1;
                }
                if (mediumStressPercent > 0) {
                    if (roundOffError > 0) {
                        mediumStressPercent = mediumStressPercent + unit;
                        roundOffError -= 1;
                    }
                }
                if (lowStressPercent > 0) {
                    if (roundOffError > 0) {
                        lowStressPercent = lowStressPercent + unit;
                        roundOffError -= 1;
                    }
                }
                if (recoveryPercent > 0) {
                    if (roundOffError > 0) {
                        recoveryPercent = recoveryPercent + unit;
                    }
                }
            }
        }
        StressSummary summary = new StressSummary(highStressPercent, mediumStressPercent, lowStressPercent, recoveryPercent, stressTime, secondStressTime, lastStressValue);
        return summary;
    }
}
