/*
 * Robolectric test of linking a Google account to a user who signed in with a web account. The web
 * sign-in goes straight through LoginUtils, after which a profile is written on the server and its
 * id is stored locally. LinkAccountActivity's OK button then starts GoogleProxyActivity, and the
 * proxy's result intent is handed back to the link screen, which finishes once its background
 * request returns. The connection is then checked both on the server and in local preferences.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.Connections;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.LifelogServer;

/** A user signed in with a web account links a Google account. */
@RunWith(RobolectricTestRunner.class)
public class LinkAccountActivityTest {

    private Application mApp;
    private LifelogServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("cy@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        LoginTestSupport.stopServer(mServer);
    }

    @Test
    public void linkingASecondAccountPostsTheConnection() throws Exception {
        // Signs in with the web provider, so an access token exists before any linking starts.
        LoginUtils.getServerTokenData("web-account-9", Authenticator.WEB_SNEI.getProvider(), mApp);
        String access = AuthenticationStore.loadAccessToken(mApp);
        JSONObject profile = LoginTestSupport.putProfile(access, "{\"username\":\"cy\"}");
        // Stores the id the server gave the profile as the signed-in user's id.
        AuthenticationStore.saveUserId(mApp, profile.getString("id"));

        LinkAccountActivity link = Robolectric.buildActivity(LinkAccountActivity.class).setup().get();
        link.findViewById(R.id.link_btn_ok).performClick();
        Intent proxyIntent = shadowOf(link).getNextStartedActivityForResult().intent;
        GoogleProxyActivity proxy =
                Robolectric.buildActivity(GoogleProxyActivity.class, proxyIntent).setup().get();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // Here the proxy finishes as soon as the result arrives, without waiting on the server,
        // unlike in the sign-in tests.
        assertTrue(proxy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());

        // Passes the proxy's own result intent to the link screen, which then posts the connection
        // off the main thread.
        shadowOf(link).receiveResult(proxyIntent, Activity.RESULT_OK,
                shadowOf(proxy).getResultIntent());
        LoginTestSupport.waitFor(link::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        JSONArray connections = new JSONObject(LoginTestSupport.request("GET", "users/me",
                "bearer " + access, null, null)).getJSONArray("connections");
        // The server holds two connections: the web one from sign-in first, then the new Google
        // one.
        assertEquals(2, connections.length());
        assertEquals("google", connections.getJSONObject(1).getString("providerId"));
        List<Connections> local = UserSharedPreferencesHelper.getConnections(mApp);
        // Locally only the linked Google connection is recorded.
        assertEquals(1, local.size());
        assertEquals(Authenticator.GOOGLE.getProvider(), local.get(0).getProvider());
    }
}
