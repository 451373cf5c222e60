/*
 * Exports location entries for the date range to LifelogLocationData.csv. getLocationData fetches
 * MoveLocation records from the sync data handler. convert splits each record's location string
 * into latitude and longitude and builds a row keyed by start time, showing the from-to time span
 * as text. The rows are sorted by start time under a header kept first by its time of 0, then
 * written through ExportUtils.exportToCSV.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;

import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationDataExporter {

    private static final String FILE_NAME = "LifelogLocationData.csv";

    private Context mContext;
    private String mStartDate;
    private String mEndDate;

    LocationDataExporter(Context context, String startDate, String endDate) {
        mContext = context;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    void export() throws Exception {
        List<MoveLocation> locationDataList = getLocationData();
        List<String> finalLocationDataList = convert(locationDataList);
        ExportUtils.exportToCSV(mContext, finalLocationDataList, FILE_NAME);
    }

    /**
     * Both date strings are parsed on each call, and the range is handed to the handler as parsed
     * values.
     */
    private List<MoveLocation> getLocationData() {
        SyncDataHandler syncDataHandler = ContentHandlerFactory.getSyncDataHandler(mContext);
        return syncDataHandler
                .getLocations(TimeUtils.parseTimestring(mStartDate),
                        TimeUtils.parseTimestring(mEndDate));
    }

    /**
     * Returns null when the handler returns null; an empty list yields only the header line.
     */
    private List<String> convert(List<MoveLocation> iMoveLocationList) {
        List<String> finalLocationDataList;
        if (iMoveLocationList == null) {
            finalLocationDataList = null;
        } else {
            List<ExportUtils.RowItem> locationDataRows = new ArrayList<>();
            locationDataRows.add(new ExportUtils.RowItem(0, "Time", "Latitude", "Longitude"));
            for (MoveLocation moveLocation : iMoveLocationList) {
                String timeString = TimeUtils
                        .getDisplayDateAndTimeFromTo(moveLocation.getStartTimeLong(),
                                moveLocation.getEndTimeLong());
                // The location text is expected as latitude,longitude, so 59.3,18.0 splits into
                // 59.3 and 18.0; entries that split into any other number of parts are skipped,
                // and the parts are not trimmed.
                String[] location = moveLocation.getLocation().split(",");
                if (location.length == 2) {
                    locationDataRows.add(new ExportUtils.RowItem(moveLocation.getStartTimeLong(),
                            timeString, location[0], location[1]));
                }
            }
            // Sorting by start time places the entries in time order, and the stable sort keeps
            // the header at time 0 first.
            Collections.sort(locationDataRows, ExportUtils.TIMESTAMP_COMPARATOR);
            finalLocationDataList = new ArrayList<>();
            for (ExportUtils.RowItem row : locationDataRows) {
                finalLocationDataList.add(row.getText());
            }
        }
        return finalLocationDataList;
    }

}
