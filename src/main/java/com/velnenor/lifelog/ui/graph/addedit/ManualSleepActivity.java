/*
 * Lets the user pick a sleep start and end by dragging two handles on a clock-style
 * TimePickerView, then returns the choice to the caller. The static creators pack the suggested
 * times, minute snap, delete and date flags and a theme into intent extras, and onCreate reads
 * them back before building the screen. Picker callbacks keep the chosen times, the two time
 * labels, the duration text and haptic feedback in step. Confirming, accepting the save dialog or
 * confirming a delete all end in finishWithResult, which turns the chosen millis into DateAndTime
 * extras, reports analytics and finishes with RESULT_OK.
 */
package com.velnenor.lifelog.ui.graph.addedit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.DateAndTime;
import com.velnenor.lifelog.ui.widget.TimeDateView;
import com.velnenor.lifelog.ui.widget.TimePickerView;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * An activity that allows the user to manually set the start and end times of sleep. The times are returned by setting
 * the activity's result code and adding the result extras with the result times.
 *
 * <p>
 * The activity should always be started by constructing an intent using one of the static creator methods. One of these
 * contains a boolean extra field for showing a delete button which can be used to delete the current sleep period in the
 * UI.
 * </p>
 */
public class ManualSleepActivity extends AppCompatActivity implements TimePickerView.OnStateChangedListener {

    /**
     * Result key for the chosen start as a DateAndTime. It is set on both edit and delete results.
     */
    public static final String RESULT_EXTRA_FROM_TIME = "selected_from_time";

    public static final String RESULT_EXTRA_TO_TIME = "selected_to_time";

    /**
     * Result key holding true only when a delete was confirmed. It is absent on a normal save.
     */
    public static final String RESULT_EXTRA_DELETED = "deleted";

    /**
     * Intent extras.
     */
    private static final String EXTRA_SUGGESTED_FROM_TIME = "suggested_from_time";

    private static final String EXTRA_SUGGESTED_TO_TIME = "suggested_to_time";

    /**
     * Step, in minutes, passed to the picker's setMinuteSnap. The creators use 5 for editing and
     * 30 for picking.
     */
    private static final String EXTRA_MINUTE_SNAP = "minute_snap";

    private static final String EXTRA_SHOW_DELETE = "show_delete";

    private static final String EXTRA_SHOW_DATE = "show_date";

    /**
     * Style resource applied in onCreate before the layout is inflated.
     */
    private static final String EXTRA_THEME_RES_ID = "theme_res_id";

    /**
     * Velocity thresholds used for choosing the vibration duration.
     */
    private static final float PRECISION_FINE = 50f;

    /**
     * With PRECISION_FINE and PRECISION_COARSE, sorts handle velocity into tiers. At or below 50
     * gives the slow buzz, at or below 100 the medium one, below 250 the fast one, and 250 or more
     * none.
     */
    private static final float PRECISION_MEDIUM = 100f;

    private static final float PRECISION_COARSE = 250f;

    /**
     * Vibration parameters.
     */
    private static final long VIBRATION_SLOW = 15L;

    /**
     * Vibration lengths are milliseconds passed to Vibrator.vibrate. Slower drags get longer
     * pulses.
     */
    private static final long VIBRATION_MEDIUM = 12L;

    private static final long VIBRATION_FAST = 10L;

    /**
     * Minimum gap in ms since the last pulse. It gates only the medium and fast tiers; the fine
     * tier always vibrates.
     */
    private static final long VIBRATION_THROTTLE_THRESHOLD = 50L;

    private static final int SNAP_FIVE_MINUTES = 5;

    private static final int SNAP_THIRTY_MINUTES = 30;

    /**
     * Views.
     */
    private TimePickerView mTimePickerView;

    private TimeDateView mTimeDateViewStart;

    private TimeDateView mTimeDateViewEnd;

    private TextView mDescription;

    private TextView mTextDuration;

    private Button mDeleteButton;

    /**
     * Other member variables.
     */
    private long mInitialStartTime, mInitialEndTime;

    /**
     * -1 marks "no move reported yet". onHandleMoved skips vibration until both values are
     * positive, so the first callback is silent.
     */
    private long mChosenStart = -1, mChosenEnd = -1;

    private int mColorPrimary, mColorSecondary, mColorHintText;

    private Vibrator mVibrator;

    /**
     * Wall-clock time of the last pulse. It starts at 0, so the first eligible pulse is never
     * throttled.
     */
    private long mLastVibrationTime;

    private float mHintTextSize;

    /**
     * Set only when a handle is released. It decides whether the up button asks about saving or
     * just closes.
     */
    private boolean mUserEdited;

    private int mMinuteSnap;

    /**
     * Read from extras in onCreate. mShowDate switches the label titles and the date part of each
     * time label; mShowDelete controls the delete button.
     */
    private boolean mShowDelete, mShowDate;

    /**
     * Creates an intent for editing an existing sleep period. This version includes a delete button in the UI as well
     * as suggested times to display in the clock view.
     *
     * @param context the context to use
     * @param from    the start of the period to edit
     * @param to      the end of the period to edit
     * @return the intent to start the activity with
     */
    public static Intent createIntentForEditingWithDelete(Context context, DateAndTime from, DateAndTime to) {
        // Editing preset: 5-minute snap, delete button, dates shown, sleep picker theme.
        return createIntent(context, from, to, SNAP_FIVE_MINUTES,
                true, true, R.style.SleepTheme_Picker);
    }

    /**
     * Same as {@link #createIntentForEditingWithDelete(Context, DateAndTime, DateAndTime)}, but without the delete
     * button.
     */
    public static Intent createIntentForEditingWithoutDelete(Context context, DateAndTime from, DateAndTime to) {
        return createIntent(context, from, to, SNAP_FIVE_MINUTES,
                false, true, R.style.SleepTheme_Picker);
    }

    public static Intent createIntentForPicking(Context context, DateAndTime from, DateAndTime to) {
        // Picking preset: 30-minute snap, no delete button, no dates, plain AppCompat theme.
        return createIntent(context, from, to, SNAP_THIRTY_MINUTES,
                false, false, R.style.AppCompat);
    }

    /**
     * Shared builder for the three creators, so every launch carries all six extras that onCreate
     * reads.
     */
    private static Intent createIntent(Context context, DateAndTime from, DateAndTime to, int minuteSnap, boolean delete,
                                       boolean date, int themeResId) {
        Intent manualSleepIntent = new Intent(context, ManualSleepActivity.class);
        manualSleepIntent.putExtra(EXTRA_SUGGESTED_FROM_TIME, from);
        manualSleepIntent.putExtra(EXTRA_SUGGESTED_TO_TIME, to);
        manualSleepIntent.putExtra(EXTRA_MINUTE_SNAP, minuteSnap);
        manualSleepIntent.putExtra(EXTRA_SHOW_DELETE, delete);
        manualSleepIntent.putExtra(EXTRA_SHOW_DATE, date);
        manualSleepIntent.putExtra(EXTRA_THEME_RES_ID, themeResId);
        return manualSleepIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        DateAndTime from = (DateAndTime) intent.getSerializableExtra(EXTRA_SUGGESTED_FROM_TIME);
        DateAndTime to = (DateAndTime) intent.getSerializableExtra(EXTRA_SUGGESTED_TO_TIME);
        // Defaults used if an extra is missing: 5-minute snap, delete shown, date shown.
        mMinuteSnap = intent.getIntExtra(EXTRA_MINUTE_SNAP, SNAP_FIVE_MINUTES);
        mShowDelete = intent.getBooleanExtra(EXTRA_SHOW_DELETE, true);
        mShowDate = intent.getBooleanExtra(EXTRA_SHOW_DATE, true);
        // The initial millis are kept so finishWithResult can log how far each end moved.
        mInitialStartTime = from.toMillis();
        mInitialEndTime = to.toMillis();
        // The theme is passed in as an intent extra
        setTheme(intent.getIntExtra(EXTRA_THEME_RES_ID, R.style.AppCompat));

        // Inflation must come after setTheme so the layout and the colorPrimaryDark lookup resolve
        // against the passed theme.
        setContentView(R.layout.activity_manual_sleep);

        /**
         * Setup the toolbar with the title and the correct drawable for the up button.
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.manual_sleep_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close);
        }

        /**
         * Prepare member variables and useful objects.
         */
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Order matters: views must be found and colors loaded before prepareViews configures the
        // picker with them.
        findViews();
        prepareResources();
        prepareViews(from, to);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The picker's own cleanup runs here, and any ongoing vibration is stopped.
        if (mTimePickerView != null) {
            mTimePickerView.onDestroy();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.confirm_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.activity_edit_confirm:
                // The confirm item always saves, whether or not a handle was moved.
                finishWithResult(false);
                break;
            case android.R.id.home:
                // The cancel result is set first. Finishing without saving, directly or via "No",
                // reports RESULT_CANCELED, while "Yes" replaces it with RESULT_OK in
                // finishWithResult.
                setResult(RESULT_CANCELED);
                if (!mUserEdited) {
                    finish();
                } else {
                    showSavedChangesDialog();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onHandleMoved(long startValueSeconds, long endValueSeconds, float velocity) {
        // Both stored values start at -1, so feedback begins only from the second move.
        if (mChosenStart > 0 && mChosenEnd > 0) {
            sendVibrationFeedback(velocity);
        }
        mChosenStart = startValueSeconds;
        mChosenEnd = endValueSeconds;
        mTimeDateViewStart.setTimeStamp(startValueSeconds, mShowDate);
        mTimeDateViewEnd.setTimeStamp(endValueSeconds, mShowDate);
        // The difference is treated as milliseconds. For example, 27,000,000 ms gives 7 hours, and
        // 27,000,000 − 25,200,000 = 1,800,000 ms gives 30 minutes, shown with zero-padded minutes.
        int hours = (int) TimeUnit.MILLISECONDS.toHours(endValueSeconds - startValueSeconds);
        int minutes = (int) TimeUnit.MILLISECONDS
                .toMinutes((endValueSeconds - startValueSeconds) - TimeUnit.HOURS.toMillis(hours));
        mTextDuration.setText(getString(R.string.duration_time_hours_min, String.valueOf(hours),
                TimeUtils.getZeroPaddedInt(minutes)));
    }

    @Override
    public void onHandlePressed(TimePickerView.Handle selectedHandle) {
        // Animates the label for the grabbed handle; onHandleReleased reverses it.
        getTimeViewFromHandle(selectedHandle).animation(true);
    }

    @Override
    public void onHandleReleased(TimePickerView.Handle selectedHandle) {
        getTimeViewFromHandle(selectedHandle).animation(false);
        // Only a completed drag marks the screen as edited. Presses alone do not.
        mUserEdited = true;
    }

    /**
     * Fetches the current theme's dark primary color and returns the RGB value.
     *
     * @return the RGB color value
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{
                R.attr.colorPrimaryDark
        });
        // Falls back to 0 if the attribute does not resolve. The TypedArray is recycled straight
        // after the read.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    private TimeDateView getTimeViewFromHandle(TimePickerView.Handle selectedHandle) {
        // START maps to the start label; any other handle, including null, maps to the end label.
        return TimePickerView.Handle.START.equals(selectedHandle) ? mTimeDateViewStart : mTimeDateViewEnd;
    }

    private void findViews() {
        mTimePickerView = (TimePickerView) findViewById(R.id.picker_view);
        mTimeDateViewStart = (TimeDateView) findViewById(R.id.date_time_start);
        mTimeDateViewEnd = (TimeDateView) findViewById(R.id.date_time_end);
        mDescription = (TextView) findViewById(R.id.description);
        mTextDuration = (TextView) findViewById(R.id.duration);
        mDeleteButton = (Button) findViewById(R.id.manual_sleep_delete_button);
    }

    private void prepareResources() {
        mColorPrimary = fetchPrimaryColor();
        mColorSecondary = ContextCompat.getColor(this, R.color.time_picker_background);
        mColorHintText = ContextCompat.getColor(this, R.color.time_picker_hint_text);
        mHintTextSize = getResources().getDimension(R.dimen.time_picker_hint_text_size);
    }

    private void prepareViews(DateAndTime from, DateAndTime to) {
        // With dates shown, the before-and-after-sleep titles are used and the description is
        // hidden. Otherwise the routine titles are used and the description keeps its layout
        // visibility.
        if (mShowDate) {
            mTimeDateViewStart.setTitle(getString(R.string.sleep_picker_went_to_bed));
            mTimeDateViewEnd.setTitle(getString(R.string.sleep_picker_woke_up));
            mDescription.setVisibility(View.GONE);
        } else {
            mTimeDateViewStart.setTitle(getString(R.string.sleep_routine_start));
            mTimeDateViewEnd.setTitle(getString(R.string.sleep_routine_end));
        }
        /**
         * Set up the time picker view with all relevant parameters.
         */
        mTimePickerView.setListener(this);
        mTimePickerView.setStartValues(from.toMillis(), to.toMillis());
        mTimePickerView.setMinuteSnap(mMinuteSnap);
        mTimePickerView.setHintText(getString(R.string.sleep_picker_hint_text));
        mTimePickerView.setHintTextColor(mColorHintText);
        mTimePickerView.setHintTextSize(mHintTextSize);
        mTimePickerView.setColors(mColorPrimary, mColorSecondary);

        // When mShowDelete is false, the button keeps whatever visibility the layout gives it.
        if (mShowDelete) {
            mDeleteButton.setVisibility(View.VISIBLE);
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteConfirmationDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion still returns the chosen times along with the deleted flag.
                            finishWithResult(true);
                        }
                    });
                }
            });
        }
    }

    private void finishWithResult(boolean delete) {
        // A Calendar shared through CalendarCache under this class key. It is cleared before
        // reuse.
        Calendar calendar = CalendarCache.getCalendar(ManualSleepActivity.class);
        calendar.clear();
        calendar.setTimeInMillis(mChosenStart);
        // Only year, month (Calendar's zero-based value), day, hour and minute are copied, so
        // seconds and milliseconds are dropped from the result.
        DateAndTime fromDateAndTime = new DateAndTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
        calendar.setTimeInMillis(mChosenEnd);
        DateAndTime toDateAndTime = new DateAndTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
        Intent result = new Intent();
        result.putExtra(RESULT_EXTRA_FROM_TIME, fromDateAndTime);
        result.putExtra(RESULT_EXTRA_TO_TIME, toDateAndTime);
        if (delete) {
            result.putExtra(RESULT_EXTRA_DELETED, true);
            logDeleteEvent();
        } else {
            // Each end is logged only if it moved. The delta is in whole minutes, truncated toward
            // zero, so a start moved 15 minutes earlier logs "-15".
            if (mInitialStartTime != mChosenStart) {
                long startDelta = (mChosenStart - mInitialStartTime) / TimeUnit.MINUTES.toMillis(1);
                logEditEvent(EventLabel.EDIT_MANUAL_SLEEP_START, String.valueOf(startDelta));
            }
            if (mInitialEndTime != mChosenEnd) {
                long endDelta = (mChosenEnd - mInitialEndTime) / TimeUnit.MINUTES.toMillis(1);
                logEditEvent(EventLabel.EDIT_MANUAL_SLEEP_END, String.valueOf(endDelta));
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void logDeleteEvent() {
        // Reports a sleep delete event to every analytics service under the client account type.
        Event event = EventFactory.createEvent(EventCategory.SLEEP, EventAction.DELETE, "");
        Analytics.createBuilder(AnalyticService.ALL).setAccountType(AccountType.CLIENT).addUserEvent(event)
                .reportEvents();
    }

    /**
     * The field argument carries the minute delta as text under the given start or end label.
     */
    private void logEditEvent(EventLabel eventLabel, String field) {
        Event event = EventFactory.createEvent(EventCategory.SLEEP, EventAction.EDIT, eventLabel, field);
        Analytics.createBuilder(AnalyticService.ALL).setAccountType(AccountType.CLIENT).addUserEvent(event)
                .reportEvents();
    }

    private void sendVibrationFeedback(float velocity) {
        // True when more than 50 ms have passed since the last pulse. A drag at velocity 80 only
        // 30 ms after a pulse therefore produces no vibration.
        boolean isNotThrottled = System.currentTimeMillis() - mLastVibrationTime > VIBRATION_THROTTLE_THRESHOLD;
        long vibrationTime = 0;

        if (velocity <= PRECISION_FINE) {
            vibrationTime = VIBRATION_SLOW;
        } else if (velocity <= PRECISION_MEDIUM && isNotThrottled) {
            vibrationTime = VIBRATION_MEDIUM;
        } else if (velocity < PRECISION_COARSE && isNotThrottled) {
            vibrationTime = VIBRATION_FAST;
        }

        // The time is recorded only when a pulse actually fires, so skipped moves do not extend
        // the throttle.
        if (vibrationTime > 0) {
            mVibrator.vibrate(vibrationTime);
            mLastVibrationTime = System.currentTimeMillis();
        }
    }

    private void showSavedChangesDialog() {
        // Shown only from the up button after a drag. "Yes" saves through finishWithResult, and
        // "No" finishes with the cancel result already set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompat_Dialog);
        builder.setMessage(R.string.dialog_save_changes);
        builder.setPositiveButton(R.string.dialog_action_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finishWithResult(false);
            }
        });
        builder.setNegativeButton(R.string.dialog_action_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * The caller passes the action for the positive button. Cancel only dismisses the dialog,
     * leaving the screen open.
     */
    private void showDeleteConfirmationDialog(DialogInterface.OnClickListener positiveListener) {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.delete_activity_title)
                .setMessage(R.string.delete_activity_details)
                .setPositiveButton(R.string.bookmark_delete_button, positiveListener)
                .setNegativeButton(R.string.cancel_button, null)
                .create().show();
    }

}
