// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount:
// the signed-in Google account, with its id, e-mail address and ID token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
