/*
 * Runs a Google sign-in on behalf of its caller and either hands the resulting ID token back or
 * uses it to log in to the server. onCreate builds an auto-managed GoogleApiClient. When it
 * connects, any cached account is signed out and the Play Services check and sign-in intent
 * follow, so the user always picks an account. onActivityResult unpacks the account.
 * handleSignInResult then returns the token in the result intent, or starts a server login whose
 * outcome comes back through onLoginComplete. The LoginHandler listener registered in onCreate
 * stays active until onDestroy. Every exit goes through setResultAndIntentAndFinish or through the
 * error dialog, which restarts StartActivity.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.net.HttpURLConnection;

public class GoogleProxyActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener, LoginHandler.LoginListener {

    /**
     * Extra keys for the result intent built in handleSignInResult when no server login is
     * attempted.
     */
    static final String ACCOUNTID_EXTRA = "accountid_extra";
    public static final String ACCOUNTNAME_EXTRA = "accountname_extra";
    public static final String AUTHENTICATOR_EXTRA = "authenticator_extra";
    /**
     * Request code passed with the sign-in intent; onActivityResult cancels any result carrying
     * another code.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 666;

    public static final String TOKEN_EXTRA = "token_extra";

    private GoogleApiClient mGoogleApiClient;

    // When set, the signed-in Google account is signed out as soon as the client connects, so
    // the user has to select an account in the sign-in flow.
    private boolean mClearDefaultAccount;

    /**
     * Both flags come from the start intent in onCreate. Without a start intent both stay false,
     * so the account is returned to the caller instead of logging in.
     */
    private boolean mShouldLaunchUi;
    private boolean mShouldTryLogin;

    /**
     * Set from the signed-in account. onLoginComplete needs a non-null token before it offers
     * account creation after a 404.
     */
    protected String mToken;
    private String mAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_proxy);

        // Asks for an ID token for the server's client id plus the e-mail address, which become
        // mToken and mAccountName.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // The flag is cleared before signing out, so a later reconnection of the
                        // client does not restart the account picker.
                        if (mClearDefaultAccount) {
                            mClearDefaultAccount = false;
                            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                            getGoogleAccount(getApplicationContext());
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(this)
                .build();

        // Set after the client is built; the onConnected callback reads it when the connection
        // completes.
        mClearDefaultAccount = true;

        // Must be paired with removeLoginListener in onDestroy, or the static handler keeps
        // calling this finished activity.
        LoginHandler.addLoginListener(this);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            mShouldLaunchUi = startIntent.getBooleanExtra("start_ui_extra", false);
            // Defaults: no UI launch, and a server login is attempted unless the caller asks
            // otherwise.
            mShouldTryLogin = startIntent.getBooleanExtra("attempt_login", true);
        }
        Logger.d(LogcatCategory.LOGIN, "Starting proxy activity, launch ui = " + mShouldLaunchUi);

        // Returning true marks each touch delivered to the root view as handled while the sign-in
        // runs.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * A result without an account is treated as a cancellation. With mShouldTryLogin false the
     * caller receives provider, token, e-mail and id. Otherwise the answer arrives later in
     * onLoginComplete.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        GoogleSignInAccount acct = result.getSignInAccount();
        if (acct != null) {
            mToken = acct.getIdToken();
            mAccountName = acct.getEmail();

            // Hand the account information back to the caller
            if (!mShouldTryLogin) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(AUTHENTICATOR_EXTRA, Authenticator.GOOGLE);
                resultIntent.putExtra(TOKEN_EXTRA, mToken);
                resultIntent.putExtra(ACCOUNTNAME_EXTRA, mAccountName);
                resultIntent.putExtra(ACCOUNTID_EXTRA, acct.getId());
                setResultAndIntentAndFinish(Activity.RESULT_OK, resultIntent);
            } else {
                // Login to server
                LoginHandler.loginExistingUser(Authenticator.GOOGLE.getProvider(), mToken,
                        getApplicationContext());
            }
        } else {
            setResultAndIntentAndFinish(Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d(LogcatCategory.LOGIN, "Connection failed: " + connectionResult.getErrorMessage());
        // Shows the blocking error dialog, whose OK button logs out and returns to StartActivity.
        handleError(R.string.lifelog_setup_general_error_title, R.string.lifelog_setup_general_error_message,
                "Connection failed");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.GOOGLE_AUTHENTICATION_VIEW)
                .reportEvents();
    }

    @Override
    public void onBackPressed() {
        // Ignore the user pressing the back button
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginHandler.removeLoginListener(this);
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        // On success the authenticator is stored before finishing, and TimelineActivity is started
        // first when the caller asked for the UI.
        if (success) {
            SharedPreferencesHelper.setAuthenticator(getApplicationContext(), Authenticator.GOOGLE);
            if (mShouldLaunchUi) {
                Intent intent = new Intent(this, TimelineActivity.class);
                startActivity(intent);
            }
            setResultAndIntentAndFinish(Activity.RESULT_OK, null);
        } else {
            if (error != null) {
                // A 404 (HTTP_NOT_FOUND) while a token is held leads to CreateAccountActivity with
                // the e-mail and token when UI launch was requested. Otherwise it leads to
                // StartActivity in a cleared task.
                if (error.getCode() == HttpURLConnection.HTTP_NOT_FOUND && mToken != null) {
                    if (mShouldLaunchUi) {
                        CreateAccountActivity.launch(this, mAccountName, mToken, Authenticator.GOOGLE);
                        finish();
                    } else {
                        Intent intent = new Intent(this, StartActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Any other server error shows the dialog and logs out at once. The dialog's
                    // OK button logs out again and restarts StartActivity.
                    Logger.d(LogcatCategory.LOGIN, "Login failed: " + error.getMessage());
                    handleError(R.string.lifelog_server_login_error_title,
                            R.string.lifelog_server_login_error_message, "Login failed");
                    LoginHandler.logout(getApplicationContext(), false);
                }
            } else {
                Logger.d(LogcatCategory.LOGIN, "onLoginComplete, yAuth and error are both null");
                setResultAndIntentAndFinish(Activity.RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK code, missing data or a foreign request code all end the activity as cancelled,
        // passing the data intent through.
        if (resultCode != Activity.RESULT_OK || data == null
                || requestCode != GOOGLE_SIGN_IN_REQUEST_CODE) {
            setResultAndIntentAndFinish(Activity.RESULT_CANCELED, data);
            return;
        }

        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            handleSignInResult(result);
        } else {
            Logger.d(LogcatCategory.LOGIN, "Authentication activity returned without an account");
            setResultAndIntentAndFinish(Activity.RESULT_CANCELED, data);
        }
    }

    /**
     * Calling this method will most likely result in an activity result.
     *
     * @param context The context to use.
     */
    private void getGoogleAccount(final Context context) {
        // A status the user can resolve shows the Play Services dialog. Any other failure shows
        // the general error dialog. On success the sign-in intent starts and its answer comes to
        // onActivityResult.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                context);
        if (status != ConnectionResult.SUCCESS) {
            Logger.d(LogcatCategory.LOGIN, "Google play is not available");
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                handleUserRecoverableError(status);
            } else {
                handleError(R.string.lifelog_setup_general_error_title, R.string.dlg_err_not_found_txt,
                        "Google Play Services not available");
            }
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
        }
    }

    private void handleError(int titleResId, int messageResId, String reason) {
        // The dialog is not cancelable, so its OK button is the only way out: it logs out, clears
        // the task, opens StartActivity and finishes. The analytics call below runs whether or not
        // the dialog was shown.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Activity activity = this;
            builder.setTitle(titleResId)
                    .setMessage(messageResId)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginHandler.logout(getApplicationContext(), false, true);
                            Intent intent = new Intent(activity, StartActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setCancelable(false);
            builder.show();
        }
        reportGA(reason);
    }

    private void handleUserRecoverableError(int status) {
        if (!isFinishing()) {
            // Cancelling the Play Services dialog finishes this activity with RESULT_CANCELED.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this,
                    status, 0, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setResultAndIntentAndFinish(Activity.RESULT_CANCELED, null);
                        }
                    });
        }
        reportGA("Need to Update Google Play Services");
    }

    private void reportGA(String reason) {
        // Reports nothing once the activity is finishing. Outside LIVE releases the free-text
        // reason is logged to analytics as well.
        if (!isFinishing()) {
            Event event = EventFactory.createEvent(EventCategory.AUTHENTICATION, EventAction.ERROR,
                    Authenticator.GOOGLE.name());
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics(
                        "[Login Error] @Authenticator : " + Authenticator.GOOGLE.name()
                        + " @result : " + reason);
            }
        }
    }

    @Override
    public void onApiObsolete() {
        // The update screen is started before this activity reports cancellation and finishes.
        Intent intent = new Intent(this, UpdateAPIActivity.class);
        startActivity(intent);
        setResultAndIntentAndFinish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Sets result and intent and finishes the activity.
     *
     * @param resultCode The result.
     * @param detail The detailed intent.
     */
    private void setResultAndIntentAndFinish(int resultCode, Intent detail) {
        // The result has to be set before finish so the caller's onActivityResult receives it.
        // LoginActivity closes itself only on RESULT_OK.
        setResult(resultCode, detail);
        finish();
    }
}
