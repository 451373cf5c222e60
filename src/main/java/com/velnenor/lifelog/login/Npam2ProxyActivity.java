/*
 * Runs a login step for the NPAM2 authenticator and hands its outcome back to the activity that
 * started it. onCreate registers with LoginHandler and initializes NpAccountAPI. The
 * service-connected callback asks NpamHandler whether an update is needed, and if not, it starts
 * the NPAM authentication screen. The cookie that screen returns is exchanged for a ticket, and
 * the ticket is used for LoginHandler.loginExistingUser. onLoginComplete then opens the timeline,
 * returns account-creation extras for an unknown user, or shows an error dialog whose OK button
 * restarts StartActivity. Most exits finish with RESULT_OK; only the no_such_user account-creation
 * branch attaches extras, and the StartActivity restart branch calls finish() without setting a
 * result.
 */
package com.velnenor.lifelog.login;

import android.annotation.TargetApi;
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
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.logger.build.SignatureInfo;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.NpamHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

/**
 * Implements three callback interfaces that NpamHandler and LoginHandler call back into, so the
 * flow moves between steps only through these callbacks.
 */
public class Npam2ProxyActivity extends Activity implements NpamHandler.CheckForUpdateListener,
        NpamHandler.TicketListener, LoginHandler.LoginListener {

    /**
     * Request code for the authentication intent
     */
    private static final int AUTHENTICATION_REQUEST_CODE = 101;

    /**
     * The same id is used to post and to cancel the update notification, so a repost replaces the
     * earlier one and a cancel removes it.
     */
    private static final int NPAM_NOTIFICATION_ID = 666;

    // Service id passed to the NPAM authentication
    private static final String SERVICE_ID = "IS9105-NPIA09021_00";

    /**
     * Error type why user can't be found
     */
    private static final String NO_SUCH_USER = "no_such_user";

    /**
     * Gates only the Log.d calls; Log.e and the analytics reports are sent regardless of this
     * flag.
     */
    private boolean DEBUG = false;

    private String LOGTAG = Npam2ProxyActivity.class.getName();

    /**
     * Set and cleared by the connection callbacks and cleared again in releaseNPAMService;
     * onActivityResult ignores any authentication result while it is false.
     */
    private boolean mIsServiceConnected;

    /**
     * Keeps initialize and release paired: it is set only after initialize succeeds, and release
     * does nothing while it is false.
     */
    private boolean mIsServiceInitialized;

    /**
     * Built on the first showUpdateDialog call and reused afterwards, so repeated UPDATE_REQUIRED
     * results show the same dialog again.
     */
    private AlertDialog mUpdateDialog;

    /**
     * Set only by an OK ticket result that has ticket data; the no_such_user branch of
     * onLoginComplete needs it to build the account-creation extras.
     */
    private NpamHandler.TicketHolder mTicketHolder;

    /**
     * Read from the launch intent's "start_ui_extra". It stays false when the extra or the intent
     * is missing.
     */
    private boolean mShouldLaunchUi;

    /**
     * Added to NpAccountAPI just before initialize and removed on initialization failure or on
     * release; its connect callback is what starts the update check.
     */
    private final ServiceConnection mNPAMServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (DEBUG) {
                Log.d(LOGTAG, " onServiceConnected");
            }
            // Set before the update check so that a later onActivityResult is accepted.
            mIsServiceConnected = true;

            // Do not check for update if the activity is already
            // finishing
            if (!isFinishing()) {
                // Asynchronous; the answer arrives in onCheckForUpdateComplete.
                NpamHandler.checkForUpdate(Npam2ProxyActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (DEBUG) {
                Log.d(LOGTAG, " onServiceDisConnected");
            }
            mIsServiceConnected = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Verify npam identifier
        SignatureInfo.compareNpamSignatureAndNotify(this);

        setContentView(R.layout.login_proxy);
        // Paired with removeLoginListener in onDestroy, so onLoginComplete reaches this activity
        // only while it exists.
        LoginHandler.addLoginListener(this);

        // May be null
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // When true, a successful login also opens TimelineActivity, and an unknown user gets
            // account-creation extras instead of a StartActivity restart.
            mShouldLaunchUi = launchIntent.getBooleanExtra("start_ui_extra", false);
        }

        if (DEBUG) {
            Log.d(LOGTAG, "Starting proxy activity, launch ui = " + mShouldLaunchUi);
        }

        // Nothing else happens here; the next step waits for the service connection callback.
        initializeNPAMService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the account service before dropping the login listener.
        releaseNPAMService();
        LoginHandler.removeLoginListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from any other request code, or one that arrives after the connection was lost,
        // ends the activity with no data.
        if (requestCode == AUTHENTICATION_REQUEST_CODE && mIsServiceConnected) {
            // Handle authentication data
            if (resultCode == RESULT_OK && data != null) {
                // The authentication screen returns its cookie under the "Eli" extra key.
                String cookie = data.getStringExtra("Eli");
                if (cookie != null) {
                    // Asynchronous; the ticket comes back through onTicketReceived.
                    NpamHandler.getTicket(cookie, this);
                } else {
                    if (DEBUG) {
                        Log.d(LOGTAG, "Authentication activity returned without a cookie");
                    }
                    handleError(R.string.lifelog_setup_general_error_title,
                            R.string.lifelog_setup_general_error_message,
                            "requestCode : " + String.valueOf(requestCode) + " resultCode : " +
                            String.valueOf(resultCode));
                }
            } else {
                // Authentication cancelled or returned no data.
                // Send RESULT_OK to stop the LoginHandler from trying another way.
                setResultAndIntentAndFinish(RESULT_OK, null);
            }
        } else {
            // Also finish with RESULT_OK when the service connection is not present.
            setResultAndIntentAndFinish(RESULT_OK, null);
        }
    }

    @Override
    public void onTicketReceived(NpamHandler.TicketResult result, NpamHandler.TicketHolder ticket) {
        switch (result) {
            case OK:
                if (ticket != null && ticket.ticketData != null) {
                    // Stored before the login call because onLoginComplete reads it when the
                    // server reports no_such_user.
                    mTicketHolder = ticket;
                    // The login outcome is reported through onLoginComplete, because this activity
                    // registered as a login listener.
                    LoginHandler.loginExistingUser(Authenticator.NPAM2.getProvider(),
                            ticket.ticketData, getApplicationContext());
                }
                break;
            case RETRY:
                if (DEBUG) {
                    Log.d(LOGTAG, "onTicketReceived failed with retry");
                }
                // RETRY and FAILED_FATALLY show the same dialog; only the fatal case is also
                // logged at error level and sent to analytics.
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
            case FAILED_FATALLY:
                Log.e(LOGTAG, "onTicketReceived failed fatally");
                Logger.toAnalytics("onTicketReceived failed fatally");
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
        }
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        if (success) {
            // Great success!
            if (mShouldLaunchUi) {
                // Two screens are tracked in this order before the authenticator is saved and the
                // timeline opens.
                GoogleAnalyticsFactory.getManager(getApplicationContext(),
                        AnalyticsAccountType.CLIENT)
                        .startTrackingScreen(
                                Screen.LOGIN_ACCOUNT_SELECTION_VIEW_RECURRENT);
                GoogleAnalyticsFactory.getManager(getApplicationContext(),
                        AnalyticsAccountType.CLIENT).startTrackingScreen(
                        Screen.SNEI_NPAM2_AUTHENTICATION_VIEW);
                // Existing user, already has account. Go to timeline.
                SharedPreferencesHelper.setAuthenticator(getApplicationContext(),
                        Authenticator.NPAM2);
                // When mShouldLaunchUi is false, this block is skipped and the caller only gets
                // RESULT_OK.
                Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
                startActivity(intent);
            }

            // Finish activity, returning success
            setResultAndIntentAndFinish(RESULT_OK, null);
        } else if (error != null) {
            // The server message is compared with "no_such_user" ignoring case, so "NO_SUCH_USER"
            // also matches. Without a stored ticket, the case falls through to the generic error
            // branch.
            if (NO_SUCH_USER.equalsIgnoreCase(error.getMessage()) && mTicketHolder != null) {
                if (mShouldLaunchUi) {
                    // User not found as account on server. Go to account creation.
                    GoogleAnalyticsFactory.getManager(getApplicationContext(),
                            AnalyticsAccountType.CLIENT)
                            .startTrackingScreen(
                                    Screen.LOGIN_ACCOUNT_SELECTION_VIEW_NEW);
                    GoogleAnalyticsFactory.getManager(getApplicationContext(),
                            AnalyticsAccountType.CLIENT).startTrackingScreen(
                            Screen.SNEI_NPAM2_AUTHENTICATION_VIEW);
                    // Account name and date of birth come from the subject of the ticket stored in
                    // onTicketReceived.
                    String accountName = mTicketHolder.ticket.getSubject().getOnlineId();
                    int year = mTicketHolder.ticket.getSubject().getDob().getYear();
                    int month = mTicketHolder.ticket.getSubject().getDob().getMonth();
                    int day = mTicketHolder.ticket.getSubject().getDob().getDay();
                    // This intent has no target; it only carries extras back to the caller as
                    // result data, e.g. dob_year_extra, dob_month_extra and dob_day_extra taken
                    // straight from the ticket's date of birth.
                    Intent intent = new Intent();
                    intent.putExtra("provider_extra", Authenticator.NPAM2.getProvider());
                    intent.putExtra("ticket_extra", mTicketHolder.ticketData);
                    intent.putExtra("accountname_extra", accountName);
                    intent.putExtra("dob_year_extra", year);
                    intent.putExtra("dob_month_extra", month);
                    intent.putExtra("dob_day_extra", day);

                    setResultAndIntentAndFinish(RESULT_OK, intent);
                } else {
                    GoogleAnalyticsFactory.getManager(getApplicationContext(),
                            AnalyticsAccountType.CLIENT).startTrackingScreen(
                            Screen.SNEI_NPAM2_AUTHENTICATION_VIEW);
                    // Start login process again
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Other server error
                if (DEBUG) {
                    Log.d(LOGTAG, "Login failed: " + error.getMessage());
                }
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, "Login failed");
                // Calls logout with false, whereas the error dialog's OK button calls it with
                // true.
                LoginHandler.logout(getApplicationContext(), false);
            }
        } else {
            // With neither success nor an error, nothing is done and the activity stays open.
            if (DEBUG) {
                Log.d(LOGTAG, "onLoginComplete, yAuth and error are both null");
            }
        }
    }

    /**
     * Called only after an UP_TO_DATE check, so the account service is already connected.
     */
    private void launchAuthentication() {
        try {
            Intent authIntent = NpAccountIntentCreator.createIntentForAuthenticate(
                    getApplicationContext(),
                    "urn:service-entity:np",
                    SERVICE_ID,
                    null,
                    true);

            // The outcome comes back in onActivityResult under AUTHENTICATION_REQUEST_CODE.
            startActivityForResult(authIntent, AUTHENTICATION_REQUEST_CODE);

        } catch (AccountManagerException e) {
            Log.e(LOGTAG, "NPAM authentication failed : " + e.getMessage());
            Event event = EventFactory.createExceptionEvent(e);
            GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT).pushEvent(event);
            // A failed intent creation shows the login_failed_unknown_reason message; a missing
            // authentication activity below shows the general error message.
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.login_failed_unknown_reason,
                    "AccountManagerException during NPAM authentication");
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "Authentication activity not found: " + e.getMessage());
            Event event = EventFactory.createExceptionEvent(e);
            GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT).pushEvent(event);
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.lifelog_setup_general_error_message,
                    "ActivityNotFoundException during NPAM authentication");
        }
    }

    private void showUpdateDialog() {
        // The builder runs only on the first call, so the listeners are attached once.
        if (mUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.update_dialog_title_txt);
            builder.setMessage(R.string.update_dialog_message_txt);
            builder.setPositiveButton(R.string.update_dialog_button_update,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the store page for the account client. The activity is not
                            // finished here, so it stays open behind the store.
                            startActivity(NpAccountIntentCreator.createIntentForGooglePlay());
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the update posts a persistent reminder notification and
                            // ends the activity; the cancel listener below does the same when the
                            // dialog is dismissed with back.
                            showNpamUpdateNotification();
                            setResultAndIntentAndFinish(RESULT_OK, null);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showNpamUpdateNotification();
                    setResultAndIntentAndFinish(RESULT_OK, null);
                }
            });

            mUpdateDialog = builder.create();
        }
        mUpdateDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showNpamUpdateNotification() {
        Notification.Builder builder = new Notification.Builder(this);

        // Tapping the notification opens the same store intent as the dialog's update button.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                NpAccountIntentCreator.createIntentForGooglePlay(), 0);

        Resources res = getResources();

        builder
                .setContentTitle(res.getString(R.string.update_notification_title_txt))
                .setContentText(res.getString(R.string.update_notification_message_txt))
                .setSmallIcon(R.drawable.ic_stat_sen)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .setShowWhen(false);

        // setVisibility is only available from Lollipop, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // The big text repeats the content text so that the full message shows when the
        // notification is expanded.
        builder.setStyle(new Notification.BigTextStyle()
                .bigText(res.getString(R.string.update_notification_message_txt)));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NPAM_NOTIFICATION_ID, builder.build());
    }

    private void removeNpamUpdateNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NPAM_NOTIFICATION_ID);
    }

    /**
     * Initialize the NPAM service.
     * Adds the service connection listener and removes it again if initialization fails.
     */
    private void initializeNPAMService() {
        // Skips re-initialization if a successful initialize has not yet been released.
        if (!mIsServiceInitialized) {
            try {
                // The listener is attached before initialize, so it is already in place when
                // initialize runs.
                NpAccountAPI.INSTANCE.addServiceConnectionListener(mNPAMServiceConnection);
                NpAccountAPI.INSTANCE.initialize(getApplicationContext());
                // Reached only if initialize did not throw, so a failed attempt leaves the flag
                // false and release a no-op.
                mIsServiceInitialized = true;
            } catch (AccountManagerException e) {
                Log.e(LOGTAG, "Failed to initialize NPAM : " + e.getMessage());
                Event event = EventFactory.createExceptionEvent(e);
                GoogleAnalyticsFactory.getManager(getApplicationContext(),
                        AnalyticsAccountType.CLIENT).pushEvent(event);
                // Three specific reason codes show the missing-client dialog; every other code
                // shows the server login error.
                switch (e.getReasonCode()) {
                    // NPAM client missing, outdated or not supported
                    case -2013134844:
                    case -2013134843:
                    case -2013134718:
                        handleError(R.string.lifelog_setup_missing_npam_error_title,
                                R.string.lifelog_setup_missing_npam_error_message,
                                "NPAM CLIENT NOT INSTALLED");
                        break;
                    default:
                        handleError(R.string.lifelog_server_login_error_title,
                                R.string.lifelog_server_login_error_message,
                                "NPAM CLIENT INTERNAL ERROR");
                        break;
                }
                // Detaches the listener after a failed initialize so no connection callback can
                // start the flow later.
                NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
            }
        }
    }

    private void releaseNPAMService() {
        if (mIsServiceInitialized) {
            try {
                NpAccountAPI.INSTANCE.release(getApplicationContext());
                // The listener is removed after release, and only if release does not throw.
                NpAccountAPI.INSTANCE.removeServiceConnectionListener(mNPAMServiceConnection);
            } catch (AccountManagerException e) {
                if (DEBUG) {
                    Log.d(LOGTAG, "Could not release NP instance: ", e);
                }
            }
            // Both flags are cleared even when release throws, so a later initializeNPAMService
            // can run again.
            mIsServiceInitialized = false;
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
                // Clears any reminder left from an earlier declined update before authenticating.
                removeNpamUpdateNotification();
                launchAuthentication();
                break;
            case CHECK_FAILED:
                if (DEBUG) {
                    Log.d(LOGTAG, "Check for update failed");
                }
                // A failed check goes to the error dialog rather than trying to authenticate
                // anyway.
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message, result.name());
                break;
        }
    }

    private void handleError(int titleStringId, int messageStringId, String errorMessage) {
        // When the activity is already finishing, the dialog, the analytics event and the log are
        // all skipped.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleStringId).setMessage(messageStringId)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Just start over
                                    LoginHandler.logout(getApplicationContext(), true);
                                    Intent intent = new Intent(Npam2ProxyActivity.this,
                                            StartActivity.class);
                                    startActivity(intent);
                                    setResultAndIntentAndFinish(RESULT_OK, null);
                                }
                            });
            builder.show();
            GoogleAnalyticsManager analyticsManager = GoogleAnalyticsFactory.getManager(
                    getApplicationContext(),
                    AnalyticsAccountType.CLIENT);
            // Every error dialog also pushes an AUTHENTICATION/ERROR event labelled NPAM2, and
            // logs the caller's message below.
            analyticsManager.pushEvent(EventFactory.createEvent(
                    EventCategory.AUTHENTICATION, EventAction.ERROR,
                    Authenticator.NPAM2.name()));
            Logger.toAnalytics("[Login Error] @Authenticator : " +
                    Authenticator.NPAM2.name() + " @result : " + errorMessage);
        }
    }

    @Override
    public void onApiObsolete() {
        // Callback from one of the implemented listener interfaces; it sends the user to
        // UpdateAPIActivity and ends this step with RESULT_OK.
        Intent intent = new Intent(this, UpdateAPIActivity.class);
        startActivity(intent);
        setResultAndIntentAndFinish(RESULT_OK, null);
    }

    /**
     * Sets the result code and intent to the activity result and calls finish.
     *
     * @param resultCode  qualified result
     * @param data the intent to get via startActivityForResult in the calling activity
     */
    private void setResultAndIntentAndFinish(int resultCode, Intent data) {
        // The result must be set before finish so that the caller receives it.
        setResult(resultCode, data);
        finish();
    }
}
