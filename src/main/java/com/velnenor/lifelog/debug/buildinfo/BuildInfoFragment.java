/*
 * Shows the build information rows by attaching a BuildInfoAdapter to the list when the fragment
 * is created, with the hosting activity as context.
 */
package com.velnenor.lifelog.debug.buildinfo;

import android.app.ListFragment;
import android.os.Bundle;

/**
 * Fragment to show build info
 */
public class BuildInfoFragment extends ListFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new BuildInfoAdapter(getActivity()));
    }

}
