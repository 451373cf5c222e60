package com.velnenor.lifelog.ui.hint;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.ui.viewpager.ViewPagerAdapter;
import com.velnenor.lifelog.ui.widget.IntroPageIndicatorView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This activity contains a ViewPager and is backed by the adapter returned by
 * {@link #getPageCreators()}.
 */
public abstract class AbstractIntroActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Result codes returned when the activity is finished.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultCode {
        /**
         * BACK means the system back key on the first page. It runs neither subclass hook and
         * sends no analytics event.
         */
        int BACK = 0;
        int FINISHED = 1;
        /**
         * SKIP comes from the on-screen back/skip button on the first page. FINISHED comes from
         * Next on the last page.
         */
        int SKIP = 2;
    }

    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private TextView mBackButton;
    private TextView mNextButton;
    private IntroPageIndicatorView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        // The page list is read once here, so the page count stays fixed for the life of the
        // activity.
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getPageCreators());

        // Set up the ViewPager with the adapter
        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mPager.setCurrentItem(0, false);

        // Setup control panel
        mBackButton = (TextView) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        mNextButton = (TextView) findViewById(R.id.button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNextPressed();
            }
        });

        // Setup page indicator
        mIndicator = (IntroPageIndicatorView) findViewById(R.id.indicator);
        // The indicator is set up after the pager and starts on page 0 to match the pager's first
        // item.
        mIndicator.setPageCount(mAdapter.getCount());
        mIndicator.setCurrentPage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is reported on every start, so coming back to the activity counts as another screen
        // view.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(getGoogleAnalyticsScreen())
                .reportEvents();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Final so that subclasses cannot break the sync. Every page change, by swipe or by button,
     * updates both the indicator and the button labels.
     */
    @Override
    public final void onPageSelected(int position) {
        mIndicator.setCurrentPage(position);
        updateLabels();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns the list of {@link ViewPagerAdapter.FragmentCreator fragment creators} to show.
     */
    protected abstract List<ViewPagerAdapter.FragmentCreator> getPageCreators();

    /**
     * This function is called when the user chooses to skip through all pages of the intro
     * activity without viewing a specific page.
     */
    protected void onIntroSkipped() {
    }

    /**
     * This function is called when the user finished the intro activity.
     */
    protected void onIntroFinished() {
    }

    /**
     * Returns the screen to track with Google Analytics.
     *
     * @see Screen
     */
    protected abstract Screen getGoogleAnalyticsScreen();

    @Override
    public final void onBackPressed() {
        // The system back key on the first page leaves with BACK, while the on-screen button in
        // the same place leaves with SKIP.
        if (mPager.getCurrentItem() == 0) {
            finishWithResult(ResultCode.BACK);
        } else {
            handleBackPressed();
        }
    }

    /**
     * Only FINISHED and SKIP run a subclass hook and send a click event. BACK falls through and
     * does nothing here.
     */
    private void handleGoogleAnalytics(int result) {
        switch (result) {
            case ResultCode.FINISHED:
                onIntroFinished();
                sendAnalyticsEvent(EventLabel.FINISH_BUTTON);
                break;
            case ResultCode.SKIP:
                onIntroSkipped();
                sendAnalyticsEvent(EventLabel.SKIP_BUTTON);
                break;
        }
    }

    /**
     * The hooks and analytics run before the result is set and the activity finishes.
     */
    private void finishWithResult(int result) {
        handleGoogleAnalytics(result);
        setResult(result);
        finish();
    }

    private void handleBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // We are on the 1st fragment. If the user navigates back now, they "skip"
            // through the intro
            finishWithResult(ResultCode.SKIP);
        } else {
            // Move to previous page
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            mIndicator.setCurrentPage(mPager.getCurrentItem());
        }
        updateLabels();
    }

    private void handleNextPressed() {
        if ((mPager.getCurrentItem() == mAdapter.getCount() - 1)) {
            // We are on the last page. Calling next now ends the intro
            finishWithResult(ResultCode.FINISHED);
        }

        // Move to next page
        if (mPager.getCurrentItem() < mAdapter.getCount()) {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            mIndicator.setCurrentPage(mPager.getCurrentItem());
        }
        updateLabels();
    }

    /**
     * The first-page test comes first, so with a single page the labels are Skip and Next rather
     * than Previous and Done.
     */
    private void updateLabels() {
        if (mPager.getCurrentItem() == 0) {
            mBackButton.setText(R.string.tutorial_skip_button_txt);
            mNextButton.setText(R.string.lifelog_next_btn);
        } else if (mPager.getCurrentItem() < mAdapter.getCount() - 1) {
            mBackButton.setText(R.string.lifelog_previous_btn);
            mNextButton.setText(R.string.lifelog_next_btn);
        } else {
            mBackButton.setText(R.string.lifelog_previous_btn);
            mNextButton.setText(R.string.done_button);
        }
    }

    private static void sendAnalyticsEvent(EventLabel label) {
        Event event = EventFactory.createEvent(
                EventCategory.INTRODUCTION, EventAction.CLICK, label);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
