// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions:
// what a sign-in asks for (an ID token for a server client id, the e-mail address).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String mServerClientId;
    private final boolean mEmail;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        mServerClientId = serverClientId;
        mEmail = email;
    }

    public String getServerClientId() {
        return mServerClientId;
    }

    public boolean isEmailRequested() {
        return mEmail;
    }

    public static final class Builder {
        private String mServerClientId;
        private boolean mEmail;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.mServerClientId;
            mEmail = options.mEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mServerClientId, mEmail);
        }
    }
}
