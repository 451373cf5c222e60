/*
 * Drives the account lifecycle (sign-in with a third-party token, profile registration, logout and
 * account deletion) by queuing AsyncTask subclasses on one shared single-thread executor, so their
 * background work runs one task at a time in submission order. Each task does its network or
 * storage work in doInBackground and reports in onPostExecute to the static LoginListener and
 * LogoutListener lists. Sign-in and registration both end in LoginCompleteTask, which stores the
 * returned user and turns data logging on. Logout clears local state partly on the calling thread
 * and then in LogoutAsync, and account deletion calls logout whatever the server replies.
 */
package com.velnenor.lifelog.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.authentication.Authentication;
import com.velnenor.lifelog.logger.setting.AuthenticationStore;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.DeactivationService;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.build.ApiVersion;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;
import com.velnenor.lifelog.login.LoginUtils;
import com.velnenor.lifelog.model.ServerError;
import com.velnenor.lifelog.model.ServerTokenData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.UserRequest;
import com.velnenor.lifelog.model.UserResponse;
import com.velnenor.lifelog.model.weight.WeightStorage;
import com.velnenor.lifelog.provider.BigQueryHandler;
import com.velnenor.lifelog.provider.BodyMetricHandler;
import com.velnenor.lifelog.provider.ContentHandlerBase;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.DefaultBodyMetricsHandler;
import com.velnenor.lifelog.provider.WeightHandler;
import com.velnenor.lifelog.service.notification.NotificationServiceHelper;
import com.velnenor.lifelog.ui.settings.SettingsFragment;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginHandler {
    /**
     * Broadcast by LogoutAsync once local data has been cleared.
     */
    private static final String ACTION_LOGOUT = "com.velnenor.lifelog.ACTION_LOGOUT";

    /**
     * Static registries kept for the whole process, so a listener stays referenced until removed.
     * The notify methods iterate these lists with for-each, so a listener must not add or remove
     * listeners from inside a callback or the iterator throws ConcurrentModificationException.
     */
    private static final List<LoginListener> loginListeners = new ArrayList<>();
    private static final List<LogoutListener> logoutListeners = new ArrayList<>();

    /**
     * Cancelled by removeLoginNotification after every login result and after logout.
     */
    public static final int LOGIN_NOTIFICATION_ID = 222;

    /**
     * One worker thread shared by every task here, so a logout queued after a login runs only once
     * the login's background work has finished; onPostExecute still runs on the main thread.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void addLoginListener(LoginListener listener) {
        loginListeners.add(listener);
    }

    public static void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    /**
     * Registration runs asynchronously; the outcome arrives through LoginListener, passing through
     * LoginCompleteTask on success.
     */
    public static void registerUser(User.UserRequest userRequest, Context context) {
        RegisterUser registerUserTask = new RegisterUser(userRequest, context);
        registerUserTask.executeOnExecutor(sExecutor);
    }

    /**
     * Registers the profile the older profile screen fills in; the request is sent in the same form.
     */
    public static void registerUser(UserRequest userRequest, Context context) {
        Gson gson = new Gson();
        // Converts between the two request types by serializing to JSON and parsing back, so only
        // fields whose JSON names match in both classes carry over and the rest are left unset.
        registerUser(gson.fromJson(gson.toJson(userRequest), User.UserRequest.class), context);
    }

    public static void loginExistingUser(String provider, String thirdPartyToken,
                                         Context context) {
        // GetUserData checks the API version, exchanges the token and fetches the profile; a found
        // profile is then stored by LoginCompleteTask.
        GetUserData getUserDataTask = new GetUserData(provider, thirdPartyToken, context);
        getUserDataTask.executeOnExecutor(sExecutor);
    }

    public static void deleteAccount(Context context) {
        // ActivityManager.isUserAMonkey() is true while the UI is driven by the monkey test tool;
        // the account is then left alone and no listener is called.
        if (!ActivityManager.isUserAMonkey()) {
            RemoveAccount removeAccountTask = new RemoveAccount(context);
            removeAccountTask.executeOnExecutor(sExecutor);
        }
    }

    public static void logout(Context context, boolean launchLogin) {
        logout(context, launchLogin, false);
    }

    public static void logout(Context context, boolean launchLogin, boolean keepSessions) {
        logout(context, launchLogin, keepSessions, false);
    }

    public static void logout(Context context, boolean launchLogin, boolean keepSessions,
            boolean autoLogout) {
        // Same guard as deleteAccount: under the monkey nothing is cleared and no logout listener
        // is called.
        if (!ActivityManager.isUserAMonkey()) {
            // Notifications, deactivation, preferences, notification settings, the sleep summary
            // setting and the weight goal are cleared on the caller's thread before any background
            // work is queued.
            NotificationServiceHelper.clearAll(context);
            Intent deactivateIntent = new Intent(context, DeactivationService.class);
            deactivateIntent.setPackage(context.getPackageName());
            deactivateIntent.setAction("com.velnenor.lifelog.logger.intent.action.DEACTIVATE");
            // keep_sessions carries keepSessions through to DeactivationService.
            deactivateIntent.putExtra("keep_sessions", keepSessions);
            IntentUtils.startServiceWithExceptionHandling(context, deactivateIntent);
            SharedPreferencesHelper.clearUserData(context);
            NotificationUtils.clearNotificationSettings(context);
            NotificationUtils.clearNotifications(context);
            SettingsFragment.clearSleepSummarySetting(context);
            WeightStorage.clearWeightGoal(context);

            // Queued last, so the ACTION_LOGOUT broadcast and listener callbacks come after both
            // the clearing above and LogoutAsync's background clearing.
            LogoutAsync logoutTask = new LogoutAsync(context, launchLogin, autoLogout);
            logoutTask.executeOnExecutor(sExecutor);
        }
    }

    private static void onLogin(Context context, UserResponse userData) {
        // Queues the storage step behind any task already waiting on the executor.
        LoginCompleteTask loginCompleteTask = new LoginCompleteTask(context, userData);
        loginCompleteTask.executeOnExecutor(sExecutor);
    }

    /**
     * Persists a fetched or registered profile and enables data logging; the result is true only
     * when user data was non-null.
     */
    private static class LoginCompleteTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final UserResponse mUserData;

        private LoginCompleteTask(Context context, UserResponse userData) {
            mContext = context;
            mUserData = userData;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            if (mUserData != null) {
                // Preference data of any previous account is cleared first so it does not remain
                // alongside the new profile.
                SharedPreferencesHelper.clearUserData(mContext);
                String userId = mUserData.getServerId();
                User.fromUserResponse(mUserData, mContext);
                AuthenticationStore.saveUserId(mContext, userId);
                enableDataLogging();
                success = true;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean isLoginCompleted) {
            // Boolean.TRUE.equals treats a null result as failure.
            boolean success = Boolean.TRUE.equals(isLoginCompleted);
            if (success) {
                // Start LoggerHostService
                Intent serviceIntent = new Intent(mContext, LoggerHostService.class);
                IntentUtils.startServiceWithExceptionHandling(mContext, serviceIntent);
            }

            // Listeners get a null error for both outcomes here, and the login notification is
            // cancelled either way.
            notifyLoginComplete(success, null);
            removeLoginNotification(mContext);
        }

        /**
         * Upserts the key-value row is_data_logging_enabled = "true". The update changes an
         * existing row, and only when it matched zero rows is the key added to the same
         * ContentValues and a row inserted. LogoutAsync deletes every row of this provider, so the
         * first login after a logout takes the insert path.
         */
        private void enableDataLogging(){
            ContentResolver contentResolver = mContext.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("value", Boolean.toString(true));

            String[] selectionArgs = {"is_data_logging_enabled"};
            int updateCount = contentResolver.update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE,
                    cv, "key=?",
                    selectionArgs);
            if (updateCount == 0) {
                cv.put("key", "is_data_logging_enabled");
                contentResolver.insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv);
            }
        }
    }

    /**
     * The background result pairs the version verdict with the profile so onPostExecute can tell
     * an outdated app apart from a failed sign-in.
     */
    private static class GetUserData extends AsyncTask<Void, Void, Pair<ApiVersion, UserResponse>> {
        /**
         * Handed to the profile request and passed to listeners on failure.
         */
        private final ServerError mError = new ServerError();
        private final String mProvider;
        private final String mToken;
        private final Context mContext;

        private GetUserData(String provider, String token, Context context) {
            mProvider = provider;
            mToken = token;
            mContext = context;
        }

        @Override
        protected Pair<ApiVersion, UserResponse> doInBackground(Void... params) {
            // Check the API version
            ApiVersion apiVersion = LoginUtils.checkAPIVersion(mContext);

            UserResponse userData = null;
            // Token exchange and profile fetch happen only for VALID; for any other verdict
            // userData stays null and only the verdict is used.
            if (apiVersion == ApiVersion.VALID) {
                ServerUserProfile serverUserProfile = new ServerUserProfile(mContext);
                final ServerTokenData serverTokenData = LoginUtils
                        .getServerTokenData(mToken, mProvider, mContext);

                // A null token result skips the profile request and leaves userData null, which
                // onPostExecute reports as a failed login.
                if (serverTokenData != null) {
                    userData = serverUserProfile.getProfileUserData(
                            serverTokenData.getAccessToken(), mError);
                }
            }

            return new Pair<>(apiVersion, userData);
        }

        @Override
        protected void onPostExecute(Pair<ApiVersion, UserResponse> result) {
            ApiVersion apiVersion = result.first;
            // INVALID, or VALID without a profile, gives onLoginComplete(false, mError); OUTDATED
            // gives onApiObsolete; only VALID with a profile proceeds to onLogin; any other value
            // calls no listener.
            switch (apiVersion) {
                case INVALID:
                    notifyLoginComplete(false, mError);
                    break;
                case OUTDATED:
                    notifyLoginApiObsolete();
                    break;
                case VALID:
                    UserResponse userData = result.second;
                    if (userData != null) {
                        onLogin(mContext, userData);
                    } else {
                        notifyLoginComplete(false, mError);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the profile using a stored valid authentication. With none, it starts the login
     * service and returns null, so listeners receive onLoginComplete(false, mError).
     */
    private static class RegisterUser extends AsyncTask<Void, Void, UserResponse> {
        private final ServerError mError = new ServerError();
        private final User.UserRequest mUserReq;
        private final Context mContext;

        private RegisterUser(User.UserRequest user, Context context) {
            mUserReq = user;
            mContext = context;
        }

        @Override
        protected UserResponse doInBackground(Void... params) {
            UserResponse userData = null;
            Authentication authentication = LoginUtils.getValidAuthentication(mContext);
            if (authentication != null) {
                ServerUserProfile serverUserProfile = new ServerUserProfile(mContext);
                userData = serverUserProfile.setProfileUserData(authentication.getAccessToken(),
                        mUserReq, mError);
            } else {
                // No valid authentication, fall back to retrying login.
                LoginUtils.startLoginService(mContext);
            }
            return userData;
        }

        @Override
        protected void onPostExecute(UserResponse result) {
            if (result != null) {
                // Same storage step that onLogin queues, on the same shared executor.
                LoginCompleteTask loginCompleteTask = new LoginCompleteTask(mContext, result);
                loginCompleteTask.executeOnExecutor(sExecutor);
            } else {
                notifyLoginComplete(false, mError);
            }
        }
    }

    private static class LogoutAsync extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final boolean mLaunchLogin;
        private final boolean mAutoLogout;

        private LogoutAsync(Context context, boolean launchLogin, boolean autoLogout) {
            mContext = context;
            mLaunchLogin = launchLogin;
            mAutoLogout = autoLogout;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<ContentHandlerBase> contentHandlers
                    = ContentHandlerFactory.getAllContentHandlers(mContext);
            for (ContentHandlerBase contentHandler : contentHandlers) {
                contentHandler.clearAll();
            }

            AuthenticationStore.clearStore(mContext);
            ContentResolver contentResolver = mContext.getContentResolver();
            // A null selection deletes every row of the key-value provider, including the
            // is_data_logging_enabled row that LoginCompleteTask sets.
            contentResolver.delete(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the background clearing, so receivers and listeners
            // see the data already removed.
            Intent intent = new Intent(ACTION_LOGOUT);
            mContext.sendBroadcast(intent);

            notifyLogoutComplete(mLaunchLogin, mAutoLogout);
            removeLoginNotification(mContext);
        }
    }

    /**
     * Deletes the account on the server and its local weight, body-metric and BigQueryHandler
     * data, then logs out. The result is null when no valid authentication was found; otherwise it
     * is the ServerError filled by the delete call.
     */
    private static class RemoveAccount extends AsyncTask<Void, Void, ServerError> {
        private final Context mContext;

        private RemoveAccount(Context context) {
            mContext = context;
        }

        @Override
        protected ServerError doInBackground(Void... params) {
            ServerError serverError = null;
            Authentication authentication = LoginUtils.getValidAuthentication(mContext);
            if (authentication != null) {
                serverError = new ServerError();
                String url = DataRetriever.buildUrl(authentication, "", null);
                DataRetriever.executeDelete(mContext, url, authentication, serverError);
                // Local deletions run after the server call whatever it wrote into serverError.
                WeightHandler.deleteAll(mContext);

                BodyMetricHandler handler = new DefaultBodyMetricsHandler(mContext);
                handler.deleteAll();

                String createdDate = User.getUser(mContext).getAccountCreatedDate();
                // Keeps the part before "T" and drops dashes, e.g. "YYYY-MM-DDThh:mm:ss" becomes
                // "YYYYMMDD". The stored value must be non-null and contain "T", since otherwise
                // indexOf returns -1 and substring throws.
                createdDate = createdDate.substring(0, createdDate.indexOf("T")).replace("-", "");
                BigQueryHandler.deleteAll(mContext, createdDate);
            } else {
                // No valid authentication, fall back to retrying login.
                LoginUtils.startLoginService(mContext);
            }
            return serverError;
        }

        @Override
        protected void onPostExecute(ServerError serverError) {
            // Success requires that authentication was found and the delete left code 0. A null
            // error (no authentication) or any other code takes the failure branch, and both
            // branches log out without launching login.
            if (serverError != null && serverError.getCode() == 0) {
                // Log out from the device
                logout(mContext, false);

                Event deleteEvent = EventFactory.createEvent(EventCategory.ACCOUNT,
                        EventAction.DELETE);
                // The deletion event is reported only on success and uploaded straight away.
                Analytics.createBuilder(AnalyticService.ALL)
                        .setAccountType(AccountType.CLIENT)
                        .addUserEvent(deleteEvent)
                        .reportEvents();
                Analytics.upload();
                Toast.makeText(mContext, R.string.toast_delete_account_success, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Delete call failed, log out anyway
                logout(mContext, false);
                Toast.makeText(mContext, R.string.toast_delete_account_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private static void removeLoginNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Guards against getSystemService returning null.
        if (notificationManager != null) {
            notificationManager.cancel(LOGIN_NOTIFICATION_ID);
        }
    }

    private static void notifyLoginComplete(boolean success, ServerError error) {
        // Every caller is an onPostExecute, so listeners are called on the main thread.
        for (LoginListener listener : loginListeners) {
            listener.onLoginComplete(success, error);
        }
    }

    private static void notifyLoginApiObsolete() {
        for (LoginListener listener : loginListeners) {
            listener.onApiObsolete();
        }
    }

    private static void notifyLogoutComplete(boolean launchLogin, boolean autoLogout) {
        for (LogoutListener listener : logoutListeners) {
            listener.onLogoutComplete(launchLogin, autoLogout);
        }
    }

    /**
     * error is null when the result comes from LoginCompleteTask. onApiObsolete reports an
     * OUTDATED verdict, after which no further sign-in work is done.
     */
    public interface LoginListener {
        void onLoginComplete(boolean success, ServerError error);
        void onApiObsolete();
    }

    public interface LogoutListener {
        /**
         * launchLogin and autoLogout are passed through unchanged from logout.
         */
        void onLogoutComplete(boolean launchLogin, boolean autoLogout);
    }
}
