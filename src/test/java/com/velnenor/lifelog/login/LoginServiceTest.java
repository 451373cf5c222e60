/*
 * Robolectric tests of LoginService refreshing the server access token. setUp signs in with a
 * Google ID token through LoginUtils, stores a user id and the Google authenticator, and sets the
 * access token's expiry to now, so running LOGIN_ACTION has to refresh it. In one test the refresh
 * succeeds. In the other the stored refresh token is spent beforehand, so the server refuses it
 * and the app must sign out.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerTokenData;
import com.velnenor.lifelog.service.ServerAuth;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import server.LifelogServer;

/** LoginService refreshes the server token, and signs out when the refresh is refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    private Application mApp;
    private LifelogServer mServer;
    /**
     * Tokens from the first sign-in, kept to show that the refresh replaced the access token.
     */
    private ServerTokenData mSignedIn;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("bo@example.com", "com.google"));
        mSignedIn = LoginUtils.getServerTokenData(LoginTestSupport.googleIdToken(mApp),
                Authenticator.GOOGLE.getProvider(), mApp);
        AuthenticationStore.saveUserId(mApp, "1");
        SharedPreferencesHelper.setAuthenticator(mApp, Authenticator.GOOGLE);
        // The access token is expiring.
        AuthenticationStore.saveAccessTokenExpires(mApp, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        LoginTestSupport.stopServer(mServer);
    }

    private void runLoginService() {
        LoginService service = Robolectric.buildService(LoginService.class).create().get();
        // Calls onHandleIntent directly instead of starting the service, so the service's work
        // begins on the test thread.
        service.onHandleIntent(new Intent(LoginService.LOGIN_ACTION));
    }

    @Test
    public void refreshesAnExpiringToken() throws Exception {
        runLoginService();

        String refreshed = AuthenticationStore.loadAccessToken(mApp);
        assertNotEquals(mSignedIn.getAccessToken(), refreshed);
        // The new expiry must be more than 30 minutes ahead, so the refreshed token does not count
        // as expiring at once.
        assertTrue(AuthenticationStore.loadAccessTokenExpires(mApp)
                > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
        assertTrue(LoginUtils.getValidAuthentication(mApp).isValid());
        // The server knows the new token (no profile yet: 404, not 401).
        LoginTestSupport.request("GET", "users/me", "bearer " + refreshed, null, null);
        assertEquals(404, LoginTestSupport.sStatus);
    }

    @Test
    public void refusedRefreshSignsOut() throws Exception {
        // The stored refresh token has been used already; the server takes each one once.
        assertNotNull(new ServerAuth(mApp).refreshServerToken());

        // The service now sends a refresh token the server has already taken. The logout broadcast
        // is awaited because it may arrive only after background work posts back.
        runLoginService();
        LoginTestSupport.waitFor(() -> {
            for (Intent broadcast : shadowOf(mApp).getBroadcastIntents()) {
                if ("com.velnenor.lifelog.ACTION_LOGOUT".equals(broadcast.getAction())) {
                    return true;
                }
            }
            return false;
        });

        assertNull(AuthenticationStore.loadAccessToken(mApp));
        assertNull(AuthenticationStore.loadRefreshToken(mApp));
        // With no refresh token left, another refresh attempt reports failure.
        assertFalse(LoginUtils.getAccessTokenFromRefreshToken(mApp));
    }
}
