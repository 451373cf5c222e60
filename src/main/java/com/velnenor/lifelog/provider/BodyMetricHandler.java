package com.velnenor.lifelog.provider;

import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.HeartRateStats;
import com.velnenor.lifelog.model.StressData;

import java.util.List;

/**
 * Interface defining methods to retrieving body metrics data from lifelog.
 */
public interface BodyMetricHandler {
    /**
     * Gets average, minimum and maximum heart rate from data between
     * begin and end.
     *
     * @param begin Start time for interval
     * @param end   Stop time for interval
     * @return the heart rate statistics
     */
    HeartRateStats getHeartRateAvgMinMax(long begin, long end);

    /**
     * Gets the time of the oldest body metric data from lifelog.
     *
     * @return time in millis
     */
    long getOldestBodyMetricDataTime();

    /**
     * Gets the last heart rate reading between begin and end.
     *
     * @param begin Start time for interval
     * @param end   Stop time for interval
     * @return The heart rate data
     */
    HeartRateData getLastHeartRateReadingBetween(long begin, long end);

    /**
     * Gets all heart rate data from database between begin and end
     *
     * @param begin Start time for interval
     * @param end   Stop time for interval
     * @return A list of the heart rate data
     */
    List<HeartRateData> getHeartRateData(long begin, long end);

    /**
     * Gets all stress data between begin and end
     *
     * @param beginTime Start time for interval
     * @param endTime   Stop time for interval
     * @return A list of the stress data
     */
    List<StressData> getStressData(long beginTime, long endTime);

    /**
     * Removes all heart rate and stress data.
     */
    void deleteAll();
}
