/*
 * Robolectric tests of how LoginUtils treats a refresh token's expiry and of ServerAPIChecker's
 * three outcomes, each against a fresh local server. The version test stops the server partway
 * through, so tearDown stops the server only if it is still set.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnenor.lifelog.logger.build.ApiVersion;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.service.ServerAPIChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LifelogServer;

/** Token expiry rules and the server's version check outcomes. */
@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {

    private Application mApp;
    private LifelogServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            LoginTestSupport.stopServer(mServer);
        }
    }

    @Test
    public void expiredRefreshTokenIsNotSentAndOneWithoutExpiryIs() {
        // Signs in with the web provider so that a refresh token is stored; its expiry is then set
        // one second in the past.
        assertNotNull(LoginUtils.getServerTokenData("web-account-7",
                Authenticator.WEB_SNEI.getProvider(), mApp));
        AuthenticationStore.saveRefreshTokenExpires(mApp, System.currentTimeMillis() - 1000);

        // With a past expiry, the refresh reports failure.
        assertFalse(LoginUtils.getAccessTokenFromRefreshToken(mApp));

        // Not sent: the server, which takes a refresh token once, still takes it when no expiry
        // is stored (read as -1, never expiring).
        AuthenticationStore.deleteRefreshTokenExpires(mApp);
        assertTrue(LoginUtils.getAccessTokenFromRefreshToken(mApp));
    }

    @Test
    public void versionCheckIsValidOutdatedOrInvalid() {
        ServerAPIChecker checker = new ServerAPIChecker(mApp);
        // With no minimum version set on the server, the check reports VALID.
        assertEquals(ApiVersion.VALID, checker.checkAPIVersion(new ServerError()));

        // Raising this client's minimum above the app's version code makes the check report
        // OUTDATED.
        mServer.setMinVersionCode("lifelog-android", 8388631);
        assertEquals(ApiVersion.OUTDATED, checker.checkAPIVersion(new ServerError()));

        LoginTestSupport.stopServer(mServer);
        // Cleared so that tearDown doesn't stop the server a second time.
        mServer = null;
        // A base URL where this test runs no server, so the check reports INVALID. The property is
        // cleared by hand afterwards because tearDown now skips it.
        System.setProperty("lifelog.server", "http://127.0.0.1:9/");
        assertEquals(ApiVersion.INVALID, checker.checkAPIVersion(new ServerError()));
        System.clearProperty("lifelog.server");
    }
}
