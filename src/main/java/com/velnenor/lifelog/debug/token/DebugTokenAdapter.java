/*
 * Shows the stored authentication as rows of text below one action row. load reads the store on an
 * AsyncTask, then replaces mData on the main thread in onPostExecute and notifies the list.
 * Tapping the action row writes the current time as the access token's expiry on another AsyncTask
 * and then reloads, so the rows show the change. Index 0 is always the action row, and data row i
 * sits at index i + ADDITIONAL_ITEM_NUMBER.
 */
package com.velnenor.lifelog.debug.token;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;

import java.util.ArrayList;
import java.util.Date;

/**
 * Debug list of the stored authentication: user id, access token, its type and expiry, and the
 * refresh token with its expiry. The first row expires the access token at once, so the refresh
 * path can be tried.
 */
public class DebugTokenAdapter extends BaseAdapter {

    private static final int EXPIRE_ACCESS_TOKEN = 0;
    /**
     * Must equal the number of action rows above; data rows follow them.
     */
    private static final int ADDITIONAL_ITEM_NUMBER = 1;

    private final Context mContext;
    /**
     * Changed only in onPostExecute on the main thread, the same thread that calls getCount and
     * getView.
     */
    private final ArrayList<String> mData = new ArrayList<String>();

    public DebugTokenAdapter(Context context) {
        mContext = context;
        // Until the task finishes, mData is empty and the list shows only the action row.
        load();
    }

    /**
     * The store does blocking IO, so the rows are read on a background thread and shown when they
     * arrive.
     */
    private void load() {
        new AsyncTask<Context, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Context... params) {
                Context context = params[0];
                ArrayList<String> rows = new ArrayList<String>();
                Authentication auth = AuthenticationStore.loadAuthentication(context);
                if (auth == null) {
                    // The refresh-token rows below are added in either case.
                    rows.add("No stored authentication");
                } else {
                    rows.add("UserId : " + auth.getUserId());
                    rows.add("AccessToken : " + auth.getAccessToken());
                    rows.add("AccessTokenType : " + auth.getAccessTokenType());
                    rows.add("AccessToken expires : " + formatTime(auth.getExpirationTime()));
                    rows.add("Is valid : " + auth.isValid());
                }
                rows.add("RefreshToken : " + AuthenticationStore.loadRefreshToken(context));
                rows.add("RefreshToken expires : "
                        + formatTime(AuthenticationStore.loadRefreshTokenExpires(context)));
                return rows;
            }

            @Override
            protected void onPostExecute(ArrayList<String> rows) {
                mData.clear();
                mData.addAll(rows);
                notifyDataSetChanged();
            }
        }.execute(mContext);
    }

    private static String formatTime(long time) {
        // NO_TIME marks an unset time and prints as none. Any other value is read as epoch
        // milliseconds and printed by Date.toString in the default time zone.
        return time == Authentication.NO_TIME ? "none" : new Date(time).toString();
    }

    @Override
    public int getCount() {
        // With nothing loaded yet, the count is 1: just the action row.
        return mData.size() + ADDITIONAL_ITEM_NUMBER;
    }

    @Override
    public Object getItem(int i) {
        // Index 1 maps to mData[0], index 2 to mData[1], and so on.
        return i == EXPIRE_ACCESS_TOKEN ? "Expire access token now"
                : mData.get(i - ADDITIONAL_ITEM_NUMBER);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new TextView(mContext);
            view.setPadding(15, 11, 5, 5);
        }
        TextView textView = (TextView) view;
        textView.setText(getItem(position).toString());
        // Action rows use the larger text size.
        textView.setTextSize(position < ADDITIONAL_ITEM_NUMBER ? 20 : 15);
        // The fragment has no click callback, so the action row handles its own tap.
        if (position == EXPIRE_ACCESS_TOKEN) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expireAccessToken();
                }
            });
        } else {
            // A recycled view may still carry the action row's listener, so it is cleared for data
            // rows.
            view.setOnClickListener(null);
        }
        return view;
    }

    private void expireAccessToken() {
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                // The expiry becomes the moment of the tap, and the reloaded expiry and validity
                // rows reflect it.
                AuthenticationStore.saveAccessTokenExpires(params[0], System.currentTimeMillis());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Toast.makeText(mContext, "Access token expired", Toast.LENGTH_SHORT).show();
                // Reloads only after the write has finished, so the read sees the new value.
                load();
            }
        }.execute(mContext);
    }
}
