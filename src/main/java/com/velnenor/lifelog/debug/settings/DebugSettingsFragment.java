/*
 * Builds, in code and without a layout resource, a scrolling column of two checkboxes, each of
 * which mirrors a stored debug flag. Each box's initial state is read from DebugUtils when the
 * view is created. Each check change writes the new value straight back, so there is no separate
 * save step.
 */
package com.velnenor.lifelog.debug.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velnenor.lifelog.logger.debug.DebugUtils;

/**
 * This fragment contains settings for all debug related features.
 */
public class DebugSettingsFragment extends Fragment {

    @SuppressLint("HardwareIds")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A ScrollView takes a single child, so the checkboxes go into one vertical LinearLayout,
        // which is then added to it.
        ScrollView mainView = new ScrollView(getActivity());
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        CheckBox showFeedbackDialogCheckBox = new CheckBox(getActivity());
        showFeedbackDialogCheckBox.setText("Always show Feedback dialog");
        boolean showFeedbackDialog = DebugUtils.shouldShowFeedbackDialog(getActivity());
        // The stored state is applied before the listener is attached, so loading it does not
        // cause a write back.
        showFeedbackDialogCheckBox.setChecked(showFeedbackDialog);
        showFeedbackDialogCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        DebugUtils.setShowFeedbackDialog(getActivity(), isChecked);
                    }
                });
        linearLayout.addView(showFeedbackDialogCheckBox);

        CheckBox showUpdateDialogCheckBox = new CheckBox(getActivity());
        showUpdateDialogCheckBox.setText("Always show the update screen if not dismissed");
        showUpdateDialogCheckBox.setChecked(DebugUtils.shouldShowUpdate(getActivity()));
        showUpdateDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getActivity() is called when the box changes, not captured earlier, so the write
                // uses whatever activity the fragment is attached to at that moment.
                DebugUtils.setShowUpdate(getActivity(), isChecked);
            }
        });
        linearLayout.addView(showUpdateDialogCheckBox);

        mainView.addView(linearLayout);
        return mainView;
    }

}
