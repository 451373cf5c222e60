/*
 * Requests runtime permissions for an activity or fragment and turns the system's answer into
 * callbacks on a caller-supplied ResultActions. Each request method first filters out permissions
 * that are already granted and calls allowed() at once if nothing is left. Otherwise it stores the
 * callback in an instance field and asks the system, so this same handler instance must later
 * receive the matching onRequestPermissionsResult. The result method reports analytics per
 * permission group, shows a settings dialog when something was denied, and for location chains
 * into a background-location prompt. Only one pending callback is kept, so a second request made
 * before the first answer replaces it.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;

import java.util.ArrayList;

/**
 * Runtime permission handler.
 *
 */
public class RuntimePermissionActionHandler {

    /**
     * The two codes select the branch taken in onRequestPermissionsResult; a result with any other
     * code is sorted but otherwise ignored.
     */
    private static final int REQUEST_CODE = 88;
    private static final int LOCATION_REQUEST_CODE = 89;
    /**
     * Set only when a system request is actually made, and null-checked before each use.
     */
    private ResultActions mResultAction;

    public interface ResultActions {
        void allowed();
        void denied();
    }

    /**
     * No-op base so callers can override just the outcome they care about.
     */
    public static class ResultActionBase implements ResultActions {
        @Override
        public void allowed() {
            // Default implementation
        }

        @Override
        public void denied() {
            // Default implementation
        }
    }

    /**
     * resultAction may be null; when everything is already granted the call then does nothing.
     */
    public void requestRuntimePermission(Activity activity, ResultActions resultAction, String... permissions) {
        String[] ungrantedPermissions = RuntimePermissionsUtils.getUngrantedPermissions(activity, permissions);
        if (ungrantedPermissions.length == 0) {
            if (resultAction != null) {
                resultAction.allowed();
            }
        } else {
            mResultAction = resultAction;
            ActivityCompat.requestPermissions(activity, ungrantedPermissions, REQUEST_CODE);
        }
    }

    public void requestLocationPermission (Activity activity, ResultActions resultAction, String... permissions) {
        String[] ungrantedPermissions = RuntimePermissionsUtils.getUngrantedPermissions(activity, permissions);
        if (ungrantedPermissions.length == 0) {
            if (resultAction != null) {
                resultAction.allowed();
            }
        } else {
            mResultAction = resultAction;
            ActivityCompat.requestPermissions(activity, permissions,LOCATION_REQUEST_CODE);
        }
    }

    /**
     * The system delivers the answer to the fragment's own onRequestPermissionsResult, so the call
     * into this handler's result method has to come from there.
     */
    public void requestRuntimePermission (Fragment fragment, ResultActions resultAction, String... permissions) {
        String[] ungrantedPermissions = RuntimePermissionsUtils.getUngrantedPermissions(fragment.getContext(), permissions);
        if (ungrantedPermissions.length == 0) {
            if (resultAction != null) {
                resultAction.allowed();
            }
        } else {
            mResultAction = resultAction;
            fragment.requestPermissions(ungrantedPermissions, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Context applicationContext = activity.getApplicationContext();
        ArrayList<String> permissionsDeniedList = new ArrayList<>();
        ArrayList<String> permissionsAllowedList = new ArrayList<>();

        // Each result is paired with the permission at the same index; anything other than
        // PERMISSION_DENIED counts as allowed.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                permissionsDeniedList.add(permissions[i]);
            } else {
                permissionsAllowedList.add(permissions[i]);
            }
        }

        if (requestCode == REQUEST_CODE) {
            // When the arrays differ in length, this branch does nothing: no callbacks, dialog,
            // broadcast or analytics.
            if (permissions.length == grantResults.length) {
                if (permissionsDeniedList.size() == 0) {
                    // Permission was granted
                    String[] runtimePermissionGroups = RuntimePermissionsUtils.getPermissionGroups(applicationContext, permissions);
                    // Only the first group is checked: on Android 10 and later, requesting just
                    // fine location yields LOCATION at index 0 and triggers the
                    // background-location prompt before allowed() runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runtimePermissionGroups[0].equals(Manifest.permission_group.LOCATION)) {
                        requestBackgroundLocation(activity);
                    }

                    if (mResultAction != null) {
                        mResultAction.allowed();
                    }
                } else {
                    // At least one permission was denied
                    AlertDialog alertDialog = RuntimePermissionAlertDialog.create(
                            activity,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing settings clears the callback, so neither allowed()
                                    // nor denied() fires for this request.
                                    mResultAction = null;
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling the dialog is what reports the denial to the
                                    // caller.
                                    if (mResultAction != null) {
                                        mResultAction.denied();
                                    }
                                }
                            },
                            permissionsDeniedList.toArray(new String[permissionsDeniedList.size()])
                    );
                    alertDialog.show();
                }

                if (permissionsAllowedList.size() > 0) {
                    Intent intent = new Intent("com.velnenor.lifelog.intent.action.HINT_PERMISSION_GRANTED");
                    activity.sendBroadcast(intent);
                }

                // Analytics events go out per permission group, once for the allowed side and once
                // for the denied side.
                if (permissionsAllowedList.size() > 0) {
                    activity.sendBroadcast(new Intent("com.velnenor.lifelog.intent.action.HINT_PERMISSION_GRANTED"));
                    String[] allowedGroups = RuntimePermissionsUtils.getPermissionGroups(applicationContext, permissionsAllowedList.toArray(new String[permissionsAllowedList.size()]));
                    for (String allowedGroup : allowedGroups) {
                        Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION, EventAction.ALLOW, allowedGroup);
                        Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                    }
                }

                if (permissionsDeniedList.size() > 0) {
                    String[] deniedGroups = RuntimePermissionsUtils.getPermissionGroups(applicationContext, permissionsDeniedList.toArray(new String[permissionsDeniedList.size()]));
                    for (String deniedGroup : deniedGroups) {
                        Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION, EventAction.DENY, deniedGroup);
                        Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                    }
                }
            }
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            // A location result never calls allowed() or denied(); a full grant only moves on to
            // the background-location prompt.
            if (permissionsDeniedList.size() == 0) {
                // Switch to Background Location permission request
                requestBackgroundLocation(activity);
            }
        }
    }

    /**
     * Static so it can be called without a handler instance; the dialog appears only while
     * background location is currently denied.
     */
    public static void requestBackgroundLocation(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
            AlertDialog alertDialog = RuntimePermissionAlertDialog.createLocationRequestAlert(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
            alertDialog.show();
        }
    }
}
