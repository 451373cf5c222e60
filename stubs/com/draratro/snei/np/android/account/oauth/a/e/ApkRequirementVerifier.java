// Stand-in for the NP account SDK's ApkRequirementVerifier: the NPAM app must be installed; if it
// is not, the exception leads to its store page.
package com.draratro.snei.np.android.account.oauth.a.e;

import android.content.Context;

import com.draratro.snei.np.android.account.NpamApp;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;

public final class ApkRequirementVerifier {
    private ApkRequirementVerifier() {
    }

    public static void verify(Context context) throws InsufficientApkCapabilityException {
        if (!NpamApp.isInstalled(context)) {
            throw new InsufficientApkCapabilityException(NpamApp.storeIntent());
        }
    }
}
