/*
 * Enumerates the entries of the debug menu, pairing each screen's Fragment class with the label
 * shown for it; eleven entries are defined.
 */
package com.velnenor.lifelog.debug;

import android.app.Fragment;

import com.velnenor.lifelog.debug.analytics.TagManagerInfoFragment;
import com.velnenor.lifelog.debug.buildinfo.BuildInfoFragment;
import com.velnenor.lifelog.debug.logger.LoggerDebugFragment;
import com.velnenor.lifelog.debug.logging.LogFragment;
import com.velnenor.lifelog.debug.memory.MemoryInfoFragment;
import com.velnenor.lifelog.debug.notifications.DebugNotificationsFragment;
import com.velnenor.lifelog.debug.sensor.SensorInfoFragment;
import com.velnenor.lifelog.debug.settings.DebugSettingsFragment;
import com.velnenor.lifelog.debug.strictmode.StrictModeFragment;
import com.velnenor.lifelog.debug.user.UserInfoFragment;
import com.velnenor.lifelog.debug.wear.DebugWearFragment;

enum DebugOption {

    BUILD_INFO(BuildInfoFragment.class, "Build information"),
    LOGGING(LogFragment.class, "Log categories"),
    MEMORYINFO(MemoryInfoFragment.class, "Memory information"),
    STRICTMODE(StrictModeFragment.class, "Strict mode"),
    WEAR(DebugWearFragment.class, "Wear debug options"),
    USER(UserInfoFragment.class, "User details information"),
    SENSOR(SensorInfoFragment.class, "Sensor information"),
    SETTINGS(DebugSettingsFragment.class,"Override settings"),
    ANALYTICS(TagManagerInfoFragment.class, "Tagmanager information"),
    NOTIFICATIONS(DebugNotificationsFragment.class, "Notifications"),
    LOGGER(LoggerDebugFragment.class, "Logger options");


    /**
     * The class is held rather than an instance, so a caller must create the fragment itself when
     * an entry is chosen.
     */
    private final Class<? extends Fragment> mClazz;
    /**
     * Human-readable label, separate from the constant's name(); for example, WEAR is labelled
     * Wear debug options.
     */
    private final String mName;

    DebugOption(Class<? extends Fragment> clazz, String name) {
        mClazz = clazz;
        mName = name;
    }

    /**
     * Returns the Fragment subclass for this entry; for example, LOGGER gives
     * LoggerDebugFragment.class.
     */
    public Class<? extends Fragment> getFragment() {
        return mClazz;
    }

    public String getName() {
        return mName;
    }
}
