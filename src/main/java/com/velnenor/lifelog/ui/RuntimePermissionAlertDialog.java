/*
 * Builds non-cancelable alert dialogs that explain which permission groups are missing and offer
 * to open the app's system details screen, where they can be granted. The message is assembled as
 * styled text: an intro, one titled paragraph for each recognised group, then an instruction line.
 * create forwards both button presses to the caller's listeners and reports each choice to
 * analytics. createLocationRequestAlert picks its intro and instruction texts by a flag, and its
 * buttons only open settings or dismiss the dialog.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;

/**
 * Utility class that creates an AlertDilog use to inform the user about denied permissions.
 *
 */
public class RuntimePermissionAlertDialog {
    /**
     * Private so the class is used only through its static methods.
     */
    private RuntimePermissionAlertDialog() { }

    /**
     * Both listeners are called without a null check, so callers must pass non-null listeners.
     */
    public static AlertDialog create(
            final Activity activity,
            final DialogInterface.OnClickListener onLaunchSettingsListener,
            final DialogInterface.OnClickListener onCancelListener,
            String... permissions) {
        Resources res = activity.getResources();

        // Groups with no case in appendPermissionGroup add no text, leaving a message of just the
        // intro and the instruction.
        String[] permissionGroups = RuntimePermissionsUtils.getPermissionGroups(activity, permissions);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(res.getText(R.string.runtime_permission_dialog_intro)).append("\n\n");

        for (String group : permissionGroups) {
            appendPermissionGroup(stringBuilder, activity, group);
        }

        stringBuilder.append(res.getText(R.string.runtime_permission_dialog_user_instruction));

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.runtime_permission_dialog_title)
                .setMessage(stringBuilder)
                .setPositiveButton(R.string.settings_popup_button_normal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's listener runs before the settings screen is launched and
                        // before the analytics event is sent.
                        onLaunchSettingsListener.onClick(dialog, which);
                        launchAppInfo(activity);
                        Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION_DIALOG, EventAction.ALLOW);
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's cancel listener runs before the denial is reported to
                        // analytics.
                        onCancelListener.onClick(dialog, which);
                        Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION_DIALOG, EventAction.DENY);
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * Returns the same builder it was given; both callers ignore the return value.
     */
    private static SpannableStringBuilder appendPermissionGroup(SpannableStringBuilder builder, Context context, String group) {
        Resources res = context.getResources();
        // -1 marks a group that matched no case, which adds nothing to the message.
        int title = -1;
        int reason = -1;
        switch (group) {
            case Manifest.permission_group.STORAGE:
                title = R.string.runtime_permission_dialog_group_storage;
                reason = R.string.runtime_permission_dialog_group_storage_reason;
                break;
            case Manifest.permission_group.LOCATION:
                title = R.string.runtime_permission_dialog_group_location;
                reason = R.string.runtime_permission_dialog_group_location_reason;
                break;
            // Activity recognition is matched by its literal group name and reuses texts defined
            // for other screens.
            case "android.permission-group.ACTIVITY_RECOGNITION":
                title = R.string.personal_data_list_item_physical_activity;
                reason = R.string.settings_summary_activity_logger;
                break;
        }

        if (title != -1) {
            // The span covers only the title: if the builder held 40 chars and the title has 8,
            // the span is 40 to 48, and EXCLUSIVE_EXCLUSIVE keeps the newline and reason appended
            // after it unstyled.
            int beforeLen = builder.length();
            builder.append(res.getText(title));
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(context, R.style.TextAppearance_LifeLog_Body2);
            builder.setSpan(textAppearanceSpan, beforeLen, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // reason is set in the same case as title, so it is valid whenever this block runs.
            builder.append("\n").append(res.getText(reason)).append("\n\n");
        }

        return builder;
    }

    /**
     * The "package:" URI points the details screen at this app; if no activity handles the intent,
     * the exception is swallowed and the tap simply opens nothing.
     */
    private static void launchAppInfo(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app details screen available
        }
    }

    public static AlertDialog createLocationRequestAlert (
            final Activity activity,
            String permissions,
            boolean isPreciseLocationRequest) {
        // The single permission string is passed as a one-element varargs array.
        String[] permissionGroups = RuntimePermissionsUtils.getPermissionGroups(activity, permissions);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        Resources res = activity.getResources();
        // The flag picks the intro and instruction pair; requestBackgroundLocation passes false
        // and gets the general intro with the background instruction.
        if (isPreciseLocationRequest) {
            stringBuilder.append(res.getText(R.string.precise_location_request_dialog_intro)).append("\n\n");
        } else{
            stringBuilder.append(res.getText(R.string.runtime_permission_dialog_intro)).append("\n\n");
        }

        for (String group : permissionGroups) {
            appendPermissionGroup(stringBuilder, activity, group);
        }

        if (isPreciseLocationRequest) {
            stringBuilder.append(res.getText(R.string.precise_location_request_dialog_user_instruction));
        } else{
            stringBuilder.append(res.getText(R.string.background_location_request_dialog_user_instruction));
        }

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.runtime_permission_dialog_title)
                .setMessage(stringBuilder)
                .setPositiveButton(R.string.settings_popup_button_normal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchAppInfo(activity);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike create, cancelling here calls no listener and sends no analytics
                        // event.
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
    }
}
