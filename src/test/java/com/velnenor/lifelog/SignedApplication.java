package com.velnenor.lifelog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;

import com.velnenor.lifelog.ui.LifelogApplication;

/**
 * The app as installed from a build signed with a test certificate (not the live one), for every
 * test and the start (robolectric.properties names it):
 * LifelogApplication.onCreate reads the signing certificate, which Robolectric leaves unset. The
 * launcher activity, which the logger's notification opens, is not in this part's manifest yet.
 */
public class SignedApplication extends LifelogApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        ComponentName launcher = new ComponentName(this, "com.velnenor.lifelog.login.StartActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(getPackageManager()).addIntentFilterForActivity(launcher, filter);
        super.onCreate();
    }
}
