package com.velnenor.lifelog.utils;

/**
 * Contains data utils.
 */

public class DataUtils {

    public static float getIncludedDataValue(float dataValue, long dataStartTime, long dataEndTime,
                                             long periodStartTime, long periodEndTime) {
        // The value is scaled by the overlapping fraction. For example, 1000 over a span that is
        // half inside the period gives 500.
        return getIncludedDataPart(dataStartTime, dataEndTime, periodStartTime, periodEndTime)
                * dataValue;
    }

    public static float getIncludedDataPart(long dataStartTime, long dataEndTime,
                                             long periodStartTime, long periodEndTime) {
        float part = 0;
        // Data lying wholly inside the period counts fully, including zero-length data.
        if (dataStartTime >= periodStartTime && dataEndTime <= periodEndTime) {
            // The complete data is inside the period
            part = 1;
        } else if (dataStartTime <= periodEndTime && dataEndTime >= periodStartTime) {
            // Only a part of the data is inside the period
            long overlapDuration = Math.min(periodEndTime, dataEndTime)
                    - Math.max(periodStartTime, dataStartTime);
            long dataPeriodDuration = dataEndTime - dataStartTime;
            // Zero-length data never reaches this line, so dataPeriodDuration is positive here.
            // For example, data 0–100 with period 50–200 gives 50/100 = 0.5, and data 0–400 with
            // period 100–200 gives 0.25. Data that only touches an edge gives 0.
            part = (float)overlapDuration / (float)dataPeriodDuration;
        }
        // Remaining case is the data being outside the period: part remains 0
        return part;
    }

    public static long getIncludedDataDuration(long dataStartTime, long dataEndTime,
                                               long periodStartTime, long periodEndTime) {
        // Spans that touch only at an endpoint give 0. For example, data 0–100 with period 50–200
        // gives 50.
        if (dataStartTime <= periodEndTime && dataEndTime >= periodStartTime) {
            // Only a part of the data is inside the period (the actual calculation is the
            // same for a complete interval inside the period)
            return Math.min(dataEndTime, periodEndTime)
                    - Math.max(dataStartTime, periodStartTime);
        }
        // Remaining case is the data being outside the period
        return 0;
    }
}
