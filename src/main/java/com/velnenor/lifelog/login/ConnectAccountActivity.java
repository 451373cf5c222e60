/*
 * Screen that links a sign-in provider to an account, or deletes the account. The Google button
 * either goes straight to the timeline when the stored user already has more than one connection,
 * or starts GoogleProxyActivity for a result. That result is sent to the server by an AsyncTask on
 * a single-thread executor; on success the connection is saved locally and the timeline opens,
 * while 409 leads to an account-exists dialog that logs out. Deletion goes through a dialog whose
 * delete button stays disabled during a five-second countdown run by a main-thread Handler.
 * Leaving through back, logout or deletion ends in onLogoutComplete, which is delivered only while
 * the activity is resumed.
 */
package com.velnenor.lifelog.login;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.ServerAuth;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConnectAccountActivity extends AppCompatActivity implements View.OnClickListener,
        LoginHandler.LogoutListener {

    /**
     * Total countdown before deletion is allowed, shown in whole seconds on the button.
     */
    private static final long TOTAL_DELAY_MILLIS = 5 * DateUtils.SECOND_IN_MILLIS;
    private static final long COUNT_DOWN_STEP_MILLIS = DateUtils.SECOND_IN_MILLIS;
    /**
     * Queues connection requests so that two AddUserConnection tasks never run at the same time.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper so the countdown runnable can update the dialog button directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared between showDeleteDialog and its runnable, and reset each time the dialog is shown.
     */
    private long mRemainingDelay;
    /**
     * Kept in a field so the dialog's dismiss listener can cancel the pending tick.
     */
    private Runnable mRunnable;
    /**
     * Created once and reused; it is non-cancelable and hidden only in onLogoutComplete.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_account);

        Button deleteAccountBtn = (Button) findViewById(R.id.btn_delete_account);
        deleteAccountBtn.setOnClickListener(this);

        SignInButton signInButton = (SignInButton) findViewById(R.id.btn_login_google);
        signInButton.setOnClickListener(this);

        // The sign-in button is shown only when Play services are available or the error is one
        // the user can resolve; otherwise it keeps the visibility set by the layout.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed(){
        performLogout();
    }

    /**
     * Logs the user out.
     */
    private void performLogout() {
        LoginHandler.logout(this.getApplicationContext(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a logout that completes while paused is
        // not delivered to this activity.
        LoginHandler.addLogoutListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoginHandler.removeLogoutListener(this);
    }

    @Override
    public void onLogoutComplete(boolean launchLogin, boolean autoLogout) {
        hideProgressDialog();
        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_google:
                User user = User.getUser(this, true);
                // With more than one stored connection, the sign-in UI is skipped and the
                // authenticator is set directly.
                if (user.getConnections().length > 1) {
                    setAuthenticatorAndLaunchTimelineActivity();
                } else {
                    // start UI sign in
                    Intent intent = new Intent();
                    intent.putExtra("start_ui_extra", true);
                    intent.putExtra("attempt_login", false);
                    intent.setClass(this.getApplicationContext(), GoogleProxyActivity.class);
                    // onActivityResult does not check the request code, so any result that arrives
                    // is handled the same way.
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.btn_delete_account:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The connection is added only when the authenticator, token and account id are all
        // present; otherwise the screen stays as it is.
        if (resultCode == RESULT_OK && data != null) {
            Authenticator authenticator = (Authenticator) data
                    .getSerializableExtra("authenticator_extra");

            String token = data.getStringExtra("token_extra");
            String accountId = data.getStringExtra("accountid_extra");

            if (authenticator != null && !TextUtils.isEmpty(token)
                    && !TextUtils.isEmpty(accountId)) {
                addUserConnection(authenticator, token, accountId);
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled sign-in closes this screen as well and passes the cancellation to the
            // caller.
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    private void showDeleteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_account_dialog_title)
                .setMessage(R.string.delete_account_dialog_text)
                .setPositiveButton(R.string.bookmark_delete_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performDelete();
                            }
                        })
                .setNegativeButton(R.string.dialog_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Stops the countdown however the dialog closes, so the runnable no longer
                        // updates a button of a dismissed dialog.
                        mHandler.removeCallbacks(mRunnable);
                    }
                })
                .show();

        // Prevent accidental deletion
        mRemainingDelay = TOTAL_DELAY_MILLIS;
        // getButton is called after show() because the dialog's buttons do not exist before it is
        // shown.
        final Button deleteBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        deleteBtn.setEnabled(false);
        deleteBtn.setText(getDeleteString(mRemainingDelay));

        // Trace: the count starts at 5000 with the label "(5)". Each tick subtracts 1000 and
        // reposts itself, giving 4, 3, 2, 1. At 0 it enables the button, drops the count from the
        // label and stops reposting.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mRemainingDelay -= COUNT_DOWN_STEP_MILLIS;
                if (mRemainingDelay <= 0) {
                    deleteBtn.setEnabled(true);
                } else {
                    mHandler.postDelayed(this, COUNT_DOWN_STEP_MILLIS);
                }
                deleteBtn.setText(getDeleteString(mRemainingDelay));
            }
        };
        mHandler.postDelayed(mRunnable, COUNT_DOWN_STEP_MILLIS);
    }

    /**
     * toSeconds truncates, but the countdown always moves in whole seconds, so the number shown is
     * exact.
     */
    private String getDeleteString(long remainingDelay) {
        String deleteString = getString(R.string.bookmark_delete_button);
        if (remainingDelay > 0) {
            deleteString = deleteString + " ("
                    + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(remainingDelay)) + ")";
        }
        return deleteString;
    }

    private void performDelete() {
        // Skipped during monkey test runs, so automated input cannot delete the account.
        if (!ActivityManager.isUserAMonkey()) {
            showProgressDialog();
            // The progress dialog stays up until onLogoutComplete runs.
            LoginHandler.deleteAccount(this.getApplicationContext());
        }
    }

    private void showProgressDialog() {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setCancelable(false);
            mProgress.setMessage(getResources()
                    .getString(R.string.settings_profile_account_delete_text));
        }
        mProgress.show();
    }

    private void hideProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    public void addUserConnection(Authenticator authenticator, String token, String accountId) {
        // The task holds this activity as its context, both for server calls and for building the
        // dialog.
        AddUserConnection task = new AddUserConnection(authenticator, token, accountId, this);
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Stores Google as the authenticator, opens the timeline and returns RESULT_OK to whatever
     * started this screen.
     */
    private void setAuthenticatorAndLaunchTimelineActivity() {
        SharedPreferencesHelper.setAuthenticator(getApplicationContext(), Authenticator.GOOGLE);

        Intent intent = new Intent(this, TimelineActivity.class);
        startActivity(intent);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Declared as an inner class so that onPostExecute can call the activity's methods and check
     * its state.
     */
    private class AddUserConnection extends AsyncTask<Void, Void, ServerError> {

        private final Authenticator mAuthenticator;
        private final String mToken;
        private final String mAccountId;
        private final Context mContext;

        private AddUserConnection(Authenticator authenticator, String token, String accountId,
                                 Context context) {
            mAuthenticator = authenticator;
            mToken = token;
            mAccountId = accountId;
            mContext = context;
        }

        @Override
        protected ServerError doInBackground(Void... params) {
            ServerError serverError = null;
            Authentication authentication =
                    LoginUtils.getValidAuthentication(mContext);

            if (authentication != null) {
                serverError = new ServerError();
                ServerAuth serverAuth = new ServerAuth(mContext);
                serverAuth.addServerConnection(authentication.getAccessToken(),
                        mAuthenticator, mToken, serverError);
            } else {
                /*
                 * If access token is expired or invalid - login will be forced
                 */
                LoginUtils.startLoginService(mContext);
            }

            return serverError;
        }

        @Override
        protected void onPostExecute(ServerError serverError) {
            if (serverError != null) {
                int errorCode = serverError.getCode();

                // Every server outcome, including success with code 0, is reported to analytics
                // using the error code as its label.
                Event event = EventFactory.createEvent(EventCategory.ACCOUNT,
                        EventAction.LINK, String.valueOf(errorCode));
                Analytics.createBuilder(AnalyticService.GOOGLE)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(event)
                        .reportEvents();
                if (errorCode == 0) {
                    // Add user connection to local database.
                    Connections connection = new Connections(
                            mAuthenticator.getProvider(), mAccountId);
                    // The user is reloaded here rather than reusing the one from onClick, and
                    // persisted after the new connection is added.
                    User user = User.getUser(getApplicationContext(), true);
                    user.addConnection(connection);
                    user.persist();
                    setAuthenticatorAndLaunchTimelineActivity();
                } else if (errorCode == 409
                        && !isDestroyed() && !isFinishing()) {
                    showAccountExistsDialog();
                }
            }
        }

        /**
         * The dialog is not cancelable and its only button logs out, so the user can leave it only
         * through logout.
         */
        private void showAccountExistsDialog() {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_title_account_exist)
                    .setMessage(R.string.dialog_body_account_exist)
                    .setCancelable(false)
                    .setPositiveButton(R.string.login_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performLogout();
                        }
                    })
                    .show();
        }
    }
}
