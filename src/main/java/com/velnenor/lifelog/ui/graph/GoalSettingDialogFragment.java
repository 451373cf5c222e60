/*
 * Builds a goal-editing dialog with one or two number pickers. On confirm, it stores the new goal,
 * reports an analytics event and notifies a listener. newInstance packs the goal, a unit code and
 * a type string into the fragment arguments. onCreateDialog reads them back and chooses the picker
 * arrays by unit code: 2 for calories, 3 for steps, otherwise hours plus minutes. The positive
 * button rebuilds the goal from the picker positions. The listener lives only in a field, so it
 * must be set again on each instance through setDataChangeListener; onDestroyView clears it.
 */
package com.velnenor.lifelog.ui.graph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.service.DataRetriever;

public class GoalSettingDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back both in onCreateDialog and in the
     * positive button handler.
     */
    public static final String KEY_GOAL = "goal";

    public static final String KEY_UNITS = "units";

    public static final String KEY_TYPE = "type";

    /**
     * Stays null until setDataChangeListener is called and is reset in onDestroyView, so a
     * confirmed change with no listener set is still saved and logged.
     */
    private GoalChangedListener mDataChangedListener = null;

    /**
     * For any unit code other than 2 or 3, goalValue is treated as a total in minutes and split
     * into hours and minutes for display.
     */
    public static GoalSettingDialogFragment newInstance(int goalValue,
                                                                 int goalUnit,
                                                                 String type) {
        Bundle args = new Bundle();
        args.putInt(KEY_GOAL, goalValue);
        args.putInt(KEY_UNITS, goalUnit);
        args.putString(KEY_TYPE, type);
        GoalSettingDialogFragment frag = new GoalSettingDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("InflateParams") //container view resides in AlertDialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Stays null when the fragment has no activity, and that null is what onCreateDialog
        // returns.
        final AlertDialog dialog;
        if (activity != null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.goal_setting_layout, null);
            final TextView unitsText = (TextView) dialogView.findViewById(R.id.unitText);
            final NumberPicker numberPicker1 = (NumberPicker) dialogView.findViewById(R.id.numPick1);
            final NumberPicker numberPicker2 = (NumberPicker) dialogView.findViewById(R.id.numPick2);
            final int units = getArguments().getInt(KEY_UNITS);
            final String[] numberPickerValues1;
            final String[] numberPickerValues2;

            int value1;
            int value2;

            int goalValue = getArguments().getInt(KEY_GOAL);
            // By default the first picker gets the raw goal and the second gets zero; only the
            // time case splits the goal.
            value1 = goalValue;
            value2 = 0;
            switch (units) {
                case 2:
                    // For calorie settings
                    numberPickerValues1 = getResources().getStringArray(R.array.np_calories_values);
                    // An empty second array makes initializeNumPicker leave the second picker
                    // unconfigured.
                    numberPickerValues2 = new String[0];
                    unitsText.setText(R.string.calories_count_txt);
                    break;
                case 3:
                    // For steps settings
                    numberPickerValues1 = getResources().getStringArray(R.array.np_steps_values);
                    numberPickerValues2 = new String[0];
                    unitsText.setText(R.string.steps_count_txt);
                    break;
                default:
                    numberPickerValues1 = getResources().getStringArray(R.array.np_hours_values);
                    numberPickerValues2 = getResources().getStringArray(R.array.np_minutes_values);
                    // Splits minutes into the two pickers, e.g. 150 gives value1 2 and value2 30.
                    value1 = goalValue / 60;
                    value2 = goalValue % 60;
                    // Only the time case makes the minute picker and its spacer visible.
                    numberPicker2.setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.numPickSpace).setVisibility(View.VISIBLE);
                    unitsText.setText(R.string.hours_count_txt);
                    break;
            }
            final int oldGoal = goalValue;
            initializeNumPicker(numberPicker1, numberPickerValues1, value1);
            // Only the first picker gets the font-size check; the minute picker keeps its default
            // size.
            modifyFontSizeIfneeded(numberPicker1, numberPickerValues1);
            initializeNumPicker(numberPicker2, numberPickerValues2, value2);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(getResources().getString(R.string.set_goal_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int newGoal = 0;
                            try {
                                // Unit code 1 combines both pickers as hours * 60 + minutes, e.g.
                                // entries "2" and "30" give 150. Every other code takes the first
                                // picker's entry as the goal. Picker values are positions, so they
                                // index the raw resource arrays.
                                if (1 == units) {
                                    newGoal = Integer.parseInt(
                                            numberPickerValues2[numberPicker2.getValue()]);
                                    newGoal = newGoal +
                                            Integer.parseInt(
                                                    numberPickerValues1[numberPicker1.getValue()])
                                                    * 60;
                                } else {
                                    newGoal = Integer.parseInt(
                                            numberPickerValues1[numberPicker1.getValue()]);
                                }
                            } catch (NumberFormatException exception) {
                                // Keep the value parsed so far
                            }
                            // Saving, logging and notifying happen only when the goal differs from
                            // the one the dialog opened with, so confirming an unchanged value
                            // does nothing.
                            if (newGoal != oldGoal) {
                                DataRetriever dr = new DataRetriever(getActivity()
                                        .getApplicationContext());

                                int postValue = newGoal;
                                String type =
                                        getArguments().getString(KEY_TYPE);
                                dr.putGoal(type, postValue, true);
                                //log goal change
                                Event userEvent = EventFactory.createEvent(
                                        EventCategory.ACTIVITIES,
                                        EventAction.CHANGE,
                                        type,
                                        EventLabel.GOAL.name(),
                                        postValue
                                );

                                // The event built above, carrying the goal type and the new value,
                                // is sent through the Google analytics builder under the client
                                // account type.
                                Analytics.createBuilder(AnalyticService.GOOGLE)
                                        .setAccountType(AccountType.CLIENT)
                                        .addUserEvent(userEvent)
                                        .reportEvents();

                                if (mDataChangedListener != null) {
                                    mDataChangedListener.onGoalChanged(postValue);
                                }
                            }
                        }
                    });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
            builder.setTitle(getResources().getString(R.string.edit_goal_dialog_title));
            builder.setView(dialogView);
            dialog = builder.create();
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Uses the length of the last entry as the widest one and shrinks the text when it has 5 or
     * more characters, e.g. "10000" but not "9999". Requires a non-empty array, and changes only
     * the picker's child at index 1, and only when that child is a TextView.
     */
    private void modifyFontSizeIfneeded(NumberPicker numberPicker, String[] values) {
        int maxCharLen = 4;

        int len = values[values.length - 1].length();
        if (len >= maxCharLen + 1) {
            View v = numberPicker.getChildAt(1);
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen
                        .number_picker_fixed_font_size));
            }
        }
    }

    /**
     * Zero-pads each entry to its own length and compares only the first result with the original.
     * For example, "05" formats to "05", so the original array is kept as is. Every entry must
     * parse as an integer. A null or empty array leaves the picker untouched.
     */
    private void initializeNumPicker(NumberPicker numberPicker, String[] numberPickerValues,
            int value) {
        if (numberPickerValues != null && numberPickerValues.length != 0) {
            String[] newList = new String[numberPickerValues.length];
            for (int i = 0; i < numberPickerValues.length; i++) {
                Integer len = numberPickerValues[i].length();
                String formattedString = "%0" + len.toString() + "d";
                newList[i] = String.format(formattedString,
                        Integer.parseInt(numberPickerValues[i]));
                if (i == 0 && newList[0].equals(numberPickerValues[0])) {
                    // Values are already formatted, use them as they are
                    newList = numberPickerValues;
                    break;
                }
            }
            numberPicker.setDisplayedValues(newList);
            // Positions run from the picker's minimum to length - 1, one per displayed string.
            numberPicker.setMaxValue(newList.length - 1);
            // The start position is looked up in the original array by integer value, not by the
            // displayed text.
            numberPicker.setValue(getPositionForValue(value, numberPickerValues));
        }
    }

    /**
     * Must be called after each creation, because the listener is not kept in the arguments.
     */
    public void setDataChangeListener(GoalChangedListener listener) {
        mDataChangedListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDataChangedListener = null;
    }

    /**
     * Reports the goal-settings screen each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.GOAL_SETTINGS_VIEW)
                .reportEvents();
    }

    /**
     * Linear scan that returns the index of the first entry whose integer equals value. For
     * example, {"0","30","60"} with 30 gives 1. Returns the array length when nothing matches.
     */
    private int getPositionForValue(int value, String[] numberPickerValues) {
        int pos;
        for (pos = 0; pos < numberPickerValues.length; pos++) {
            try {
                int compareValue = Integer.parseInt(numberPickerValues[pos]);
                if (compareValue == value) {
                    break;
                }
            } catch (NumberFormatException e) {
                // Skip entries that are not numbers
            }
        }
        return pos;
    }
}
