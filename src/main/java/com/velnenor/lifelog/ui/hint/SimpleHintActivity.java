/*
 * Shows a single hint layout named in the starting intent, with an optional theme. It returns
 * RESULT_OK when its OK button is tapped and RESULT_CANCELED on back. An intent without a usable
 * layout id makes it finish straight away.
 */
package com.velnenor.lifelog.ui.hint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;

/**
 * This activity displays a simple hint screen.
 */
public class SimpleHintActivity extends AppCompatActivity {

    public static final String EXTRA_KEY_LAYOUT_RES_ID = "extra_key_layout_res_id";
    public static final String EXTRA_KEY_THEME_RES_ID = "extra_key_theme_res_id";

    /**
     * Creates an intent for this activity.
     *
     * @param ctx application context.
     * @param layoutResId the layout to display.
     * @param themeResId the theme to use, or 0 for the default intro theme.
     * @return intent for showing this activity.
     */
    public static Intent createIntent(Context ctx, int layoutResId, int themeResId) {
        Intent intent = new Intent(ctx, SimpleHintActivity.class);
        intent.putExtra(EXTRA_KEY_LAYOUT_RES_ID, layoutResId);
        intent.putExtra(EXTRA_KEY_THEME_RES_ID, themeResId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Each early exit still calls super.onCreate before finish, because Activity requires
        // onCreate to call through to the superclass.
        if (intent == null || !intent.hasExtra(EXTRA_KEY_LAYOUT_RES_ID)) {
            Logger.d("No layout provided, finishing...");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        int layoutResId = intent.getIntExtra(EXTRA_KEY_LAYOUT_RES_ID, 0);
        // getIntExtra returns 0 for a missing or non-int value, and 0 is never a valid resource
        // id, so 0 is treated as no layout.
        if (layoutResId == 0) {
            Logger.d("Invalid layout res id:" + layoutResId + ", finishing...");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        int themeResId = intent.getIntExtra(EXTRA_KEY_THEME_RES_ID, 0);
        if (themeResId == 0) {
            themeResId = R.style.AppCompat_Intro;
        }
        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated layout uses it.
        setTheme(themeResId);

        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        View okButton = findViewById(R.id.simple_hint_ok_button);
        // The OK button is optional; a layout without that id can only be left with back.
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
