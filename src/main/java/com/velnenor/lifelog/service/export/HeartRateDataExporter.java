/*
 * Exports heart-rate samples for the date range to LifelogHeartRateData.csv. export fetches the
 * readings from the body-metric handler, and convert turns each one into a quoted row holding the
 * display time and the BPM value. convert then sorts the rows by sample timestamp under a header
 * kept first by its time of 0, and the resulting lines go to ExportUtils.exportToCSV.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;

import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeartRateDataExporter {

    private static final String FILE_NAME = "LifelogHeartRateData.csv";

    private Context mContext;
    private String mStartDate;
    private String mEndDate;

    HeartRateDataExporter(Context context, String startDate, String endDate) {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    void export() throws Exception {
        List<HeartRateData> heartRateDataList = getHeartRateData();
        List<String> finalHeartRateDataList = convert(heartRateDataList);
        ExportUtils.exportToCSV(mContext, finalHeartRateDataList, FILE_NAME);
    }

    /**
     * Both date strings are parsed with TimeUtils.parseTimestring on every call, and the handler
     * receives the range as parsed values.
     */
    private List<HeartRateData> getHeartRateData() {
        BodyMetricHandler bodyMetricHandler = ContentHandlerFactory.getBodyMetricsHandler(mContext);
        return bodyMetricHandler
                .getHeartRateData(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate));
    }

    /**
     * Returns null rather than an empty list when the handler returns null; an empty list still
     * produces a list holding only the header line.
     */
    private static List<String> convert(List<HeartRateData> iHeartRateDataList) {
        List<String> finalHeartRateList;
        if (iHeartRateDataList == null) {
            finalHeartRateList = null;
        } else {
            List<ExportUtils.RowItem> heartRateDataRows = new ArrayList<>();
            heartRateDataRows.add(new ExportUtils.RowItem(0, "Time", "Heart Rate (BPM)"));
            for (HeartRateData heartRateData : iHeartRateDataList) {
                // The raw timestamp is the sort key, and the same value formatted for display
                // fills the first column; the BPM value is turned into text by concatenating it
                // with an empty string.
                heartRateDataRows
                        .add(new ExportUtils.RowItem(heartRateData.getTimeStampLong(),
                                TimeUtils.getDisplayDateAndTime(heartRateData.getTimeStampLong()),
                                "" + heartRateData.getHeartRateBPM()));
            }
            // The header's time of 0 and the stable sort keep it as the first line, ahead of every
            // sample with a positive timestamp.
            Collections.sort(heartRateDataRows, ExportUtils.TIMESTAMP_COMPARATOR);
            finalHeartRateList = new ArrayList<>();
            for (ExportUtils.RowItem row : heartRateDataRows) {
                finalHeartRateList.add(row.getText());
            }
        }
        return finalHeartRateList;
    }

}
