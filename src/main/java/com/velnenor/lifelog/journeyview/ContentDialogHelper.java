/*
 * Opens a content dialog for an activity segment on the given Activity. Music segments first
 * request the read-external-storage runtime permission, and their dialog is launched from
 * REResultHandler.allowed(); other types launch it directly. Both paths end in
 * launchContentDialogInternal, which skips finishing activities, picks the unit system from the
 * user's profile and uses a fixed fragment tag to avoid stacking dialogs.
 */
package com.velnenor.lifelog.journeyview;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;

import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.ui.ContentDialog;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;

/**
 * The ContentDialogHelper class is responsible for launching
 * contents of an ActivitySegment.
 */
public class ContentDialogHelper {

    /**
     * The same tag is used both to look up and to show the dialog, so an added dialog under it
     * blocks a second one.
     */
    private static final String CONTENT_DLG_FRAGMENT_TAG = "content_dialog_fragment";

    private ContentDialogHelper() {
        // Static access only
    }

    public static void launchContentDialog(final ActivitySegment item, final Activity activity) {
        ActivityType activityType = item.getActivityType();
        if (activityType == ActivityType.MUSIC) {
            // In this case, we use a RuntimePermissionActionHandler to display contents of music
            // container - we need to ensure we have the necessary permissions before displaying
            // the contents.
            RuntimePermissionActionHandler mRuntimePermissionActionHandler =
                new RuntimePermissionActionHandler();
            // The dialog is not shown here; the handler keeps the activity and segment and
            // launches it when permission is granted.
            mRuntimePermissionActionHandler.requestRuntimePermission(activity,
                new REResultHandler(activity, item), "android.permission.READ_EXTERNAL_STORAGE");
        } else {
            launchContentDialogInternal(activity, item);
        }
    }

    private static void launchContentDialogInternal(Activity activity, ActivitySegment item){
        // Launch dialog
        if (!activity.isFinishing()) {
            User user = User.getUser(activity);
            // Only IMPERIAL gives true; any other unit system shows metric values.
            final boolean useImperialValues =
                    (user.getUnitSystem() == UserProfileContract.UnitSystem.IMPERIAL) ? true
                    : false;
            Fragment dialogFragment = activity.getFragmentManager()
                    .findFragmentByTag(CONTENT_DLG_FRAGMENT_TAG);
            // If no fragment has the tag, or one has it but is not added, a new dialog is shown;
            // an added one makes this call do nothing.
            if (dialogFragment == null || !dialogFragment.isAdded()) {
                DialogFragment newFragment = ContentDialog.newInstance(item,
                        useImperialValues);
                // Retaining the instance keeps the dialog fragment through activity recreation,
                // such as a configuration change.
                newFragment.setRetainInstance(true);
                newFragment.show(activity.getFragmentManager(), CONTENT_DLG_FRAGMENT_TAG);
            }
        }
    }

    private static class REResultHandler extends RuntimePermissionActionHandler.ResultActionBase {

        private Activity mActivity;
        private ActivitySegment mItem;

        private REResultHandler(Activity activity, ActivitySegment item) {
            mActivity = activity;
            mItem = item;
        }

        @Override
        public void allowed() {
            launchContentDialogInternal(mActivity, mItem);
        }
    }
}
