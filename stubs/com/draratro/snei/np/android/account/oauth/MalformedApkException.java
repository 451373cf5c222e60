// Stand-in for the NP account SDK's MalformedApkException.
package com.draratro.snei.np.android.account.oauth;

public class MalformedApkException extends Exception {
    public MalformedApkException() {
        super("The NPAM app is malformed");
    }
}
