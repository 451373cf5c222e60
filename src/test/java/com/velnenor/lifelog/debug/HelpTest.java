/*
 * Checks the help screen's topic list and that tapping a topic shows the help page scrolled to
 * that topic's title. It also checks the drawer's HELP click action, which starts an ACTION_VIEW
 * intent: the support web page by default, or a help link when a package of the support app's name
 * is installed. The intent is read back with Robolectric's getNextStartedActivity.
 */
package com.velnenor.lifelog.debug;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.drawer.DrawerEntry;
import com.velnenor.lifelog.ui.HelpActivity;
import com.velnenor.lifelog.ui.HelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screen lists its topics and a tapped topic opens the help page at that topic;
 * the drawer's help entry opens the support app's help link, or the support web page when the
 * support app is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpScreenOpensThePageAtTheTappedTopic() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView topics = help.getListView();
        // Six topics, with "Journey view" at position 1.
        assertEquals(6, topics.getAdapter().getCount());
        TextView topic = (TextView) topics.getAdapter().getView(1, null, topics)
                .findViewById(android.R.id.title);
        assertEquals("Journey view", topic.getText().toString());

        shadowOf(topics).performItemClick(1);
        // Runs main-looper work due within the next 20 ms, which the page needs before its scroll
        // position is read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

        View pageView = null;
        // Takes the view of the HelpFragment in the fragment manager; if there were several, the
        // last one would win.
        for (Fragment fragment : help.getFragmentManager().getFragments()) {
            if (fragment instanceof HelpFragment) {
                pageView = fragment.getView();
            }
        }
        TextView title = (TextView) pageView.findViewById(R.id.title_journey_view);
        assertEquals("Journey view", title.getText().toString());
        ScrollView scroll = (ScrollView) pageView.findViewById(R.id.scroll_view);
        // A title below the top of the page, so a scroll left at 0 could not pass the next check.
        assertTrue(title.getTop() > 0);
        // The page is scrolled so that the title sits at the top.
        assertEquals(title.getTop(), scroll.getScrollY());
    }

    @Test
    public void drawerHelpOpensTheSupportWebPageWithoutTheSupportApp() {
        // A plain Activity is enough for the click action to start the intent from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerEntry.HELP.getClickAction().run(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // Only the start is checked, so whatever version text follows is not part of the test.
        assertTrue(url, url.startsWith(
                "https://support.example/in-device/getSoftwareSupport.htm?"
                        + "sourceAppName=com.velnenor.lifelog&sourceAppVersion="));
    }

    @Test
    public void drawerHelpOpensTheSupportAppsHelpWhenItIsInstalled() {
        // Registers a package under the support app's name with Robolectric's package manager,
        // which switches the expected intent to the help link.
        PackageInfo support = new PackageInfo();
        support.packageName = "com.velnenor.support";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(support);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerEntry.HELP.getClickAction().run(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        assertTrue(url, url.startsWith(
                "help://com.velnenor.helpapp/support?app=com.velnenor.lifelog&version="));
        // The link ends with the Main category.
        assertTrue(url, url.endsWith("&category=Main"));
    }
}
