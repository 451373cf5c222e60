/*
 * Builds a single-choice list in code from the modes the helper reports as available. Labels come
 * from getModeLabel in the same order, so a list position is also an index into mModes. The mode
 * in use is checked when it is among them, and the whole list is disabled when the helper says the
 * user may not change modes. A click passes the chosen mode straight to the helper, and the screen
 * stays open.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;

/**
 * Lists the tracking modes this device offers, with the one in use checked; choosing one switches
 * to it (through {@link TrackingModeHelper}).
 */
public class TrackingModeActivity extends AppCompatActivity {
    private TrackingModeHelper mHelper;
    private ActivityEngineType[] mModes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.drawer_item_tracking_mode);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mHelper = new TrackingModeHelper(this);
        mModes = mHelper.getAvailableTrackingModes();

        String[] labels = new String[mModes.length];
        // Stays -1 when the current mode is not in the available list, and then no row is checked.
        int checked = -1;
        ActivityEngineType current = mHelper.getCurrentActivityEngineType();
        for (int i = 0; i < mModes.length; i++) {
            labels[i] = getModeLabel(this, mModes[i]);
            if (mModes[i] == current) {
                checked = i;
            }
        }

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, labels));
        if (checked >= 0) {
            list.setItemChecked(checked, true);
        }
        // Decided once in onCreate; the list's enabled state is not updated while the screen stays
        // open.
        list.setEnabled(mHelper.isUserAllowedToChangeMode());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the position as the index into mModes, which holds because the labels were
                // built in the same loop order.
                mHelper.changeMode(mModes[position]);
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The name of a tracking mode, as the drawer shows it.
     */
    static String getModeLabel(Context context, ActivityEngineType type) {
        // The dialog helper also uses this to name the recommended mode.
        switch (type) {
            case SONY_AEV2:
                return context.getString(R.string.tracking_mode_list_item_standard);
            case AE_LIGHT:
                // The empty string fills the format argument of these two labels, so nothing extra
                // appears in that place.
                return context.getString(R.string.tracking_mode_list_item_battery_saving, "");
            case NONE:
                return context.getString(R.string.tracking_mode_list_item_app_usage, "");
            default:
                // Every other type gets this fixed English label rather than a translated
                // resource.
                return "Google Engine";
        }
    }
}
