package com.velnenor.lifelog.debug.activityengine;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Fragment class to be used when switching activity engine.
 */
public class ActivityEngineFragment extends ListFragment {
    /** Adapter. */
    private ActivityEngineAdapter mAdapter = null;

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context keeps the long-lived adapter from holding on to the activity.
        mAdapter = new ActivityEngineAdapter(getActivity().getApplicationContext());
        this.setListAdapter(mAdapter);
    }

    /* (non-Javadoc)
     * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View,
     * int, long)
     */
    @Override
    public void onListItemClick(final ListView l,
            @SuppressWarnings("UnusedParameters") final View view,
            final int position,
            @SuppressWarnings("UnusedParameters") final long id) {
        mAdapter.tooglePosition(position);
        // tooglePosition does not redraw rows, so the list is refreshed here to move the check
        // mark.
        mAdapter.notifyDataSetChanged();
    }

}
