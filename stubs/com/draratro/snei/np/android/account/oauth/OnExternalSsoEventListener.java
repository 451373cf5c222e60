// Stand-in for the NP account SDK's OnExternalSsoEventListener: told of sign-on events that
// happen outside the app.
package com.draratro.snei.np.android.account.oauth;

public interface OnExternalSsoEventListener {
    void onExternalSsoEvent(NpAccountManager.SsoEventType type);
}
