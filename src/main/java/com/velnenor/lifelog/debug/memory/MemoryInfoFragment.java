/*
 * Hosts MemoryInfoAdapter in a list. The adapter is built in onCreate, which is when its memory
 * snapshot is taken, and each tap is passed to it before a refresh.
 */
package com.velnenor.lifelog.debug.memory;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * This class displays some useful memory info about the device and the app.
 */
public class MemoryInfoFragment extends ListFragment {
    private MemoryInfoAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new MemoryInfoAdapter(getActivity());
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        mAdapter.clickedPosition(position);
        // Rebinds the visible rows so the toggled preference shows in row 0, while the memory
        // figures stay as captured.
        mAdapter.notifyDataSetChanged();
    }
}
