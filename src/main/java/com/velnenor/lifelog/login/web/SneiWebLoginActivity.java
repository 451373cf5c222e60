/*
 * Runs the Snei web login in a WebView and routes the outcome to the next screen. On create, a
 * background task clears cookies, makes a random state and builds the login URL, which is then
 * loaded with a custom WebViewClient. When the page redirects to the app's redirect URI, the
 * client takes out the code, registers the activity as a LoginHandler listener and starts the
 * login. onLoginComplete or onApiObsolete then choose the next screen. mState and mToken carry the
 * state and the code between the task, the client and the listener callback, and the listener is
 * removed in onDestroy.
 */
package com.velnenor.lifelog.login.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.login.ConnectAccountActivity;
import com.velnenor.lifelog.login.CreateAccountActivity;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.login.StartActivity;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.net.HttpURLConnection;
import java.security.SecureRandom;

public class SneiWebLoginActivity extends AppCompatActivity implements LoginHandler.LoginListener {

    private static final int HEX_RADIX = 16;

    private ProgressDialog mProgress;
    private WebView mWebView;
    /**
     * Set from START_UI_EXTRA; decides whether a successful or not-found login opens further
     * account screens.
     */
    private boolean mShouldLaunchUi;
    /**
     * Random hex state sent in the login URL and compared against the redirect; it is null when no
     * URL was built.
     */
    private String mState;
    /**
     * Authorization code taken from the redirect; it is also handed to account creation when the
     * server finds no account.
     */
    private String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_snei_proxy);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing extra means false, so no further screens are opened.
            mShouldLaunchUi = startIntent.getBooleanExtra(LoginUtils.START_UI_EXTRA, false);
        }
        // Cookie clearing and random generation run off the main thread, and the WebView is set up
        // only when the task posts back.
        new InitializeAsyncTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics
                .createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.SNEI_WEB_AUTHENTICATION_VIEW)
                .reportEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so this activity stops receiving login results once it is
        // destroyed.
        LoginHandler.removeLoginListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the login pages first and closes the activity only when there is no
        // history left.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        if (success) {
            SharedPreferencesHelper.setAuthenticator(getApplicationContext(),
                    Authenticator.WEB_SNEI);
            if (mShouldLaunchUi) {
                Intent intent = new Intent(SneiWebLoginActivity.this,
                        ConnectAccountActivity.class);
                // With forward-result, the result of ConnectAccountActivity goes to whoever
                // started this activity, since this one finishes right away.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
            }
            finish();
        } else if (error != null) {
            // A 404 is treated as account-not-found only when a code was obtained; otherwise it
            // falls to the general error branch.
            if (error.getCode() == HttpURLConnection.HTTP_NOT_FOUND && mToken != null) {
                if (mShouldLaunchUi) {
                    // Account creation is offered only when the debug override is set and enabled;
                    // otherwise the user is told that no account exists.
                    if (DebugUtils.isSneiAllowCreateSet()
                            && DebugUtils.getSneiAllowCreate() ==
                            DebugUtils.SneiAllowCreate.ENABLE) {
                        CreateAccountActivity.launch(this, null, mToken, Authenticator.WEB_SNEI);
                        finish();
                    } else {
                        showAccountNotFoundDialogAndFinish();
                    }
                } else {
                    // Without UI, a not-found login restarts StartActivity in a fresh task, which
                    // clears the existing back stack.
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                Logger.d(LogcatCategory.DEFAULT, "Login failed: " + error.getMessage());
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message,
                        "Login failed");
                LoginHandler.logout(getApplicationContext(), false, true);
            }
        } else {
            Logger.d(LogcatCategory.DEFAULT, "onLoginComplete, yAuth and error are both null");
            finish();
        }
    }

    @Override
    public void onApiObsolete() {
        Intent intent = new Intent(getApplicationContext(), UpdateAPIActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it shows the dialog and reports an
     * authentication error event, and on non-LIVE builds it also sends the result text to
     * analytics. Dismissing the dialog finishes the activity, logs out and restarts StartActivity
     * in a fresh task.
     */
    private void handleError(int titleId, int messageId, String result) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SneiWebLoginActivity.this);
            builder.setTitle(titleId)
                    .setMessage(messageId)
                    .setNeutralButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Restart start activity with error
                            // - restart to ensure that any logged in user page
                            // is
                            // closed since we most likely are here due to login
                            // problem with SNEI
                            finish();
                            LoginHandler.logout(getApplicationContext(), true, true);
                            Intent intent = new Intent(SneiWebLoginActivity.this,
                                    StartActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                    });
            builder.show();
            final Event event = EventFactory
                    .createEvent(EventCategory.AUTHENTICATION, EventAction.ERROR,
                            Authenticator.WEB_SNEI.name());
            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
            if (Config.RELEASE_TYPE != ReleaseType.LIVE) {
                Logger.toAnalytics("[Login Error] @Authenticator : "
                        + Authenticator.WEB_SNEI.name() + " @result : " + result);
            }
        }
    }

    /**
     * Intercepts the redirect to the app's redirect URI so that it is never loaded, and turns page
     * load errors into the error dialog.
     */
    private class SneiWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (SneiController.shouldHandleUrl(url)) {
                // Cookies are cleared as soon as the redirect arrives, so no web session from this
                // login stays in the WebView.
                removeAllCookies();

                mToken = SneiController.getCode(url, mState);

                if (mToken == null) {
                    handleError(R.string.lifelog_setup_general_error_title, R.string
                            .login_failed_unknown_reason, "failed to get token from " +
                            "SneiController");
                } else {
                    showProgressDialog(SneiWebLoginActivity.this);

                    LoginHandler.addLoginListener(SneiWebLoginActivity.this);
                    SneiController.login(getApplicationContext(), mToken);
                }
                // Returning true for the redirect URI stops the WebView from loading it, whether
                // or not a code was found. Any other URL loads normally.
                handled = true;
            }
            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Logger.d(LogcatCategory.DEFAULT, "WebViewClient error received, error: " + errorCode);
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.lifelog_setup_missing_npam_error_title,
                    "errorCode : " + String.valueOf(errorCode));
        }

        /**
         * Newer callback. Failures of subresources are ignored, and main-frame failures go to the
         * older overload, so both paths share one handler.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view,
                final WebResourceRequest req, final WebResourceError err) {
            // Redirect to deprecated method, so you can use it in all
            // SDK
            // versions
            if (!req.isForMainFrame()) {
                return;
            }
            onReceivedError(
                    view,
                    err.getErrorCode(),
                    err.getDescription().toString(),
                    req.getUrl().toString());
        }
    }

    private class InitializeAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(final Void... params) {

            // Runs on a worker thread. Clearing cookies first avoids reusing a session left from
            // an earlier attempt.
            removeAllCookies();
            mState = createStateString();
            String loginUrl = SneiController.getLoginUrl(mState);

            // When no URL was built, no state is kept.
            if (TextUtils.isEmpty(loginUrl)) {
                mState = null;
            }
            return loginUrl;
        }

        @Override
        protected void onPostExecute(final String loginUrl) {
            onInitialized(loginUrl);
        }

        private String createStateString() {

            // 16 random bytes give a 32-character hex state.
            byte[] random = new byte[16];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(random);

            return toHexString(random);
        }

        private String toHexString(final byte[] data) {

            StringBuilder sb = new StringBuilder();
            if (data != null) {
                for (byte b : data) {
                    // Each byte becomes two lowercase hex digits, high nibble first; for example,
                    // byte 0xA3 gives "a" and then "3". Masking with 0x0F removes the sign
                    // extension of negative bytes.
                    sb.append(Character.forDigit((b >> 4) & 0x0F, HEX_RADIX));
                    sb.append(Character.forDigit(b & 0x0F, HEX_RADIX));
                }
            }
            return sb.toString();
        }

        private void onInitialized(final String loginUrl) {
            // The task may finish after the activity is gone, and in that case the WebView is not
            // touched.
            if (!isDestroyed()) {
                loadLoginView(loginUrl);
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void loadLoginView(final String loginUrl) {
            mWebView = (WebView) findViewById(R.id.login_mainview);
            mWebView.setWebViewClient(new SneiWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(loginUrl);
        }
    }

    private void removeAllCookies() {
        // removeAllCookies, which is asynchronous, exists from Lollipop on; older versions use the
        // deprecated synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            // noinspection deprecation
            CookieManager.getInstance().removeAllCookie();
        }
    }

    private void showProgressDialog(final Context context) {
        // One progress dialog is reused across attempts. It is not cancelable, so the user cannot
        // close it by pressing back or tapping outside it; onLoginComplete dismisses it.
        if (mProgress == null) {
            mProgress = new ProgressDialog(context);
            mProgress.setCancelable(false);
        }
        mProgress.show();
    }

    private void showAccountNotFoundDialogAndFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Tapping OK dismisses the dialog, and any dismissal finishes the activity.
        builder.setTitle(R.string.lifelog_login_dialog_no_existing_account_found_title)
                .setMessage(R.string.lifelog_login_dialog_no_existing_account_found_summary)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Finish activity when dialog is dismissed
                        finish();
                    }
                });
        builder.show();
    }
}
