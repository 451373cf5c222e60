/*
 * Builds one CSV of physical-activity and sleep sessions for the date range given at construction,
 * then writes it through ExportUtils.exportToCSV. convert reads both kinds of session from the
 * sync data handler and turns each into a quoted RowItem keyed by its start time. It then sorts
 * all rows together by that time and renders them as text lines, so physical and sleep entries
 * come out interleaved in time order beneath a single header row.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;

import com.velnenor.lifelog.logger.model.PhysicalData;
import com.velnenor.lifelog.logger.model.SleepData;
import com.velnenor.lifelog.model.ActivityDataHolder;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityDataExporter {

    private static final String FILE_NAME = "LifelogActivityData.csv";

    private Context mContext;
    private String mStartDate;
    private String mEndDate;

    /**
     * The date strings are stored unparsed; convert parses them with TimeUtils.parseTimestring for
     * each handler query.
     */
    ActivityDataExporter(Context context, String startDate, String endDate) {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    void export() throws Exception {
        List<String> finalActivityDataList = convert();
        ExportUtils.exportToCSV(mContext, finalActivityDataList, FILE_NAME);
    }

    private List<String> convert() {
        List<ExportUtils.RowItem> activityDataRows = new ArrayList<>();
        // The header gets time 0, so the ascending stable sort keeps it first, ahead of every row
        // whose start time is positive.
        activityDataRows.add(new ExportUtils.RowItem(0, "Time", "Activity Type", "Data"));
        SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
        List<ActivityDataHolder<PhysicalData>> physicalDataList =
                syncDataHandler.getPhysicalData(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate), null);
        List<ActivityDataHolder<SleepData>> sleepDataList =
                syncDataHandler.getSleepData(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate));
        for (ActivityDataHolder<PhysicalData> physicalData : physicalDataList) {
            String time = TimeUtils.getDisplayDateAndTimeFromTo(
                    physicalData.getActivityData().getStartTime(),
                    physicalData.getActivityData().getEndTime());
            // A missing distance becomes a single space, so the data text shows a blank instead of
            // the word null that string concatenation would produce.
            String distance = physicalData.getActivityData().getDistance() != null
                    ? physicalData.getActivityData().getDistance() : " ";
            String data = "Number of steps: " + physicalData.getActivityData()
                    .getTotalStepCount() + ", Distance: " + distance + ", Burned calories: "
                    + physicalData.getActivityData().getTotalAEECalories();
            // The raw start time is the sort key, while the formatted from-to range is only the
            // displayed first column.
            activityDataRows.add(new ExportUtils.RowItem(
                    physicalData.getActivityData().getStartTime(),
                    time, physicalData.getActivityData().getActivityType(), data));
        }
        for (ActivityDataHolder<SleepData> sleepData : sleepDataList) {
            String time = TimeUtils.getDisplayDateAndTimeFromTo(
                    sleepData.getActivityData().getStartTime(),
                    sleepData.getActivityData().getEndTime());
            // Sleep sessions export no measurements, so their data column is the literal N/A and
            // their type column is the SLEEP constant's name.
            activityDataRows.add(new ExportUtils.RowItem(
                    sleepData.getActivityData().getStartTime(),
                    time, ActivityType.SLEEP.toString(), "N/A"));
        }
        // Sorting runs once, after both loops have added their rows, which is what merges physical
        // and sleep rows into one timeline.
        Collections.sort(activityDataRows, ExportUtils.TIMESTAMP_COMPARATOR);
        List<String> finalActivityDataList = new ArrayList<>();
        for (ExportUtils.RowItem row : activityDataRows) {
            finalActivityDataList.add(row.getText());
        }
        return finalActivityDataList;
    }

}
