/*
 * Runs the user-data export as a started foreground service. onStartCommand reads the start and
 * end dates from the intent, moves the service to the foreground with a progress notification and
 * launches ExportUserDataTask. The task runs each exporter in turn on a background thread and
 * updates the progress notification between them. It finishes with either a completion
 * notification or a failure notification that offers a retry. The dates are held in service fields
 * that the task reads, so they are set before execute is called, and analytics events mark the
 * start, success and failure of each run.
 */
package com.velnenor.lifelog.service.export;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class ExportUserDataService extends Service {

    /**
     * Intent extra keys for the export range; both must be present or the service stops without
     * exporting, and the retry intent reuses the same keys.
     */
    public static final String START_DATE_KEY = "start_date";
    public static final String END_DATE_KEY = "end_date";
    /**
     * Intent action that makes a running service stop itself instead of exporting.
     */
    public static final String ACTION_STOP_SERVICE = "stop_service";

    private static final String TAG = ExportUserDataService.class.getName();

    private String mStartDate;
    private String mEndDate;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // NOT_STICKY covers every path that stops the service; only a valid export request
        // switches to redelivery.
        int returnValue = START_NOT_STICKY;
        if (intent == null) {
            stopSelf();
            Log.e(TAG, "Passed intent is null");
        } else if (intent.getAction() != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopSelf();
        } else {
            mStartDate = intent.getStringExtra(START_DATE_KEY);
            mEndDate = intent.getStringExtra(END_DATE_KEY);
            if (mStartDate != null && mEndDate != null) {
                // With START_REDELIVER_INTENT the system restarts a killed service with this same
                // intent, so the export runs again with the same dates.
                returnValue = START_REDELIVER_INTENT;
                // The service goes to the foreground with notification id 10 at 0 percent before
                // the task starts, so the export runs with a visible notification from its first
                // step.
                startForeground(10, NotificationUtils
                        .getExportProgressNotification(getApplicationContext(), 0));
                new ExportUserDataTask().execute();
            } else {
                stopSelf();
                Log.e(TAG, "Start/end date is null");
            }
        }
        return returnValue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through startService with the extras
        // above.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns the outer service instance so the inner task can use its application context and
     * stop it.
     */
    private Service getService() {
        return ExportUserDataService.this;
    }

    private class ExportUserDataTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Result codes of the task; they are compared only in onPostExecute and never shown as
         * progress values.
         */
        private static final int SUCCESSFUL = -1;
        private static final int FAILED = 0;

        /**
         * Progress steps use integer division, 100 / 6 = 16, so the updates read 16, 32, 48, 64
         * and 80 percent; no update follows the sixth file, where the completion notification
         * takes over instead.
         */
        private static final int NUMBER_OF_EXPORT_FILES = 6;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Event event = EventFactory.createEvent(EventCategory.ACCOUNT, EventAction.START, EventLabel.EXPORT);
            Analytics.createBuilder(AnalyticService.ALL)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Exporters run strictly in this order, and only the profile export takes no
                // dates; the first exception skips every exporter after it and jumps to the
                // failure path.
                new ProfileDataExporter(getService()).export();
                onProgressUpdate((100 / NUMBER_OF_EXPORT_FILES) * 1);
                new ActivityDataExporter(getService(), mStartDate, mEndDate).export();
                onProgressUpdate((100 / NUMBER_OF_EXPORT_FILES) * 2);
                new LocationDataExporter(getService(), mStartDate, mEndDate).export();
                onProgressUpdate((100 / NUMBER_OF_EXPORT_FILES) * 3);
                new HeartRateDataExporter(getService(), mStartDate, mEndDate).export();
                onProgressUpdate((100 / NUMBER_OF_EXPORT_FILES) * 4);
                new StressDataExporter(getService(), mStartDate, mEndDate).export();
                onProgressUpdate((100 / NUMBER_OF_EXPORT_FILES) * 5);
                new WeightDataExporter(getService(), mStartDate, mEndDate).export();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
                // The failure event goes to every analytics service, with the exception message
                // and stack-trace text attached as the event detail.
                Event event = EventFactory.createEvent(EventCategory.ACCOUNT, EventAction.FAILED, EventLabel.EXPORT,
                        e.getMessage() + e.getStackTrace().toString());
                Analytics.createBuilder(AnalyticService.ALL)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
                SharedPreferencesHelper.resetExportUri(getService().getApplicationContext());
                return FAILED;
            }
            // Reached only when all six exporters returned without throwing.
            return SUCCESSFUL;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage passed from doInBackground; a fresh progress
            // notification is built for it and shown.
            Notification notification =
                    NotificationUtils
                            .getExportProgressNotification(getService().getApplicationContext(),
                                    values[0]);
            NotificationUtils
                    .showExportNotification(getService().getApplicationContext(), notification);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Notification notification;
            // The boxed result is unboxed to int here, so the comparison is by value.
            if (result == SUCCESSFUL) {
                notification = NotificationUtils
                        .getExportCompleteNotification(getService().getApplicationContext());
                Event event = EventFactory.createEvent(EventCategory.ACCOUNT, EventAction.SUCCESS, EventLabel.EXPORT);
                Analytics.createBuilder(AnalyticService.ALL)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
            } else {
                // The retry intent targets this service with the same dates and no action, so
                // tapping it goes through the normal export branch of onStartCommand.
                Intent intent = new Intent(getService().getApplicationContext(),
                        ExportUserDataService.class);
                intent.putExtra(START_DATE_KEY, mStartDate);
                intent.putExtra(END_DATE_KEY, mEndDate);
                // FLAG_CANCEL_CURRENT replaces any earlier retry PendingIntent with request code
                // 0, so the newest dates are the ones that get used.
                PendingIntent retryPendingIntent =
                        PendingIntent.getService(getService().getApplicationContext(), 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                notification = NotificationUtils
                        .getExportFailedNotification(getService().getApplicationContext(),
                                retryPendingIntent);
            }
            NotificationUtils
                    .showExportNotification(getService().getApplicationContext(), notification);
            // Passing false keeps the final notification visible. The service then stops
            // itself.
            getService().stopForeground(false);
            getService().stopSelf();
        }
    }
}
