/*
 * Checks two manifest-level paths of the logger. A restart broadcast must end in a start of
 * LoggerHostService with a reactivation action. The error message action must resolve to
 * LoggerMessageActivity, whose cancel handler updates SettingsManager. Both tests use
 * Robolectric's recorded service starts and its package manager instead of running the real
 * targets.
 */
package com.velnenor.lifelog.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.velnenor.lifelog.logger.location.ui.ErrorMessageActivity;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RestartAndMessageTest {

    /** The restart broadcast reaches RestartReceiver, which restarts the logger host. */
    @Test
    public void restartBroadcastReactivatesTheLoggerHost() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps delivery inside the app, where the receiver declared in the manifest is
        // found by its action.
        app.sendBroadcast(new Intent("com.velnenor.lifelog.logger.upload.intent.action.RESTART")
                .setPackage(app.getPackageName()));
        // The receiver runs only when the main looper is idled.
        ShadowLooper.idleMainLooper();

        // This is null if nothing was started, and the next line would then end the test with a
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoggerHostService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.velnenor.lifelog.logger.upload.intent.action.REACTIVATE_LOGGER",
                started.getAction());
        // The default is false, so this passes only if the receiver set the extra to true.
        assertTrue(started.getBooleanExtra("check_service_state", false));
    }

    /**
     * The message screen resolves from its action; with Play services there it shows no
     * dialog and ends, and cancelling records the declined update and drops the deferred enabling.
     */
    @Test
    public void messageScreenEndsAndCancelRecordsTheDeclinedUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance(app);
        // Both flags start in the opposite state to the one asserted after cancelling, so the
        // asserts show that onCancel changed them.
        settings.setGooglePackageUpdateCanceled(false);
        settings.setNeedsLocationEnabling(true);
        Intent intent = new Intent(ErrorMessageActivity.ACTION_SHOW_MSG).setPackage(app.getPackageName())
                .putExtra(ErrorMessageActivity.EXTRA_GOOGLE_PLAY_SERVICES, ConnectionResult.SUCCESS);
        assertEquals(LoggerMessageActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        LoggerMessageActivity activity =
                Robolectric.buildActivity(LoggerMessageActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());

        // Called directly with a null dialog, since none was shown.
        activity.onCancel(null);
        assertTrue(settings.isGooglePackageUpdateCanceled());
        assertFalse(settings.isLocationEnablingNeeded());
    }
}
