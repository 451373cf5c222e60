// Stand-in for the NP account SDK's InvalidInstanceException.
package com.draratro.snei.np.android.account.oauth;

public class InvalidInstanceException extends Exception {
    public InvalidInstanceException() {
        super("The NpAccountManager has been disposed");
    }
}
