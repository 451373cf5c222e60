/*
 * export runs three steps. getWeightData asks the weight handler for the values between the two
 * dates, convert turns them into text rows under a header, and ExportUtils writes the rows to the
 * CSV. The dates are converted with TimeUtils.parseTimestring before the query. Any exception from
 * these steps goes to the caller.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;

import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the weight values in the date range to a CSV, one row per measurement, ordered by
 * timestamp.
 */
public class WeightDataExporter {

    /**
     * The cached MediaStore URI is keyed by this name, so changing it starts a new file entry.
     */
    private static final String FILE_NAME = "LifelogWeightData.csv";

    private Context mContext;
    private String mStartDate;
    private String mEndDate;

    WeightDataExporter(Context context, String startDate, String endDate) {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    void export() throws Exception {
        List<WeightData> weightDataList = getWeightData();
        List<String> finalWeightDataList = convert(weightDataList);
        // A null list from convert is passed on unchanged.
        ExportUtils.exportToCSV(mContext, finalWeightDataList, FILE_NAME);
    }

    private List<WeightData> getWeightData() {
        return ContentHandlerFactory.getWeightHandler(mContext)
                .getWeightData(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate));
    }

    private List<String> convert(List<WeightData> iWeightDataList) {
        List<String> finalWeightDataList;
        // A null list from the handler gives a null result, not a header-only list.
        if (iWeightDataList == null) {
            finalWeightDataList = null;
        } else {
            List<ExportUtils.RowItem> weightDataRows = new ArrayList<>();
            // Time 0 keeps the header on top after the stable sort.
            weightDataRows.add(new ExportUtils.RowItem(0, "Time", "Weight (kg)"));
            for (WeightData weightData : iWeightDataList) {
                // Each row is keyed by its parsed timestamp for the sort. It shows that time in
                // display form next to the weight, which string concatenation turns into its
                // default text.
                long time = TimeUtils.parseTimestring(weightData.getTimestamp());
                weightDataRows.add(new ExportUtils.RowItem(time,
                        TimeUtils.getDisplayDateAndTime(time), "" + weightData.getWeight()));
            }
            // Rows arrive in the handler's order and are ordered here. With an ascending
            // comparator, measurements read at 300 and then 100 come out as header, 100, 300.
            Collections.sort(weightDataRows, ExportUtils.TIMESTAMP_COMPARATOR);
            finalWeightDataList = new ArrayList<>();
            for (ExportUtils.RowItem row : weightDataRows) {
                finalWeightDataList.add(row.getText());
            }
        }
        return finalWeightDataList;
    }

}
