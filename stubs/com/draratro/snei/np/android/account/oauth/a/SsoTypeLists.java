// Stand-in for the NP account SDK's SsoTypeLists: single sign-on types in preference order.
package com.draratro.snei.np.android.account.oauth.a;

import com.draratro.snei.np.android.account.oauth.SsoType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SsoTypeLists {
    public static final List<SsoType> DEFAULT = Collections.unmodifiableList(Arrays.asList(
            SsoType.ACCOUNT_MANAGER, SsoType.WEB_BROWSER, SsoType.INAPP_WEBVIEW));
    public static final List<SsoType> ACCOUNT_MANAGER =
            Collections.singletonList(SsoType.ACCOUNT_MANAGER);
    public static final List<SsoType> WEB_BROWSER = Collections.singletonList(SsoType.WEB_BROWSER);
    public static final List<SsoType> INAPP_WEBVIEW =
            Collections.singletonList(SsoType.INAPP_WEBVIEW);

    private SsoTypeLists() {
    }
}
