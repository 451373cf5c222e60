package com.velnenor.lifelog.debug.logging;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velnenor.lifelog.activityengine.logging.LogUtils;

/**
 * This class represents the ListView that shows all possible Log-categories
 * that you can debug
 *
 */
public class LogFragment extends ListFragment {

    /**
     * The LogAdapter to use in this fragment.
     */
    private LogAdapter mAdapter = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the adapter from holding on to the activity.
        mAdapter = new LogAdapter(getActivity().getApplicationContext(),
                LogUtils.getMap());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(final ListView l, final View view,
            final int position, final long id) {
        mAdapter.tooglePosition(position);
        // Toggling only changes the data; without this call the check mark would not redraw.
        mAdapter.notifyDataSetChanged();
    }

}
