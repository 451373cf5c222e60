/*
 * Holds developer settings and runs developer actions for the debug screen. Two overrides, the API
 * version check result and SneiAllowCreate, live only in static fields and are picked from a
 * shared single-choice dialog, so they are lost when the process ends. The other settings are kept
 * in the "debug" SharedPreferences file opened by getDebugPreference. StrictMode penalties are
 * stored there too and applied by setPolicies, but on startup only for INTERNAL release builds.
 * switchActivityEngine stores the chosen engine and then restarts LoggerHostService; other helpers
 * measure accelerometer frequency or send the logger service a crash action.
 */
package com.velnenor.lifelog.logger.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.activityengine.engine.accelerometer.FrequencyChecker;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.LoggerHostService;

public class DebugUtils {
    /**
     * Shared sentinel of -1 for the in-memory overrides and the override MCC; the isXSet checks
     * compare with > NOT_SET, so any ordinal from 0 up counts as set.
     */
    public static final int NOT_SET = -1;

    /** The API version check result forced from the debug screen (debug.DebugUtils), or NOT_SET. */
    private static int sApiVersionResult = NOT_SET;

    /** Whether a web-account sign-in with no user may create one (SneiAllowCreate), or NOT_SET. */
    private static int sSneiAllowCreate = NOT_SET;

    /**
     * Every key below is stored in this one preference file.
     */
    private static final String PREFERENCE_FILENAME = "debug";
    private static final String KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG = "display_feedback_dialog";
    private static final String KEY_SHOULD_DISPLAY_UPDATE = "display_update";
    private static final String KEY_ACTIVITY_ENGINE_TYPE = "activity_type";
    private static final String KEY_STRICT_MODE = "strict_mode";
    private static final String KEY_SESSIONS_TO_FILE = "sessions_to_file";
    private static final String KEY_SHOULD_DISPLAY_MEMINFO = "display_meminfo";
    private static final String KEY_ONBOARDING_ANDROID_ID = "onboarding_android_id";
    private static final String KEY_OVERRIDE_MCC = "override_mcc";
    private static final String KEY_OVERRIDE_PROMOTION_MCC_REGEX = "override_promotion_mcc_regex";
    private static final String KEY_OVERRIDE_PROMOTION_TAG = "override_promotion_tag";

    /** Call only after isApiVersionResultSet() returns true. */
    public static com.velnenor.lifelog.logger.build.ApiVersion getApiVersionResult() {
        // The stored int is the dialog list position, which is also the ordinal in
        // ApiVersion.values().
        return com.velnenor.lifelog.logger.build.ApiVersion.values()[sApiVersionResult];
    }

    public static boolean isApiVersionResultSet() {
        return sApiVersionResult > NOT_SET;
    }

    /** Call only after isSneiAllowCreateSet() returns true. */
    public static SneiAllowCreate getSneiAllowCreate() {
        return SneiAllowCreate.values()[sSneiAllowCreate];
    }

    public static boolean isSneiAllowCreateSet() {
        return sSneiAllowCreate > NOT_SET;
    }

    /** The Android ID the onboarding experience is picked by, when one is set for testing. */
    public static String getOverrideLoggedOutAndroidID(Context context) {
        return getDebugPreference(context).getString(KEY_ONBOARDING_ANDROID_ID, null);
    }

    /** Lets the API version check result be forced, until the process ends. */
    public static void showSetApiVersionDialog(Activity activity) {
        // Names are listed in declaration order, so a list position equals the enum ordinal that
        // the click handler stores.
        String[] names = new String[com.velnenor.lifelog.logger.build.ApiVersion.values().length];
        for (int i = 0; i < names.length; i++) {
            names[i] = com.velnenor.lifelog.logger.build.ApiVersion.values()[i].name();
        }
        // The dialog preselects the current override, or VALID when none has been chosen.
        int current = isApiVersionResultSet() ? sApiVersionResult
                : com.velnenor.lifelog.logger.build.ApiVersion.VALID.ordinal();
        showChoiceDialog(activity, "Set API version result:", names, current,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Stored in a static field only, so the choice is lost when the process is
                        // restarted.
                        sApiVersionResult = position;
                    }
                });
    }

    /** Lets a web-account sign-in with no user create one, until the process ends. */
    public static void showAllowAccountCreationWithSneiDialog(Activity activity) {
        String[] names = new String[SneiAllowCreate.values().length];
        for (int i = 0; i < names.length; i++) {
            names[i] = SneiAllowCreate.values()[i].name();
        }
        // Preselects the current choice, or DISABLE when none has been made.
        int current = isSneiAllowCreateSet() ? sSneiAllowCreate : SneiAllowCreate.DISABLE.ordinal();
        showChoiceDialog(activity, "Account creation using SNEI:", names, current,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        sSneiAllowCreate = position;
                    }
                });
    }

    private static void showChoiceDialog(Activity activity, String title, String[] names,
            int current, final DialogInterface.OnClickListener onChoice) {
        // The application context is kept for the toast, which is shown later from the click
        // callback.
        final Context context = activity.getApplicationContext();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, names);
        // A tap on an item applies the choice at once; the Ok button has no listener and only
        // closes the dialog, so cancelling after a tap still keeps the tapped value.
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_MinWidth)
                .setSingleChoiceItems(adapter, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The caller's handler runs on every tap, so tapping several items leaves
                        // the last one chosen.
                        onChoice.onClick(dialog, position);
                        Toast.makeText(context, "This value is not persisted", Toast.LENGTH_SHORT)
                                .show();
                    }
                })
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle(title)
                .create()
                .show();
    }

    public enum SneiAllowCreate {
        ENABLE,
        DISABLE
    }

    /**
     * The server host chosen on the debug screen (stored through DebugSettingsProvider), or null.
     */
    public static String getHostName(Context context) {
        return DebugSettingsHelper.getHostname(context);
    }

    public static boolean shouldDisplayMemInfo(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SHOULD_DISPLAY_MEMINFO, false);
    }

    public static boolean shouldShowFeedbackDialog(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG, false);
    }

    /**
     * commit writes synchronously, while setShowUpdate and the override setters use the
     * asynchronous apply.
     */
    @SuppressLint("ApplySharedPref")
    public static void setShowFeedbackDialog(Context context, boolean alwaysShow) {
        SharedPreferences preferences = getDebugPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG, alwaysShow);
        editor.commit();
    }

    public static boolean shouldShowUpdate(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SHOULD_DISPLAY_UPDATE, false);
    }

    public static void setShowUpdate(Context context, boolean alwaysShow) {
        SharedPreferences preferences = getDebugPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_DISPLAY_UPDATE, alwaysShow);
        editor.apply();
    }

    /**
     * The MCC the promotion debug screen stores in place of the real one; NOT_SET when none is.
     */
    public static int getOverrideMcc(Context context) {
        // Returns NOT_SET (-1) when no override MCC has been stored.
        return getDebugPreference(context).getInt(KEY_OVERRIDE_MCC, NOT_SET);
    }

    public static void setOverrideMcc(Context context, int mcc) {
        getDebugPreference(context).edit().putInt(KEY_OVERRIDE_MCC, mcc).apply();
    }

    public static String getOverridePromotionMccRegex(Context context) {
        return getDebugPreference(context).getString(KEY_OVERRIDE_PROMOTION_MCC_REGEX, null);
    }

    public static void setOverridePromotionMccRegex(Context context, String regex) {
        getDebugPreference(context).edit().putString(KEY_OVERRIDE_PROMOTION_MCC_REGEX, regex).apply();
    }

    public static String getOverridePromotionTag(Context context) {
        return getDebugPreference(context).getString(KEY_OVERRIDE_PROMOTION_TAG, null);
    }

    public static void setOverridePromotionTag(Context context, String tag) {
        getDebugPreference(context).edit().putString(KEY_OVERRIDE_PROMOTION_TAG, tag).apply();
    }

    public static SharedPreferences getDebugPreference(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PREFERENCE_FILENAME, 0);
    }


    /**Debugging method for swapping which Activity Engine to use.
     */

    @SuppressLint("ApplySharedPref")
    private static void setActivityEngineType(Context context, ActivityEngineType activityEngineType) {
        SharedPreferences preferences = getDebugPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACTIVITY_ENGINE_TYPE, activityEngineType.name());
        editor.commit();
    }

    public static String getActivityEngineType(Context context) {
        // Returns the stored name rather than an enum value, falling back to NONE's name when
        // nothing has been stored.
        return getDebugPreference(context).getString(KEY_ACTIVITY_ENGINE_TYPE,
                ActivityEngineType.NONE.name());
    }

    @SuppressLint("ApplySharedPref")
    public static void setSaveSessionToFile(Context context, boolean shouldSaveToFile) {
        SharedPreferences preferences = getDebugPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SESSIONS_TO_FILE, shouldSaveToFile);
        editor.commit();
    }

    public static boolean shouldSaveSessionToFile(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SESSIONS_TO_FILE, false);
    }

    @SuppressLint("ApplySharedPref")
    public static void setDisplayMemInfo(Context context, boolean value) {
        SharedPreferences preferences = getDebugPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_DISPLAY_MEMINFO, value);
        editor.commit();
    }

    public static void setPolicies(Context context) {
        // Non-INTERNAL builds leave StrictMode as it is at startup.
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Penalty penalty = getPenalty(context);
            setPolicies(penalty);
        }
    }

    public enum Penalty {
        OFF,
        LOG,
        FLASH,
        DEATH
    }

    public static void setPenalty(Context context, Penalty penalty) {
        // The penalty is saved and applied at once, with no release-type check, unlike
        // setPolicies(Context).
        getDebugPreference(context).edit().putString(KEY_STRICT_MODE, penalty.name()).apply();
        setPolicies(penalty);
    }

    public static Penalty getPenalty(Context context) {
        // Non-INTERNAL builds always report OFF whatever is stored; Penalty.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        Penalty ret = Penalty.OFF;
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            String penaltyName = getDebugPreference(context).getString(KEY_STRICT_MODE, Penalty.OFF.name());
            ret = Penalty.valueOf(penaltyName);
        }
        return ret;
    }

    private static void setPolicies(Penalty penalty) {
        if (penalty == Penalty.OFF) {
            // OFF resets both policies to LAX, which also clears any penalty applied earlier in
            // the process.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        } else {
            StrictMode.ThreadPolicy.Builder tp = new StrictMode.ThreadPolicy.Builder();
            StrictMode.VmPolicy.Builder vp = new StrictMode.VmPolicy.Builder();
            // Every penalty detects all violations and logs them; FLASH adds a screen flash on the
            // thread policy only, and DEATH ends the process on a violation under either policy.
            switch (penalty) {
                case LOG:
                    tp.detectAll().penaltyLog();
                    vp.detectAll().penaltyLog();
                    break;
                case FLASH:
                    tp.detectAll().penaltyLog().penaltyFlashScreen();
                    vp.detectAll().penaltyLog();
                    break;
                case DEATH:
                    tp.detectAll().penaltyLog().penaltyDeath();
                    vp.detectAll().penaltyLog().penaltyDeath();
                    break;
                // Not reached with the current constants, since OFF is handled above.
                default:
                    throw new IllegalArgumentException("Did not recognize penalty: "
                            + penalty);
            }
            StrictMode.setThreadPolicy(tp.build());
            StrictMode.setVmPolicy(vp.build());
        }
    }

    public static void switchActivityEngine(Context context, ActivityEngineType activityEngineType) {
        // The new type is saved first, then the service is stopped and started again as a
        // foreground service.
        setActivityEngineType(context, activityEngineType);

        Intent stopServiceIntent = new Intent(context, LoggerHostService.class);

        IntentUtils.stopServiceWithExceptionHandling(context, stopServiceIntent);

        Intent startServiceIntent = new Intent(context, LoggerHostService.class);

        IntentUtils.startForegroundServiceWithExceptionHandling(context, startServiceIntent);
    }

    public static void runFrequencyChecker(final Context context, final TextView textView) {
        // The view stays disabled while the check runs and is enabled again in the callback, which
        // blocks a second run from starting.
        textView.setEnabled(false);
        FrequencyChecker frequencyChecker = new FrequencyChecker();
        frequencyChecker.getFrequency(context, 1, new FrequencyChecker.FrequencyCheckListener() {
            @Override
            public void onFrequencyEstimated(int frequency) {
                Toast.makeText(context, "Estimated accelerometer frequency: " + frequency, Toast.LENGTH_SHORT).show();
                textView.setEnabled(true);
            }
        });
    }

    public static void crashLogger(Context context) {

        Logger.d("Debug: sending crash intent to logger");
        Intent intent = new Intent(context, LoggerHostService.class);
        // The crash is requested through this action on LoggerHostService rather than thrown here.
        intent.setAction("com.velnenor.lifelog.logger.intent.action.CRASH_TEST");
        IntentUtils.startServiceWithExceptionHandling(context, intent);

    }


}
