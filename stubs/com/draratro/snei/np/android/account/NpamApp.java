// Part of the stand-in for the NP account SDK (com.draratro.snei.np.android.*): the NP account
// manager ("NPAM") is a separate app that the SDK binds to. This names it and tells whether this
// device has it; the stand-in has no NPAM of its own, so without that app its calls fail the way
// the SDK reports a missing client.
package com.draratro.snei.np.android.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class NpamApp {
    public static final String PACKAGE = "com.draratro.snei.np.android.account";
    /** Reason code of a missing NPAM client. */
    public static final int REASON_CLIENT_MISSING = -2013134844;

    private NpamApp() {
    }

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The store page of the NPAM app. */
    public static Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
    }
}
