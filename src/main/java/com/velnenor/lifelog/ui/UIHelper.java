/*
 * Static helpers with no shared state. One combines the oldest data times of two providers, one
 * locks phones to portrait, and one shows a picker dialog whose OK result goes to a ValueChanged
 * callback.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.SyncDataHandler;

/**
 * Small helpers shared by the screens.
 */
public final class UIHelper {

    /**
     * Told the value the user picked.
     */
    public interface ValueChanged {
        void onValueChanged(String value);
    }

    private UIHelper() {
    }

    /**
     * Returns the time of the oldest stored activity or body metric data, or null when none is
     * stored. Queries the providers, so not on the main thread.
     */
    public static Long getOldestDataTime(SyncDataHandler syncDataHandler,
                                         BodyMetricHandler bodyMetricHandler) {
        // Both handlers report Long.MAX_VALUE when they hold no data.
        long oldest = Math.min(syncDataHandler.getOldestActivityDataTime(),
                bodyMetricHandler.getOldestBodyMetricDataTime());
        // Example: activity data from 1000 and no body metrics gives min(1000, Long.MAX_VALUE) =
        // 1000. With neither stored, the minimum is Long.MAX_VALUE and null is returned.
        return oldest == Long.MAX_VALUE ? null : oldest;
    }

    /**
     * Phones keep portrait; large screens may turn.
     */
    public static void setDefaultOrientation(Activity activity) {
        // The mask keeps only the size bits of screenLayout, whose values rank small, normal,
        // large and xlarge in increasing order.
        int size = activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Small, normal and undefined sizes fall below large and are locked to portrait. Large and
        // xlarge screens keep whatever orientation the activity already had.
        if (size < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Shows a dialog with a picker over the labels; OK reports the value at the picked index.
     *
     * @param activity       the activity to show the dialog in
     * @param anchor         the view or preference the value belongs to; a TextView gets the
     *                       picked label as its text
     * @param maxIndex       the last index that can be picked
     * @param initialIndex   the index picked at the start
     * @param titleResId     the dialog's title
     * @param labels         what the picker shows
     * @param values         the value of each label, in the same order
     * @param cancelListener told when the dialog is cancelled, or null
     * @param callback       told the picked value
     */
    public static void displayValuePicker(Activity activity, final Object anchor, int maxIndex,
                                          int initialIndex, int titleResId, final String[] labels,
                                          final String[] values,
                                          DialogInterface.OnCancelListener cancelListener,
                                          final ValueChanged callback) {
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        // labels and values need at least maxIndex + 1 entries, because the picker shows one label
        // per value from 0 to maxIndex and OK indexes both arrays with it.
        picker.setMaxValue(maxIndex);
        picker.setDisplayedValues(labels);
        picker.setValue(initialIndex);
        // Stops the wheel from scrolling past the last label back to the first.
        picker.setWrapSelectorWheel(false);
        // Keeps the picker's text field from taking focus, so no keyboard opens and the user can
        // only scroll.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(picker)
                .setOnCancelListener(cancelListener)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The current wheel index, between 0 and maxIndex; the label and the value
                        // at that index are used together.
                        int index = picker.getValue();
                        if (anchor instanceof TextView) {
                            ((TextView) anchor).setText(labels[index]);
                        }
                        // Runs after any TextView anchor has been updated, so the callback sees
                        // the new text.
                        callback.onValueChanged(values[index]);
                    }
                })
                .show();
    }
}
