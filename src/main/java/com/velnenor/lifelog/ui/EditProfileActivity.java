/*
 * Shows the profile fragment full screen, with an up arrow that closes the activity.
 */
package com.velnenor.lifelog.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen of the user's profile; hosts {@link EditProfileFragment}.
 */
public class EditProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EditProfileFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
