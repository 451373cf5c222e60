package com.velnenor.lifelog.logger.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import com.velnenor.lifelog.logger.R;

import java.util.ArrayList;

/**
 * A class helps to handle permissions.
 */
public class RuntimePermissionsUtils {
    /**
     * Required runtime permissions below Q.
     */
    private static final String[] ALL_REQUIRED_SYSTEM_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * From Q on, ACTIVITY_RECOGNITION is added to the required set.
     */
    private static final String[] ALL_REQUIRED_SYSTEM_PERMISSIONS_Q = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * On API 29 and up, a permission reporting this group is remapped by name in
     * permissionGroupName.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String undefinedPermissionGroup = "android.permission-group.UNDEFINED";

    private RuntimePermissionsUtils() {
    }

    /**
     * Check all permissions as returned by {@link #getAllUngrantedPermissions(Context)} is granted.
     *
     * @param context used to check a granted status.
     * @return true if and only if all permissions are granted.
     */
    public static boolean isAllPermissionsGranted(final Context context) {
        // Uses the same SDK split as getAllUngrantedPermissions, so the two stay consistent.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                ? isAllPermissionsGranted(context, ALL_REQUIRED_SYSTEM_PERMISSIONS)
                : isAllPermissionsGranted(context, ALL_REQUIRED_SYSTEM_PERMISSIONS_Q);
    }

    /**
     * Check all permissions, they have the name as the arguments, is granted.
     *
     * @param context used to check a granted status.
     * @param permissions they has this name to be checked.
     * @return true if and only if all permissions are granted.
     */
    public static boolean isAllPermissionsGranted(final Context context, String... permissions) {
        // An empty permission list counts as all granted.
        return getUngrantedPermissions(context, permissions).length == 0;
    }

    /**
     * Returns all permissions that are ungranted (denied).
     *
     * @param context used to check a granted status.
     * @return a non-null string array that contains all denied permissions.
     * If there is no denied permissions, it returns an empty array.
     */
    public static String[] getAllUngrantedPermissions(final Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                ? getUngrantedPermissions(context, ALL_REQUIRED_SYSTEM_PERMISSIONS)
                : getUngrantedPermissions(context, ALL_REQUIRED_SYSTEM_PERMISSIONS_Q);
    }

    /**
     * Returns permissions that are ungranted (denied) in permissions.
     *
     * @param context used to check a granted status.
     * @param permissions they has this name to be checked.
     * @return a non-null string array that contains denied permissions in permissions.
     * If there is no denied permissions in permissions, it returns an empty array.
     */
    public static String[] getUngrantedPermissions(
            final Context context, String... permissions) {
        // Input order is kept, and duplicate inputs appear twice in the result.
        ArrayList<String> ungrantedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                ungrantedPermissions.add(permission);
            }
        }

        return ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]);
    }

    /**
     * Translates permissions into permission groups.
     *
     * @param context used to look up permission information.
     * @param permissions they has this name to be translated.
     * @return a non-null string array that contains permission groups.
     * If there is no permission groups, it returns an empty array.
     */
    public static String[] getPermissionGroups(final Context context, String... permissions) {
        // Groups come out in first-seen order without duplicates; for example, COARSE and FINE
        // location yield one location group.
        ArrayList<String> groups = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        for (String permission : permissions) {
            try {
                // Unknown permission names throw NameNotFoundException and are skipped; a null
                // group is skipped too.
                PermissionInfo permInfo = pm.getPermissionInfo(permission, 0);
                String groupInfo = permInfo.group;
                // Permissions missing from the switch keep the UNDEFINED value, and it is then
                // added as a group.
                if (Build.VERSION.SDK_INT >= 29) {
                    if (groupInfo != null && groupInfo.equalsIgnoreCase(undefinedPermissionGroup)) {
                        groupInfo = permissionGroupName(permission);
                    }
                }
                if (groupInfo != null && !groups.contains(groupInfo)) {
                    groups.add(groupInfo);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return groups.toArray(new String[groups.size()]);
    }

    @TargetApi(29)
    private static String permissionGroupName(final String permission) {
        // Falls back to the UNDEFINED group for permissions not listed below.
        @SuppressWarnings("SpellCheckingInspection") String result = undefinedPermissionGroup;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                result = "android.permission-group.LOCATION";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                result = "android.permission-group.STORAGE";
                break;
            case Manifest.permission.ACTIVITY_RECOGNITION:
                result = "android.permission-group.ACTIVITY_RECOGNITION";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns true if camera usage is allowed.
     * @param context to be checked.
     * @return true if all permissions are granted.
     */
    @TargetApi(23)
    public static boolean isCameraUsagePermissionsGranted(Context context) {
        // Before M, permissions are granted at install time, so no check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || isAllPermissionsGranted(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns true if user data export is allowed.
     * @param context to be checked.
     * @return true if all permissions are granted.
     */
    @TargetApi(23)
    public static boolean isUserDataExportPermissionsGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || isAllPermissionsGranted(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true if Physical Activity Recognition is allowed.
     * @param context to be checked.
     * @return true if all permissions are granted.
     */
    @TargetApi(29)
    public static boolean isPhysicalActivityPermissionsGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || isAllPermissionsGranted(context,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    /**
     * Returns true if the API is allowed by the App usage manager.
     * @param context to be checked.
     * @return true if granted.
     */
    @TargetApi(21)
    public static boolean isAppUsageAccessGranted(Context context) {
        // Below Lollipop there is no usage-stats app op, so access counts as granted.
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED report false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            isGranted = (mode == AppOpsManager.MODE_ALLOWED);
        }
        return isGranted;
    }

    /**
     * Returns an AlertDialog asking for App usage manager access enabling to the user.
     *
     * @param activity used to build the dialog and to launch the setting.
     * @return a new instance of AlertDialog.
     */
    public static AlertDialog createAppUsageManagerAccessSettingsDialog(final Activity activity) {
        Resources res = activity.getResources();
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(res.getText(R.string.appusage_access_dialog_paragraph1))
                 .append("\n\n")
                 .append(res.getText(R.string.appusage_access_dialog_paragraph2))
                 .append("\n\n");

        // Only paragraph 3 is styled; start marks where its text begins.
        int start = spannable.length();
        spannable.append(res.getText(R.string.appusage_access_dialog_paragraph3));
        // INCLUSIVE_INCLUSIVE spans grow to cover text inserted at either edge.
        spannable.setSpan(
                new TextAppearanceSpan(activity, R.style.TextAppearance_LifeLog_Body1),
                start, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(activity.getApplicationContext(),
                        R.color.black_alpha_54)),
                start, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // "Not now" only dismisses the dialog, as does cancelling it; only the positive button
        // opens settings.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.appusage_access_dialog_title)
                .setMessage(spannable)
                .setPositiveButton(R.string.dialog_button_go_there,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchAppUsageManagerAccessSetting(activity);
                            }
                        })
                .setNegativeButton(R.string.update_lifelog_dialog_button_not_now, null)
                .setCancelable(true)
                .create();
    }

    /**
     * Calling the application details setting where runtime permissions can be changed.
     *
     * @param activity for calling Activity for Intent.
     */
    @TargetApi(23)
    public static void launchRuntimePermissionAccessSetting(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package URI makes the screen show this app's details page.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // Opens in its own task, is dropped once left, and is kept out of recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                // With no handler for this screen, nothing happens and the caller gets no signal.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Calling App usage manager access setting.
     *
     * @param activity for calling Activity for Intent.
     */
    @TargetApi(21)
    public static void launchAppUsageManagerAccessSetting(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            try {
                // With no handler for this screen, nothing happens and the caller gets no signal.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Returns true if location access are allowed.
     *
     * @param context to be checked.
     * @return true if all permissions are granted.
     */
    @TargetApi(23)
    public static boolean isLocationAccessGranted(Context context) {
        // Both COARSE and FINE location must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || isAllPermissionsGranted(context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
