// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (as
// Auth.GoogleSignInApi). Sign-in picks the first Google account ("com.google") that the device's
// AccountManager holds, the account it was set up with, and gives it an ID token: an unsigned JWT
// whose payload names the account ("sub", "email", "iat", "exp"), which the app's server reads.
// The sign-in intent carries the picked account, and is itself the answer the sign-in screen
// returns to onActivityResult.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final long ID_TOKEN_SECONDS = 3600;

    /** The sign-in intent, holding the device's first Google account if it has one. */
    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        Context context = client.getContext();
        intent.setPackage(context.getPackageName());
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            String email = accounts[0].name;
            String id = UUID.nameUUIDFromBytes(email.getBytes(UTF_8)).toString();
            intent.putExtra(EXTRA_ID, id);
            intent.putExtra(EXTRA_EMAIL, email);
            intent.putExtra(EXTRA_ID_TOKEN, idToken(id, email));
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "No account"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)),
                Status.RESULT_SUCCESS);
    }

    /** Nothing is kept signed in between sign-ins, so signing out only reports success. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return PendingResult.of(Status.RESULT_SUCCESS);
    }

    private static String idToken(String id, String email) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject();
        try {
            payload.put("iss", "accounts.google.com");
            payload.put("sub", id);
            payload.put("email", email);
            payload.put("iat", now);
            payload.put("exp", now + ID_TOKEN_SECONDS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8), flags)
                + "." + Base64.encodeToString(payload.toString().getBytes(UTF_8), flags) + ".";
    }
}
