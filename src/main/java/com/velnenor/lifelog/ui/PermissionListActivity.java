/*
 * Shows the permission groups not yet granted in a list whose rows can't be clicked, and asks the
 * system for every still-ungranted permission in one request when OK is pressed. The result
 * callback sorts the answers into allowed and denied. It broadcasts a permission-granted hint if
 * anything was allowed and reports one analytics event per permission group on each side. It then
 * marks the permission dialog as dismissed and finishes with RESULT_OK. The rows come from
 * PermissionsAdapter, which reads the same ungranted set once when the activity is created.
 */
package com.velnenor.lifelog.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity shown at first launch asking the user to grant and deny permissions.
 *
 */
public class PermissionListActivity extends ListActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Matched in onRequestPermissionsResult; a result carrying any other code skips the tally but
     * still dismisses and finishes.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1946;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_layout);

        setListAdapter(new PermissionsAdapter(this));

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context applicationContext = getApplicationContext();
                // Recomputed at click time rather than reused from the adapter, so anything
                // granted since the screen opened is left out of the request.
                String[] permissions = RuntimePermissionsUtils.getAllUngrantedPermissions
                        (applicationContext);
                // With nothing ungranted no request is sent, so this click never reaches the
                // result callback and its finish.
                if (permissions.length > 0) {
                    ActivityCompat.requestPermissions(PermissionListActivity.this, permissions,
                            REQUEST_CODE_PERMISSIONS);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android delivers when the request is interrupted, skips the
        // reporting but still falls through to the dismissal below.
        if (REQUEST_CODE_PERMISSIONS == requestCode && grantResults.length > 0) {
            List<String> permissionsAllowed = new ArrayList<>();
            List<String> permissionsDenied = new ArrayList<>();

            // Only indexes present in both arrays are examined: with 3 permissions and 2 results,
            // just the first two permissions are sorted.
            int minSize = Math.min(grantResults.length, permissions.length);
            for (int i = 0; i < minSize; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionsAllowed.add(permissions[i]);
                } else {
                    permissionsDenied.add(permissions[i]);
                }
            }

            Context applicationContext = getApplicationContext();

            if (permissionsAllowed.size() > 0) {
                sendBroadcast(new Intent("com.velnenor.lifelog.intent.action.HINT_PERMISSION_GRANTED"));
                // Events are reported per group name returned for the allowed permissions, not per
                // individual permission.
                String[] allowedGroups = RuntimePermissionsUtils.getPermissionGroups(applicationContext, permissionsAllowed.toArray(new String[permissionsAllowed.size()]));
                for (String allowedGroup : allowedGroups) {
                    Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION, EventAction.ALLOW, allowedGroup);
                    Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                }
            }

            if (permissionsDenied.size() > 0) {
                String[] deniedGroups = RuntimePermissionsUtils.getPermissionGroups(applicationContext, permissionsDenied.toArray(new String[permissionsDenied.size()]));
                for (String deniedGroup : deniedGroups) {
                    Event event = EventFactory.createEvent(EventCategory.RUNTIME_PERMISSION, EventAction.DENY, deniedGroup);
                    Analytics.createBuilder(AnalyticService.GOOGLE).setAccountType(AccountType.CLIENT).addUserEvent(event).reportEvents();
                }
            }
        }

        // Reached for any request code and for empty results, so the dismissal flag is set and the
        // activity closes whenever any permission result arrives.
        SharedPreferencesHelper.setPermissionDialogDismissed(getApplicationContext());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported on every onStart, so returning to this screen from the background reports the
        // screen view again.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.PERMISSION_LIST)
                .reportEvents();

    }
}
