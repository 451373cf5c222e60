/*
 * Lets the user pick a strict mode penalty from a list. Tapping a row stores that penalty through
 * DebugUtils, and a listener on the debug preferences redraws the list whenever they change, so
 * the check mark follows the stored value. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.velnenor.lifelog.debug.strictmode;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.logger.debug.DebugUtils.Penalty;

/**
 * The fragment that makes it possible to change your strict mode penalty.
 */
public class StrictModeFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private StrictModeAdapter mAdapter;

    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        mAdapter = new StrictModeAdapter(context);
        mPrefs = DebugUtils.getDebugPreference(context);
        // This registration is paired with the unregister in onDestroy, so the preferences stop
        // calling back into the fragment once it is destroyed.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        final Penalty penalty = mAdapter.getItem(position);
        final Context context = getActivity();
        // Only DEATH shows a warning toast; the penalty is stored for every choice either way.
        if (penalty == Penalty.DEATH) {
            Toast.makeText(context, "You have chosen wisely. " +
                    "Please note that if you get a strict mode warning while the app is being " +
                    "destroyed, you might not get a crash (but the process will be killed)",
                    Toast.LENGTH_LONG).show();
        }
        DebugUtils.setPenalty(context, penalty);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change triggers a redraw, not only the penalty key; the adapter reads the
        // penalty anew for each row.
        mPrefs = sharedPreferences;
        mAdapter.notifyDataSetChanged();
    }
}
