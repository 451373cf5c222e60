package com.velnenor.lifelog.logger.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import com.velnenor.lifelog.logger.R;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

public class AppUsageUtils {

    private AppUsageUtils()
    {
    }

    /**
     * Checks if AppUsagetManager Access is granted.
     *
     * @return true if it is permitted, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isAppUsageManagerAccessGranted(Context context) {
        // Always false below Lollipop.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as
            // granted; every other mode gives false.
            if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName())
                    == AppOpsManager.MODE_ALLOWED) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates a dialog that requests the user to grant permission for
     * Application usage manager access. The intent for the app usage permission settings
     * is launched if the user presses the positive button.
     *
     * @param activity the activity to use as base for the Dialog.
     */
    public static AlertDialog createAppUsageManagerAccessSettingsDialog(final Activity activity) {
        Resources res = activity.getResources();

        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(res.getText(R.string.appusage_access_dialog_paragraph1))
                .append("\n\n")
                .append(res.getText(R.string.appusage_access_dialog_paragraph2))
                .append("\n\n");
        // Marks where the third paragraph begins. Both spans below cover only that paragraph, from
        // here to the end.
        int italicStart = message.length();
        message.append(res.getText(R.string.appusage_access_dialog_paragraph3));

        // INCLUSIVE_INCLUSIVE makes text inserted at either edge of the styled range take on its
        // style.
        int flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        TextAppearanceSpan italicSpan =
                new TextAppearanceSpan(activity, R.style.TextAppearance_LifeLog_Body1);
        message.setSpan(italicSpan, italicStart, message.length(), flags);

        int primaryColor = ContextCompat.getColor(activity.getApplicationContext(),
                R.color.black_alpha_54);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(primaryColor);
        message.setSpan(foregroundColorSpan, italicStart, message.length(), flags);

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.appusage_access_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_go_there,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // The click listener captures the activity, so the setting screen is
                            // launched from the same activity that shows the dialog.
                            launchAppUsageManagerAccessSetting(activity);
                        }
                    }
                )
                .setNegativeButton(R.string.update_lifelog_dialog_button_not_now, null)
                .setCancelable(true)
                .create();
    }

    /**
     * Launches an activity where the user to grant permission for
     * Application usage manager access.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launchAppUsageManagerAccessSetting(Activity activity) {
        // Does nothing below Lollipop, because the usage-access settings action does not exist
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            try {
                // If no activity handles the action, the exception is swallowed and the user
                // simply stays on the current screen.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No activity for action android.settings.USAGE_ACCESS_SETTINGS
            }
        }
    }

    /**
     * Queries whether app usage manager is enabled and granted
     *
     * @param context a context for retrieving the settings manager
     * @return true if the app usage has been enabled and granted, false otherwise
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isAppUsageAccessEnabledAndGranted(Context context) {
        // Below Lollipop this returns true, unlike isAppUsageManagerAccessGranted, which returns
        // false there.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Prefer the application context when one is available.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                context = applicationContext;
            }
            SettingsManager settings = SettingsManager.getInstance(context);

            // All three must hold. The settings checks run first, so the AppOps query is skipped
            // when either one fails.
            result = settings.isAppAvailable() && settings.isLoggerAvailable() &&
                    AppUsageUtils.isAppUsageManagerAccessGranted(context);
        }
        return result;
    }
}
