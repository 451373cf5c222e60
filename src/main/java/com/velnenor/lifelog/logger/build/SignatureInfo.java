/*
 * Classifies how the installed Lifelog and NPAM packages are signed and warns when their
 * environments disagree. Each package's single signing certificate is read from PackageManager and
 * reduced to an int hash. That hash is matched against known constants to give a SignatureType.
 * compareNpamSignatureAndNotify chains both lookups before deciding whether to show a toast, and
 * no state is kept between calls.
 */
package com.velnenor.lifelog.logger.build;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public final class SignatureInfo {

    private static final String NPAM_PKG_NAME = "com.draratro.snei.np.android.account";
    private static final String LIFELOG_PKG_NAME = "com.velnenor.lifelog";

    /**
     * Expected NPAM signer hashes for each environment, compared against Signature.hashCode()
     * results from getSignatureForPackage.
     */
    private static final int NPAM_LIVE_SIGNED = -259974847;
    private static final int NPAM_TEST_SIGNED = -1882149349;

    private static final int LIFELOG_PRIVATE_TEST_SIGNED = -2082212289;
    private static final int LIFELOG_SONY_TEST_SIGNED = -1053473792;
    private static final int LIFELOG_SONY_LIVE_SIGNED = 399769324;

    /**
     * Returned when no single signer could be read; it matches none of the constants above, so it
     * maps to UNKNOWN in both classifiers.
     */
    private static final int UNDETERMINED = 0;

    public enum SignatureType {
        LIVE, SONY_TEST, LIFELOG_TEST, UNKNOWN
    }

    private SignatureInfo() {

    }

    public static int getLifelogSignature(Context context) {
        return getSignatureForPackage(context, LIFELOG_PKG_NAME);
    }
    public static int getNpamSignature(Context context) {
        return getSignatureForPackage(context, NPAM_PKG_NAME);
    }

    /**
     * Maps a hash from getLifelogSignature to its type; any unlisted value, UNDETERMINED included,
     * yields UNKNOWN.
     */
    public static SignatureType getLifelogSignatureType(int signatureHash) {
        SignatureType signatureType = SignatureType.UNKNOWN;
        switch (signatureHash) {
            case LIFELOG_PRIVATE_TEST_SIGNED:
                signatureType = SignatureType.LIFELOG_TEST;
                break;
            case LIFELOG_SONY_TEST_SIGNED:
                signatureType = SignatureType.SONY_TEST;
                break;
            case LIFELOG_SONY_LIVE_SIGNED:
                signatureType = SignatureType.LIVE;
                break;
            default:
                break;
        }
        return signatureType;
    }


    /**
     * NPAM has only a live and a test signer listed, so this never yields LIFELOG_TEST.
     */
    public static SignatureType getNpamSignatureType(int signatureHash) {
        SignatureType signatureType = SignatureType.UNKNOWN;
        switch (signatureHash) {
            case NPAM_LIVE_SIGNED:
                signatureType = SignatureType.LIVE;
                break;
            case NPAM_TEST_SIGNED:
                signatureType = SignatureType.SONY_TEST;
                break;
            default:
                break;
        }
        return signatureType;
    }

    /**
     * Tells the user, in a toast, when the installed NPAM app is signed for the other environment
     * than Lifelog (one live, the other test): its sign-in would then be refused. Nothing is shown
     * when NPAM is missing or its signing is unknown.
     */
    public static void compareNpamSignatureAndNotify(Context context) {
        SignatureType npam = getNpamSignatureType(getNpamSignature(context));
        SignatureType lifelog = getLifelogSignatureType(getLifelogSignature(context));
        // Only whether each side is LIVE matters. NPAM LIVE with Lifelog UNKNOWN shows the toast.
        // NPAM test-signed with Lifelog LIFELOG_TEST shows nothing, since both are non-live.
        if (npam != SignatureType.UNKNOWN
                && (npam == SignatureType.LIVE) != (lifelog == SignatureType.LIVE)) {
            Toast.makeText(context, "NPAM is " + npam + " signed, Lifelog is " + lifelog
                    + " signed", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static int getSignatureForPackage(Context context, String packageName) {
        int signatureHash = UNDETERMINED;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // A package with no signers or several signers gives UNDETERMINED rather than an
            // arbitrary pick; a missing package ends in the catch with the same result.
            if (packageInfo.signatures != null && packageInfo.signatures.length == 1) {
                signatureHash = packageInfo.signatures[0].hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {/*NOP*/}
        return signatureHash;
    }

}
