/*
 * Checks the logger settings layer in four parts: SettingsManager's switches stored in the
 * settings provider, their defaults, the copy to the UI preferences done by SettingsUtils.sync,
 * and the rows the settings content provider rejects. setUp nulls the static instances of
 * SettingsHelper and SettingsManager, so each test's getInstance builds them afresh on that test's
 * application. Values pass through SettingsHelper, a SharedPreferences whose stored form is a text
 * marker such as "__FALSE__". Listeners registered on the manager receive that marker form when a
 * key changes.
 */
package com.velnenor.lifelog.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velnenor.lifelog.logger.LogType;
import com.velnenor.lifelog.logger.provider.SettingsContract;
import com.velnenor.lifelog.logger.provider.SettingsHelper;
import com.velnenor.lifelog.logger.setting.PreferenceKey;
import com.velnenor.lifelog.logger.setting.ui.SettingsUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the logger's settings layer: the switches SettingsManager stores in the settings
 * provider, their defaults, the sync to the UI preferences, and what the provider refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Both are process singletons bound to the first context they were given.
        reset(SettingsHelper.class, "sInstance");
        reset(SettingsManager.class, "sManager");
    }

    private static void reset(Class<?> type, String field) throws Exception {
        // The static field is made accessible and set to null; the null receiver is allowed
        // because the field is static.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void switchesDefaultOnAndAreStoredInTheProvider() {
        SettingsManager manager = SettingsManager.getInstance(mApp);
        // Fresh defaults: the logger and smart wear are on and the logger is not blocked.
        assertTrue(manager.isLoggerEnabled());
        assertFalse(manager.isLoggerBlocked());
        assertTrue(manager.isSmartWearEnabled());

        // The logger is switched with true and smart wear with false as the second argument. The
        // checks below show that only the first change reaches the UI preferences.
        manager.setLoggerEnabled(false, true);
        manager.setSmartWearEnabled(false, false);

        // Stored as the provider's text markers, and mirrored to the UI preferences only if asked.
        SharedPreferences stored = SettingsHelper.getInstance(mApp);
        // getAll exposes the raw stored form, a text marker, even though the setter took a
        // boolean.
        assertEquals("__FALSE__", stored.getAll().get(PreferenceKey.LOGGER_ENABLED));
        assertFalse(SettingsUtils.getPreferencesOnUi(mApp)
                .getBoolean(PreferenceKey.LOGGER_ENABLED, true));
        assertFalse(SettingsUtils.getPreferencesOnUi(mApp)
                .contains(PreferenceKey.SETTING_KEY_SMARTWEAR_LOGGER));

        // LogSettings mirrors the stored switches. appEnabled was never touched and keeps its
        // default of true.
        SettingsManager.LogSettings settings = manager.getLogSettings();
        assertFalse(settings.loggerEnabled);
        assertFalse(settings.smartBandEnabled);
        assertTrue(settings.appEnabled);
        // With the main logger off, the logger as a whole reports unavailable.
        assertFalse(manager.isLoggerAvailable());
        // A type is available only while the main logger is on.
        manager.setSmartWearEnabled(true, false);
        assertFalse(manager.isLogAvailable(LogType.SMARTWEAR));
        manager.setLoggerEnabled(true, false);
        assertTrue(manager.isLogAvailable(LogType.SMARTWEAR));
    }

    @Test
    public void syncCopiesMarkersAsBooleansOnlyWhenChanged() {
        SharedPreferences stored = SettingsHelper.getInstance(mApp);
        SharedPreferences ui = SettingsUtils.getPreferencesOnUi(mApp);
        // Both keys are written as booleans through the provider-backed preferences, and commit
        // makes them visible to sync at once.
        stored.edit().putBoolean(PreferenceKey.SETTING_KEY_LOCATION_LOGGER, false)
                .putBoolean(PreferenceKey.SETTING_KEY_LOGIN_STATE, true).commit();

        // sync returns true when it changed the UI preferences. The second call finds the same
        // values there and returns false.
        assertTrue(SettingsUtils.sync(stored, ui, PreferenceKey.getSyncKeys()));
        assertFalse(ui.getBoolean(PreferenceKey.SETTING_KEY_LOCATION_LOGGER, true));
        // The login state is no sync key.
        assertFalse(ui.contains(PreferenceKey.SETTING_KEY_LOGIN_STATE));
        assertFalse(SettingsUtils.sync(stored, ui, PreferenceKey.getSyncKeys()));
    }

    @Test
    public void listenersHearTheStoredValueOfAChangedKey() throws Exception {
        SettingsManager manager = SettingsManager.getInstance(mApp);
        // A latch, because the listener may be called on another thread; the test waits at most
        // ten seconds for it.
        final CountDownLatch heard = new CountDownLatch(1);
        final AtomicReference<String> change = new AtomicReference<String>();
        manager.addSettingChangedListener(new SettingsManager.SettingChangedListener() {
            @Override
            public void onSettingChanged(String key, Object value) {
                change.set(key + "=" + value);
                heard.countDown();
            }
        });

        manager.setLocationEnabled(false, false);

        assertTrue(heard.await(10, TimeUnit.SECONDS));
        // The listener receives the stored marker string, not a Boolean, which appears in the
        // key=value text.
        assertEquals(PreferenceKey.SETTING_KEY_LOCATION_LOGGER + "=__FALSE__", change.get());
    }

    @Test
    public void providerRefusesRowsOutsideTheMapAndWithoutKey() {
        ContentResolver resolver = mApp.getContentResolver();
        ContentValues values = new ContentValues();
        // A row with a value but no key is refused at the content URI.
        values.put("value", "1");
        expectRefusal(resolver, SettingsContract.CONTENT_URI, values);
        values.put("key", "k");
        // Once a key is present, an insert is still refused on a row URI with an id and on an
        // unknown path under the authority.
        expectRefusal(resolver, Uri.withAppendedPath(SettingsContract.CONTENT_URI, "3"), values);
        expectRefusal(resolver, Uri.withAppendedPath(SettingsContract.AUTHORITY_URI, "other"),
                values);

        // An insert with a key at the content URI returns the row's URI. Deleting that row removes
        // exactly one row, and the key disappears from SettingsHelper as well.
        Uri row = resolver.insert(SettingsContract.CONTENT_URI, values);
        assertEquals(1, resolver.delete(row, null, null));
        assertNull(SettingsHelper.getInstance(mApp).getString("k", null));
    }

    private static void expectRefusal(ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            // Only IllegalArgumentException counts as a refusal; any other exception propagates
            // and fails the test.
            resolver.insert(uri, values);
            fail("inserted into " + uri);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
