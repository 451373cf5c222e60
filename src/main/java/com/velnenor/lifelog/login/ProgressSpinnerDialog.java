/*
 * Provides a modal loading spinner: the private constructor applies the transparent dialog theme,
 * and createNew is the only way to get an instance, with a large ProgressBar as its wrap-content
 * view.
 */
package com.velnenor.lifelog.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velnenor.lifelog.R;

public class ProgressSpinnerDialog extends Dialog {
    private ProgressSpinnerDialog(Context context) {
        super(context, R.style.ThemeTransparentDialog);
    }

    public static ProgressSpinnerDialog createNew(Activity activity) {
        ProgressSpinnerDialog dialog = new ProgressSpinnerDialog(activity);
        ProgressBar pb = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleLarge);
        dialog.addContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The Back key cannot cancel it, so the code holding it must dismiss it explicitly.
        dialog.setCancelable(false);
        dialog.setOwnerActivity(activity);
        return dialog;
    }
}
