// Stand-in for the NP account SDK's AccountManagerException: a failure with its reason code.
package com.draratro.snei.np.android.account.exception;

public class AccountManagerException extends Exception {
    private final int mReasonCode;

    public AccountManagerException(int reasonCode, String message) {
        super(message);
        mReasonCode = reasonCode;
    }

    public int getReasonCode() {
        return mReasonCode;
    }
}
