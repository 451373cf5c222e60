/*
 * Runs the account sign-in: onCreate gets the account manager and calls signIn, whose asynchronous
 * callback either retries once, shows an error dialog or hands the returned id token to
 * LoginHandler. LoginHandler answers through onLoginComplete or onApiObsolete, which are
 * registered in onCreate and unregistered in onDestroy. Those paths finish with a result, open the
 * timeline or return provider and token extras for profile creation. Failures are logged, sent to
 * analytics and shown in a dialog whose button logs out and returns to the start screen.
 */
package com.velnenor.lifelog.login;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.ReasonCodeUtils;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsManager;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.logger.debug.Config;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.io.IOException;

/**
 * NP AM3 implementation
 */
public class Npam3ProxyActivity extends Activity implements LoginHandler.LoginListener {

    /**
     * Compared to the server error message ignoring case; a match sends the user to profile
     * creation instead of the error dialog.
     */
    private static final String NO_SUCH_USER = "no_such_user";

    /**
     * Redirect URI passed to the account manager's signIn together with the scope and service
     * entity below.
     */
    private static final String NPAM3_REDIRECT_URI =
            "com.velnenor.lifelog.npam://callback";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SEC = "YOUR_CLIENT_SECRET";

    // we only want the id_token
    private static final String OPEN_ID_SCOPE = "openid";

    private static final String SERVICE_ENTITY_NP = "urn:service-entity:np";

    private ProgressSpinnerDialog mSpinner;

    /**
     * Null until onCreate obtains it and again after dispose.
     */
    private NpAccountManager mNPAccountManager;

    /**
     * Read once from the start_ui_extra flag of the launching intent, false when absent; it
     * decides whether the spinner is shown, whether a retry is allowed and whether the timeline
     * opens after login.
     */
    private boolean mShouldLaunchUi;

    /**
     * Stored by the sign-in callback so that the unknown-user branch of onLoginComplete can pass
     * it to the profile page.
     */
    private String mIdToken;

    /**
     * Limits automatic retries to one for each activity instance.
     */
    private boolean hasRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before signIn so that the result of loginExistingUser reaches
        // onLoginComplete; onDestroy removes it again.
        LoginHandler.addLoginListener(this);
        try {
            // If getting the manager throws, signIn is never reached: a capability failure
            // forwards the intent carried by the exception, and an SSO type failure shows the
            // generic dialog.
            mNPAccountManager = NpAccountManager.get(this,
                    1,
                    null,
                    null);
            Intent i = getIntent();
            if (i != null) {
                mShouldLaunchUi = i.getBooleanExtra("start_ui_extra", false);
            }
            signIn(mShouldLaunchUi);
        } catch (InsufficientApkCapabilityException e) {
            handleInsufficientApkCapability(e);
        } catch (InvalidSsoTypeException e) {
            showUnknownErrorDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager and dismisses a visible spinner so that neither outlives the
        // activity.
        dispose();
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        LoginHandler.removeLoginListener(this);
    }

    private void signIn(boolean showUi) {
        if (showUi) {
            // Created once and reused, so a retry shows the same spinner.
            if (mSpinner == null) {
                mSpinner = ProgressSpinnerDialog.createNew(this);
            }
            mSpinner.show();
        }
        Event exceptionEvent = null;
        // Without UI the manager receives null in place of this activity.
        Activity activity = null;
        if (showUi) {
            activity = this;
        }
        try {
            // The callback runs later and catches its own failures, reporting them through
            // exEvent. The catch blocks below only see errors raised while starting the call,
            // including those from a retry started inside the callback.
            mNPAccountManager.signIn(false, activity, CLIENT_ID, CLIENT_SEC,
                    OPEN_ID_SCOPE, NPAM3_REDIRECT_URI, SERVICE_ENTITY_NP,
                    null, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            Event exEvent = null;
                            try {
                                Bundle signInResult = future
                                        .getResult();
                                boolean result = signInResult
                                        .getBoolean("booleanResult", false);
                                if (!result) {
                                    // the result is false, so some error
                                    // occurred.
                                    int reasonCode = signInResult
                                            .getInt("9qz", 0);
                                    showErrorToast(signInResult);
                                    // A retry needs a code accepted by isReTryCode, no earlier
                                    // retry and UI mode, and it always runs with UI. For example,
                                    // a listed code on the first failure signs in again, and a
                                    // second failure shows the dialog.
                                    if (isReTryCode(reasonCode) && !hasRetried && mShouldLaunchUi) {
                                        hasRetried = true;
                                        signIn(true);
                                    } else {
                                        String message = getResources()
                                                .getString(R.string.lifelog_setup_general_error_message);
                                        // The reason code is added after a space; a result without
                                        // a code reads as the general message followed by " 0".
                                        message += " " + reasonCode;
                                        showCustomErrorDialog(message);
                                    }
                                } else {
                                    // no error, continue lifeLogServer login
                                    // flow
                                    mIdToken = signInResult
                                            .getString("V4e");
                                    // Only a non-empty token goes to LoginHandler; otherwise the
                                    // generic dialog is shown and no server login starts.
                                    if (!TextUtils.isEmpty(mIdToken)) {
                                        LoginHandler.loginExistingUser(Authenticator.NPAM3.
                                                getProvider(),
                                                mIdToken, getApplicationContext());
                                    } else {
                                        // should not be reached if signIn is
                                        // success.
                                        showUnknownErrorDialog();
                                    }
                                }
                            } catch (OperationCanceledException e) {
                                //- The operation is canceled for any reason,
                                // including the user canceling a credential request
                                Logger.d("signIn failed, OperationCanceledException: "
                                        + "The operation is canceled for any reason, "
                                        + "including the user canceling a credential request "
                                        + e.getMessage());
                                // A cancel ends the activity with RESULT_CANCELED and sends no
                                // analytics event.
                                setResultAndIntentAndFinish(RESULT_CANCELED, null);
                            } catch (AuthenticatorException e) {
                                // The authenticator failed to respond
                                exEvent = EventFactory.createExceptionEvent(e);
                                Logger.d("signIn failed, AuthenticatorException: "
                                        + "The authenticator failed to respond");
                                showUnknownErrorDialog();
                            } catch (IOException e) {
                                // the authenticator experienced an I/O problem
                                // creating a
                                // new access token, usually because of network
                                // trouble
                                exEvent = EventFactory.createExceptionEvent(e);
                                Logger.d("signIn failed, IOException: "
                                        + "the authenticator experienced an I/O problem creating a new access token, "
                                        + "usually because of network trouble ");
                                showUnknownErrorDialog();
                            }
                            // At most one exception event per callback, pushed after the catch
                            // blocks have run.
                            if (exEvent != null) {
                                GoogleAnalyticsFactory.getManager(getApplicationContext(),
                                        AnalyticsAccountType.CLIENT).pushEvent(exEvent);
                            }
                        }
                    },
                    null);
        } catch (PackageManager.NameNotFoundException e) {
            // NPAM APK is not installed
            exceptionEvent = EventFactory.createExceptionEvent(e);
            Logger.d("signIn failed, NameNotFoundException: "
                    + "NPAM APKis not installed");
            showUnknownErrorDialog();
        } catch (SecurityException e) {
            // NPAM APK is malformed
            exceptionEvent = EventFactory.createExceptionEvent(e);
            Logger.d("signIn failed, SecurityException: "
                    + "NPAM APK is malformed");
            showUnknownErrorDialog();
        } catch (InvalidInstanceException e) {
            // Current NpAccountManager instance is invalidated
            exceptionEvent = EventFactory.createExceptionEvent(e);
            Logger.d("signIn failed, InvalidInstanceException: "
                    + "Current NpAccountManager instance is invalidated");
            showUnknownErrorDialog();
        } catch (Throwable t) {
            // some other exception trying to sign in
            exceptionEvent = EventFactory.createExceptionEvent(t);
            Logger.d("signIn failed ");
            showUnknownErrorDialog();
        }
        // Synchronous failures are reported the same way, once, after the catch blocks.
        if (exceptionEvent != null) {
            final GoogleAnalyticsManager gaManager = GoogleAnalyticsFactory.
                    getManager(getApplicationContext(), AnalyticsAccountType.CLIENT);
            gaManager.pushEvent(exceptionEvent);
        }
    }

    /**
     * Disposes the NpAccountManager instance.
     */
    private void dispose() {
        // Clearing the field turns later calls into no-ops, so dispose can run more than once.
        if (mNPAccountManager != null) {
            mNPAccountManager.dispose();
            mNPAccountManager = null;
        }
    }

    private void setResultAndIntentAndFinish(int result, Intent intent) {
        // The result has to be set before finish for the caller to receive it.
        setResult(result, intent);
        finish();
    }

    private void handleInsufficientApkCapability(InsufficientApkCapabilityException e) {
        // Starts the intent carried by the exception, then ends this activity with RESULT_OK.
        startActivity(e.getIntent());
        setResultAndIntentAndFinish(RESULT_OK, null);
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        if (success) {
            // Records which authenticator succeeded before anything else happens.
            SharedPreferencesHelper.setAuthenticator(getApplicationContext(), Authenticator.NPAM3);
            // Only UI launches open the timeline and start the two screen trackings.
            if (mShouldLaunchUi) {
                startActivity(new Intent(getApplicationContext(), TimelineActivity.class));
                // TODO: check Screen types
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT).
                        startTrackingScreen(Screen.LOGIN_ACCOUNT_SELECTION_VIEW_RECURRENT);
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT).
                        startTrackingScreen(Screen.SNEI_NPAM3_AUTHENTICATION_VIEW);
            }
            setResultAndIntentAndFinish(RESULT_OK, null);
        } else if (error != null) {
            // A null message falls through to the generic error branch.
            if (error.getMessage() != null && error.getMessage().equalsIgnoreCase(NO_SUCH_USER)) {
                // TODO: check Screen types
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT).
                        startTrackingScreen(Screen.LOGIN_ACCOUNT_SELECTION_VIEW_NEW);
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT).
                        startTrackingScreen(Screen.SNEI_NPAM3_AUTHENTICATION_VIEW);
                // No activity is started; the caller receives the provider and token as result
                // extras.
                launchProfilePage(mIdToken);
            } else {
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT).
                        startTrackingScreen(Screen.SNEI_NPAM3_AUTHENTICATION_VIEW);
                showUnknownErrorDialog();
                // This branch logs out with false, while the dialog button logs out with true.
                LoginHandler.logout(getApplicationContext(), false);
            }
        } else {
            // With no success flag and no error, only a debug line is written and the activity
            // stays open.
            Logger.d("onLoginComplete, yAuth and error are both null");
        }
    }

    @Override
    public void onApiObsolete() {
        // Hands over to the update screen and ends sign-in with RESULT_OK.
        startActivity(new Intent(this, UpdateAPIActivity.class));
        setResultAndIntentAndFinish(RESULT_OK, null);
    }

    private void showUnknownErrorDialog() {
        String message = getResources().getString(R.string.lifelog_setup_general_error_message);
        showCustomErrorDialog(message);
    }

    private void showCustomErrorDialog(String message) {
        // A dialog cannot be shown once the activity is destroyed, so both the dialog and its
        // analytics error event are skipped then.
        if (!isDestroyed()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder
                    .setTitle(R.string.lifelog_setup_general_error_title)
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Whatever caused the dialog, its button logs out, opens
                                    // StartActivity and finishes with RESULT_OK.
                                    LoginHandler.logout(
                                            getApplicationContext(), true);
                                    Intent intent = new Intent(
                                            Npam3ProxyActivity.this,
                                            StartActivity.class);
                                    startActivity(intent);
                                    setResultAndIntentAndFinish(RESULT_OK,
                                            null);
                                }
                            });
            dialogBuilder.show();
            final GoogleAnalyticsManager gaManager = GoogleAnalyticsFactory.getManager(getApplicationContext(),
                    AnalyticsAccountType.CLIENT);
            Event errorEvent = EventFactory.createEvent(
                    EventCategory.AUTHENTICATION, EventAction.ERROR,
                    Authenticator.NPAM3.name());
            // Pushed each time a dialog is shown, so one failure can produce both this event and
            // an exception event.
            gaManager.pushEvent(errorEvent);
        }
    }

    private boolean isReTryCode(int reasonCode) {
        // Returns true only for the twelve codes listed; every other code, including the default
        // 0, is not retried.
        switch (reasonCode) {
            case -2147287040:
            case -2147287013:
            case -2147287012:
            case -2147287011:
            case -2147286989:
            case -2147286940:
            case -2147282905:
            case -2147282885:
            case -2147282878:
            case -2147282868:
            case -2147282865:
            case -2147282818: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    private void showErrorToast(Bundle errorBundle) {
        // Does nothing outside the debug flavor or when the bundle is null.
        if (Config.IS_DEBUG_FLAVOR && errorBundle != null) {
            String errorMessage = errorBundle.getString("errorMessage");
            // A missing key gives 0 here.
            int reasonCode = errorBundle.getInt("9qz");

            String errorText = "";

            // Turns the code's category into a label; any category not listed gives the
            // unknown-reason text.
            switch (ReasonCodeUtils.getCategory(reasonCode)) {
                case ReasonCodeUtils.CATEGORY_GENERAL:
                    errorText = "ReasonCodeUtils.CATEGORY_GENERAL";
                    break;
                case ReasonCodeUtils.CATEGORY_STORAGE:
                    errorText = "ReasonCodeUtils.CATEGORY_STORAGE";
                    break;
                case ReasonCodeUtils.CATEGORY_ACCOUNT:
                    errorText = "ReasonCodeUtils.CATEGORY_ACCOUNT";
                    break;
                case ReasonCodeUtils.CATEGORY_SECURITY:
                    errorText = "ReasonCodeUtils.CATEGORY_SECURITY";
                    break;
                case ReasonCodeUtils.CATEGORY_USER_OPERATION:
                    errorText = "ReasonCodeUtils.CATEGORY_USER_OPERATION";
                    break;
                case ReasonCodeUtils.CATEGORY_UPDATE_CHECK:
                    errorText = "ReasonCodeUtils.CATEGORY_UPDATE_CHECK";
                    break;
                case ReasonCodeUtils.CATEGORY_BROWSER:
                    errorText = "ReasonCodeUtils.CATEGORY_BROWSER";
                    break;
                case ReasonCodeUtils.CATEGORY_AUTHGW_PROTOCOL:
                    errorText = "ReasonCodeUtils.CATEGORY_AUTHGW_PROTOCOL";
                    break;
                case ReasonCodeUtils.CATEGORY_AUTHGW_NETWORK:
                    errorText = "ReasonCodeUtils.CATEGORY_AUTHGW_NETWORK";
                    break;
                case ReasonCodeUtils.CATEGORY_AUTHGW_SERVER:
                    errorText = "ReasonCodeUtils.CATEGORY_AUTHGW_SERVER";
                    break;
                case ReasonCodeUtils.CATEGORY_VERSA_NETWORK:
                    errorText = "ReasonCodeUtils.CATEGORY_VERSA_NETWORK";
                    break;
                case ReasonCodeUtils.CATEGORY_VERSA_SERVER:
                    errorText = "ReasonCodeUtils.CATEGORY_VERSA_SERVER";
                    break;
                default:
                    errorText = "Unknown error reason reported";
                    break;
            }

            errorText += " - " + errorMessage + " : ";
            // The code is written in hex and in decimal, so -1 would read as ffffffff (-1).
            errorText += " Code = " + Integer.toHexString(reasonCode) + " (" + reasonCode + ")";

            Logger.e("handleReasonCode, Login error: " + errorText);

            Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
        }
    }

    private void launchProfilePage(String idToken) {
        // The intent only carries result extras and names no target component.
        Intent profileIntent = new Intent();
        profileIntent.putExtra("provider_extra", Authenticator.NPAM3.getProvider());
        profileIntent.putExtra("ticket_extra", idToken);
        setResultAndIntentAndFinish(RESULT_OK, profileIntent);
    }
}
