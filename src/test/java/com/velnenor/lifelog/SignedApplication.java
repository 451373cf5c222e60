/*
 * A fixed signature is written into the package info that Robolectric returns for this app before
 * the application's own start-up runs.
 */
package com.velnenor.lifelog;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.velnenor.lifelog.ui.LifelogApplication;

/**
 * The app as installed from a build signed with a test certificate (not the live one), for every
 * test and the start (robolectric.properties names it):
 * LifelogApplication.onCreate reads the signing certificate, which Robolectric leaves unset.
 */
public class SignedApplication extends LifelogApplication {
    @Override
    public void onCreate() {
        // This must come before super.onCreate, which reads the signature; set afterwards,
        // start-up would find none.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        super.onCreate();
    }
}
