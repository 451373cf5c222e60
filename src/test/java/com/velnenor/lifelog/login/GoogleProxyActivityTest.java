/*
 * Robolectric tests that drive Google sign-in from LoginActivity through GoogleProxyActivity
 * against a local LifelogServer, then check what ends up on the device and on the server. setUp
 * starts a fresh server with cleared stores and adds one Google account to the shadow
 * AccountManager. Each test opens the proxy through chooseGoogle, feeds a sign-in result into it,
 * and waits with LoginTestSupport.waitFor for the background exchange to post back. The four cases
 * are success, an ID token the server refuses, an outdated app version, and a Google account with
 * no server user.
 */
package com.velnenor.lifelog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.service.UpdateAPIActivity;
import com.velnenor.lifelog.ui.TimelineActivity;
import com.velnenor.lifelog.ui.hint.SignInPromoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.LifelogServer;

/** Signing in with Google from the sign-in screen, through the local server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleProxyActivityTest {

    /**
     * mLogin and mProxyIntent are set by chooseGoogle; the success test uses them later to hand
     * the proxy's result back to the sign-in screen.
     */
    private Application mApp;
    private LifelogServer mServer;
    private Intent mProxyIntent;
    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = LoginTestSupport.startServer(mApp);
        // The single Google account on the device; its name returns as the account name extra in
        // the account-creation test.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("ann@example.com", "com.google"));
    }

    @After
    public void tearDown() {
        // Also clears the lifelog.server property, so the next test's startServer sets its own
        // address.
        LoginTestSupport.stopServer(mServer);
    }

    /** Picks Google on the sign-in screen; returns the Google proxy waiting for its account. */
    private GoogleProxyActivity chooseGoogle() {
        // Created only: onStart starts the live background, whose endless animation would keep
        // the test's paused main looper busy for ever.
        mLogin = Robolectric.buildActivity(LoginActivity.class).create().get();
        // The click must start GoogleProxyActivity for a result. Its intent is kept so the same
        // request intent can be used when the result is delivered back.
        mLogin.findViewById(R.id.google_login_button).performClick();
        mProxyIntent = shadowOf(mLogin).getNextStartedActivityForResult().intent;
        assertEquals(GoogleProxyActivity.class.getName(),
                mProxyIntent.getComponent().getClassName());
        // setup runs create, start and resume. By then the proxy has launched the Google sign-in
        // intent that each test fetches next.
        return Robolectric.buildActivity(GoogleProxyActivity.class, mProxyIntent).setup().get();
    }

    /**
     * Drains the started-service queue until an intent names cls. Intents passed over on the way
     * are consumed, so a second call for the same class finds nothing and returns null.
     */
    private static Intent startedService(Application app, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void googleSignInGetsServerTokenStoresProfileAndStartsLogging() throws Exception {
        // Signs this Google ID token in on the server and writes a profile there first, so the
        // app's own sign-in finds an existing user named ann.
        String access = LoginTestSupport.serverAccessToken("google_id_token",
                LoginTestSupport.googleIdToken(mApp));
        LoginTestSupport.putProfile(access, "{\"username\":\"ann\",\"gender\":\"female\"}");
        // Starts from the promo screen to check that its button leads to LoginActivity before the
        // sign-in itself.
        SignInPromoActivity promo = Robolectric.buildActivity(SignInPromoActivity.class).setup().get();
        promo.findViewById(R.id.sign_in_promo_button).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(promo).getNextStartedActivity().getComponent().getClassName());

        final GoogleProxyActivity proxy = chooseGoogle();
        ShadowActivity.IntentForResult signIn = shadowOf(proxy).getNextStartedActivityForResult();
        // Returns the sign-in intent as its own result data, because that intent already carries
        // the account and ID token the proxy reads.
        shadowOf(proxy).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        // The server exchange runs off the main thread. waitFor keeps idling the main looper until
        // the proxy finishes.
        LoginTestSupport.waitFor(proxy::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());
        assertEquals(TimelineActivity.class.getName(),
                shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        String stored = AuthenticationStore.loadAccessToken(mApp);
        assertNotNull(stored);
        // The stored token is one the server issued: it reads the same profile with it.
        LoginTestSupport.request("GET", "users/me", "bearer " + stored, null, null);
        assertEquals(200, LoginTestSupport.sStatus);
        assertEquals("ann", User.getUser(mApp).getUsername());
        // A successful sign-in must start the logging host service and switch data logging on in
        // the key-value provider.
        assertNotNull(startedService(mApp, LoggerHostService.class));
        try (Cursor cursor = mApp.getContentResolver().query(
                DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, new String[] {"value"}, "key=?",
                new String[] {"is_data_logging_enabled"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("true", cursor.getString(0));
        }
        // Delivering the proxy's RESULT_OK to the sign-in screen must make it finish too.
        shadowOf(mLogin).receiveResult(mProxyIntent, Activity.RESULT_OK, null);
        assertTrue(mLogin.isFinishing());
    }

    @Test
    public void tokenTheServerRefusesLeavesUserSignedOutWithErrorShown() throws Exception {
        final GoogleProxyActivity proxy = chooseGoogle();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // The account comes back with an ID token that names nobody ("sub" missing).
        String idToken = Auth.GoogleSignInApi.getSignInResultFromIntent(signIn)
                .getSignInAccount().getIdToken();
        // Copies the sign-in intent and overwrites every extra equal to the ID token, so the
        // replacement lands under whichever key holds the token.
        Intent answer = new Intent(signIn);
        Bundle extras = signIn.getExtras();
        for (String key : extras.keySet()) {
            if (idToken.equals(extras.get(key))) {
                answer.putExtra(key, "eyJhbGciOiJub25lIn0.e30.");
            }
        }
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, answer);
        // A refusal shows a dialog and leaves the proxy open, so the test waits for a dialog
        // rather than for finishing.
        LoginTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.lifelog_server_login_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the refusal no token is stored, no username is saved and logging is not started.
        assertNull(AuthenticationStore.loadAccessToken(mApp));
        assertNull(User.getUser(mApp).getUsername());
        assertNull(startedService(mApp, LoggerHostService.class));
    }

    @Test
    public void outdatedAppVersionIsSentToTheUpdateScreenWithoutSigningIn() throws Exception {
        // A minimum of Long.MAX_VALUE is above any version code, so the server always reports this
        // app as outdated.
        mServer.setMinVersionCode("lifelog-android", Long.MAX_VALUE);

        final GoogleProxyActivity proxy = chooseGoogle();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, signIn);
        LoginTestSupport.waitFor(proxy::isFinishing);

        assertEquals(UpdateAPIActivity.class.getName(),
                shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        assertNull(AuthenticationStore.loadAccessToken(mApp));
        // The proxy finishes without RESULT_OK, so its caller does not treat the user as signed
        // in.
        assertFalse(Activity.RESULT_OK == shadowOf(proxy).getResultCode());
    }
    @Test
    public void googleAccountTheServerHasNoUserForGoesToAccountCreation() throws Exception {
        // Unlike the success test, no user or profile is created on the server first, so the
        // server has no user for this token.
        final GoogleProxyActivity proxy = chooseGoogle();
        Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, signIn);
        LoginTestSupport.waitFor(proxy::isFinishing);

        Intent create = shadowOf(proxy).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        // The creation screen must receive the device account name and the same ID token the
        // sign-in returned.
        assertEquals("ann@example.com", create.getStringExtra("accountname_extra"));
        assertEquals(Auth.GoogleSignInApi.getSignInResultFromIntent(signIn).getSignInAccount()
                .getIdToken(), create.getStringExtra(GoogleProxyActivity.TOKEN_EXTRA));
        assertNull(startedService(mApp, LoggerHostService.class));
    }
}
