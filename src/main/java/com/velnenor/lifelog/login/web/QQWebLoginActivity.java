package com.velnenor.lifelog.login.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.login.StartActivity;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.security.SecureRandom;

/**
 * Shows the QQ login page in a web view and turns the intercepted redirect into a token. It then
 * logs in and either returns a result to the caller or opens the timeline.
 */
public class QQWebLoginActivity extends Activity
        implements LoginHandler.LoginListener {

    private String LOG_TAG = QQWebLoginActivity.class.getName();
    private boolean DEBUG = false;

    private WebView mWebView;
    private ProgressDialog mProgress;
    private String mState;
    private boolean mShouldLaunchUi;
    private String mToken;

    private static final int HEX_RADIX = 16;
    private static final String NO_SUCH_USER = "no_such_user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_snei_proxy);

        Intent intent = getIntent();
        if (intent != null) {
            // When true, a successful login also stores the authenticator and opens the timeline.
            mShouldLaunchUi = intent.getBooleanExtra("start_ui_extra", false);
        }

        // Cookies are cleared and the state is created off the main thread. The page loads only
        // when the task finishes.
        new InitializeAsyncTask().execute(getIntent());
    }

    private void onInitialized(String url) {
        // The task can finish after the activity is gone. Loading then would touch a destroyed web
        // view.
        if (!isDestroyed()) {
            loadLoginView(url);
        }
    }

    /**
     * Random value sent with the login request and checked against the redirect.
     */
    private static String createStateString() {
        // 16 random bytes give a 32-character lowercase hex string.
        byte[] data = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(data);
        return toHexString(data);
    }

    private static String toHexString(byte[] buf) {
        StringBuffer sb = new StringBuffer();
        // A null array gives an empty string.
        if (buf != null) {
            for (byte b : buf) {
                // The shift binds tighter than the mask, and the mask drops the sign bits of
                // negative bytes. For example, (byte) 0xA7 gives "a" then "7".
                sb.append(Character.forDigit(b >> 4 & 0xf, HEX_RADIX));
                sb.append(Character.forDigit(b & 0xf, HEX_RADIX));
            }
        }
        return sb.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadLoginView(String url) {
        mWebView = (WebView) findViewById(R.id.login_mainview);
        mWebView.setWebViewClient(new QQWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT)
                .startTrackingScreen(Screen.QQ_AUTHENTICATION_VIEW);
    }

    private class QQWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // Returning true keeps the web view from loading the redirect target. Only the token
            // is read from it.
            if (QQController.shouldHandleUrl(url)) {
                onRedirected(url);
                result = true;
            }
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            if (DEBUG) {
                Log.d(LOG_TAG, "WebViewClient error received, error: " + errorCode);
            }

            // Any reported load error ends the flow with a dialog that finishes the activity when
            // dismissed.
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.login_failed_unknown_reason);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (QQController.shouldDisplayProgress(url)) {
                showProgressDialog(QQWebLoginActivity.this);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The dialog is created lazily, so it may not exist yet.
            if (QQController.shouldDismissProgress(url) && mProgress != null) {
                mProgress.dismiss();
            }
        }
    }

    private void onRedirected(String redirectUri) {
        // Removes the login session cookies before the token is used.
        CookieManager.getInstance().removeAllCookie();
        mToken = QQController.getToken(getApplicationContext(), redirectUri, mState);
        if (mToken == null) {
            handleError(R.string.lifelog_setup_general_error_title,
                    R.string.login_failed_unknown_reason);
        } else {
            showProgressDialog(this);
            // The listener is registered before login starts so the completion callback cannot be
            // missed. onDestroy removes it.
            LoginHandler.addLoginListener(this);
            QQController.login(getApplicationContext(), mToken);
        }
    }

    /**
     * One dialog is reused. It cannot be cancelled by the user, so it stays until code dismisses
     * it.
     */
    private void showProgressDialog(Context context) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(context);
            mProgress.setCancelable(false);
        }
        mProgress.show();
    }

    @Override
    public void onLoginComplete(boolean success, ServerError error) {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        if (success) {
            if (mShouldLaunchUi) {
                SharedPreferencesHelper.setAuthenticator(
                        getApplicationContext(), Authenticator.WEB_QQ);
                Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
                startActivity(intent);
            }
            setResult(RESULT_OK);
            finish();
        } else if (error != null) {
            // "no_such_user" with a token is not treated as a failure. With mShouldLaunchUi, the
            // token goes back to the caller as ticket_extra. Otherwise StartActivity opens.
            if (error.getMessage() != null
                    && error.getMessage().equalsIgnoreCase(NO_SUCH_USER)
                    && mToken != null) {
                if (mShouldLaunchUi) {
                    Intent intent = new Intent();
                    intent.putExtra("provider_extra", Authenticator.WEB_QQ.getProvider());
                    intent.putExtra("ticket_extra", mToken);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                if (DEBUG) {
                    Log.d(LOG_TAG, "Login failed: " + error.getMessage());
                }
                handleError(R.string.lifelog_setup_general_error_title,
                        R.string.lifelog_setup_general_error_message);
                LoginHandler.logout(getApplicationContext(), false);
            }
        } else {
            if (DEBUG) {
                Log.d(LOG_TAG, "onLoginComplete, yAuth and error are both null");
            }
        }
    }

    @Override
    public void onApiObsolete() {
        Intent intent = new Intent(this, UpdateAPIActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }


    private void handleError(int titleId, int messageId) {
        // No dialog is shown once finishing. Dismissing the dialog finishes the activity.
        if (this != null && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleId)
                    .setMessage(messageId)
                    .setNeutralButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginHandler.removeLoginListener(this);

        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view history first and leaves only when there is none.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes on a success result. The activity finishes whatever the result.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private class InitializeAsyncTask extends AsyncTask<Intent, Void, String> {

        @Override
        protected String doInBackground(Intent... intents) {
            CookieManager.getInstance().removeAllCookie();
            // Set here on the background thread and compared in onRedirected. A redirect arriving
            // before this runs finds mState null.
            mState = createStateString();
            String loginUrl = QQController.getLoginUrl(mState);
            if (TextUtils.isEmpty(loginUrl)) {
                mState = null;
            }
            return loginUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            onInitialized(result);
        }
    }

}
