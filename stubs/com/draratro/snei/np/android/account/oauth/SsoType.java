// Stand-in for the NP account SDK's SsoType: how single sign-on is done.
package com.draratro.snei.np.android.account.oauth;

public enum SsoType {
    ACCOUNT_MANAGER,
    WEB_BROWSER,
    INAPP_WEBVIEW
}
