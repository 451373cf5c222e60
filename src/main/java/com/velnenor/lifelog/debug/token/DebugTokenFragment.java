/*
 * Shows a list whose adapter, a DebugTokenAdapter, is created from the hosting activity when the
 * fragment is created.
 */
package com.velnenor.lifelog.debug.token;

import android.app.ListFragment;
import android.os.Bundle;

/**
 * Token debug fragment.
 */
public class DebugTokenFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new DebugTokenAdapter(getActivity()));
    }
}
