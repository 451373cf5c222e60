/*
 * Hosts the debug screens in one container: the options list is the root fragment, and choosing an
 * entry swaps in that entry's fragment. Navigation is tracked by hand through mActiveFragmentTag,
 * because no transaction is put on the back stack. Back and the toolbar's up arrow both return to
 * a fresh options list, and they leave the activity only when the list itself is showing. The tag
 * survives recreation through the saved instance state.
 */
package com.velnenor.lifelog.debug;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velnenor.lifelog.R;

public class DebugActivity extends AppCompatActivity implements
        DebugOptionsFragment.OptionsFragmentCallback {

    /**
     * Bundle key under which the tag of the shown fragment is saved and then restored in onCreate.
     */
    private static final String ACTIVE_FRAGMENT_KEY = "active_fragment";
    /**
     * Tag of the fragment currently in debug_content; set by addFragment and replaceFragment, and
     * read by removeOrReplaceActiveFragment to tell whether the root list is showing.
     */
    private String mActiveFragmentTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mActiveFragmentTag = savedInstanceState.getString(ACTIVE_FRAGMENT_KEY);
        }
        setContentView(R.layout.activity_debug);

        Toolbar toolbar = (Toolbar)findViewById(R.id.debug_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the framework restores the fragment itself, so look it up by tag before
        // creating a new one.
        Fragment fragment = getFragmentManager().findFragmentByTag(
                "DebugOptionsFragment");
        if (fragment == null) {
            fragment = DebugOptionsFragment.newInstance(this);
        }

        // Adding only on a fresh start keeps a second options list from being placed over the one
        // the framework restores.
        if (savedInstanceState == null && !fragment.isAdded()) {
            addFragment(fragment, "DebugOptionsFragment");
        }
    }

    @Override
    public void onBackPressed() {
        // Default handling runs only when the root list was showing; otherwise the list has
        // already replaced the sub-screen and the press is consumed.
        if (removeOrReplaceActiveFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ACTIVE_FRAGMENT_KEY, mActiveFragmentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back: finish from the root list, otherwise return to the list.
                if (removeOrReplaceActiveFragment()) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onFragmentClicked(Fragment fragment) {
        // The simple class name becomes the tag, e.g. LogFragment, so any tag other than
        // DebugOptionsFragment marks a sub-screen.
        replaceFragment(fragment, fragment.getClass().getSimpleName());
    }

    private void addFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.debug_content, fragment, tag);
        ft.commit();
        mActiveFragmentTag = tag;
    }

    /**
     * Returns true when the root list was active, after removing it with a fade; otherwise it puts
     * a new list in place of the sub-screen and returns false. It expects mActiveFragmentTag to
     * have been set by addFragment, by replaceFragment or from the restored state. Example: on
     * LogFragment one Back shows the list and returns false, and a second Back removes the list
     * and returns true.
     */
    private boolean removeOrReplaceActiveFragment()
    {
        Fragment activeFragment = getFragmentManager().findFragmentByTag(mActiveFragmentTag);
        boolean isRootFragment;
        if (mActiveFragmentTag.equals("DebugOptionsFragment")) {
            if (activeFragment != null && activeFragment.isAdded()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(activeFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
            isRootFragment = true;
        } else {
            replaceFragment(DebugOptionsFragment.newInstance(this), "DebugOptionsFragment");
            isRootFragment = false;
        }
        return isRootFragment;
    }

    private void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.debug_content, fragment, tag);
        ft.commit();
        mActiveFragmentTag = tag;
    }
}
