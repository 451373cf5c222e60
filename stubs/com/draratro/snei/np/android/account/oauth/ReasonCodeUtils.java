// Stand-in for the NP account SDK's ReasonCodeUtils: the category of a reason code is its upper
// 16 bits.
package com.draratro.snei.np.android.account.oauth;

public final class ReasonCodeUtils {
    public static final int CATEGORY_GENERAL = 0x80F00000;
    public static final int CATEGORY_STORAGE = 0x800C0000;
    public static final int CATEGORY_ACCOUNT = 0x80100000;
    public static final int CATEGORY_SECURITY = 0x800E0000;
    public static final int CATEGORY_USER_OPERATION = 0x800F0000;
    public static final int CATEGORY_UPDATE_CHECK = 0x800A0000;
    public static final int CATEGORY_BROWSER = 0x800B0000;
    public static final int CATEGORY_AUTHGW_PROTOCOL = 0x80050000;
    public static final int CATEGORY_AUTHGW_NETWORK = 0x80040000;
    public static final int CATEGORY_AUTHGW_SERVER = 0x80060000;
    public static final int CATEGORY_VERSA_NETWORK = 0x80010000;
    public static final int CATEGORY_VERSA_SERVER = 0x80030000;

    private ReasonCodeUtils() {
    }

    public static int getCategory(int reasonCode) {
        return reasonCode & 0xFFFF0000;
    }
}
