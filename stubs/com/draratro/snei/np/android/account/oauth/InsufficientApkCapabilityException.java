// Stand-in for the NP account SDK's InsufficientApkCapabilityException: the NPAM app is missing
// or too old; the intent leads to where it can be had.
package com.draratro.snei.np.android.account.oauth;

import android.content.Intent;

public class InsufficientApkCapabilityException extends Exception {
    private final Intent mIntent;

    public InsufficientApkCapabilityException(Intent intent) {
        super("NPAM app is missing or too old");
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
