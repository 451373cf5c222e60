/*
 * Exports stress readings for the date range to LifelogStressDataData.csv. getStressData fetches
 * the samples from the body-metric handler, and convert turns each one into a quoted row holding
 * the display time and the stress value. convert then sorts the rows by timestamp under a header
 * whose time of 0 keeps it first, and the lines are written through ExportUtils.exportToCSV.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;

import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StressDataExporter {

    private static final String FILE_NAME = "LifelogStressDataData.csv";

    private Context mContext;
    private String mStartDate;
    private String mEndDate;

    StressDataExporter(Context context, String startDate, String endDate) {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    void export() throws Exception {
        List<StressData> stressDataList = getStressData();
        List<String> finalStressDataList = convert(stressDataList);
        ExportUtils.exportToCSV(mContext, finalStressDataList, FILE_NAME);
    }

    /**
     * Both date strings are parsed with TimeUtils.parseTimestring on each call before the handler
     * query.
     */
    private List<StressData> getStressData() {
        BodyMetricHandler bodyMetricHandler = ContentHandlerFactory.getBodyMetricsHandler(mContext);
        return bodyMetricHandler
                .getStressData(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate));
    }

    /**
     * Returns null rather than an empty list when the handler returns null; an empty list still
     * gives the header line alone.
     */
    private List<String> convert(List<StressData> iStressDataList) {
        List<String> finalStressDataList;
        if (iStressDataList == null) {
            finalStressDataList = null;
        } else {
            List<ExportUtils.RowItem> stressDataRows = new ArrayList<>();
            stressDataRows.add(new ExportUtils.RowItem(0, "Time", "Stress Value"));
            for (StressData stressData : iStressDataList) {
                // The raw timestamp is the sort key and its display form is the first column; the
                // value is turned into text by concatenating it with an empty string.
                stressDataRows
                        .add(new ExportUtils.RowItem(stressData.getTimeStampLong(),
                                TimeUtils.getDisplayDateAndTime(stressData.getTimeStampLong()),
                                "" + stressData.getValue()));
            }
            // The stable ascending sort puts samples in time order and leaves the header, at time
            // 0, as the first line.
            Collections.sort(stressDataRows, ExportUtils.TIMESTAMP_COMPARATOR);
            finalStressDataList = new ArrayList<>();
            for (ExportUtils.RowItem row : stressDataRows) {
                finalStressDataList.add(row.getText());
            }
        }
        return finalStressDataList;
    }

}
