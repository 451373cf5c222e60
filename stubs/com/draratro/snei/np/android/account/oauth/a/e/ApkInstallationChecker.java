// Stand-in for the NP account SDK's ApkInstallationChecker: whether the NPAM app is installed.
package com.draratro.snei.np.android.account.oauth.a.e;

import android.content.Context;

import com.draratro.snei.np.android.account.NpamApp;
import com.draratro.snei.np.android.account.oauth.InstallationStatus;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;

public final class ApkInstallationChecker {
    private ApkInstallationChecker() {
    }

    public static InstallationStatus getInstallationStatus(Context context)
            throws MalformedApkException {
        return NpamApp.isInstalled(context) ? InstallationStatus.INSTALLED
                : InstallationStatus.NOT_INSTALLED;
    }
}
