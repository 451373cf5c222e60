/*
 * Shows the user information rows from UserInfoAdapter and writes a tapped row's text to the log
 * at error level.
 */
package com.velnenor.lifelog.debug.user;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * Creates a {@link android.widget.ListView} where it shows various information about the user.
 */
public class UserInfoFragment extends ListFragment {

    private ListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new UserInfoAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // getItem returns the row's String, so toString yields exactly the text shown in that row.
        Logger.e(mAdapter.getItem(position).toString());
    }
}
