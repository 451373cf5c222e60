/*
 * Debug screen for the logger that inflates a layout of text views and a list and turns three of
 * the views into controls. One text view triggers a logger crash through DebugUtils, and one is
 * only made visible. The third toggles whether sessions are saved to a file, with its label naming
 * the action a tap will take.
 */
package com.velnenor.lifelog.debug.logger;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.debug.DebugUtils;

/**
 * Fragment to do debug for the Logger
 */
@SuppressWarnings("AufitBundle")
public class LoggerDebugFragment extends ListFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.debug_textviews_and_listview, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
       // The click listeners capture the application context, so they do not hold on to the
       // activity.
       final Context context = view.getContext().getApplicationContext();
        final TextView crashLoggerView = (TextView) view.findViewById(R.id.debug_textview0);
        crashLoggerView.setVisibility(View.VISIBLE);
        crashLoggerView.setText("Trigger logger crash");
        crashLoggerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DebugUtils.crashLogger(context);
            }
        });

        final TextView filterTestView = (TextView) view.findViewById(R.id.debug_textview1);
        filterTestView.setVisibility(View.VISIBLE);

        final TextView sessionsToFile = (TextView) view.findViewById(R.id.debug_textview2);
        sessionsToFile.setVisibility(View.VISIBLE);
        // The setting is read once here so the label starts in the right state.
        boolean enabled = DebugUtils.shouldSaveSessionToFile(context);
        sessionsToFile.setText(enabled ? "Stop saving sessions to file"
                : "Save sessions to file");
        sessionsToFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The setting is read again on each tap instead of reusing the value captured
                // above, so repeated taps alternate. For example, with saving off, the first tap
                // enables it and the label becomes "Stop saving sessions to file".
                final boolean enable = !DebugUtils.shouldSaveSessionToFile(context);
                DebugUtils.setSaveSessionToFile(context, enable);
                sessionsToFile.setText(enable ? "Stop saving sessions to file"
                        : "Save sessions to file");
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

}
