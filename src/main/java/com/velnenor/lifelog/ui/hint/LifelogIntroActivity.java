/*
 * Supplies the three intro pages and the analytics screen to AbstractIntroActivity, which drives
 * the pager, the buttons and the result codes. Finishing or skipping the tour records in shared
 * preferences that the intro was dismissed. Leaving with the system back key from the first page
 * reports BACK, which calls neither hook, so nothing is recorded then.
 */
package com.velnenor.lifelog.ui.hint;

import android.support.v4.app.Fragment;

import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.ui.hint.fragments.DashboardIntroPageFragment;
import com.velnenor.lifelog.ui.hint.fragments.InsightsIntroPageFragment;
import com.velnenor.lifelog.ui.hint.fragments.TimelineIntroPageFragment;
import com.velnenor.lifelog.ui.viewpager.ViewPagerAdapter;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is the intro activity for Lifelog.
 */
public class LifelogIntroActivity extends AbstractIntroActivity {

    @Override
    public List<ViewPagerAdapter.FragmentCreator> getPageCreators() {
        // Pages appear in list order: timeline first, then dashboard, then insights. Each creator
        // returns a new fragment instance every time it is called.
        List<ViewPagerAdapter.FragmentCreator> content = new ArrayList<>();
        content.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return TimelineIntroPageFragment.newInstance();
            }
        });
        content.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return DashboardIntroPageFragment.newInstance();
            }
        });
        content.add(new ViewPagerAdapter.FragmentCreator() {
            @Override
            public Fragment create() {
                return InsightsIntroPageFragment.newInstance();
            }
        });
        return content;
    }

    @Override
    public Screen getGoogleAnalyticsScreen() {
        return Screen.LIFELOG_INTRODUCTION;
    }

    /**
     * Skip and finish store the same flag, so both count as having seen the intro.
     */
    @Override
    protected void onIntroSkipped() {
        SharedPreferencesHelper.setAppIntroductionDismissed(this, true);
    }

    @Override
    protected void onIntroFinished() {
        SharedPreferencesHelper.setAppIntroductionDismissed(this, true);
    }

}
