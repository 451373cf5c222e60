/*
 * Two static steps work together. shouldShowDialog decides, off the main thread, whether the offer
 * applies, and createDialog builds it. Both buttons set the dismissed flag in preferences, which
 * makes shouldShowDialog false from then on, so the dialog is answered only once. Cancelling with
 * back or a touch outside sets nothing, so the dialog can be offered again.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.engine.ActivityEngineType;
import com.velnenor.lifelog.logger.util.TrackingModeHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

/**
 * The dialog that offers the recommended tracking mode when another one is in use.
 */
final class TrackingModeDialogHelper {
    private TrackingModeDialogHelper() {
    }

    /**
     * True when the user may change the mode, the mode in use is not the recommended one and the
     * dialog was not answered before. Reads the provider, so not on the main thread.
     */
    static boolean shouldShowDialog(Activity activity, TrackingModeHelper helper) {
        // The preference check comes first and && short-circuits, so once the dialog has been
        // answered the helper is not queried at all.
        return !SharedPreferencesHelper.isTrackingModeDialogDismissed(activity)
                && helper.isUserAllowedToChangeMode()
                && helper.getCurrentActivityEngineType() != helper.getRecommendedTrackingMode();
    }

    /**
     * Either answer stores that the dialog was dismissed; "change" also switches to the
     * recommended mode.
     */
    static Dialog createDialog(final Activity activity, final TrackingModeHelper helper) {
        // The listeners write preferences through the application context rather than the
        // activity.
        final Context context = activity.getApplicationContext();
        // Read once when the dialog is built, so "change" applies this mode even if the
        // recommendation changes while the dialog is open.
        final ActivityEngineType recommended = helper.getRecommendedTrackingMode();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.tracking_mode_dialog_title)
                .setMessage(activity.getString(R.string.tracking_mode_dialog_message,
                        TrackingModeActivity.getModeLabel(activity, recommended)))
                .setPositiveButton(R.string.tracking_mode_dialog_change,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The mode is switched before the flag is stored, so if changeMode
                                // throws, the flag stays unset.
                                helper.changeMode(recommended);
                                SharedPreferencesHelper.setTrackingModeDialogDismissedState(context, true);
                            }
                        })
                .setNegativeButton(R.string.tracking_mode_dialog_keep,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesHelper.setTrackingModeDialogDismissedState(context, true);
                            }
                        })
                .create();
    }
}
