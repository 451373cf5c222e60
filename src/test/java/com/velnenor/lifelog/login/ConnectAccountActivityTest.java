/*
 * Follows a Google sign-in from ConnectAccountActivity through GoogleProxyActivity against a local
 * server, for a user signed in with a web account, where the server already has another profile
 * for the Google identity. The sign-in's result is faked with its own request intent as data, and
 * the proxy's result is handed back to the connect activity through the shadows. The test expects
 * the account-exists dialog, the activity left open, no stored connections and one connection on
 * the server.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.LifelogServer;

/** A web-account user connecting a Google account that another user already holds. */
@RunWith(RobolectricTestRunner.class)
public class ConnectAccountActivityTest {

    private Application mApp;
    private LifelogServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
        // A com.google account on the shadow AccountManager for the sign-in to use.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("di@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        LoginTestSupport.stopServer(mServer);
    }

    @Test
    public void googleAccountAnotherUserHoldsIsRefusedWithAccountExists() throws Exception {
        // Another user signed up with this Google account.
        LoginTestSupport.putProfile(LoginTestSupport.serverAccessToken("google_id_token",
                LoginTestSupport.googleIdToken(mApp)), "{\"username\":\"other\"}");
        // Signs in with the web account; this stores the access token read on the next line.
        LoginUtils.getServerTokenData("web-account-4", Authenticator.WEB_SNEI.getProvider(), mApp);
        String access = AuthenticationStore.loadAccessToken(mApp);
        JSONObject profile = LoginTestSupport.putProfile(access, "{\"username\":\"di\"}");
        // The stored user id must match the server's profile for the web user.
        AuthenticationStore.saveUserId(mApp, profile.getString("id"));

        ConnectAccountActivity connect =
                Robolectric.buildActivity(ConnectAccountActivity.class).setup().get();
        connect.findViewById(R.id.btn_login_google).performClick();
        Intent proxyIntent = shadowOf(connect).getNextStartedActivityForResult().intent;
        GoogleProxyActivity proxy =
                Robolectric.buildActivity(GoogleProxyActivity.class, proxyIntent).setup().get();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The proxy's result intent is read only after this call, which sets it.
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, signIn);
        shadowOf(connect).receiveResult(proxyIntent, Activity.RESULT_OK,
                shadowOf(proxy).getResultIntent());
        // The dialog is shown asynchronously, so the test waits for one before reading its
        // message.
        LoginTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals(mApp.getString(R.string.dialog_body_account_exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString());
        assertFalse(connect.isFinishing());
        assertTrue(UserSharedPreferencesHelper.getConnections(mApp) == null);
        // The server's user must have exactly one connection, so the refused Google account was
        // not connected.
        assertEquals(1, new JSONObject(LoginTestSupport.request("GET", "users/me",
                "bearer " + access, null, null)).getJSONArray("connections").length());
    }
}
