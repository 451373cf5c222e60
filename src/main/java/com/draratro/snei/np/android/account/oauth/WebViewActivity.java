/*
 * Runs an OAuth authorization page inside a WebView that the app supplies, and reports the outcome
 * to LibraryGlobal: either the redirect URI or a failure or cancel reason code. onCreate reads the
 * request and redirect URIs from the saved state or from the launching intent. The subclass then
 * calls setupWebView with its layout's WebView id and optional clients, and calls startWebView to
 * load or restore the page. Every navigation goes through the wrapping WebViewClient, which first
 * offers the URL to a WebAppHandler and only then to the app's client or the SDK default.
 * mCallbackSent records that a result was delivered, so finish() adds a cancel only when nothing
 * was sent, and later start or reload calls do nothing.
 */
package com.draratro.snei.np.android.account.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.account.oauth.a.b.LibraryGlobal;
import com.draratro.snei.np.android.account.oauth.a.f.a.WebAppHandler;
import com.draratro.snei.np.android.common.Logger;

/**
 * Base activity for subclassing: the subclass supplies the layout and calls the protected
 * setupWebView, startWebView and reloadWebView, and may override onOutboundUri and
 * onUriForWebBrowser. The annotation turns off lint's API-level check for the whole class, which
 * overrides WebView callbacks from newer platform levels.
 */
@SuppressLint("NewApi")
public class WebViewActivity extends Activity {

    /**
     * Tag passed to every Logger call in this class and its inner classes.
     */
    private static final String TAG = "WebView";

    /**
     * Keys for the bundle written in onSaveInstanceState and read back in initFromIntent; the
     * canonical class name prefix keeps them apart from keys the framework or a subclass stores in
     * the same bundle.
     */
    private static final String KEY_WEBVIEW_STATE = WebViewActivity.class.getCanonicalName().concat(".xkm");
    private static final String KEY_REQUEST_URI = WebViewActivity.class.getCanonicalName().concat(".y8K");
    private static final String KEY_REDIRECT_URI = WebViewActivity.class.getCanonicalName().concat(".iN3");

    // Reason codes reported to the library.
    private static final int REASON_FAILED = 0x8F0000FF;
    /**
     * REASON_CANCELED is sent from finish() when the activity closes before any result went out;
     * REASON_FAILED is what every setup and input error in this class reports.
     */
    private static final int REASON_CANCELED = 0x800F0001;

    // Current URI for OAuth request.
    private Uri mRequestUri = null;

    // Current URI for OAuth redirect.
    private Uri mRedirectUri = null;

    /**
     * Stays null until setupWebView finds the view, and isOperationReady refuses to run while it
     * is null.
     */
    private WebView mWebView = null;

    // For restoring WebView's contents.
    private Bundle mPrevWebViewState = null;

    /**
     * App-supplied clients, either of which may be null; each wrapper callback forwards to the
     * matching one when it is set and otherwise falls back to the SDK base implementation, so an
     * app client replaces the default behaviour rather than adding to it.
     */
    private WebViewClient mAppWebViewClient = null;
    private WebChromeClient mAppWebChromeClient = null;

    /**
     * Built in initFromIntent from the redirect URI (which may be null); startWebView uses it to
     * vet the request URI and shouldOverrideUrlLoading uses it to vet every navigation.
     */
    private VersaWebAppHandler mWebAppHandler = null;

    /**
     * Set to true only after LibraryGlobal has accepted a success or failure bundle; it stops
     * finish() from adding a cancel and makes isOperationReady refuse further loads.
     */
    private boolean mCallbackSent = false;

    /**
     * The view with resId must already be in the content view, because initFromApplication looks
     * it up with findViewById. Any nonzero error is turned into an IllegalArgumentException, so a
     * wrong id fails loudly instead of leaving mWebView null. savedInstanceState is passed on but
     * not read during this setup.
     */
    protected void setupWebView(int resId, WebViewClient client, WebChromeClient chromeClient, Bundle savedInstanceState) {

        int error = initFromApplication(resId, client, chromeClient, savedInstanceState);
        if (error != 0) {
            throw new IllegalArgumentException("Setup failed.");
        }
    }

    /**
     * Does nothing unless setup finished and no result was sent. Saved WebView state is restored
     * once and then cleared, so a second call loads the request URI fresh. Otherwise the handler
     * vets the URI first, and the request URI only reaches loadUrl when it is valid or when
     * onOutboundUri declines to handle it.
     */
    protected void startWebView() {

        if (isOperationReady() == false) {
            return;
        }

        if (mPrevWebViewState != null) {
            mWebView.restoreState(mPrevWebViewState);
            mPrevWebViewState = null;
        } else {
            String uri = mRequestUri.toString();

            // Trace: if validateUrl is true, loaded is false and the URI loads. If validateUrl is
            // false and the default onOutboundUri returns true, the activity reports
            // REASON_FAILED. If a subclass returns false, the URI still loads in the WebView.
            boolean loaded = (mWebAppHandler.validateUrl(uri))
                    ? false  // yes: Need to start in WebView.
                    : onOutboundUri(mWebView, mRequestUri);  // no: Handle it on behalf of the app, if possible.

            if (loaded) {
                Logger.e(TAG, "Already handled outbound URI was not loading in WebView. uri=%s", uri);
                onOAuthFailed(REASON_FAILED);  // treated as abnormal
            } else {
                mWebView.loadUrl(uri);
            }
        }
    }

    /**
     * Uses the same readiness guard as startWebView, so a reload after a result was delivered, or
     * before setup, is logged and ignored.
     */
    protected void reloadWebView() {

        if (isOperationReady() == false) {
            return;
        }

        mWebView.reload();
    }

    // Handle outbound URL on behalf of the app.
    // Note that this method is also called when startWebView() is called.
    protected boolean onOutboundUri(WebView view, Uri uri) {
        // false: Flow through the URI to WebView.
        // true: Stop the flow for the URI. (default)
        return true;
    }

    /**
     * Hook whose default opens the URI in an external app through startWebBrowser; a subclass can
     * override it to send such URIs somewhere else.
     */
    protected void onUriForWebBrowser(WebView view, Uri uri) {
        // By default, call a web browser.
        startWebBrowser(uri);
    }

    /**
     * Covers every way out, including the back key and a subclass calling finish(). onOAuthFailed
     * and onOAuthRedirected set the flag before they call finish, so their result is not followed
     * by a cancel. If LibraryGlobal was not ready earlier, the flag is still false, so this makes
     * one more attempt with REASON_CANCELED.
     */
    @Override
    public void finish() {

        if (mCallbackSent == false) {
            onOAuthFailedHelper(REASON_CANCELED);
        }

        super.finish();
    }

    /**
     * Only URIs and flags are prepared here; the WebView is not touched until the subclass calls
     * setupWebView. Any error reports itself and finishes the activity at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int error = initActivityState(savedInstanceState);
        if (error == 0) {
            error = initFromIntent(savedInstanceState);
            if (error != 0) {
                onOAuthFailed(error);
            }
            // Note: Setup will not be completed until setupWebView() is called.
        } else {
            onOAuthFailed(error);
        }
    }

    /**
     * Stores both URIs as strings and the WebView's own state, so that after recreation
     * initFromIntent reads them from here and never reads the intent extras again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mRequestUri != null) {
            outState.putString(KEY_REQUEST_URI, mRequestUri.toString());
        }

        if (mRedirectUri != null) {
            outState.putString(KEY_REDIRECT_URI, mRedirectUri.toString());
        }

        // WebView's state
        if (mWebView != null) {
            // A nested bundle keeps the WebView's keys apart from the activity's keys in outState.
            Bundle bundle = new Bundle();
            mWebView.saveState(bundle);
            outState.putBundle(KEY_WEBVIEW_STATE, bundle);
        }
    }

    /**
     * Clears the result flag for a fresh activity instance; it returns 0 for success, following
     * the error convention of the other init methods.
     */
    private int initActivityState(Bundle savedInstanceState) {

        mCallbackSent = false;

        return 0;
    }

    /**
     * Returns 0 on success or REASON_FAILED. The source is savedInstanceState when it exists, and
     * the intent extras otherwise. A non-empty request URI is required, and the redirect URI is
     * optional. Example: recreated with saved URIs, so the intent is ignored. First launch with no
     * extras bundle, so it fails at once.
     */
    private int initFromIntent(Bundle savedInstanceState) {

        Bundle webViewState = null;
        String requestUriString = null;
        String redirectUriString = null;

        // A non-null savedInstanceState means the activity is being recreated, so the saved values
        // win over the intent, which may be stale.
        if (savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
            requestUriString = savedInstanceState.getString(KEY_REQUEST_URI);
            redirectUriString = savedInstanceState.getString(KEY_REDIRECT_URI);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                requestUriString = extras.getString("GnH");
                redirectUriString = extras.getString("jYf");
            } else {
                Logger.e(TAG, "Extras bundle is null.");
                return REASON_FAILED;
            }
        }

        // A null or empty request URI leaves nothing to load, so setup fails here.
        if (TextUtils.isEmpty(requestUriString) == false) {
            mRequestUri = Uri.parse(requestUriString);
            if (mRequestUri == null) {
                Logger.e(TAG, "Failed to parse. requestUriString=%s", requestUriString);
                return REASON_FAILED;
            }
        } else {
            Logger.e(TAG, "requestUriString is null.");
            return REASON_FAILED;
        }

        // An absent or empty redirect string leaves newRedirectUri null, and the handler is then
        // built with null.
        Uri newRedirectUri = null;
        if (TextUtils.isEmpty(redirectUriString) == false) {
            Uri uri = Uri.parse(redirectUriString);
            if (uri != null) {
                newRedirectUri = uri;
            } else {
                Logger.e(TAG, "Failed to parse. redirectUriString=%s", redirectUriString);
                return REASON_FAILED;
            }
        } else {
            newRedirectUri = null;
        }

        // The redirect URI, the pending WebView state and the handler are assigned only after both
        // strings have been checked.
        mRedirectUri = newRedirectUri;
        mPrevWebViewState = webViewState;
        mWebAppHandler = new VersaWebAppHandler(mRedirectUri);

        return 0;
    }

    /**
     * Puts wrapper clients in front of the app's clients so this activity sees every callback
     * first, and stores the app's clients for forwarding. Settings: file and content URL access
     * off, JavaScript on for the login page, and wide viewport with overview mode so the page fits
     * the screen. The annotation silences lint's warning about enabling JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private int initFromApplication(int resId, WebViewClient client, WebChromeClient chromeClient, Bundle savedInstanceState) {

        View view = findViewById(resId);
        // instanceof is also false for null, so an id missing from the layout takes the
        // REASON_FAILED path.
        if (view instanceof WebView) {
            mWebView = (WebView) view;
            mAppWebViewClient = client;
            mAppWebChromeClient = chromeClient;
            // The wrappers are installed instead of the app's clients so that the handler's URL
            // checks in shouldOverrideUrlLoading always run, whatever the app's client does.
            mWebView.setWebViewClient(new VersaWebViewClient());
            mWebView.setWebChromeClient(new VersaWebChromeClient());
        } else {
            Logger.e(TAG, "WebView is not found.");
            return REASON_FAILED;
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        return 0;
    }

    /**
     * The checks run in order and log the first one that fails, which tells a caller whether a
     * result was already sent, intent parsing failed, or setupWebView was never called.
     */
    private boolean isOperationReady() {

        if (mCallbackSent) {
            Logger.e(TAG, "mCallbackSent is true.");
            return false;
        }

        if (mRequestUri == null) {
            Logger.e(TAG, "mRequestUri is null.");
            return false;
        }

        if (mWebView == null) {
            Logger.e(TAG, "mWebView is null.");
            return false;
        }

        return true;
    }

    /**
     * The report goes out before finish(), so the flag is already set and finish() does not add a
     * second report with REASON_CANCELED.
     */
    private void onOAuthFailed(int reasonCode) {

        onOAuthFailedHelper(reasonCode);
        finish();
    }

    /**
     * Puts the reason code into a bundle and hands it to LibraryGlobal. The flag is set only when
     * the library was ready. The log prints the code as eight hex digits, so REASON_CANCELED shows
     * as 800f0001.
     */
    private void onOAuthFailedHelper(int reasonCode) {

        LibraryGlobal libGlobal = LibraryGlobal.getInstance();
        if (libGlobal.isReady()) {
            Bundle callback = new Bundle();
            callback.putInt("pD3", reasonCode);
            Logger.d(TAG, "call sendBrowserReceiverCanceled, reasonCode=0x%08x)", reasonCode);
            libGlobal.sendBrowserReceiverCanceled(callback);
            mCallbackSent = true;
        } else {
            Logger.e(TAG, "LibraryGlobal is null, reasonCode=0x%08x)", reasonCode);
        }
    }

    /**
     * Success path: sends the redirect URI string to LibraryGlobal and always finishes. If the
     * library is not ready, the flag stays false, so finish() then makes its cancel attempt.
     */
    private void onOAuthRedirected(String redirectUri) {

        LibraryGlobal libGlobal = LibraryGlobal.getInstance();
        if (libGlobal.isReady()) {
            Bundle callback = new Bundle();
            callback.putString("MPc", redirectUri);
            Logger.d(TAG, "call sendBrowserReceiverOK, redirectUri=%s", redirectUri);
            libGlobal.sendBrowserReceiverOK(callback);
            mCallbackSent = true;
        } else {
            Logger.e(TAG, "LibraryGlobal is null, redirectUri=%s", redirectUri);
        }

        finish();
    }

    /**
     * Opens the URI with whatever app handles ACTION_VIEW for it; when none exists, the
     * ActivityNotFoundException is logged and the call returns without telling the caller.
     */
    private void startWebBrowser(Uri uri) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    // -----------------
    //  Inner classes
    // -----------------

    private final class VersaWebViewClient extends WebViewClient {

        /**
         * Order of decision: a non-empty URL goes to the handler first, and if the handler
         * consumed it the load is blocked. Otherwise the app client's answer is used, and with no
         * app client the SDK default applies. An empty URL skips the handler entirely.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "url=%s", url);

            // Returning true tells the WebView not to load the URL itself, because the handler
            // already took care of it.
            final boolean block = true;

            boolean ret = (TextUtils.isEmpty(url) == false && mWebAppHandler.dispatchShouldOverrideUrlLoading(view, url)) ?
                    block : // handled in dispatchShouldOverrideUrlLoading() -> block
                    (mAppWebViewClient != null) ?
                            mAppWebViewClient.shouldOverrideUrlLoading(view, url) : // let the app process -> follow app decision
                            super.shouldOverrideUrlLoading(view, url);  // otherwise -> by the SDK default behavior
            return ret;
        }

        /**
         * Like most callbacks below, this one logs and then forwards to the app client when set,
         * otherwise to the SDK default.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d(TAG, "url=%s", url);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d(TAG, "url=%s", url);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.d(TAG, "url=%s", url);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onLoadResource(view, url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        /**
         * A null response, which is what the SDK default gives, lets the WebView fetch the
         * resource itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger.d(TAG, "url=%s", url);

            return (mAppWebViewClient != null) ?
                    mAppWebViewClient.shouldInterceptRequest(view, url) : super.shouldInterceptRequest(view, url);
        }

        /**
         * This newer overload is forwarded separately, so an app client that overrides only one of
         * the two overloads still sees its own calls.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Logger.d(TAG, "url=%s", request.getUrl());

            return (mAppWebViewClient != null) ?
                    mAppWebViewClient.shouldInterceptRequest(view, request) : super.shouldInterceptRequest(view, request);
        }

        /**
         * The app client decides by sending one of the two messages; the SDK default cancels the
         * load.
         */
        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            Logger.d(TAG, "cancelMsg=%s, continueMsg=%s", cancelMsg, continueMsg);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        /**
         * Load errors are not turned into an OAuth failure here; only the app client, if any,
         * reacts to them.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.d(TAG, "errorCode=%d, description=%s, failingUrl=%s", errorCode, description, failingUrl);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            Logger.d(TAG, "dontResend=%s, resend=%s", dontResend, resend);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onFormResubmission(view, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            Logger.d(TAG, "url=%s, isReload=%b", url, isReload);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        /**
         * The SDK default cancels the load on a certificate error; with an app client set, what it
         * does with handler decides the outcome.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.d(TAG, "sslError=%s", error);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * The SDK default cancels the client certificate request, so a page that requires one
         * fails unless the app client answers.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            Logger.d(TAG, "request=%s", request);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onReceivedClientCertRequest(view, request);
            } else {
                super.onReceivedClientCertRequest(view, request);
            }
        }

        /**
         * The SDK default cancels HTTP authentication; the app client can instead answer through
         * handler.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Logger.d(TAG, "host=%s, realm=%s", host, realm);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        /**
         * Returning true keeps the key event away from the WebView; the SDK default returns false.
         */
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            Logger.d(TAG, "event=%s", event);

            return (mAppWebViewClient != null) ?
                    mAppWebViewClient.shouldOverrideKeyEvent(view, event) : super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            Logger.d(TAG, "event=%s", event);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onUnhandledKeyEvent(view, event);
            } else {
                super.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onUnhandledInputEvent(WebView view, InputEvent event) {
            Logger.d(TAG, "event=%s", event);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onUnhandledInputEvent(view, event);
            } else {
                super.onUnhandledInputEvent(view, event);
            }
        }

        /**
         * Zoom changes carry no OAuth meaning and are only logged and forwarded.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            Logger.d(TAG, "oldScale=%f, newScale=%f", oldScale, newScale);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onScaleChanged(view, oldScale, newScale);
            } else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        /**
         * Auto-login requests are only logged and forwarded; the OAuth flow does not use them.
         */
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            Logger.d(TAG, "realm=%s, account=%s, args=%s", realm, account, args);

            if (mAppWebViewClient != null) {
                mAppWebViewClient.onReceivedLoginRequest(view, realm, account, args);
            } else {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        }

    }

    /**
     * Connects the WebAppHandler hooks to this activity: outbound URIs go to the subclass's
     * onOutboundUri, and a matched redirect finishes the flow through onOAuthRedirected. It is
     * built with the redirect URI, which may be null.
     */
    private class VersaWebAppHandler extends WebAppHandler {

        public VersaWebAppHandler(Uri redirectUri) {
            super(redirectUri);
        }

        /**
         * The qualified WebViewActivity.this is required, because a plain call to onOutboundUri
         * would bind to this inner override and call itself forever.
         */
        @Override
        protected boolean onOutboundUri(WebView view, Uri uri) {
            return WebViewActivity.this.onOutboundUri(view, uri);
        }

        /**
         * The Uri is turned into a string because the success bundle carries the redirect URI as a
         * string.
         */
        @Override
        protected void onRedirect(WebView view, Uri redirectUri) {
            // finish() will be called from onOAuthRedirected().
            onOAuthRedirected(redirectUri.toString());
        }
    }

    /**
     * Pure pass-through with logging: no chrome callback affects the OAuth flow, and each one goes
     * to the app's chrome client when set, otherwise to the SDK default.
     */
    private final class VersaWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logger.d(TAG, "newProgress=%d", newProgress);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onProgressChanged(view, newProgress);
            } else {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.d(TAG, "title=%s", title);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onReceivedTitle(view, title);
            } else {
                super.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            Logger.d(TAG, "icon=(%d, %d)", icon.getWidth(), icon.getHeight());

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onReceivedIcon(view, icon);
            } else {
                super.onReceivedIcon(view, icon);
            }
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            Logger.d(TAG, "url=%s, precomposed=%b", url, precomposed);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
            } else {
                super.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Logger.d(TAG, "callback=%s", callback);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onShowCustomView(view, callback);
            } else {
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            Logger.d(TAG, "requestedOrientation=%d, callback=%s", requestedOrientation, callback);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
            } else {
                super.onShowCustomView(view, requestedOrientation, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            Logger.d(TAG, null);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onHideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        /**
         * The SDK default returns false, so no new window opens; an app client that returns true
         * must deliver a WebView through resultMsg.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Logger.d(TAG, "isDialog=%b, isUserGesture=%b, resultMsg=%s", isDialog, isUserGesture, resultMsg);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg) :
                        super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onRequestFocus(WebView view) {
            Logger.d(TAG, null);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onRequestFocus(view);
            } else {
                super.onRequestFocus(view);
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            Logger.d(TAG, null);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onCloseWindow(window);
            } else {
                super.onCloseWindow(window);
            }
        }

        /**
         * Returning false, as the SDK default does, lets the WebView show its own alert dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.d(TAG, "url=%s, message=%s, result=%s", url, message, result);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onJsAlert(view, url, message, result) :
                        super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Logger.d(TAG, "url=%s, message=%s, result=%s", url, message, result);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onJsConfirm(view, url, message, result) :
                        super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Logger.d(TAG, "url=%s, message=%s, defaultValue=%s, result=%s", url, message, defaultValue, result);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onJsPrompt(view, url, message, defaultValue, result) :
                        super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            Logger.d(TAG, "url=%s, message=%s, result=%s", url, message, result);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onJsBeforeUnload(view, url, message, result) :
                        super.onJsBeforeUnload(view, url, message, result);
        }

        /**
         * Without an app client, the SDK default leaves the geolocation prompt unanswered through
         * callback.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Logger.d(TAG, "origin=%s, callback=%s", origin, callback);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            Logger.d(TAG, null);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onGeolocationPermissionsHidePrompt();
            } else {
                super.onGeolocationPermissionsHidePrompt();
            }
        }

        /**
         * The SDK default denies the request, so a page asking for camera or microphone access
         * gets nothing unless the app client grants it.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Logger.d(TAG, "request=%s", request);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onPermissionRequest(request);
            } else {
                super.onPermissionRequest(request);
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            Logger.d(TAG, "request=%s", request);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onPermissionRequestCanceled(request);
            } else {
                super.onPermissionRequestCanceled(request);
            }
        }

        @Override
        public boolean onJsTimeout() {
            Logger.d(TAG, null);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onJsTimeout() : super.onJsTimeout();
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Logger.d(TAG, "message=%s, lineNumber=%d, sourceID=%s", message, lineNumber, sourceID);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
            } else {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.d(TAG, "consoleMessage=%s", consoleMessage);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onConsoleMessage(consoleMessage) :
                        super.onConsoleMessage(consoleMessage);
        }

        /**
         * The SDK default returns null for both the poster and the progress view, and the WebView
         * then uses its own.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            Logger.d(TAG, null);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.getDefaultVideoPoster() : super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            Logger.d(TAG, null);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.getVideoLoadingProgressView() : super.getVideoLoadingProgressView();
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            Logger.d(TAG, "callback=%s", callback);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.getVisitedHistory(callback);
            } else {
                super.getVisitedHistory(callback);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            Logger.d(TAG, "url=%s, databaseIdentifier=%s, quota=%d, estimatedDatabaseSize=%d, totalQuota=%d, quotaUpdater=%s",
                    url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
            } else {
                super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            Logger.d(TAG, "requiredStorage=%s, quota=%d, quotaUpdater=%s", requiredStorage, quota, quotaUpdater);

            if (mAppWebChromeClient != null) {
                mAppWebChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            } else {
                super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
            }
        }

        /**
         * Returning true commits the receiver to answer through filePathCallback. The SDK default
         * returns false, so without an app client a file input on the page opens no chooser.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Logger.d(TAG, "filePathCallback=%s, fileChooserParams=%s", filePathCallback, fileChooserParams);

            return (mAppWebChromeClient != null) ?
                    mAppWebChromeClient.onShowFileChooser(view, filePathCallback, fileChooserParams) : super.onShowFileChooser(
                            view, filePathCallback, fileChooserParams);
        }

    }
}
