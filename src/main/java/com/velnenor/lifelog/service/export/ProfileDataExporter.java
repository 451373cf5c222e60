/*
 * Writes the user's profile as label,value lines to LifelogProfileData.csv. The profile is read
 * with User.getUser, takes no date range and is not sorted, so the lines keep the order in which
 * they are added. Unlike the other exporters, this one formats each line itself instead of using
 * RowItem.
 */
package com.velnenor.lifelog.service.export;

import android.content.Context;
import android.util.Log;

import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.TimeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileDataExporter {

    private static final String TAG = ProfileDataExporter.class.getSimpleName();

    private static final String FILE_NAME = "LifelogProfileData.csv";

    private Context mContext;

    ProfileDataExporter(Context context) {
        mContext = context;
    }

    void export() throws Exception {
        List<String> profileDataList = getProfileData();
        ExportUtils.exportToCSV(mContext, profileDataList, FILE_NAME);
    }

    private List<String> getProfileData() {
        List<String> profileData = new ArrayList<>();
        User user = User.getUser(mContext);
        // Stays empty when the stored date does not parse as yyyy-MM-dd; the parse error is logged
        // and the export goes on without the date.
        String accountCreatedDate = "";
        try {
            Date date =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            .parse(user.getAccountCreatedDate());
            // The parsed date is rendered again in long style with the English locale.
            accountCreatedDate =
                    TimeUtils.getDisplayDate(date.getTime(), DateFormat.LONG, Locale.ENGLISH);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        // Long English dates contain a comma, so they and the username are quoted, while gender
        // and the numeric values are written without quotes.
        profileData.add("Account created date,\"" + accountCreatedDate + "\"");
        profileData.add("Username,\"" + user.getUsername() + "\"");
        profileData.add("Gender," + user.getGender());
        // The birthday uses the same long English format, taken from the user's birthday value
        // through toDate.
        profileData.add("Birthday,\"" + TimeUtils
                .getDisplayDate(user.getBirthday().toDate().getTime(), DateFormat.LONG,
                        Locale.ENGLISH) + "\"");
        profileData.add("Height," + user.getHeight());
        profileData.add("Weight," + user.getWeight());
        profileData.add("Walking step length," + user.getWalkStepLength());
        profileData.add("Running step length," + user.getRunningStepLength());
        return profileData;
    }

}
