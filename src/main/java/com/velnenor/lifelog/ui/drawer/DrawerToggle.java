package com.velnenor.lifelog.ui.drawer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;

/**
 * Keeps a DrawerBadgeIndicator's progress in step with the drawer. It also runs the drawer
 * content's layout animation once per open, but not during the first open.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    /**
     * Slide offset (0 to 1) the drawer must exceed before the layout animation starts. At 0.1 it
     * waits; at 0.2 it runs.
     */
    private static final float OFFSET_THRESHOLD = 0.15f;

    //The drawable. In the compat case, the base class does not provide this.
    private DrawerBadgeIndicator mDrawable;

    //Whether the layout animation of the drawer content should be run on the next drawer slide.
    private boolean mAnimationScheduled;

    // This is true up until the first drawer open. Used to avoid running animations the first time
    // the drawer opens while opening the activity.
    private boolean mIsFirstDrawerOpen = true;

    public DrawerToggle(final Activity activity, final DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.app_name, R.string.app_name);
    }

    @Override
    public void setHomeAsUpIndicator(final Drawable indicator) {
        super.setHomeAsUpIndicator(indicator);

        // Only a DrawerBadgeIndicator is stored. Any other indicator leaves the previous mDrawable
        // in place, and that drawable keeps receiving progress.
        if (indicator instanceof DrawerBadgeIndicator) {
            mDrawable = (DrawerBadgeIndicator) indicator;
        }
    }

    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);

        //Animate the drawable
        setDrawableProgress(slideOffset);

        // If the drawer is opening for the first time, we need to avoid executing the animation
        if (mIsFirstDrawerOpen) {
            // The first slide only clears this flag. mAnimationScheduled also starts false, so
            // nothing animates until the drawer has fully closed once.
            mIsFirstDrawerOpen = false;
        } else {
            final RecyclerView contentView = (RecyclerView) drawerView
                    .findViewById(R.id.drawer_content);
            if (contentView != null && shouldRunAnimation(contentView, slideOffset)) {
                //The view must be set to VISIBLE before running the animation
                contentView.setVisibility(View.VISIBLE);
                contentView.startLayoutAnimation();
                // Cleared so the animation runs once per open, not on every later slide event
                // above the threshold.
                mAnimationScheduled = false;
            } else {
                if (slideOffset == 0) {
                    //The drawer is fully closed again, so run the animation on the next open
                    mAnimationScheduled = true;
                }
            }
        }
    }

    @Override
    public void onDrawerOpened(final View drawerView) {
        super.onDrawerOpened(drawerView);
        setDrawerOpenState(true); //Forces the drawable indicator to ARROW

        // Report to Google Analytics
        Event mainDrawerOpenEvent
                = EventFactory.createEvent(EventCategory.DRAWER, EventAction.OPEN, EventLabel.DRAWER);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(mainDrawerOpenEvent)
                .reportEvents();
    }

    @Override
    public void onDrawerClosed(final View drawerView) {
        super.onDrawerClosed(drawerView);
        setDrawerOpenState(false); //Forces the drawable indicator to BURGER

        //Prepare the content view so that the animation starts from the top after next open
        final RecyclerView contentView = (RecyclerView) drawerView
                .findViewById(R.id.drawer_content);
        if (contentView != null) {
            contentView.scrollToPosition(0);
            if (hasAnimation(contentView)) {
                //The view must be set to INVISIBLE until just before the animation is run
                contentView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean shouldRunAnimation(final RecyclerView contentView,
            final float slideOffset) {
        // All three must hold: the content has a layout animation, a close has re-armed it, and
        // the drawer is more than 15% open.
        return hasAnimation(contentView) && mAnimationScheduled && slideOffset > OFFSET_THRESHOLD;
    }

    private boolean hasAnimation(final RecyclerView contentView) {
        // Without a layout animation the content is never hidden on close, so it stays visible.
        return contentView.getLayoutAnimation() != null;
    }

    private void setDrawerOpenState(final boolean isDrawerOpen) {
        // Opening disarms the animation and closing re-arms it. A full open/close cycle therefore
        // schedules exactly one run, on the next slide.
        mAnimationScheduled = !isDrawerOpen;
        setDrawableProgress(isDrawerOpen ? 1.0f : 0.0f);
    }

    private void setDrawableProgress(final float progress) {
        // Null until a DrawerBadgeIndicator is passed to setHomeAsUpIndicator. Progress set before
        // then is dropped.
        if (mDrawable != null) {
            mDrawable.setProgress(progress);
        }
    }
}
