/*
 * Debug-only helpers that read and write settings in a private SharedPreferences file named
 * "debug" and apply StrictMode policies built from a stored Penalty. Several methods show
 * single-choice dialogs whose rows are listed in enum declaration order, so a clicked position is
 * used directly as the enum ordinal. The MCC and penalty choices are stored in preferences. The
 * API version result and SNEI choices live only in static fields and are lost when the process
 * ends. Server URL, engine switching, accelerometer frequency estimation and a logger crash test
 * are passed on to helpers from the logger and engine packages.
 */
package com.velnenor.lifelog.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.StrictMode;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.ReleaseType;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.activityengine.engine.accelerometer.FrequencyChecker;
import com.velnenor.lifelog.activityengine.engine.accelerometer.FrequencyChecker.FrequencyCheckListener;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.debug.settings.SettingsFragment;
import com.velnenor.lifelog.debug.strictmode.Penalty;
import com.velnenor.lifelog.logger.LoggerHostService;
import com.velnenor.lifelog.logger.build.Build;
import com.velnenor.lifelog.logger.build.Config;
import com.velnenor.lifelog.logger.debug.DebugSettingsHelper;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.build.ApiVersion;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class DebugUtils {
    private static final String KEY_LEAK_CANARY_ENABLED = "leak_canary_enabled";
    private static final String KEY_OVERRIDE_SIM_MCC = "override_sim_mcc";
    private static final String KEY_SHOULD_DISPLAY_MEMINFO = "display_meminfo";
    private static final String KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG = "display_feedback_dialog";
    private static final String KEY_ONBOARDING_ANDROID_ID = "onboarding_android_id";
    private static final String PREFERENCE_FILENAME = "debug";

    /**
     * Bytes per megabyte. The Runtime figures are divided by this, and integer division drops any
     * remainder, so 5,500,000 bytes shows as 5.
     */
    private static final long ONE_MEGABYTE = 1024L * 1024L;

    /**
     * Free and total heap come from the JVM Runtime in bytes and are converted to whole megabytes.
     * Max heap is ActivityManager.getMemoryClass(), which is already in megabytes and is not
     * divided.
     */
    public static String getCurrentMemoryInfo(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Runtime info = Runtime.getRuntime();

        return "Free: "+ info.freeMemory() / ONE_MEGABYTE +
                " Mb Heap: " + info.totalMemory() / ONE_MEGABYTE +
                " Mb Max heap: " + activityManager.getMemoryClass() + " Mb";
    }

    public static void setOverridenSimMCC(Context context, SettingsFragment.Mcc mcc) {

        SharedPreferences preferences = getDebugPreference(context);

        Editor editor = preferences.edit();

        // The ordinal is stored rather than the name, so the Mcc constants must keep their order
        // or stored values will map to different codes.
        editor.putInt(KEY_OVERRIDE_SIM_MCC, mcc.ordinal());
        editor.apply();
    }

    public static SettingsFragment.Mcc getOverridenSimMCC(Context context) {

        SharedPreferences preferences = getDebugPreference(context);

        // Falls back to UNDEFINED's ordinal when nothing is stored. A stored ordinal beyond the
        // current Mcc count would make the array lookup throw.
        int ordinal = preferences.getInt(KEY_OVERRIDE_SIM_MCC, SettingsFragment.Mcc.UNDEFINED.ordinal());

        return SettingsFragment.Mcc.values()[ordinal];
    }

    public static boolean shouldDisplayMemInfo(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SHOULD_DISPLAY_MEMINFO, false);
    }

    public static boolean shouldShowFeedbackDialog(Context context) {
        return getDebugPreference(context).getBoolean(KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG, false);
    }

    public static void setShowFeedbackDialog(Context context, boolean alwaysShow) {
        SharedPreferences preferences = getDebugPreference(context);
        Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_DISPLAY_FEEDBACK_DIALOG, alwaysShow);
        editor.apply();
    }

    public static void setOverrideLoggedOutAndroidID(Context context, String androidID) {
        getDebugPreference(context).edit().putString(KEY_ONBOARDING_ANDROID_ID, androidID).apply();
    }

    public static String getOverrideLoggedOutAndroidID(Context context) {
        // Returns null when no override has been saved.
        return getDebugPreference(context).getString(KEY_ONBOARDING_ANDROID_ID, null);
    }

    public static SharedPreferences getDebugPreference(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously, unlike the apply() calls used elsewhere, so the flag is on
     * disk when this method returns; the lint warning is suppressed for this reason.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setLeakCanaryEnabled(Context context, boolean state) {
        SharedPreferences preferences = getDebugPreference(context);
        Editor editor = preferences.edit();
        editor.putBoolean(KEY_LEAK_CANARY_ENABLED, state);
        editor.commit();
    }

    public static boolean isLeakCanaryEnabled(Context context){
       return getDebugPreference(context).getBoolean(KEY_LEAK_CANARY_ENABLED, false);
    }

    public static void setDisplayMemInfo(Context context, boolean value) {
        SharedPreferences preferences = getDebugPreference(context);
        Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOULD_DISPLAY_MEMINFO, value);
        editor.apply();
    }

    /**
     * Sentinel for the two static overrides below: -1 means no choice was made in a dialog during
     * this process.
     */
    private static final int NOT_SET = -1;

    /**
     * Ordinal into ApiVersion.values(). It is held only in memory, and its dialog says so with a
     * toast.
     */
    private static int sApiVersionResult = NOT_SET;

    /**
     * Ordinal into SneiAllowCreate.values(), held only in memory like sApiVersionResult.
     */
    private static int sSneiAllowCreate = NOT_SET;

    /**
     * Precondition: isApiVersionResultSet() must be true. While the value is still -1, the array
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static ApiVersion getApiVersionResult() {
        return ApiVersion.values()[sApiVersionResult];
    }

    public static boolean isApiVersionResultSet() {
        return sApiVersionResult > NOT_SET;
    }

    /**
     * Same precondition as getApiVersionResult: check isSneiAllowCreateSet() first.
     */
    public static SneiAllowCreate getSneiAllowCreate() {
        return SneiAllowCreate.values()[sSneiAllowCreate];
    }

    public static boolean isSneiAllowCreateSet() {
        return sSneiAllowCreate > NOT_SET;
    }

    /**
     * Only INTERNAL release builds touch StrictMode here; in other builds the platform's current
     * policies are left as they are.
     */
    public static void setPolicies(Context context) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Penalty penalty = getPenalty(context);
            setPolicies(penalty);
        }
    }

    /**
     * Saves the penalty name and applies it at once. Unlike setPolicies(Context), this method does
     * not check the release type.
     */
    public static void setPenalty(Context context, Penalty penalty) {
        String prefsKey = context.getString(R.string.debug_prefs_strict_mode_penalty);
        getDebugPreference(context).edit().putString(prefsKey, penalty.name()).apply();
        setPolicies(penalty);
    }

    /**
     * Non-INTERNAL builds always get OFF without reading preferences. Penalty.valueOf throws
     * IllegalArgumentException if the stored name is not a Penalty constant.
     */
    public static Penalty getPenalty(Context context) {
        Penalty penalty = Penalty.OFF;
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            String prefsKey = context.getString(R.string.debug_prefs_strict_mode_penalty);
            String name = getDebugPreference(context).getString(prefsKey, Penalty.OFF.name());
            penalty = Penalty.valueOf(name);
        }
        return penalty;
    }

    private static void setPolicies(Penalty penalty) {
        if (penalty == Penalty.OFF) {
            // OFF resets both thread and VM policies to LAX, which removes any detection set
            // earlier in the process.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        } else {
            StrictMode.ThreadPolicy.Builder tp = new StrictMode.ThreadPolicy.Builder();
            StrictMode.VmPolicy.Builder vp = new StrictMode.VmPolicy.Builder();
            switch (penalty) {
                case LOG:
                    // Every case calls detectAll() with penaltyLog(). FLASH adds a screen flash
                    // for thread violations only, and DEATH adds process death for both policies.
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

                default:
                    // Reached for any Penalty constant other than OFF, LOG, FLASH and DEATH.
                    throw new IllegalArgumentException("Did not recognize penalty: " + penalty);
            }
            StrictMode.setThreadPolicy(tp.build());
            StrictMode.setVmPolicy(vp.build());
        }
    }

    /**
     * Rows are Mcc names in ordinal order, so the clicked position is the Mcc ordinal that gets
     * stored.
     */
    public static void showSetMccDialog(Activity activity) {
        // The application context is used for the adapter and the preference write, while the
        // activity is used only as the dialog's window owner.
        final Context context = activity.getApplicationContext();

        Builder builder = new Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        List<String> list = new ArrayList<String>();
        for (SettingsFragment.Mcc mcc : SettingsFragment.Mcc.values()) {
            list.add(mcc.name());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice,
                list);

        SettingsFragment.Mcc currentMcc = getOverridenSimMCC(activity.getApplicationContext());

        // The saved override, or UNDEFINED, is shown pre-checked. Each click saves at once, and
        // the positive button has no listener, so it only closes the dialog.
        builder.setSingleChoiceItems(adapter, currentMcc.ordinal(), new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int position) {
                SettingsFragment.Mcc selectedMcc = SettingsFragment.Mcc.values()[position];
                try {
                    setOverridenSimMCC(context, selectedMcc);
                } catch (Exception e) {
                    // Any exception from the write is logged at debug level, so the dialog stays
                    // open and nothing is rethrown.
                    Logger.d("Failed to write value. Variable name changed?");
                }
            }
        })
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle("Set MCC code :")
                .create()
                .show();
    }

    public static void showSetApiVersionDialog(Activity activity) {
        final Context context = activity.getApplicationContext();

        Builder builder = new Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        List<String> list = new ArrayList<String>();
        for (ApiVersion apiVersion : ApiVersion.values()) {
            list.add(apiVersion.name());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice,
                list);

        // VALID is pre-checked when no result has been chosen yet; otherwise the in-memory choice
        // is shown.
        int current = ApiVersion.VALID.ordinal();

        if (isApiVersionResultSet()) {
            current = sApiVersionResult;
        }

        builder.setSingleChoiceItems(adapter, current, new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int position) {
                try {
                    // Only the static field changes. The toast warns that the choice will be gone
                    // after a process restart.
                    setApiVersionResult(position);
                    Toast.makeText(context, "This value is not persisted", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.d("Failed to write value. Variable name changed?");
                }
            }
        })
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle("Set API version result:")
                .create()
                .show();
    }

    /**
     * The engine type is saved before the disable/enable pair, so physical logging is switched off
     * and back on with the new type already stored.
     */
    public static void switchActivityEngine(
            Context context,
            ActivityEngineType activityEngineType) {
        DebugSettingsHelper.setEngineType(context, activityEngineType);
        LogManagerUtils.disablePhysicalLog(context);
        LogManagerUtils.enablePhysicalLog(context);
    }

    public static void showAllowAccountCreationWithSneiDialog(Activity activity) {
        final Context context = activity.getApplicationContext();

        Builder builder = new Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        List<String> list = new ArrayList<String>();
        for (SneiAllowCreate sneiAllowCreate : SneiAllowCreate.values()) {
            list.add(sneiAllowCreate.name());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice,
                list);

        // DISABLE is pre-checked until a choice is made in this process.
        int current = SneiAllowCreate.DISABLE.ordinal();

        if (isSneiAllowCreateSet()) {
            current = sSneiAllowCreate;
        }

        builder.setSingleChoiceItems(adapter, current, new OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int position) {
                try {
                    setSneiAllowCreate(position);
                    Toast.makeText(context, "This value is not persisted", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.d("Failed to write value. Variable name changed?");
                }
            }
        })
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle("Account creation using SNEI:")
                .create()
                .show();
    }

    /**
     * Rows list each Build.Version by display name in ordinal order. A chosen preset sets the
     * hostname directly, while USER_DEFINED opens a second dialog to type a URL.
     */
    public static void showSetServerDialog(final Activity activity) {
        final Context context = activity.getApplicationContext();

        Builder builder = new Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        List<String> list = new ArrayList<String>();
        for (Build.Version apiVersion : Build.Version.values()) {
            list.add(apiVersion.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice,
                list);

        // The current URL decides the pre-checked row. The loop keeps the last version whose URL
        // equals it exactly; if none matches, USER_DEFINED stays checked.
        final String url = Build.getCurrentServerUrl(context);
        int current = Build.Version.USER_DEFINED.ordinal();

        Build.Version[] versions = Build.Version.values();
        for (Build.Version apiVersion : versions) {
            if (apiVersion.getUrl().equals(url)) {
                current = apiVersion.ordinal();
            }
        }

        builder.setSingleChoiceItems(adapter, current, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                Build.Version apiVersion = Build.Version.values()[position];
                if (apiVersion == Build.Version.USER_DEFINED) {
                    // The list dialog is dismissed before the text-entry dialog opens, so only one
                    // dialog is shown.
                    dialog.dismiss();
                    final EditText editText = new EditText(activity);
                    // The entry field is pre-filled with the last user-defined URL saved through
                    // SharedPreferencesHelper.
                    editText.setText(SharedPreferencesHelper.getUserDefinedServerUrl(context));
                    new Builder(activity)
                            .setView(editText)
                            .setTitle("Input server url")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String url = editText.getText().toString();
                                    // The URL is saved twice: once as the user-defined URL used to
                                    // pre-fill this field next time, and once as the debug
                                    // hostname. The toast asks for a process kill to load the
                                    // changes.
                                    SharedPreferencesHelper.setUserDefinedServerUrl(context, url);

                                    DebugSettingsHelper.setHostname(context, url);
                                    Toast.makeText(context, "Kill Lifelog process to load changes",
                                            Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(true)
                            .create()
                            .show();
                } else {
                    DebugSettingsHelper.setHostname(context, apiVersion.getUrl());
                    Toast.makeText(context, "Kill Lifelog process to load changes",
                            Toast.LENGTH_SHORT).show();

                }
            }
        })
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle("Set api server")
                .create()
                .show();
    }

    /**
     * Only INTERNAL builds clear anything. The Build debug URL is set to null and the hostname
     * stored by DebugSettingsHelper is cleared.
     */
    public static void clearCurrentDebugServerUrl(Context context) {
        if (Config.RELEASE_TYPE == ReleaseType.INTERNAL) {
            Build.setDebugUrl(null);
            DebugSettingsHelper.clearHostname(context);
        }
    }

    /**
     * There is no bounds check here. Callers pass dialog positions, which fall within the
     * ApiVersion range.
     */
    private static void setApiVersionResult(int versionResult) {
        sApiVersionResult = versionResult;
    }

    /**
     * As with setApiVersionResult, the value comes from a dialog position within the
     * SneiAllowCreate range.
     */
    private static void setSneiAllowCreate(int result) {
        sSneiAllowCreate = result;
    }

    public static void runFrequencyChecker(
            final Context context,
            final TextView textView) {
        // The view stays disabled until the estimate callback enables it again, which blocks a
        // second check from starting while one is running.
        textView.setEnabled(false);

        FrequencyChecker f = new FrequencyChecker();
        f.getFrequency(
                context,
                1,
                new FrequencyCheckListener() {
                    @Override
                    public void onFrequencyEstimated(int frequency) {
                        // The estimated frequency is shown in a toast, and the view is then
                        // enabled again.
                        Toast.makeText(context, "Estimated accelerometer frequency: " + frequency,
                                Toast.LENGTH_SHORT).show();
                        textView.setEnabled(true);
                    }
                });
    }

    /**
     * Sends the CRASH_TEST action to LoggerHostService. IntentUtils starts the service and handles
     * any exception thrown while starting it.
     */
    public static void crashLogger(final Context context) {
        Logger.d("Debug: sending crash intent to logger");
        Intent i = new Intent(context, LoggerHostService.class);
        i.setAction("com.velnenor.lifelog.logger.intent.action.CRASH_TEST");
        IntentUtils.startServiceWithExceptionHandling(context, i);
    }

    /**
     * The declaration order matters, because dialog positions and sSneiAllowCreate are ordinals
     * into values().
     */
    public enum SneiAllowCreate {
        ENABLE,
        DISABLE
    }
}
