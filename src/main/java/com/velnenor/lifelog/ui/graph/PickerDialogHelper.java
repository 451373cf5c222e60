package com.velnenor.lifelog.ui.graph;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.MeasurementUtils;
import com.velnenor.lifelog.service.export.ExportUserDataService;
import com.velnenor.lifelog.service.export.ExportUtils;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.TimeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

/**
 * Help methods to manage to dialogs for DurationPicker.
 */
public class PickerDialogHelper {

    private static final String TAG = PickerDialogHelper.class.getSimpleName();
    private static final int DEFAULT_THEME = R.style.AppCompat_Dialog;
    private static final float CENTIMETRES_IN_AN_INCH = 2.54f;
    private static final int INCHES_IN_A_FOOT = 12;

    /**
     * Show a duration picker.
     *
     * @param context The current context.
     * @param defaultInMinutes The default value in minutes.
     * @param titleId The resource ID for the String to use as title.
     * @param callback The duration result callback.
     */
    public static void showDurationPicker(Context context, int defaultInMinutes, int titleId,
            final DurationResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_THEME);
        View view = View.inflate(context, R.layout.dialog_duration_picker, null);

        final AppCompatSpinner spinnerHours = (AppCompatSpinner) view.findViewById(R.id.spinner_hours);
        final AppCompatSpinner spinnerMinutes = (AppCompatSpinner) view.findViewById(R.id.spinner_minutes);

        //Check if previous goal exist
        if (defaultInMinutes > 0) {
            //hours
            long defaultHours = TimeUnit.MINUTES.toHours(defaultInMinutes);
            ArrayAdapter hourAdapter = (ArrayAdapter) spinnerHours.getAdapter();
            // Spinner items are zero-padded strings, so the lookup uses the same padding. For
            // example, 95 minutes splits into 1 hour and 35 minutes. Each value must be among the
            // adapter's items for the lookup to find a position.
            int hourPosition = hourAdapter.getPosition(TimeUtils.getZeroPaddedInt((int)defaultHours));
            spinnerHours.setSelection(hourPosition, false);

            //minutes
            long defaultMinutes = defaultInMinutes - TimeUnit.HOURS.toMinutes(defaultHours);
            ArrayAdapter minutesAdapter = (ArrayAdapter) spinnerMinutes.getAdapter();
            int minutePosition = minutesAdapter.getPosition(TimeUtils.getZeroPaddedInt((int)defaultMinutes));
            spinnerMinutes.setSelection(minutePosition, false);
         }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == AlertDialog.BUTTON_POSITIVE) {
                    // Padded item text is parsed back to an int, so "07" gives 7. For example, 2
                    // hours and 15 minutes are reported as 135.
                    int h = Integer.parseInt(spinnerHours.getSelectedItem().toString());
                    int m = Integer.parseInt(spinnerMinutes.getSelectedItem().toString());
                    callback.onSuccess((int)TimeUnit.HOURS.toMinutes(h) + m);
                } else {
                    // Only the negative button reaches this branch. Closing the dialog without a
                    // button does not call this listener, so onCancel is not called then.
                    callback.onCancel();
                }
                dialog.dismiss();
            }
        };

        builder.setView(view);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.set_goal_button, clickListener);
        builder.setNegativeButton(R.string.cancel_button, clickListener);
        builder.show();
    }

    /**
     * Show a distance picker.
     *
     * @param context current context.
     * @param unitSystem The unit system to be used when showing the distance picker(imperial or metric).
     * @param defaultDistanceInCm The default height in centimeter.
     * @param titleId The resource ID for the string to use as a title.
     * @param callback The distance result callback.
     */
    public static void showDistancePicker(Context context, final UserProfileContract.UnitSystem unitSystem, float defaultDistanceInCm, int titleId, final DistanceResultCallback callback) {
        final boolean isImperialUnit = unitSystem == UserProfileContract.UnitSystem.IMPERIAL;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_THEME);
        // The weight picker layout is reused here, with its labels set for distance.
        View view = View.inflate(context, R.layout.dialog_weight_picker, null);

        final AppCompatSpinner primarySpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_primary);
        final AppCompatSpinner secondarySpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_secondary);
        TextView primaryLabel = (TextView) view.findViewById(R.id.label_primary);
        TextView secondaryLabel = (TextView) view.findViewById(R.id.label_secondary);

        if (isImperialUnit) {
            primaryLabel.setText(R.string.unit_feet);
            secondaryLabel.setText(R.string.unit_inch);
        } else {
            // Metric uses only the primary spinner. The secondary spinner and its label are made
            // visible only on the imperial path in setupDistanceSpinners.
            primaryLabel.setText(R.string.lifelog_setup_profile_height_unit);
        }
        setupDistanceSpinners(context, defaultDistanceInCm, isImperialUnit, view, primarySpinner, secondarySpinner, secondaryLabel);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == AlertDialog.BUTTON_POSITIVE) {
                    float pickedDistanceInCm;

                    if (isImperialUnit) {
                        // These casts rely on setupDistanceSpinners having filled both spinners
                        // with Integer items.
                        int feet = (Integer) primarySpinner.getSelectedItem();
                        int inches = (Integer) secondarySpinner.getSelectedItem();
                        // Feet and inches are combined before converting: 5 ft 10 in gives (5 × 12
                        // + 10) × 2.54 = 177.8 cm.
                        pickedDistanceInCm = (feet * INCHES_IN_A_FOOT + inches) * CENTIMETRES_IN_AN_INCH;
                    } else {
                        pickedDistanceInCm = (Integer) primarySpinner.getSelectedItem();
                    }
                    callback.onSuccess(pickedDistanceInCm);
                }
                // Only the positive button reports a value; DistanceResultCallback has no cancel
                // method.
                dialog.dismiss();
            }
        };

        builder.setView(view);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.set_goal_button, clickListener);
        builder.setNegativeButton(R.string.cancel_button, clickListener);
        builder.show();
    }

    /**
     * Show weight picker.
     *
     * @param context Current context.
     * @param defaultWeightInKg The default weight in kilograms.
     * @param titleId The resource ID for the string to use as a title.
     * @param callback The weight result callback.
     */
    public static void showWeightPicker(Context context,final UserProfileContract.UnitSystem unitSystem, float defaultWeightInKg, int titleId, final WeightResultCallback callback) {
        final boolean isImperialUnit = unitSystem == UserProfileContract.UnitSystem.IMPERIAL;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_THEME);
        View view = View.inflate(context, R.layout.dialog_weight_picker, null);

        final AppCompatSpinner primarySpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_primary);
        final AppCompatSpinner secondarySpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_secondary);
        TextView primaryLabel = (TextView) view.findViewById(R.id.label_primary);
        TextView secondaryLabel = (TextView) view.findViewById(R.id.label_secondary);

        if (isImperialUnit) {
            primaryLabel.setText(R.string.unit_pound);
        } else {
            primaryLabel.setText(R.string.lifelog_setup_profile_weight_unit);
        }
        setupWeightSpinners(context, defaultWeightInKg, isImperialUnit, view, primarySpinner, secondarySpinner, secondaryLabel);


        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == AlertDialog.BUTTON_POSITIVE) {
                    float pickedWeightInKg;

                    if (isImperialUnit) {
                        int pickedLbs = (Integer) primarySpinner.getSelectedItem();
                        // Imperial weight is picked in whole pounds only, and the secondary
                        // spinner is not read.
                        pickedWeightInKg = ImperialUnitHelpers.convertPoundsToFloatKilograms(pickedLbs);
                    } else {
                        int kg = (Integer) primarySpinner.getSelectedItem();
                        int hg = (Integer) secondarySpinner.getSelectedItem();
                        // One decimal digit of kilograms comes from the secondary spinner: 72 kg
                        // and 5 hg give 72.5.
                        pickedWeightInKg = ((float) kg) + ((float) hg / 10);
                    }
                    callback.onSuccess(pickedWeightInKg);
                }
                dialog.dismiss();
            }
        };

        builder.setView(view);
        builder.setTitle(titleId);
        builder.setPositiveButton(R.string.set_goal_button, clickListener);
        builder.setNegativeButton(R.string.cancel_button, clickListener);
        builder.show();

    }

    /**
     * Show a dialog for choosing the date range of a user data export.
     */
    public static void showExportDataDialog(Context context, int titleId, final String minDate, final ExportUtils.ExportDataCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DEFAULT_THEME);
        View view = View.inflate(context, R.layout.dialog_export_data, null);
        final EditText fromDate = (EditText) view.findViewById(R.id.from_date);
        // The "from" field starts 30 days back: 30 × 86,400,000 ms = 2,592,000,000 ms before now.
        // The "to" field starts at now.
        String displayDate = TimeUtils.getDisplayDate(System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS*30));

        fromDate.setText(displayDate);
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long fromTime =0;
                Calendar cal = Calendar.getInstance();
                DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                try {
                    // If the current text cannot be parsed, the tap only logs and no picker opens.
                    cal.setTime(sdf.parse(fromDate.getText().toString()));
                    fromTime = cal.getTimeInMillis();
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                    return;
                }
                showDatePickerDialog(context, fromTime, minDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are 0-based while LocalDate uses 1 to 12, so a picked
                        // March arrives as 2 and becomes 3.
                        LocalDate localDatePicked = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                        fromDate.setText(TimeUtils.getDisplayDate(localDatePicked.toDateTimeAtCurrentTime().getMillis()));
                    }
                });
            }
        });
        final EditText toDate = (EditText) view.findViewById(R.id.to_date);
        displayDate = TimeUtils.getDisplayDate(System.currentTimeMillis());
        toDate.setText(displayDate);
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long toTime = 0;
                Calendar cal = Calendar.getInstance();
                DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                try {
                    cal.setTime(sdf.parse(toDate.getText().toString()));
                    toTime = cal.getTimeInMillis();
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                    return;
                }
                showDatePickerDialog(context, toTime, minDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        LocalDate localDatePicked = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                        toDate.setText(TimeUtils.getDisplayDate(localDatePicked.toDateTimeAtCurrentTime().getMillis()));
                    }
                });

            }
        });
        builder.setView(view);
        builder.setTitle(titleId);
        // Null listeners: the negative button just closes the dialog, and the positive button's
        // listener is replaced below.
        builder.setPositiveButton(R.string.export_button, null);
        builder.setNegativeButton(R.string.cancel_button, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button's listener is attached only after show(), because getButton() needs
        // the dialog to have been shown first. A listener passed to the builder would close the
        // dialog on every press. This one dismisses only when the range is accepted, so the dialog
        // stays open after a parse failure or the range error toast.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long fromTime = 0;
                long toTime = 0;
                Calendar cal = Calendar.getInstance();
                DateFormat sdf = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                try {
                    // Parsing expects the field text to be in the default locale's LONG date
                    // format. Any other text throws ParseException, which is logged and reported,
                    // and no export starts. A date-only pattern parses to midnight local time; the
                    // end bound is moved to the end of its day, so the chosen end day is exported.
                    cal.setTime(sdf.parse(fromDate.getText().toString()));
                    fromTime = cal.getTimeInMillis();

                    cal.setTime(sdf.parse(toDate.getText().toString()));
                    toTime = TimeUtils.getEndOfDay(cal.getTimeInMillis());
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                    Event event = EventFactory.createEvent(EventCategory.ACCOUNT,
                            EventAction.FAILED, EventLabel.EXPORT, e.getMessage()
                                    + e.getStackTrace().toString());
                    Analytics.createBuilder(AnalyticService.ALL)
                            .setAccountType(
                                    AccountType.CLIENT)
                            .addUserEvent(event).reportEvents();
                    return;
                }
                // Equal dates are accepted as a one-day range. Only a "to" date before the "from"
                // date is rejected. onStarted is called only after the
                // service start has been requested.
                if (((toTime - fromTime) < 0)) {
                    Toast.makeText(context, R.string.date_picker_input_error_message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, ExportUserDataService.class);
                    intent.putExtra("start_date", TimeUtils.parseToServerTime(fromTime));
                    intent.putExtra("end_date", TimeUtils.parseToServerTime(toTime));
                    context.startService(intent);
                    callback.onStarted();
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Show a date picker dialog with the time provided.
     *
     * @param context Context from the activity that shows the dialog
     * @param currentDate The time which should be shown in the datepicker. This is also the millis which will be returned if not modified in the dialog.
     * @param onDateSetListener The listener containing the callback method to retrieve the value
     */
    private static void showDatePickerDialog(Context context, long currentDate, final String minDate,
            DatePickerDialog.OnDateSetListener onDateSetListener) {
        LocalDate localDate = new LocalDate(currentDate);
        int year = localDate.getYear();
        int month = localDate.getMonthOfYear() - 1; //To adjust for 0 based month in Calendar
        int day = localDate.getDayOfMonth();
        final DatePickerDialog dialog = new DatePickerDialog(context, onDateSetListener, year, month, day);
        // Dates after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        try {
            // The 'Z' is quoted as a literal, so minDate is read in the default time zone, not as
            // UTC. If minDate does not match this pattern, the error is logged, no lower bound is
            // set, and the dialog is still shown.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(minDate);
            dialog.getDatePicker().setMinDate(parsed.getTime());
        } catch (ParseException e) {
           Log.e(TAG, e.getMessage());
        }
        dialog.show();
    }

    /**
     * Make the distance spinners work with current configuration for input, depending on the Unit System.
     *
     * @param context current android context.
     * @param defaultDistanceInCm Default distance to set the pickers to.
     * @param isImperialUnit whether the distance unit is Imperial or metric.
     * @param view the current View.
     * @param primarySpinner The spinner where first/only number is to be picked
     * @param secondarySpinner The spinner where the second number is to be picked(if needed)
     * @param secondaryLabel The label for the (potential) second distance number
     */
    private static void setupDistanceSpinners(Context context, float defaultDistanceInCm, boolean isImperialUnit, View view, AppCompatSpinner primarySpinner, AppCompatSpinner secondarySpinner, TextView secondaryLabel) {
        if (isImperialUnit) {
            // first selects the feet item and second selects the inches item. Unlike the weight
            // setup, a zero default is still looked up here.
            Pair<Integer, Integer> defaultDistanceImperial = ImperialUnitHelpers.convertSiLengthToImperialNumbers(defaultDistanceInCm);

            //Set up primary spinner
            primarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getFeetArray(context)));
            @SuppressWarnings("unchecked")
            ArrayAdapter<Integer> feetAdapter = (ArrayAdapter) primarySpinner.getAdapter();
            int feetAdapterPosition = feetAdapter.getPosition(defaultDistanceImperial.first);
            primarySpinner.setSelection(feetAdapterPosition, false);

            //Set up secondary spinner
            secondarySpinner.setVisibility(View.VISIBLE);
            secondaryLabel.setVisibility(View.VISIBLE);

            secondarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getInchesArray(context)));
            @SuppressWarnings("unchecked")
            ArrayAdapter<Integer> inchesAdapter = (ArrayAdapter) secondarySpinner.getAdapter();
            int inchesAdapterPosition = inchesAdapter.getPosition(defaultDistanceImperial.second);
            secondarySpinner.setSelection(inchesAdapterPosition, false);

            // The spacing view is shown only when two spinners are visible.
            view.findViewById(R.id.spacing).setVisibility(View.VISIBLE);
        } else { //To metric
            primarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getCentimeterArray(context)));
            // The value is rounded to the nearest centimetre, so 177.6 becomes 178. It must equal
            // an Integer item for getPosition to find it.
            int cm = Math.round(defaultDistanceInCm);
            @SuppressWarnings("unchecked")
            ArrayAdapter<Integer> cmAdapter = (ArrayAdapter) primarySpinner.getAdapter();
            int cmAdapterPosition = cmAdapter.getPosition(cm);
            primarySpinner.setSelection(cmAdapterPosition, false);
        }
    }

    /**
     * Make the weight spinners work with current configuration for input, depending on the Unit System.
     *
     * @param context current android context.
     * @param defaultWeightInKg Default weight to set the pickers to.
     * @param isImperialUnit whether the weight unit is Imperial or metric.
     * @param view the current View.
     * @param primarySpinner The spinner where first/only number is to be picked
     * @param secondarySpinner The spinner where the second number is to be picked(if needed)
     * @param secondaryLabel The label for the (potential) second weight number
     */
    private static void setupWeightSpinners(Context context, float defaultWeightInKg, boolean isImperialUnit, View view, AppCompatSpinner primarySpinner, AppCompatSpinner secondarySpinner, TextView secondaryLabel) {
        if (isImperialUnit) {
            int weightInLbs = ImperialUnitHelpers.convertFloatKilogramsToPounds(defaultWeightInKg);
            primarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getWeightLbsArray(context)));

            // A non-positive value skips the selection, so the spinner stays on its first item.
            if(weightInLbs > 0) {
                //Set previous value
                @SuppressWarnings("unchecked")
                ArrayAdapter<Integer> lbsAdapter = (ArrayAdapter) primarySpinner.getAdapter();
                int lbsPosition = lbsAdapter.getPosition(weightInLbs);
                primarySpinner.setSelection(lbsPosition, false);
            }

        } else { //To metric
            primarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getWeightKgArray(context)));

            secondarySpinner.setAdapter(new ArrayAdapter<>(context,
                    R.layout.weight_spinner_item,
                    MeasurementUtils.getWeightHgArray(context)));

            secondarySpinner.setVisibility(View.VISIBLE);
            secondaryLabel.setVisibility(View.VISIBLE);

            view.findViewById(R.id.spacing).setVisibility(View.VISIBLE);

            //Set previous value
            if(defaultWeightInKg > 0) {
                // The cast truncates rather than rounds: 72.58 kg becomes 725 hg, which splits
                // into 72 kg and 5 hg.
                int weightInHg = (int)(defaultWeightInKg * 10);
                int defaultKg = weightInHg / 10;

                @SuppressWarnings("unchecked")
                ArrayAdapter<Integer> kgAdapter = (ArrayAdapter) primarySpinner.getAdapter();
                int kgPosition = kgAdapter.getPosition(defaultKg);
                primarySpinner.setSelection(kgPosition, false);

                int defaultHg = weightInHg % 10;
                @SuppressWarnings("unchecked")
                ArrayAdapter<Integer> hgAdapter = (ArrayAdapter) secondarySpinner.getAdapter();
                int hgPosition = hgAdapter.getPosition(defaultHg);
                secondarySpinner.setSelection(hgPosition, false);
            }
        }
    }

    /**
     * Callback for the weight picker
     */
    public interface WeightResultCallback {

        /**
         * Called after a weight has been successfully selected from the weight selector.
         *
         * @param newWeightInKg The weight chosen in kilograms.
         */
        void onSuccess(float newWeightInKg);
    }
    /**
     * Callback for the distance picker
     */
    public interface DistanceResultCallback {

        /**
         * Called after a distance has been successfully selected from the distance selector.
         *
         * @param newDistanceInCm The distance chosen in centimeters.
         */
        void onSuccess(float newDistanceInCm);
    }

    /**
     * Callback for the duration picker.
     */
    public interface DurationResultCallback {
        /**
         * Called after a duration has been successfully selected from the duration selector.
         *
         * @param minutes The selected duration in minutes
         */
        void onSuccess(int minutes);

        /**
         * Called if the selector is cancelled or closed without choosing a duration.
         */
        void onCancel();
    }
}
