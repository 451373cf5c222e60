/*
 * Drives a login through the NPAM account service and hands the result back to the caller. On each
 * resume, while no service is connected, a background task on a single-thread executor binds
 * NpAccountAPI and waits for it. Once bound, NpamHandler checks for an update, which either leads
 * to an update dialog or starts the NPAM authentication screen. The cookie that screen returns is
 * traded for a ticket, and LoginHandler logs in with that ticket. A successful login finishes with
 * RESULT_OK. A "no_such_user" reply opens LegalActivity with the ticket's subject data. Other
 * failures go through handleError. mIsServiceConnected and mIsBinding are shared by the service
 * callbacks, the bind task and the release path.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.draratro.snei.np.android.account.NpAccountAPI;
import com.draratro.snei.np.android.account.exception.AccountManagerException;
import com.draratro.snei.np.android.account.intent.NpAccountIntentCreator;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.logger.build.SignatureInfo;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.NpamHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.TrackingUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NpamHandler and LoginHandler report back through the three listener interfaces; the login
 * listener is registered in onCreate and removed in onDestroy.
 */
public class NpamProxyActivity extends Activity implements NpamHandler.CheckForUpdateListener,
        NpamHandler.TicketListener, LoginHandler.LoginListener {

    /**
     * Value to set as app ID for NPAM.
     */
    private static final String SERVICE_ID = "IS9105-NPIA09021_00";

    /**
     * Timeout value to wait for NPAM service binding.
     */
    private static final int BIND_NPAMSERVICE_TIMEOUT = 3000;

    /**
     * Request code for the NPAM authentication intent
     */
    private static final int AUTHENTICATION_REQUEST_CODE = 101;

    /**
     * Server error message returned when the user does not exist yet
     */
    private static final String NO_SUCH_USER = "no_such_user";

    /**
     * Our NPAM proxy asynchronous task executor
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Id for the notification used when NPAM requires an update
     */
    private static final int NPAM_NOTIFICATION_ID = 666;

    /**
     * Gates the Log.d calls and some Log.e calls; the Log.e calls in onTicketReceived,
     * launchAuthentication and the bind task's catch block run regardless.
     */
    private boolean DEBUG = false;

    private String LOGTAG = NpamProxyActivity.class.getName();

    /**
     * Set from the last OK ticket before the login call, so onLoginComplete can fill the
     * LegalActivity extras when the server answers no_such_user.
     */
    private NpamHandler.TicketHolder mTicketHolder;

    /**
     * Set true by mNPAMServiceConnection on connect and false on disconnect or in
     * releaseNPAMService; onResume binds only while it is false, and onActivityResult asks for a
     * ticket only while it is true.
     */
    private boolean mIsServiceConnected;

    /**
     * Set when a bind task starts binding, so any later task returns ONGOING; it is cleared only
     * in onServiceDisconnected.
     */
    private boolean mIsBinding;

    /**
     * Built once by showUpdateDialog and reused, so repeated UPDATE_REQUIRED results show the same
     * dialog instance.
     */
    private AlertDialog mUpdateDialog;

    /**
     * When true, a successful login stores NPAM2 as the authenticator and opens TimelineActivity
     * before finishing.
     */
    private boolean mShouldLaunchUi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignatureInfo.compareNpamSignatureAndNotify(this);
        setContentView(R.layout.login_proxy);
        // Registered before any login can start, so LoginHandler results reach onLoginComplete
        // until onDestroy removes the listener.
        LoginHandler.addLoginListener(this);
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Defaults to false when the extra is missing, so the caller only receives a result
            // and no UI is launched.
            mShouldLaunchUi = startIntent.getBooleanExtra("start_ui_extra", false);
        }
        if (DEBUG) {
            Log.d(LOGTAG, "Starting proxy activity, launch ui = " + mShouldLaunchUi);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the authentication or legal screen resumes this activity again; the flag
        // check stops a second bind while the service is still connected.
        if (!mIsServiceConnected) {
            // Bind to NPAM
            new BindToNPAMServiceTask().executeOnExecutor(sExecutor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtils.initAndTrackPageView(getApplicationContext(),
                NpamProxyActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing only when finishing keeps the service bound while the activity is merely
        // paused behind the authentication screen; onDestroy covers the other paths.
        if (isFinishing()) {
            releaseNPAMService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseNPAMService repeats this check itself, so a release already done in onPause makes
        // this call do nothing.
        if (mIsServiceConnected) {
            releaseNPAMService();
        }
        LoginHandler.removeLoginListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the authentication request uses code 101; the legal screen is started with code 0
        // and falls to the else branch.
        if (requestCode == AUTHENTICATION_REQUEST_CODE) {
            // A cancelled screen, missing data or a dropped service connection finishes without
            // calling setResult, so the caller sees the default result.
            if (mIsServiceConnected && resultCode == Activity.RESULT_OK
                    && data != null) {
                // Authentication done, extract cookie and get a ticket
                String cookie = data.getStringExtra("Eli");
                if (cookie != null) {
                    // The ticket comes back asynchronously through onTicketReceived.
                    NpamHandler.getTicket(cookie, this);
                } else {
                    if (DEBUG) {
                        Log.d(LOGTAG, "Authentication activity returned without a cookie");
                    }
                    // The analytics text carries both codes; a successful screen without the extra
                    // gives "requestCode : 101 resultCode : -1", since RESULT_OK is -1.
                    handleError(R.string.lifelog_setup_general_error_title,
                            R.string.lifelog_setup_general_error_message, "requestCode : " + String.valueOf(requestCode) + " resultCode : " + String.valueOf(resultCode));

                }
            } else {
                finish();
            }
        } else {
            // Result from legal activity
            if (resultCode == Activity.RESULT_OK) {
                // Passes the legal screen's success on to this activity's caller.
                setResult(RESULT_OK);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onTicketReceived(NpamHandler.TicketResult result, NpamHandler.TicketHolder holder) {
        switch (result) {
            case OK:
                // An OK result with a null holder or null ticket data changes nothing: no login
                // starts, no error is shown, and the activity stays open.
                if (holder != null && holder.ticketData != null) {
                    mTicketHolder = holder;
                    LoginHandler.loginExistingUser("sen", holder.ticketData,
                            getApplicationContext());
                }
                break;
            case RETRY:
                if (DEBUG) {
                    Log.d(LOGTAG, "onTicketReceived failed with retry");
                }
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
            // Both failure kinds show the same dialog with the enum name as analytics text, but
            // only the fatal case logs unconditionally and sends a Logger analytics entry.
            case FAILED_FATALLY:
                Log.e(LOGTAG, "onTicketReceived failed fatally");
                Logger.toAnalytics("onTicketReceived failed fatally");
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        if (success) {
            if (mShouldLaunchUi) {
                // The authenticator is stored only on the branch that launches the timeline.
                SharedPreferencesHelper.setAuthenticator(getApplicationContext(), Authenticator.NPAM2);
                Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
                startActivity(intent);
            }
            // The caller gets RESULT_OK whether or not the timeline was launched.
            setResult(RESULT_OK);
            finish();
            // Login successful.
        } else if (error != null) {
            // Login failed.
            // Check if the error result was "no_such_user" and the ticket is not null
            if (error.getMessage() != null
                    && error.getMessage().equalsIgnoreCase(NpamProxyActivity.NO_SUCH_USER)
                    && mTicketHolder != null) {
                // Handle the removal, retrieve the other variables from mTicketHolder
                String username = mTicketHolder.ticket.getSubject().getOnlineId();
                // The date-of-birth parts are read separately from the ticket subject and passed
                // as three int extras, alongside the raw ticket data and the online ID.
                int year = mTicketHolder.ticket.getSubject().getDob().getYear();
                int month = mTicketHolder.ticket.getSubject().getDob().getMonth();
                int day = mTicketHolder.ticket.getSubject().getDob().getDay();
                Intent intent = new Intent(getApplicationContext(), LegalActivity.class);
                intent.putExtra("provider_extra", "sen");
                intent.putExtra("ticket_extra", mTicketHolder.ticketData);
                intent.putExtra("username_extra", username);
                intent.putExtra("dob_year_extra", year);
                intent.putExtra("dob_month_extra", month);
                intent.putExtra("dob_day_extra", day);
                // Request code 0 sends the legal screen's result to the non-authentication branch
                // of onActivityResult.
                startActivityForResult(intent, 0);
            } else {
                if (DEBUG) {
                    Log.d(LOGTAG, "Login failed: " + error.getMessage());
                }
                // Error occurred, log out to be sure
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, error.getMessage());
                // The logout here passes false; the dialog's OK button later logs out again with
                // true.
                LoginHandler.logout(getApplicationContext(), false);
            }
        } else {
            // With neither success nor an error, nothing is shown and the activity stays open;
            // only the release below runs.
            if (DEBUG) {
                Log.d(LOGTAG, "onLoginComplete, yAuth and error are both null");
            }
        }
        // Runs after every login outcome, including the legal-screen path. Failures are logged and
        // reported to analytics rather than shown to the user.
        try {
            NpAccountAPI.INSTANCE.release(getApplicationContext());
        } catch (final AccountManagerException e) {
            Logger.e(e.getMessage());
            Event exceptionEvent = EventFactory.createExceptionEvent(e);
            GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT).pushEvent(exceptionEvent);
        }
    }

    private void launchAuthentication() {
        try {
            // The result arrives in onActivityResult under AUTHENTICATION_REQUEST_CODE, where the
            // cookie extra is read.
            Intent authIntent = NpAccountIntentCreator.createIntentForAuthenticate(
                    getApplicationContext(), "urn:service-entity:np", SERVICE_ID, null,
                    true);
            startActivityForResult(authIntent, AUTHENTICATION_REQUEST_CODE);
        } catch (AccountManagerException e) {
            Log.e(LOGTAG, "NPAM authentication failed", e);
            Event exceptionEvent = EventFactory.createExceptionEvent(e);
            GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT).pushEvent(exceptionEvent);
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.login_failed_unknown_reason, "AccountManagerException during NPAM authentication");
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "Authentication activity not found", e);
            Event exceptionEvent = EventFactory.createExceptionEvent(e);
            GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT).pushEvent(exceptionEvent);
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.lifelog_setup_general_error_message, "ActivityNotFoundException during NPAM authentication");
        }
    }

    private void showUpdateDialog() {
        if (mUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.update_dialog_title_txt);
            builder.setMessage(R.string.update_dialog_message_txt);
            builder.setPositiveButton(R.string.update_dialog_button_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Opens the store intent and leaves this activity and its dialog state as they
                    // are.
                    startActivity(NpAccountIntentCreator.createIntentForGooglePlay());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // Cancel and back-dismissal take the same path: post the ongoing update
                    // notification, then finish.
                    showNpamUpdateNotification();
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    showNpamUpdateNotification();
                    finish();
                }
            });
            mUpdateDialog = builder.create();
        }
        mUpdateDialog.show();
    }

    private void showNpamUpdateNotification() {
        Notification.Builder builder = new Notification.Builder(this);
        // The notification's tap action reuses the same store intent as the dialog's update
        // button.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                NpAccountIntentCreator.createIntentForGooglePlay(), 0);

        Resources res = getResources();

        // Marked ongoing so it can't be swiped away; it stays until a later update check reports
        // UP_TO_DATE and removeNpamUpdateNotification cancels it.
        builder.setContentTitle(res.getString(R.string.update_notification_title_txt))
               .setContentText(res.getString(R.string.update_notification_message_txt))
               .setSmallIcon(R.drawable.ic_stat_sen)
               .setOngoing(true)
               .setContentIntent(pendingIntent)
               .setShowWhen(false);

        // setVisibility exists only from API 21, so older devices skip the lock-screen visibility
        // setting.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // The expanded view shows the full message text, which the collapsed single line may cut
        // off.
        builder.setStyle(new Notification.BigTextStyle()
                .bigText(res.getString(R.string.update_notification_message_txt)));

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Activity.NOTIFICATION_SERVICE);
        // The fixed ID makes repeated posts replace one notification, and lets
        // removeNpamUpdateNotification cancel it without keeping a reference.
        notificationManager.notify(NPAM_NOTIFICATION_ID, builder.build());
    }

    private void removeNpamUpdateNotification() {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an ID that is not showing is a no-op, so this runs on every UP_TO_DATE
        // result.
        notificationManager.cancel(NPAM_NOTIFICATION_ID);
    }

    private void releaseNPAMService() {
        if (mIsServiceConnected) {
            try {
                NpAccountAPI.INSTANCE.release(getApplicationContext());
                NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
            } catch (final AccountManagerException e) {
                if (DEBUG) {
                    Log.d(LOGTAG, "Could not release NP instance: ", e);
                }
            }
            // The flag is cleared even when release throws, so later calls from onPause or
            // onDestroy don't try again.
            mIsServiceConnected = false;
        }
    }

    @Override
    public void onCheckForUpdateComplete(NpamHandler.CheckForUpdateResult result) {
        switch (result) {
            case UPDATE_REQUIRED:
                if (DEBUG) {
                    Log.d(LOGTAG, "NPAM update required");
                }
                showUpdateDialog();
                break;
            case UP_TO_DATE:
                // Remove the NPAM update notification if it has been displayed
                removeNpamUpdateNotification();
                launchAuthentication();
                break;
            case CHECK_FAILED:
                if (DEBUG) {
                    Log.d(LOGTAG, "Check for update failed");
                }
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
            default:
                break;
        }
    }

    private void handleError(int titleId, int messageId, final String analyticsMessage) {
        // When the activity is already finishing, no dialog, analytics event or Logger entry is
        // produced.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleId)
                    .setMessage(messageId)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The caller receives RESULT_OK even on this error path; the user is
                            // then logged out and sent to StartActivity.
                            setResult(RESULT_OK);
                            finish();
                            //If we encounter an error lay back and make sure we are logged out.
                            LoginHandler.logout(getApplicationContext(), true);

                            Intent startActivityIntent = new Intent(
                                    NpamProxyActivity.this, StartActivity.class);

                            startActivity(startActivityIntent);
                        }
                    });
            builder.show();
            GoogleAnalyticsManager ga
                    = GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT);
            // Each error is recorded twice: as an AUTHENTICATION/ERROR event and as a Logger line
            // such as "[Login Error] @LoginMethod : NPAM2 @result : CHECK_FAILED".
            Event loginErrorEvent = EventFactory.createEvent(
                    EventCategory.AUTHENTICATION,
                    EventAction.ERROR,
                    Authenticator.NPAM2.name());
            ga.pushEvent(loginErrorEvent);
            Logger.toAnalytics(
                    "[Login Error] @LoginMethod : " + Authenticator.NPAM2.name() + " @result : " + analyticsMessage);
        }
    }

    @Override
    public void onApiObsolete() {
        // Forwards to UpdateAPIActivity and ends this login attempt with RESULT_OK.
        Intent updateAPIIntent = new Intent(this, UpdateAPIActivity.class);
        startActivity(updateAPIIntent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Outcome of a bind attempt; ONGOING has no case in onPostExecute, so a task that finds
     * binding already underway does nothing.
     */
    private enum Result {
        SUCCESS,
        ONGOING,
        FAILURE_NPAM,
        FAILURE_INTERNAL
    }

    /**
     * Added to NpAccountAPI in the bind task and removed on release or bind failure; its callbacks
     * keep the two connection flags current.
     */
    private final ServiceConnection mNPAMServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            if (DEBUG) {
                Log.d(LOGTAG, " onServiceConnected");
            }
            mIsServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            if (DEBUG) {
                Log.d(LOGTAG, " onServiceDisConnected");
            }
            // Clearing both flags lets the next onResume start a new bind task that actually
            // binds.
            mIsServiceConnected = false;
            mIsBinding = false;
        }
    };

    /**
     * Runs on the static single-thread executor, so bind tasks from any instance run one after
     * another, never in parallel.
     */
    private class BindToNPAMServiceTask extends AsyncTask<Void, Void, Result> {

        /**
         * Captured when the task is created on the main thread in onResume, before doInBackground
         * runs.
         */
        private final Context mContext = getApplicationContext();

        @Override
        protected Result doInBackground(Void... params) {
            Result result;
            if (mIsBinding) {
                result = Result.ONGOING;
            } else {
                mIsBinding = true;
                // FAILURE_NPAM is the default, so both a bind timeout and an
                // AccountManagerException end up there.
                result = Result.FAILURE_NPAM;
                if (mContext != null) {
                    try {
                        NpAccountAPI.INSTANCE.addServiceConnectionListener(mNPAMServiceConnection);
                        NpAccountAPI.INSTANCE.initialize(mContext);
                        // Blocks the background thread for up to BIND_NPAMSERVICE_TIMEOUT (3000
                        // ms); a false return leaves the result at FAILURE_NPAM.
                        if (NpAccountAPI.INSTANCE.waitForBoundService(BIND_NPAMSERVICE_TIMEOUT)) {
                            result = Result.SUCCESS;
                        }
                    } catch (AccountManagerException e) {
                        Log.e(LOGTAG, "Failed to initialize NPAM", e);
                        Event exceptionEvent = EventFactory.createExceptionEvent(e);
                        GoogleAnalyticsFactory.getManager(mContext,
                                AnalyticsAccountType.CLIENT).pushEvent(exceptionEvent);
                    }
                } else {
                    // Reached only when the application context was null.
                    result = Result.FAILURE_INTERNAL;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread, so the dialogs and the update check start there.
            switch (result) {
                case SUCCESS:
                    if (DEBUG) {
                        Log.d(LOGTAG, "Successfully bound to NPAM service");
                    }
                    // The result arrives in onCheckForUpdateComplete, which continues to the
                    // update dialog or to authentication.
                    NpamHandler.checkForUpdate(NpamProxyActivity.this);
                    break;
                case FAILURE_NPAM:
                    if (DEBUG) {
                        Log.e(LOGTAG, "Failed to bind to NPAM, NPAM problem");
                    }
                    if (mContext != null) {
                        //Send Event
                        Event loginErrorEvent = EventFactory.createEvent(
                                EventCategory.AUTHENTICATION,
                                EventAction.LOGIN,
                                Authenticator.NPAM2.name(),
                                "Failed to bind to NPAM, NPAM problem");
                        GoogleAnalyticsFactory.getManager(mContext,
                                AnalyticsAccountType.CLIENT).pushEvent(loginErrorEvent);
                    }
                    // No connection from this attempt will be used, so the listener is detached
                    // before the error dialog.
                    NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
                    handleError(R.string.lifelog_setup_missing_npam_error_title,
                            R.string.lifelog_setup_missing_npam_error_message, result.name());
                    break;
                case FAILURE_INTERNAL:
                    if (DEBUG) {
                        Log.e(LOGTAG, "Failed to bind to NPAM, internal problem");
                    }
                    NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
                    // Internal failures use the server-login error texts instead of the
                    // missing-NPAM ones.
                    handleError(R.string.lifelog_server_login_error_title,
                            R.string.lifelog_server_login_error_message, result.name());
                    break;
                default:
                    break;
            }
        }

    }
}
