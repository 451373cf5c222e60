package com.draratro.snei.np.android.account.oauth;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.a.a.OAuthAccountManager;
import com.draratro.snei.np.android.account.oauth.a.a.ExternalSsoEventHandler;
import com.draratro.snei.np.android.account.oauth.a.SsoTypeLists;
import com.draratro.snei.np.android.account.oauth.a.a.OAuthAccountManagerFactory;
import com.draratro.snei.np.android.account.oauth.a.e.ApkInstallationChecker;
import com.draratro.snei.np.android.account.oauth.a.e.ApkRequirementVerifier;
import com.draratro.snei.np.android.common.NpLog;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Entry point for NP account sign in, sign out, access token, NP ticket and GRC page requests.
 * <br />
 * Instances are obtained through {@link #get(Context, int, List, OnExternalSsoEventListener, Handler)}
 * and must be released with {@link #dispose()}.
 */
public class NpAccountManager {

    /** Key for the optional authorize query extras. */
    public static final String KEY_AUTHORIZE_QUERY_EXTRAS = "3OC";
    /** Key for the optional token query extras. */
    public static final String KEY_TOKEN_QUERY_EXTRAS = "k0m";
    /**
     * Key for the token type.
     */
    public static final String KEY_TOKEN_TYPE = "dfg";
    /**
     * Key for the expiration date of the token.
     */
    public static final String KEY_EXPIRATION_DATE = "SRQ";
    /**
     * Key for the ID token.
     */
    public static final String KEY_ID_TOKEN = "V4e";
    /**
     * Key for the account digest.
     */
    public static final String KEY_ACCOUNT_DIGEST = "pl1";
    /**
     * Key for the reason code.
     */
    public static final String KEY_REASON_CODE = "9qz";
    /**
     * Key for the Versa server error.
     */
    public static final String KEY_VERSA_ERROR = "RhP";
    /**
     * Key for the Versa error description.
     */
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    /**
     * Key for the Versa error code.
     */
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";
    /**
     * Key for the Versa http status code.
     */
    public static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";
    /** Intent action for account added. */
    public static final String ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED";
    /** Intent action for account removed. */
    public static final String ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED";
    /**
     * Intent action for account changed.
     */
    public static final String ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED";
    /** Permission for delivering broadcast regarding the account.
     *  Recipients should hold this permission in order to receive account related broadcast.
     */
    public static final String ACCOUNT_BROADCAST_PERMISSION
        = "com.draratro.snei.np.android.account.permission.ACCOUNT_BROADCAST";
    /**
     * Capability version used when the capability version does not need to be specified
     */
    public static final int CAPABILITY_VERSION_ANY = 0;
    /**
     * The account manager version 1 capability identifier.
     */
    public static final int CAPABILITY_VERSION_1 = 1;
    /**
     * The account manager version 2 capability identifier.
     */
    public static final int CAPABILITY_VERSION_2 = 2;
    /** GRC Page ID : Account Creation. */
    public static final int GRC_PAGE_ID_CREATEACCOUNT = 1;
    /** GRC Page ID : Billing Edit. */
    public static final int GRC_PAGE_ID_EDITBILLING = 2;
    /** GRC Page ID : Password reset. */
    public static final int GRC_PAGE_ID_FORGOTPASSWORD = 3;
    /** GRC Page ID : Account Management. */
    public static final int GRC_PAGE_ID_ACCOUNTMANAGEMENT = 4;
    /** GRC Page ID : Voucher code redeem. */
    public static final int GRC_PAGE_ID_REDEEMVOUCHER = 5;
    /** GRC Page ID : Terms of Service. */
    public static final int GRC_PAGE_ID_TERMSOFSERVICE = 6;
    /** GRC Page ID : Privacy Policy. */
    public static final int GRC_PAGE_ID_PRIVACYPOLICY = 7;
    /** GRC Page ID : Health Warnings. */
    public static final int GRC_PAGE_ID_HEALTHWARNINGS = 8;

    /**
     * Default SingleSignOn type preference used when requesting a {@link NpAccountManager} instance.
     *
     * @see NpAccountManager#get(Context, int, List, OnExternalSsoEventListener, Handler)
     */
    public static final List<SsoType> USE_SSO_TYPE_DEFAULT = SsoTypeLists.DEFAULT;

    /**
     * SingleSignOn type preference for the account manager
     * when requesting a {@link NpAccountManager} instance.
     *
     * @see NpAccountManager#get(Context, int, List, OnExternalSsoEventListener, Handler)
     */
    public static final List<SsoType> USE_SSO_TYPE_ACCOUNT_MANAGER = SsoTypeLists.ACCOUNT_MANAGER;

    /**
     * SingleSignOn type preference for the web browser
     * when requesting a {@link NpAccountManager} instance.
     *
     * @see NpAccountManager#get(Context, int, List, OnExternalSsoEventListener, Handler)
     */
    public static final List<SsoType> USE_SSO_TYPE_WEB_BROWSER = SsoTypeLists.WEB_BROWSER;

    /**
     * SingleSignOn type preference for the in-app WebView
     * when requesting a {@link NpAccountManager} instance.
     *
     * @see NpAccountManager#get(Context, int, List, OnExternalSsoEventListener, Handler)
     */
    public static final List<SsoType> USE_SSO_TYPE_INAPP_WEBVIEW = SsoTypeLists.INAPP_WEBVIEW;

    /**
     * Every instance method forwards to this delegate, which is set once in the constructor. No
     * method here tracks disposal; the InvalidInstanceException they declare comes from the
     * delegate.
     */
    private final OAuthAccountManager mAccountManager;

    /**
     * Single access point to the delegate for all instance methods.
     */
    private OAuthAccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Sets the logger provided by the user
     *
     * @param logger the logger
     */
    public static void setLog(final Log logger) {
        // NpLog keeps the logger statically, so it can be set before any instance exists and is
        // not tied to one instance.
        NpLog.setLog(logger);
    }

    /**
     * Gets the NpAccountManager instance with apk capability version, listener
     * and handler, using {@link #USE_SSO_TYPE_DEFAULT}.
     *
     * @param context the context
     * @param capabilityVersion apk capability version requirement, for example
     *            {@code CAPABILITY_VERSION_1} or {@code CAPABILITY_VERSION_ANY}.
     * @param listener listener for external SsoEvents.
     * @param handler handler on which the events are delivered.
     * @return a NpAccountManager instance
     * @throws InsufficientApkCapabilityException if the apk capability does not
     *             satisfy the required {@code capabilityVersion}
     */
    public static NpAccountManager get(final Context context,
                                       final int capabilityVersion,
                                       final OnExternalSsoEventListener listener,
                                       final Handler handler)
        throws InsufficientApkCapabilityException, InvalidSsoTypeException {
        // Same as the five-argument overload with USE_SSO_TYPE_DEFAULT as the preference list, so
        // it throws the same exceptions.
        return get(context, capabilityVersion, USE_SSO_TYPE_DEFAULT, listener, handler);
    }

    /**
     * Gets the NpAccountManager instance with apk capability version, listener
     * and handler.
     *
     * @param context the context
     * @param capabilityVersion apk capability version requirement, for example
     *            {@code CAPABILITY_VERSION_1} or {@code CAPABILITY_VERSION_ANY}.
     * @param ssoPreferenceTypes Preferred SsoTypes in preference order
     * @param listener listener for external SsoEvents.
     * @param handler handler on which the events are delivered.
     * @return a NpAccountManager instance
     * @throws InsufficientApkCapabilityException if the apk capability does not
     *             satisfy the required {@code capabilityVersion}
     * @throws  InvalidSsoTypeException if no usable SsoType can be chosen from the preference
     */
    public static NpAccountManager get(final Context context,
                                       final int capabilityVersion,
                                       final List<SsoType> ssoPreferenceTypes,
                                       final OnExternalSsoEventListener listener,
                                       final Handler handler)
        throws InsufficientApkCapabilityException, InvalidSsoTypeException {
        // The logged build type and environment are fixed values here. They are not read from the
        // build or from a later setEnv call.
        NpLog.debug(NpAccountManager.class.getSimpleName(), "buildType=%d, defaultNpenv=%s",
            new Object[]{0, "np"});
        // Runs first, so if verification throws, no event handler or delegate has been created
        // yet.
        ApkRequirementVerifier.verify(context);

        // Wraps the listener and handler for the delegate. Events such as ACCOUNT_SIGNED_OUT and
        // INSTANCE_INVALIDATED reach the caller through this wrapper.
        ExternalSsoEventHandler eventHandler = new ExternalSsoEventHandler(listener, handler);
        // The factory chooses the SsoType from ssoPreferenceTypes in preference order and checks
        // capabilityVersion. InsufficientApkCapabilityException and InvalidSsoTypeException leave
        // get from here.
        OAuthAccountManager accountManager
            = new OAuthAccountManagerFactory().create(
                context, eventHandler, capabilityVersion, ssoPreferenceTypes);
        // The constructor only asserts that the context is non-null and does not keep it; the
        // delegate already received it above.
        return new NpAccountManager(context, accountManager);
    }

    /**
     * Returns the current installation status of the {@code NpAccountManager} service.
     *
     * @param context the context of the caller.
     * @return the apk installation status.
     * @throws MalformedApkException if the installed apk is malformed.
     */
    public static InstallationStatus getApkInstallationStatus(final Context context) throws MalformedApkException {
        // Static and independent of any instance, so the status can be checked before calling get.
        return ApkInstallationChecker.getInstallationStatus(context);
    }

    /**
     * Gets the authentication type that the instance currently operates.
     *
     * @return The authentication type that the instance is operating.
     */
    public SsoType getSsoType() {
        // Reports the type the delegate is operating, which get chose from the preference list.
        return getAccountManager().getSsoType();
    }

    /**
     * Change np environment
     *
     * @param npenv NP environment
     * @return <li> true if environment set successfully</li> <li>false
     *         otherwise</li>
     */
    public boolean setEnv(final String npenv){
        // The environment lives in the delegate, and its boolean result is returned as is.
        return getAccountManager().setEnv(npenv);
    }

    /**
     * Get np environment
     *
     * @return <li> NP env used by Account Manager</li>
     */
    public String getEnv(){
        return getAccountManager().getEnv();
    }

    /**
     * Gets the DUID (device unique identifier)
     *
     * @return <li> The device unique identifier</li>
     */
    public String getDuid()
    {
        // Returned as the delegate reports it; nothing is cached here.
        return getAccountManager().getDuid();
    }

    /**
     * Authorizes the user.
     *
     * @param activity context which this request applies to
     * @param clientId Client ID for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param additionalParams additional parameters
     * @param callback AccountManagerCallback to receive the result or error
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     * @throws InvalidSsoTypeException if the current SsoType does not support this operation
     */
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
        String redirectUri, String state, Bundle additionalParams, AccountManagerCallback<Bundle> callback,
        Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
            InvalidSsoTypeException {
        try {
            // Same delegate call as authorizeAsAnotherAccount; only the last flag differs, and it
            // is false here.
            return getAccountManager().authorize(
                    activity, clientId, scope, redirectUri, state, additionalParams, callback, handler, false);
        } catch (UnsupportedOperationException e) {
            // The delegate signals that the current SsoType cannot authorize with the unchecked
            // UnsupportedOperationException. It becomes the declared InvalidSsoTypeException,
            // without the original attached as cause.
            throw new InvalidSsoTypeException();
        }
    }

    /**
     * Authorizes the user as another account.
     *
     * @param activity context which this request applies to
     * @param clientId Client ID for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param additionalParams additional parameters
     * @param callback AccountManagerCallback to receive the result or error
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     * @throws InvalidSsoTypeException if the current SsoType does not support this operation
     */
    public AccountManagerFuture<Bundle> authorizeAsAnotherAccount(Activity activity, String clientId, String scope,
        String redirectUri, String state, Bundle additionalParams, AccountManagerCallback<Bundle> callback,
        Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException,
            InvalidSsoTypeException {
        try {
            // A flag of true requests authorization as another account; everything else is
            // identical to authorize.
            return getAccountManager().authorize(
                    activity, clientId, scope, redirectUri, state, additionalParams, callback, handler, true);
        } catch (UnsupportedOperationException e) {
            // Same translation as in authorize, so callers handle both methods alike.
            throw new InvalidSsoTypeException();
        }
    }

    /**
     * Sign a user in to the server.
     *
     * @param allowSwitch whether to allow switching accounts
     * @param activity context which this request applies to
     * @param clientId Client ID for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param pageName GRC Page Name
     * @param additionalParams additional parameters
     * @param callback AccountManagerCallback to receive the result or error upon sign in finished
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     */
    public AccountManagerFuture<Bundle> signIn(final boolean allowSwitch,
        final Activity activity, final String clientId, final String scope,
        final String redirectUri, final String state, final String pageName, final Bundle additionalParams,
        final AccountManagerCallback<Bundle> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        // Unlike authorize, no UnsupportedOperationException translation happens here. If the
        // delegate throws one, it reaches the caller unchecked.
        return getAccountManager().signIn(
            allowSwitch, activity, clientId, scope, redirectUri, state, pageName, additionalParams, callback, handler);
    }

    /**
     * Sign a user in to the server as another account.
     *
     * @param activity context which this request applies to
     * @param clientId Client ID for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param pageName GRC Page Name
     * @param additionalParams additional parameters
     * @param callback AccountManagerCallback to receive the result or error upon sign in finished
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     */
    public AccountManagerFuture<Bundle> signInAsAnotherAccount(final Activity activity,
        final String clientId, final String scope, final String redirectUri, final String state, final String pageName,
        final Bundle additionalParams, final AccountManagerCallback<Bundle> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        // Uses the delegate's signIn overload without allowSwitch, not the overload above with a
        // fixed value.
        return getAccountManager().signIn(
            activity, clientId, scope, redirectUri, state, pageName, additionalParams, callback, handler);
    }

    /**
     * Sign out a user from the server.
     *
     * @param activity context which this request applies to
     * @param clientId Client ID for the remote service
     * @param redirectUri redirectUri for authorization
     * @param callback Callback to notify when the sign out flow is finished
     * @param handler Handler to process result on
     * @return AccountManagerFuture that completes after the sign out flow is finished
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     */
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri,
        AccountManagerCallback<Boolean> callback, Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        // This future yields a Boolean rather than a Bundle, unlike the other requests.
        return getAccountManager().signOut(activity, clientId, redirectUri, callback, handler);
    }

    /**
     * Get access token for the user already signed in.
     *
     * @param clientId Client ID for the remote service
     * @param clientSecret Client Secret for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param additionalParams additional parameters
     * @param callback AccountManagerCallback to receive the result or error
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     */
    public AccountManagerFuture<Bundle> getAccessToken(final String clientId, final String clientSecret,
        final String scope, final String redirectUri, final String state, final Bundle additionalParams,
        final AccountManagerCallback<Bundle> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        // clientSecret is passed to the delegate unchanged, as in getNpTicket.
        return getAccountManager().getAccessToken(clientId, clientSecret, scope, redirectUri, state, additionalParams,
            callback, handler);
    }


    /**
     * Get NP ticket for the user already signed in.
     *
     * @param clientId Client ID for the remote service
     * @param clientSecret Client Secret for the remote service
     * @param scope scope string for the request
     * @param redirectUri redirectUri for authorization
     * @param state optional state string
     * @param additionalParams additional parameters
     * @param ticketServiceId serviceId to get NP ticket
     * @param ticketServiceSecret serviceSecret to get NP ticket
     * @param ticketPlatform platform to get NP ticket
     * @param callback AccountManagerCallback to receive the result or error
     * @param handler Handler to process result on
     * @return AccountManagerFuture for the result
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     */
    public AccountManagerFuture<Bundle> getNpTicket(final String clientId, final String clientSecret,
        final String scope, final String redirectUri, final String state, final Bundle additionalParams,
        final String ticketServiceId, final String ticketServiceSecret, final String ticketPlatform,
        final AccountManagerCallback<Bundle> callback, final Handler handler)
        throws PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException {
        // The ticket arguments go to the delegate along with the same OAuth arguments as
        // getAccessToken.
        return getAccountManager().getNpTicket(clientId, clientSecret, scope, redirectUri, state,
            additionalParams, ticketServiceId, ticketServiceSecret, ticketPlatform, callback, handler);
    }

    /**
     * Creates an intent that will allow a grc page to be shown.
     *
     * @param pageId GRC Page ID
     * {@link #GRC_PAGE_ID_CREATEACCOUNT}
     * {@link #GRC_PAGE_ID_EDITBILLING}
     * {@link #GRC_PAGE_ID_FORGOTPASSWORD}
     * {@link #GRC_PAGE_ID_ACCOUNTMANAGEMENT}
     * {@link #GRC_PAGE_ID_HEALTHWARNINGS}
     * {@link #GRC_PAGE_ID_PRIVACYPOLICY}
     * {@link #GRC_PAGE_ID_REDEEMVOUCHER}
     * {@link #GRC_PAGE_ID_TERMSOFSERVICE}
     * @param additionalParams additional parameters
     * @return Intent to construct GRC page
     * @throws PackageManager.NameNotFoundException in case of invalid package name
     * @throws SecurityException in case of invalid signature
     * @throws InvalidInstanceException if the instance has been disposed
     * @throws IllegalArgumentException if the pageId is wrong
     */
    public Intent createGrcIntent(int pageId, Bundle additionalParams) throws
        PackageManager.NameNotFoundException, SecurityException, InvalidInstanceException, IllegalArgumentException {
        // pageId should be one of the GRC_PAGE_ID_ constants, 1 to 8; per the contract above,
        // other values raise IllegalArgumentException. The Intent is only built here, not started.
        return getAccountManager().createIntent(pageId, additionalParams);
    }


    /**
     * Dispose instance
     */
    public void dispose() {
        // Afterwards the delegate's methods are documented to throw InvalidInstanceException. This
        // object keeps no disposed flag of its own.
        getAccountManager().dispose();
    }

    /**
     * Private, so instances only come from get, after verification and factory creation.
     */
    private NpAccountManager(final Context context, final OAuthAccountManager accountManager) {
        // Checked only when assertions are enabled; otherwise a null context passes through
        // unnoticed.
        assert (context != null);
        mAccountManager = accountManager;
    }

    /**
     * Events of the SingleSignOn process, passed with {@code OnExternalSsoEventListener}.
     *
     * @see OnExternalSsoEventListener
     */
    public enum SsoEventType {
        /**
         * The account has been signed out.
         */
        ACCOUNT_SIGNED_OUT,
        /**
         * The current {@link NpAccountManager} instance became invalid.
         */
        INSTANCE_INVALIDATED
    }
}
