/*
 * Shows a list backed by a DebugWearAdapter created with the hosting activity as its context.
 */
package com.velnenor.lifelog.debug.wear;

import android.app.ListFragment;
import android.os.Bundle;

public class DebugWearFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new DebugWearAdapter(getActivity()));
    }
}
