package com.velnenor.lifelog.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.journeyview.JourneyView;
import com.velnenor.lifelog.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the timeline shows the journey view and the dashboard, and the drawer opens another screen. */
@RunWith(RobolectricTestRunner.class)
public class TimelineActivityTest {

    @Test
    public void timelineShowsTheDayAndTheDrawerOpensAScreen() {
        Application app = RuntimeEnvironment.getApplication();
        User user = User.newEmptyUser(app);
        user.setUserName("Alex");
        user.persist();

        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.videogame_frame) instanceof JourneyView);

        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_content);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 800, 2000);
        Intent opened = null;
        for (int i = 0; i < drawer.getChildCount() && opened == null; i++) {
            drawer.getChildAt(i).performClick();
            ShadowLooper.idleMainLooper();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(opened);
        System.out.println("drawer opened " + opened.getComponent());
    }
}
