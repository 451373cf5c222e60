/*
 * Runs SneiWebLoginActivity against a local LifelogServer that is started before each test and
 * stopped after it. The first test reads the state from the URL the WebView loads and feeds the
 * WebViewClient a redirect carrying a code and that state. It then checks that the activity
 * finishes into ConnectAccountActivity with a stored access token, the profile's username and
 * WEB_SNEI as the authenticator. The second test shows that a failed load of a resource inside the
 * page leaves the activity open with no dialog.
 */
package com.velnenor.lifelog.login.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.login.ConnectAccountActivity;
import com.velnenor.lifelog.login.LoginTestSupport;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import server.LifelogServer;

/** A returning web-account user signs in on the web page and goes on to connect Google. */
@RunWith(RobolectricTestRunner.class)
public class SneiWebLoginActivityTest {

    private Application mApp;
    /**
     * The server the login requests go to; it is created in setUp and stopped in tearDown, so each
     * test gets its own.
     */
    private LifelogServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
    }

    @After
    public void tearDown() {
        LoginTestSupport.stopServer(mServer);
    }

    @Test
    public void webSignInWithTheRedirectCodeSignsInAndGoesOnToConnectAccount() throws Exception {
        // The profile is keyed by the token the server issues for code-31, which is the code the
        // redirect below carries; a redirect with another code would find no profile for eve.
        LoginTestSupport.putProfile(LoginTestSupport.serverAccessToken("sen_code", "code-31"),
                "{\"username\":\"eve\"}");

        final SneiWebLoginActivity web = Robolectric.buildActivity(SneiWebLoginActivity.class,
                new Intent().putExtra(LoginUtils.START_UI_EXTRA, true)).setup().get();
        final WebView page = web.findViewById(R.id.login_mainview);
        // The page is loaded asynchronously, so the test waits until some URL has been loaded
        // before reading the state query parameter from it.
        LoginTestSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String state = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("state");
        assertNotNull(state);

        // The page redirects with the code and the state it was given.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://app.example/?code=code-31&state=" + state));
        // The code exchange and profile fetch are not done when shouldOverrideUrlLoading returns,
        // so finishing is polled rather than checked at once.
        LoginTestSupport.waitFor(web::isFinishing);

        assertEquals(ConnectAccountActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(AuthenticationStore.loadAccessToken(mApp));
        assertEquals("eve", User.getUser(mApp).getUsername());
        assertEquals(Authenticator.WEB_SNEI, SharedPreferencesHelper.getAuthenticator(mApp));
    }

    @Test
    public void anImageOfThePageThatFailsToLoadDoesNotEndTheSignIn() throws Exception {
        final SneiWebLoginActivity web = Robolectric.buildActivity(SneiWebLoginActivity.class,
                new Intent().putExtra(LoginUtils.START_UI_EXTRA, true)).setup().get();
        final WebView page = web.findViewById(R.id.login_mainview);
        LoginTestSupport.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);

        // isForMainFrame returns false, which marks this as a request for a resource inside the
        // page rather than for the page itself.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://login.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        };
        // Calls the client's error callback directly, as the WebView would after the image fails.
        // Afterwards no dialog has been shown and the activity is not finishing.
        shadowOf(page).getWebViewClient().onReceivedError(page, image, notFound);

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(web.isFinishing());
    }
}
