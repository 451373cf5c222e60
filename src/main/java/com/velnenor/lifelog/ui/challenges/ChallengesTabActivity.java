/*
 * Shows the challenges screen as two tabs, ongoing and done, after checking the launch intent and
 * that a user is logged in, and sends users who are not logged in to StartActivity. A ViewPager
 * and TabLayout are linked both ways: a tab selection moves the pager and a swipe moves the tab.
 * Each tab click and each screen start is reported to analytics. Setup also shows the intro screen
 * until it has been dismissed and refreshes challenges and the player on a background thread.
 * Results from child activities are forwarded to the tab fragments that implement
 * ChallengeDataListener.
 */
package com.velnenor.lifelog.ui.challenges;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.login.StartActivity;
import com.velnenor.lifelog.service.DataRetriever;
import com.velnenor.lifelog.service.notification.NotificationService;
import com.velnenor.lifelog.ui.challenges.intro.ChallengesIntroActivity;
import com.velnenor.lifelog.ui.viewpager.ChallengeDataListener;
import com.velnenor.lifelog.ui.viewpager.ViewPagerAdapter;
import com.velnenor.lifelog.utils.NotificationUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity showing the Challenges TabView.
 *
 */

public class ChallengesTabActivity extends AppCompatActivity {

    /**
     * The challenge id of the challenge that should be selected initially in the details screen.
     */
    public static final String EXTRA_DETAILS_CHALLENGE_ID = "EXTRA_DETAILS_CHALLENGE_ID";

    /**
     * The challenge state of the challenge that should be selected initially in the details screen.
     */
    public static final String EXTRA_DETAILS_CHALLENGE_STATE = "EXTRA_DETAILS_CHALLENGE_STATE";

    /**
     * Null when setup was skipped; onDestroy checks for that.
     */
    private TabLayout mTabLayout;

    private ViewPagerAdapter mAdapter;

    private ViewPager mViewPager;

    /**
     * Kept in a field so onDestroy can remove the same listener instance.
     */
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener;

    /**
     * When the launch intent carries this extra, its whole extras bundle is handed to the ongoing
     * list fragment.
     */
    public static final String EXTRA_NOTIFICATION_FLAG = "NOTIFICATION_START_FLAG";

    /**
     * One static single thread for all instances, so fetches from repeated launches run one after
     * another, never in parallel.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getApplicationContext();
        final Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        boolean shouldStart = false;

        super.onCreate(savedInstanceState);

        // The notification click is reported on every creation, before deciding whether the screen
        // is set up at all.
        NotificationUtils.NotificationKind notificationKind = NotificationService.getNotificationKindFromIntent(getIntent());
        NotificationUtils.sendNotificationActionToAnalytics(notificationKind, EventAction.CLICK);

        // No action means start; an action equal to the open-challenges string, or a data URI
        // containing it, also means start; any other action sets nothing up and leaves the
        // activity without content.
        if (action != null) {
            if (action.contentEquals("com.velnenor.lifelog.OPEN_CHALLENGES")) {
                shouldStart = true;
            } else if (data != null && data.toString().contains("com.velnenor.lifelog.OPEN_CHALLENGES")) {
                shouldStart = true;
            }
        } else {
            shouldStart = true;
        }
        if (shouldStart) {

            // We need a user to login to the lifelog app
            if (!UserSharedPreferencesHelper.getLoggedInUsername(this).isEmpty()) {

                // All view lookups below depend on this layout being set first.
                setContentView(R.layout.activity_challenges_tabview);

                // Status bar will be over the activity so that we have the toolbar below it.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                Toolbar mainToolbar = (Toolbar) findViewById(R.id.challenges_toolbar);
                setSupportActionBar(mainToolbar);

                // Keep the toolbar from overlapping the status bar
                final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.challenge_app_bar_layout);
                if (appBarLayout != null) {
                    // Only the top is padded, by exactly the status bar height, because the
                    // fullscreen layout flags let content run under the status bar.
                    appBarLayout.setPadding(0, SystemUiUtils.getStatusBarHeight(context), 0, 0);
                }

                // The hide-navigation layout flag lets content extend under the navigation bar, so
                // the gradient is sized to cover it.
                setupNavigationBarGradient(SystemUiUtils.getNavigationBarHeight(context));

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setTitle(getResources().getString(R.string.challenges_app_bar_title));
                    // A transparent icon keeps the action bar from showing a visible icon next to
                    // the title.
                    actionBar.setIcon(new ColorDrawable(ContextCompat
                            .getColor(this, android.R.color.transparent)));
                }

                mViewPager = (ViewPager) findViewById(R.id.challenges_view_pager);
                mTabLayout = (TabLayout) findViewById(R.id.challenges_tab_layout);
               // Tabs, pager adapter, intro and fetch all depend on the tab layout existing;
               // without it mAdapter stays null.
               if (mTabLayout != null) {
                   // Tab order must match getFragmentCreators order, because a tab's position is
                   // used directly as the pager index.
                   mTabLayout.addTab(mTabLayout.newTab().setText(R.string.challenges_tab_engage));

                   mTabLayout.addTab(mTabLayout.newTab().setText(R.string.challenges_tab_completed));

                   mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

                   mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
                       @Override
                       public void onTabSelected(final TabLayout.Tab tab) {
                           // Tab to pager direction; for example selecting the second tab sets
                           // page 1 and logs "Tab position 1".
                           mViewPager.setCurrentItem(tab.getPosition());
                           // Send tab position
                           Event challengeTabEvent = EventFactory.createEvent(
                                   EventCategory.CHALLENGES,
                                   EventAction.CLICK,
                                   "Tab position " + tab.getPosition());

                           Analytics.createBuilder(AnalyticService.GOOGLE)
                                   .setAccountType(AccountType.CLIENT)
                                   .addUserEvent(challengeTabEvent)
                                   .reportEvents();
                       }

                       @Override
                       public void onTabUnselected(TabLayout.Tab tab) {
                       }

                       @Override
                       public void onTabReselected(TabLayout.Tab tab) {
                       }
                   };
                   mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

                   mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getFragmentCreators());

                   mViewPager.setAdapter(mAdapter);
                   // Pager to tab direction, so swiping also updates the selected tab.
                   mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

                   // Runs after the pager is ready, so the intro opens on top of a built screen.
                   showIntroductionIfNeeded();

                   // Fire and forget; the task only refreshes local storage and does not touch the
                   // views.
                   new FetchChallengesFromServerTask().executeOnExecutor(sExecutor);
               }

            } else {
                Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(startIntent);
                finish();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from another activity counts as a new screen view.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CHALLENGE_VIEW)
                .reportEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTabLayout != null) {
            // Guarded because the listener is only registered when the tab layout was found.
            mTabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);
        }
    }

    /**
     * Creators build fragments lazily; their list order defines the page positions 0 (ongoing) and
     * 1 (done).
     */
    private List<ViewPagerAdapter.FragmentCreator> getFragmentCreators() {
        List<ViewPagerAdapter.FragmentCreator> fragmentCreators = new ArrayList<>();

        fragmentCreators.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {

                // The intent is read when the fragment is created, not when the creator is built.
                final Intent intent = getIntent();

                // Without the notification flag the fragment gets null arguments, even if the
                // intent has other extras.
                return intent.hasExtra(EXTRA_NOTIFICATION_FLAG) ?
                        OngoingListFragment.newInstance(intent.getExtras()) :
                        OngoingListFragment.newInstance(null);
            }
        });

        fragmentCreators.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return DoneListFragment.newInstance();
            }
        });

        return fragmentCreators;
    }

    private void showIntroductionIfNeeded() {
        Context context = getApplicationContext();

        // The intro reopens on each set-up creation until the stored flag reports it dismissed.
        boolean showIntro = !SharedPreferencesHelper.isChallengesIntroductionDismissed(context);

        if (showIntro) {
            Intent introIntent = new Intent(this, ChallengesIntroActivity.class);
            startActivity(introIntent);
        }
    }

    /**
     * From lollipop on, sizes the gradient view at the bottom to the height of the navigation bar,
     * or hides it when there is no navigation bar.
     * <p/>
     * Prior to lollipop the gradient view is hidden.
     *
     * @param height the height of the navigation bar
     */
    private void setupNavigationBarGradient(int height) {
        final View navigationGradientView = findViewById(R.id.navigation_bar_gradient);

        if(navigationGradientView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // A height of zero means there is no navigation bar, so the gradient is hidden.
                if (height == 0) {
                    navigationGradientView.setVisibility(View.GONE);
                } else {

                    // The existing params are changed and then set again so the new height takes
                    // effect.
                    ViewGroup.LayoutParams layoutParams = navigationGradientView.getLayoutParams();
                    layoutParams.height = height;

                    navigationGradientView.setLayoutParams(layoutParams);
                }
            } else {
                // Before Lollipop the gradient is never shown.
                navigationGradientView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply closes this activity instead of building a parent task.
                finish();
                result = true;
                break;
            default:
                // Returning false leaves other menu items to default handling.
                result = false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1004 is forwarded; other requests stop after the superclass call.
        if (requestCode == 1004) {
            // Result code 3004 goes to every cached fragment that listens; any other result goes
            // only to the fragment of the current page.
            if (resultCode == 3004) {
                for (Fragment fragment : mAdapter.getCachedFragments()) {
                    if (fragment instanceof ChallengeDataListener) {
                        ((ChallengeDataListener)fragment).onReturnToFragment(resultCode);
                    }
                }
            } else {
                Fragment fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
                // The current page's fragment may not have been created yet, hence the null check.
                if (fragment != null && fragment instanceof ChallengeDataListener) {
                    ((ChallengeDataListener)fragment).onReturnToFragment(resultCode);
                }
            }
        }
    }

    /**
     * Has no onPostExecute, so finishing the fetch triggers no UI update here.
     */
    private class FetchChallengesFromServerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            // Uses the application context so the background work does not keep a reference to
            // this activity.
            DataRetriever dr = new DataRetriever(getApplicationContext());
            // This will make sure that the local storage is updated with info from the server.
            dr.getAndStoreChallenges(false);
            // Runs after the challenges fetch, on the same background thread.
            dr.getAndStorePlayer();
            return null;
        }
    }

}
