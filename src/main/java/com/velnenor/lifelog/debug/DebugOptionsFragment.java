/*
 * Fills an ArrayAdapter with the DebugOption names. A tap looks the option up by the row's
 * position, creates its fragment by reflection and passes it to the callback. The callback comes
 * from newInstance or, for a fragment the framework rebuilt, from the hosting activity in
 * onAttach. Row positions match DebugOption.values() because onCreate and the click handler walk
 * the same enum order.
 */
package com.velnenor.lifelog.debug;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Root list of the debug screens: one row per {@link DebugOption}, in declaration order. A tapped
 * row creates that option's fragment and hands it to the callback, which shows it.
 */
public class DebugOptionsFragment extends ListFragment {

    /**
     * Told which option fragment was picked. DebugActivity implements it.
     */
    public interface OptionsFragmentCallback {
        void onFragmentClicked(Fragment fragment);
    }

    /**
     * Not saved in the fragment's state, so it is lost on recreation and recovered in onAttach.
     */
    private OptionsFragmentCallback mCallback;

    public static DebugOptionsFragment newInstance(OptionsFragmentCallback callback) {
        DebugOptionsFragment fragment = new DebugOptionsFragment();
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment the framework restored after recreation was built without newInstance, so
        // the hosting activity is the callback.
        if (mCallback == null && activity instanceof OptionsFragmentCallback) {
            mCallback = (OptionsFragmentCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<String>();
        for (DebugOption option : DebugOption.values()) {
            names.add(option.getName());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // values() returns the constants in declaration order, the same order the rows were built
        // in, so the position maps straight to an option.
        DebugOption option = DebugOption.values()[position];
        try {
            // A fresh fragment each time, as DebugOption.getFragment intends.
            Fragment fragment = option.getFragment().newInstance();
            // Without a callback, the fragment is created and then dropped.
            if (mCallback != null) {
                mCallback.onFragmentClicked(fragment);
            }
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            Logger.d("Could not open debug option " + option, e);
        }
    }
}
