/*
 * Background service that, for the LOGIN action, tries to renew the access token from the stored
 * refresh token. When renewal fails it reports an automatic logout for the stored authenticator to
 * all analytics services, uploads them, and then logs the user out.
 */
package com.velnenor.lifelog.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.Authenticator;
import com.velnenor.lifelog.service.LoginHandler;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class LoginService extends IntentService {

    private static final String SERVICE_NAME = "LoginService";

    public static final String LOGIN_ACTION = "com.velnenor.lifelog.LOGIN";

    private static final String AUTO_LOGOUT = "AUTO_LOGOUT";

    /**
     * The name argument is ignored; both constructors use SERVICE_NAME.
     */
    public LoginService(String name) {
        super(SERVICE_NAME);
    }

    public LoginService() {
        super(SERVICE_NAME);
    }

    @TargetApi(21)
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with a null or different action are ignored.
        if (intent.getAction() != null && intent.getAction().equals(LOGIN_ACTION)) {

            if (!LoginUtils.getAccessTokenFromRefreshToken(getApplicationContext())) {
                Authenticator authenticator =
                        SharedPreferencesHelper.getAuthenticator(getApplicationContext());

                // The event carries the authenticator's account type and the AUTO_LOGOUT label. It
                // is reported and uploaded before logout is called.
                Event logoutEvent = EventFactory.createEvent(EventCategory.ACCOUNT, EventAction.LOGOUT,
                        authenticator.getAccountType().toString(), AUTO_LOGOUT);
                Analytics.createBuilder(AnalyticService.ALL)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(logoutEvent)
                        .reportEvents();
                Analytics.upload();

                LoginHandler.logout(this, true, true, true);
            }
        }
    }
}
