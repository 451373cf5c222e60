// Stand-in for the NP account SDK's OAuthAccountManagerFactory: picks the first preferred single
// sign-on type and checks the capability the app asks for against the stand-in's (1).
package com.draratro.snei.np.android.account.oauth.a.a;

import android.content.Context;

import com.draratro.snei.np.android.account.NpamApp;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.a.SsoTypeLists;

import java.util.List;

public class OAuthAccountManagerFactory {
    public static final int CAPABILITY_VERSION = 1;

    public OAuthAccountManager create(Context context, ExternalSsoEventHandler eventHandler,
            int capabilityVersion, List<SsoType> ssoPreferenceTypes)
            throws InsufficientApkCapabilityException, InvalidSsoTypeException {
        if (capabilityVersion > CAPABILITY_VERSION) {
            throw new InsufficientApkCapabilityException(NpamApp.storeIntent());
        }
        List<SsoType> types = ssoPreferenceTypes != null ? ssoPreferenceTypes : SsoTypeLists.DEFAULT;
        if (types.isEmpty() || types.get(0) == null) {
            throw new InvalidSsoTypeException();
        }
        return new OAuthAccountManager(context, eventHandler, types.get(0));
    }
}
