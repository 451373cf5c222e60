package com.velnenor.lifelog.provider.tryitout;

import static org.junit.Assert.assertEquals;

import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Test;

import java.util.List;

/** The try-it-out handler makes up yesterday's day and hands out the entries asked for. */
public class TryItOutSyncDataHandlerTest {

    @Test
    public void yesterdayHoldsTwoRunsAndOneNightEndingAtSix() {
        long today = TimeUtils.getStartOfDay(System.currentTimeMillis());
        long yesterday = TimeUtils.getStartOfDay(today - 1);
        TryItOutSyncDataHandler handler = new TryItOutSyncDataHandler();

        List<ActivityDataHolder<PhysicalData>> runs =
                handler.getPhysicalData(yesterday, today - 1, "Running");
        assertEquals(2, runs.size());
        assertEquals("Running", runs.get(0).getActivityData().getActivityType());
        // The night before yesterday's morning reaches into the day.
        assertEquals(1, handler.getSleepData(yesterday, yesterday + 1).size());
    }
}
