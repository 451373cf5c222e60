// Stand-in for the NP account SDK's OAuthAccountManager, behind NpAccountManager. The real one
// asks the NPAM app's service for sign-in, tokens and tickets; the stand-in has no such service,
// so each of those requests ends in an AuthenticatorException given to the caller's callback. It
// keeps the environment, a device id and the disposed state.
package com.draratro.snei.np.android.account.oauth.a.a;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.account.NpamApp;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.SsoType;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class OAuthAccountManager {
    private final Context mContext;
    private final ExternalSsoEventHandler mEventHandler;
    private final SsoType mSsoType;
    private final String mDuid = UUID.randomUUID().toString().replace("-", "");
    private String mEnv = "np";
    private volatile boolean mDisposed;

    OAuthAccountManager(Context context, ExternalSsoEventHandler eventHandler, SsoType ssoType) {
        mContext = context;
        mEventHandler = eventHandler;
        mSsoType = ssoType;
    }

    public SsoType getSsoType() {
        return mSsoType;
    }

    public boolean setEnv(String env) {
        if (env == null || env.isEmpty()) {
            return false;
        }
        mEnv = env;
        return true;
    }

    public String getEnv() {
        return mEnv;
    }

    public String getDuid() {
        return mDuid;
    }

    /** Authorization goes through the NPAM app, so only the account manager type does it. */
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String state, Bundle additionalParams,
            AccountManagerCallback<Bundle> callback, Handler handler, boolean asAnotherAccount)
            throws InvalidInstanceException {
        check();
        if (mSsoType != SsoType.ACCOUNT_MANAGER) {
            throw new UnsupportedOperationException("authorize needs " + SsoType.ACCOUNT_MANAGER);
        }
        return unanswered(callback, handler);
    }

    public AccountManagerFuture<Bundle> signIn(boolean allowSwitch, Activity activity,
            String clientId, String scope, String redirectUri, String state, String pageName,
            Bundle additionalParams, AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        check();
        return unanswered(callback, handler);
    }

    public AccountManagerFuture<Bundle> signIn(Activity activity, String clientId, String scope,
            String redirectUri, String state, String pageName, Bundle additionalParams,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        return signIn(true, activity, clientId, scope, redirectUri, state, pageName,
                additionalParams, callback, handler);
    }

    /** Nothing is signed in here, so signing out succeeds and tells the listener. */
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
            String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler)
            throws InvalidInstanceException {
        check();
        mEventHandler.send(NpAccountManager.SsoEventType.ACCOUNT_SIGNED_OUT);
        return new Future<>(Boolean.TRUE, null, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAccessToken(String clientId, String clientSecret,
            String scope, String redirectUri, String state, Bundle additionalParams,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        check();
        return unanswered(callback, handler);
    }

    public AccountManagerFuture<Bundle> getNpTicket(String clientId, String clientSecret,
            String scope, String redirectUri, String state, Bundle additionalParams,
            String ticketServiceId, String ticketServiceSecret, String ticketPlatform,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        check();
        return unanswered(callback, handler);
    }

    /** An intent for one of the NPAM app's pages (0 to 9). */
    public Intent createIntent(int pageId, Bundle additionalParams) throws InvalidInstanceException {
        check();
        if (pageId < 0 || pageId > 9) {
            throw new IllegalArgumentException("Unknown page " + pageId);
        }
        Intent intent = new Intent(NpamApp.PACKAGE + ".PAGE");
        intent.setPackage(NpamApp.PACKAGE);
        intent.putExtra("page_id", pageId);
        if (additionalParams != null) {
            intent.putExtras(additionalParams);
        }
        return intent;
    }

    public void dispose() {
        if (!mDisposed) {
            mDisposed = true;
            mEventHandler.send(NpAccountManager.SsoEventType.INSTANCE_INVALIDATED);
        }
    }

    private void check() throws InvalidInstanceException {
        if (mDisposed) {
            throw new InvalidInstanceException();
        }
    }

    private AccountManagerFuture<Bundle> unanswered(AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return new Future<>(null, new AuthenticatorException("The NPAM service of "
                + mContext.getPackageName() + " did not answer"), callback, handler);
    }

    /** A finished request: its result or its failure, given to the callback on the handler. */
    private static final class Future<V> implements AccountManagerFuture<V> {
        private final V mResult;
        private final AuthenticatorException mFailure;

        Future(V result, AuthenticatorException failure, final AccountManagerCallback<V> callback,
                Handler handler) {
            mResult = result;
            mFailure = failure;
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.run(Future.this);
                            }
                        });
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V getResult() throws AuthenticatorException {
            if (mFailure != null) {
                throw mFailure;
            }
            return mResult;
        }

        @Override
        public V getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            return getResult();
        }
    }
}
