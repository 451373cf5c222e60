/*
 * Builds a list of "Label : value" strings about the current user when constructed. It reads the
 * stored profile, the account and its connections, and the terms-of-use flag on the calling
 * thread. The user id is the one value loaded on a background task; it is appended as the last
 * row, and the list is refreshed when it arrives. Rows are shown as plain TextViews.
 */
package com.velnenor.lifelog.debug.user;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.authentication.AuthenticationStore;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.provider.UserProfile;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Makes it possible to show information about the current user in a
 * {@link android.widget.ListView}. Will fill in the user data when
 * constructed and call {@link #notifyDataSetChanged()} when new
 * information arises.
 */
public class UserInfoAdapter extends BaseAdapter {

    private final Context mContext;

    /**
     * Rows in display order. The list only grows, and the last append happens on the main thread
     * after the background load.
     */
    private final ArrayList<String> mData;

    public UserInfoAdapter(final Context context) {
        mData = new ArrayList<String>();
        mContext = context;
        final UserProfile up = new UserProfile(context);
        int authStatus = up.getAuthenticationStatus();
        // The raw status number is converted to its enum before printing, as are gender and unit
        // system below.
        mData.add("AuthenticationStatus : " + UserProfileContract.AuthenticationStatus.fromValue(
                authStatus));
        mData.add("HourlyCalorieBurn : " + up.getHourlyCalorieBurn());
        mData.add("StrideLengthWalking : " + up.getStrideLengthWalking());
        mData.add("StrideLengthRunning : " + up.getStrideLengthRunning());
        mData.add("Gender : " +
                UserProfileContract.Gender.fromValue(up.getGender()));
        final Calendar cal = Calendar.getInstance();
        // The birthday is read as epoch milliseconds and split into fields in the device's default
        // time zone.
        cal.setTimeInMillis(up.getBirthday());
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int dayOnMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so March reads as 2 and prints as 3; the fields are not
        // zero-padded.
        mData.add("Birthday : " + year + "-" + (month + 1) + "-" + dayOnMonth);
        mData.add("UnitSystem : " +
                UserProfileContract.UnitSystem.fromValue(up.getUnitSystem()));
        mData.add("Height : " + up.getHeight() + " cm");
        mData.add("Weight : " + up.getWeight() + " Kg");

        User user = User.getUser(context, true);
        mData.add("AccountCreatedDate : " + user.getAccountCreatedDate());
        mData.add("UserName : " + user.getUsername());

        Connections[] connections = user.getConnections();
        // One row is added per connection, numbered from 0; an account with no connections adds no
        // rows.
        for (int i = 0; i < connections.length; i++) {
            Connections con = connections[i];
            mData.add("Connection [" + i + "]: " + con.getProvider());
        }

        Analytics.Configuration analyticsConf = new Analytics.Configuration();
        mData.add("Has accepted terms of use : " + analyticsConf.hasUserAcceptedTermsOfUse());

        // Because the user id loads off the main thread, the row count changes after the list is
        // first drawn; notifyDataSetChanged in onPostExecute makes the list pick up the added row.
        new AsyncTask<Context, Void, String>() {
            @Override
            protected String doInBackground(Context... params) {
                return AuthenticationStore.loadUserId(params[0]);
            }

            @Override
            protected void onPostExecute(String userId) {
                mData.add("UserId : " + userId);
                notifyDataSetChanged();
            }
        }.execute(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A plain TextView is created when nothing is recycled; a recycled view is cast to
        // TextView as this adapter created it.
        if (view == null) {
            view = new TextView(mContext);
        }
        ((TextView) view).setText(getItem(i).toString());
        return view;
    }
}
