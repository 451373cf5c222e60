// Stand-in for the NP account SDK's InvalidSsoTypeException.
package com.draratro.snei.np.android.account.oauth;

public class InvalidSsoTypeException extends Exception {
    public InvalidSsoTypeException() {
        super("No usable single sign-on type");
    }
}
