/*
 * Shows a list whose adapter, a DebugWeightAdapter, is created from the hosting activity when the
 * fragment is created.
 */
package com.velnenor.lifelog.debug.weight;

import android.app.ListFragment;
import android.os.Bundle;

/**
 * Weight debug fragment.
 */
public class DebugWeightFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new DebugWeightAdapter(getActivity()));
    }
}
