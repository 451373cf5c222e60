// Stand-in for the NP account SDK's InstallationStatus: whether the NPAM app is on the device.
package com.draratro.snei.np.android.account.oauth;

public enum InstallationStatus {
    INSTALLED,
    NOT_INSTALLED
}
