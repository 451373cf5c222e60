package com.velnenor.lifelog.logger.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.provider.DefaultKeyValueProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper use for tracking mode related stuff.
 *
 */
public class TrackingModeHelper {
    /** The key identifier for tracking mode. */
    private static final String KEY_TRACKING_MODE = "tracking_mode";

    @NonNull
    private final ActivityEngineType[] mAvailableEngines;

    @NonNull
    private final Context mContext;

    @NonNull
    private final ActivityEngineType mDefaultEngine;

    @NonNull
    private final ActivityEngineType mRecommendedEngine;

    @NonNull
    private final Set<ActivityEngineType> mAvailableEngineSet;

    /**
     * Constructs
     * {@link TrackingModeHelper} with a given {@link Context}.
     *
     * @param context a
     *        {@link Context}
     */
    public TrackingModeHelper(Context context) {
        mContext = context.getApplicationContext();
        final Pair<ActivityEngineType[], ActivityEngineType> typesPair =
                ActivityEngineType.getSupportedEngineTypes(context,
                        Config.RELEASE_TYPE == ReleaseType.INTERNAL);
        // The supported array must hold at least one type, since the default is read from index 0.
        // It is sorted in place below.
        mAvailableEngines = typesPair.first;
        mRecommendedEngine = typesPair.second;

        // Sort the selected engine types according to their priority.
        Arrays.sort(mAvailableEngines, new Comparator<ActivityEngineType>() {
            @Override
            public int compare(ActivityEngineType lh, ActivityEngineType rh) {
                // A lower number sorts first: SONY_AEV2 (1), AE_LIGHT (2), NONE (3), GOOGLE (4).
                // Integer.compare avoids the overflow that subtracting MAX_VALUE could cause.
                return Integer.compare(getActivityEngineTypePriority(lh),
                        getActivityEngineTypePriority(rh));
            }
        });

        // The default engine type is the highest prioritized one.
        mDefaultEngine = mAvailableEngines[0];
        // Used by changeMode to ignore engine types this device does not offer.
        mAvailableEngineSet = new HashSet<>(Arrays.asList(mAvailableEngines));
    }

    /**
     * Gets the priority of the {@link ActivityEngineType}.
     *
     * @param type the
     *        {@link ActivityEngineType} in question.
     * @return Integer value of the priority, the lower value the higher priority.
     */
    private static int getActivityEngineTypePriority(ActivityEngineType type) {
        switch (type) {
            case AE_LIGHT:
                return 2;
            case SONY_AEV2:
                return 1;
            case GOOGLE:
                return 4;
            case NONE:
                return 3;
            default:
                // Types with no listed priority sort after all listed ones.
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Get the available tracking modes.
     *
     * @return the available modes
     */
    @NonNull
    public ActivityEngineType[] getAvailableTrackingModes() {
        // Returns a copy so callers cannot reorder the array that the default was taken from.
        return mAvailableEngines.clone();
    }

    /**
     * Returns the {@link ActivityEngineType} which is recommended for use by this particular
     * {@link Context}.
     *
     * @return An {@link ActivityEngineType} value.
     */
    @NonNull
    public ActivityEngineType getRecommendedTrackingMode() {
        return mRecommendedEngine;
    }

    /**
     * Get the current tracking mode.
     *
     * @return the current mode, the default engine if none has been set
     */
    @NonNull
    public ActivityEngineType getCurrentActivityEngineType() {
        // Reads the tracking_mode row. If it is missing, this writes the default row and returns
        // the default. A stored name must exactly match an enum constant, because valueOf throws
        // otherwise.
        ContentResolver resolver = mContext.getContentResolver();
        ActivityEngineType type = null;
        try (Cursor cursor = resolver.query(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, null,
                "key=?", new String[] {
                KEY_TRACKING_MODE
        }, null)) {
            if (cursor != null) {
                int keyColumn = cursor.getColumnIndexOrThrow("key");
                int valueColumn = cursor
                        .getColumnIndexOrThrow("value");
                // If several rows match, the last one wins.
                while (cursor.moveToNext()) {
                    String key = cursor.getString(keyColumn);
                    if (key != null) {
                        switch (key) {
                            case KEY_TRACKING_MODE:
                                String activeEngine = cursor.getString(valueColumn);
                                type = ActivityEngineType.valueOf(activeEngine);
                                break;
                        }
                    }
                }

                // Also true when rows came back but none had a non-null tracking_mode key.
                if (cursor.getCount() == 0 || type == null) {
                    // Create the entry for tracking mode if none is set
                    resolver
                            .insert(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE,
                                    getDefaultTrackingModeRow());
                    type = mDefaultEngine;
                }
            } else {
                // With no cursor, the default is returned without being stored.
                type = mDefaultEngine;
            }
        }
        return type;
    }

    /**
     * Change the tracking mode.
     *
     * @param activityEngineType the tracking mode to change to
     */
    public void changeMode(ActivityEngineType activityEngineType) {
        ContentResolver resolver = mContext.getContentResolver();
        // update only changes an existing row. The row is created by getCurrentActivityEngineType,
        // so a change made before that has ever run writes nothing.
        if (mAvailableEngineSet.contains(activityEngineType)) {
            ContentValues cv = new ContentValues();
            cv.put("value", activityEngineType.name());
            String[] selectionArgs = new String[] {
                KEY_TRACKING_MODE
            };
            resolver.update(DefaultKeyValueProvider.URI_DEFAULT_KEY_VALUE, cv,
                    "key=?",
                    selectionArgs);
        }
    }

    /**
     * Check if the user is allowed to change the mode.
     *
     * @return true if allowed
     */
    public boolean isUserAllowedToChangeMode() {
        // Users are locked to the recommended engine only when it is SONY_AEV2.
        return !ActivityEngineType.SONY_AEV2.equals(getRecommendedTrackingMode());
    }

    /**
     * Builds the default tracking mode row for the key-value provider.
     *
     * @return the values to insert
     */
    private ContentValues getDefaultTrackingModeRow() {
        // Uses the same key and value columns that getCurrentActivityEngineType reads.
        ContentValues cv = new ContentValues();
        cv.put("key", KEY_TRACKING_MODE);
        cv.put("value", mDefaultEngine.name());
        return cv;
    }
}
