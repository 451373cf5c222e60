/*
 * Joins a NotificationHandlerManager and a SystemStateObserver through a Notifier, then sends
 * system broadcasts and reads the resident notification that the shadow NotificationManager holds.
 * When a broadcast arrives, the observer reads location providers, permissions, airplane mode and
 * network state and passes them on. The manager then chooses the text, the content intent and
 * whether to show a ticker. The error state is shared across the process, so setUp and tearDown
 * both clear it, and each test starts with location on, both providers enabled and location
 * permission granted.
 */
package com.velnenor.lifelog.logger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.provider.Settings;

import com.velnenor.lifelog.logger.Notifier;
import com.velnenor.lifelog.logger.R;
import com.velnenor.lifelog.logger.notification.NotificationActionType;
import com.velnenor.lifelog.logger.notification.NotificationConstants;
import com.velnenor.lifelog.logger.notification.NotificationHandlerManager;
import com.velnenor.lifelog.logger.observer.SystemStateObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The logger's status notification as the system's location, network and locale broadcasts
 * change it, joined as LoggerHostService joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the system services, through which the tests set provider state and read the
     * posted notifications.
     */
    private final ShadowLocationManager mLocation =
            shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    private NotificationHandlerManager mManager;
    private SystemStateObserver mObserver;

    @Before
    public void setUp() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location on with both providers enabled is the no-error baseline that each test starts
        // from.
        mLocation.setLocationEnabled(true);
        providers(true, true);
        mManager = new NotificationHandlerManager(mApp);
        mObserver = new SystemStateObserver(mApp, new Notifier(mManager));
        mObserver.start();
        // The error state is shared by every handler in the process.
        mManager.update(NotificationActionType.ALL_NOTIFICATION_REMOVED);
    }

    @After
    public void tearDown() {
        // Stopped and cleared after every test, since the shared error state would otherwise carry
        // into the next one.
        mObserver.stop();
        mManager.update(NotificationActionType.ALL_NOTIFICATION_REMOVED);
    }

    private void providers(boolean gps, boolean network) {
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        mLocation.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    private Notification broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        // The observer's receivers run on the main looper, so it is idled before the notification
        // is read; the result is null if nothing has been posted under the resident id.
        shadowOf(Looper.getMainLooper()).idle();
        return mNotifications.getNotification(NotificationConstants.RESIDENT_NOTIFICATION_ID);
    }

    private String text(Notification notification) {
        // Throws a NullPointerException if the notification or its text is missing.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void eachLocationProviderTurnedOffShowsItsOwnError() {
        // GPS off with the network provider still on selects the GPS-specific error.
        providers(false, true);
        Notification gpsOff = broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEquals(mApp.getString(R.string.error_unacquirable_location_due_to_gps_off),
                text(gpsOff));
        // Tapping it opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(gpsOff.contentIntent).getSavedIntent().getAction());

        providers(true, false);
        // The network provider off with GPS on selects the location-service error.
        assertEquals(mApp.getString(R.string.error_unacquirable_location_due_to_location_service_off),
                text(broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)));

        providers(false, false);
        // Both off gives the general location error.
        assertEquals(mApp.getString(R.string.error_unacquirable_location_data),
                text(broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)));

        providers(true, true);
        // With both on again the error is gone, and the text returns to the logging summary.
        assertEquals(mApp.getString(R.string.notification_tray_summary_logging),
                text(broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)));
    }

    @Test
    public void inAirplaneModeOrWithoutLocationAccessNoLocationErrorIsShown() {
        // Starts from a GPS error, so the next step shows that error being cleared.
        providers(false, true);
        assertEquals(mApp.getString(R.string.error_unacquirable_location_due_to_gps_off),
                text(broadcast(LocationManager.PROVIDERS_CHANGED_ACTION)));

        // Airplane mode takes the network away: without it, the location error is not shown.
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The error is gone even though GPS is still off.
        assertEquals(mApp.getString(R.string.notification_tray_summary_logging),
                text(broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED)));

        // Cleared, so the next step starts without an error.
        mManager.update(NotificationActionType.ALL_NOTIFICATION_REMOVED);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network is back but fine location is denied while coarse stays granted, and with GPS
        // still off no location error is shown.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(mApp.getString(R.string.notification_tray_summary_logging),
                text(broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED)));
    }

    @Test
    public void anUnchangedErrorStaysAndALanguageChangeRewritesItWithoutTicker() {
        providers(false, true);
        // The first showing of the error carries a ticker equal to its text.
        Notification first = broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(text(first), first.tickerText.toString());

        // Notification does not override equals, so this holds only while the object posted first
        // is still the one held, meaning the unchanged error was not posted again.
        assertEquals(first, broadcast(LocationManager.PROVIDERS_CHANGED_ACTION));

        // The locale change posts the notification again with the same text, since the test's
        // locale did not really change, and this time without a ticker.
        Notification relabelled = broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertEquals(text(first), text(relabelled));
        assertNull(relabelled.tickerText);
    }
}
