/*
 * Shows the profile screen's export dialog on a bare AppCompatActivity before each test and checks
 * what confirming it does. A valid range starts ExportUserDataService with start and end time
 * strings and calls the callback's onStarted once. An end day before the start day starts nothing,
 * shows the input error toast and keeps the dialog open. The dates sent are read back through the
 * weight store to show that the end day is included whole.
 */
package com.velnenor.lifelog.rules.export;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.export.ExportUserDataService;
import com.velnenor.lifelog.service.export.ExportUtils;
import com.velnenor.lifelog.ui.graph.GraphTesting;
import com.velnenor.lifelog.ui.graph.PickerDialogHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The date range the profile screen's export dialog hands to the export service. */
@RunWith(RobolectricTestRunner.class)
public class ExportDateRangeTest {

    private Application mApp;
    /**
     * Records each onStarted call from the export callback, so a test can tell whether, and how
     * often, the export was started.
     */
    private final List<String> mStarted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        GraphTesting.freshUser(mApp);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(
                AppCompatActivity.class);
        // The theme is set before setup so it is in place when the activity is created; the dialog
        // is an AppCompat AlertDialog, which needs an AppCompat theme on its host.
        host.get().setTheme(R.style.AppTheme_NoActionBar);
        host.setup();
        PickerDialogHelper.showExportDataDialog(host.get(), R.string.export_lifelog_data,
                "2000-01-01T00:00:00.000Z", new ExportUtils.ExportDataCallback() {
                    @Override
                    public void onStarted() {
                        mStarted.add("started");
                    }
                });
    }

    /**
     * setUp shows the export dialog last, so it is the latest dialog; each call looks it up again
     * instead of keeping a reference.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theDefaultRangeExportsTheLastThirtyDaysUpToNowOnTheEndDay() {
        long now = System.currentTimeMillis();
        // One weight 29 days back and one at the current moment: both must come back through the
        // range sent, so the range reaches back at least 29 days and covers the end day up to now.
        ContentHandlerFactory.getWeightHandler(mApp).addWeightData(70f,
                now - TimeUnit.DAYS.toMillis(29));
        ContentHandlerFactory.getWeightHandler(mApp).addWeightData(71f, now);

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the service start and
        // onStarted are recorded before the asserts read them.
        ShadowLooper.idleMainLooper();

        Intent export = shadowOf(mApp).getNextStartedService();
        assertEquals(ExportUserDataService.class.getName(),
                export.getComponent().getClassName());
        assertEquals(1, mStarted.size());
        // The exporters read the stores with the range as sent: the end day is exported whole.
        List<WeightData> exported = ContentHandlerFactory.getWeightHandler(mApp).getWeightData(
                TimeUtils.parseTimestring(export.getStringExtra(ExportUserDataService
                        .START_DATE_KEY)),
                TimeUtils.parseTimestring(export.getStringExtra(ExportUserDataService
                        .END_DATE_KEY)));
        assertEquals(2, exported.size());
        // The first entry getWeightData returns is the 71 stored at now, the newest of the two.
        assertEquals(71f, exported.get(0).getWeight(), 0.001f);
    }

    @Test
    public void anEndDayBeforeTheStartDayIsRefusedAndTheDialogStays() {
        // The from field gets today and the to field yesterday, so the end lies before the start.
        long now = System.currentTimeMillis();
        ((EditText) dialog().findViewById(R.id.from_date)).setText(TimeUtils.getDisplayDate(now));
        ((EditText) dialog().findViewById(R.id.to_date)).setText(
                TimeUtils.getDisplayDate(now - TimeUnit.DAYS.toMillis(1)));

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Nothing is started, no onStarted is recorded and the toast carries
        // date_picker_input_error_message. The dialog stays showing so the dates can be corrected
        // in it.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertTrue(mStarted.isEmpty());
        assertEquals(mApp.getString(R.string.date_picker_input_error_message),
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // The same day at both ends is one day's export.
        ((EditText) dialog().findViewById(R.id.to_date)).setText(TimeUtils.getDisplayDate(now));
        // With the end set to today both ends are the same day, and that range is accepted.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent export = shadowOf(mApp).getNextStartedService();
        long from = TimeUtils.parseTimestring(export.getStringExtra(
                ExportUserDataService.START_DATE_KEY));
        long to = TimeUtils.parseTimestring(export.getStringExtra(
                ExportUserDataService.END_DATE_KEY));
        // The start is sent as getStartOfDay of the from day and the end as getEndOfDay of the to
        // day, so a single-day range covers that whole day.
        assertEquals(TimeUtils.getStartOfDay(now), from);
        assertEquals(TimeUtils.getEndOfDay(now), to);
    }
}
