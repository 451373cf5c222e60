/*
 * Keeps the promo state of activity types in shared preferences: whether a type's promo should
 * still show, and whether the promo state has been marked as synced with local data.
 */
package com.velnenor.lifelog.provider;

import android.content.Context;

import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

/**
 * A helper class for the promo state of activity types.
 */
public class PromoHelper {
    private PromoHelper() {
    }

    public static boolean isSyncedWithLocalData(Context context) {
        return SharedPreferencesHelper.isPromoHelperSynced(context);
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    public static void setIsSyncedWithLocalData(Context context) {
        SharedPreferencesHelper.setPromoHelperInit(context, true);
    }

    /**
     * Only BODYEFFORT can be enabled, and only until body-effort data has been recorded; every
     * other type returns false.
     */
    public static boolean isEnabledForType(Context context, ActivityType type) {
        boolean isEnabled = false;
        switch (type) {
            case BODYEFFORT:
                isEnabled = !SharedPreferencesHelper.hasBodyEffortData(context);
                break;

            default:
                break;
        }
        return isEnabled;
    }

    /**
     * Marks BODYEFFORT as having data, which turns its promo off in isEnabledForType; other types
     * are left unchanged.
     */
    public static void disablePromo(Context context, ActivityType type) {
        switch (type) {
            case BODYEFFORT:
                SharedPreferencesHelper.setHasBodyEffortData(context, true);
                break;

            default:
                break;
        }
    }
}
