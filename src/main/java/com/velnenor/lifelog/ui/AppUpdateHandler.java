/*
 * Shows an in-app banner offering an update when a remotely loaded latest version number is above
 * the running one and the user has not dismissed that exact version pair. The constructor
 * registers a tag-manager callback; on load it reads the version, runs checkForUpdate and, if it
 * passes, inflates the banner into the given parent. The banner grows from 1 pixel to its natural
 * height after a delay, then its title, body and buttons fade in. Either button stores the pair as
 * ignored, fades the content out, shrinks the banner to zero and detaches it, which clears every
 * view and context reference. mAnimator holds whichever height animation is running, and
 * cancelAnimator must run before it is replaced.
 */
package com.velnenor.lifelog.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.utils.GoogleUtils;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.ViewUtils;

public class AppUpdateHandler {

    private static final long IN_DURATION = 250L;
    /**
     * The slide-in waits 1.5 s, then runs for 250 ms; the slide-out waits 150 ms so the content
     * fades are under way before the height shrinks.
     */
    private static final long IN_DELAY = 1500L;
    private static final long OUT_DURATION = 250L;
    private static final long OUT_DELAY = 150L;
    /**
     * Marks a missing collection value; a stored value of -1 is treated the same way.
     */
    private static final int NO_VERSION = -1;

    private GoogleUtils.LoadCallback mLoadCallback;
    private Context mContext;
    private int mCurrentAppVersion;
    private ViewGroup mViewGroup;

    private View mRoot;
    private View mTextTitle;
    private View mTextBody;
    private View mButtonBar;
    private View mUpdateButton;
    private View mNotNowButton;

    private ValueAnimator mAnimator;

    public AppUpdateHandler(Context context, int currentAppVersion, ViewGroup viewGroup) {
        mContext = context;
        mCurrentAppVersion = currentAppVersion;
        mViewGroup = viewGroup;
        mLoadCallback = new GoogleUtils.LoadCallback() {
            @Override
            public void onLoaded(Analytics.Container container) {
                // detach sets mContext to null, so a load result that arrives after detach does
                // nothing.
                if (mContext == null) {
                    return;
                }
                Object obj = container.getCollectionValue(CollectionKey.LATEST_APP_VERSION);
                // The value is cast to Long, so the container must hold the version as a long; any
                // other type throws ClassCastException here.
                final int latestAppVersion = obj != null ? ((Long) obj).intValue() : NO_VERSION;
                // Example: running 120, loaded 125, nothing ignored yet, so the banner is
                // attached.
                if (latestAppVersion != NO_VERSION
                        && checkForUpdate(mContext, mCurrentAppVersion, latestAppVersion)) {
                    attachTo(mViewGroup, mCurrentAppVersion, latestAppVersion);
                }
            }

            @Override
            public void onFailed() {
                Logger.d("Failed to load tag manager");
            }
        };
        GoogleUtils.waitForTagManager(mLoadCallback);
    }

    private void attachTo(final ViewGroup parent, final int currentAppVersion,
                          final int latestAppVersion) {
        // Only one banner is inflated even if onLoaded runs more than once.
        if (mRoot == null && parent != null) {
            mRoot = inflate(parent);
            findViews();
            setupButtons(currentAppVersion, latestAppVersion);
            // Kept hidden until the parent has been measured, because animateIn sizes the banner
            // from the parent's measured width.
            mRoot.setVisibility(View.GONE);
            ViewUtils.waitForMeasure(parent, new ViewUtils.OnMeasuredCallback() {
                @Override
                public void onMeasured(View view, int width, int height) {
                    mRoot.setVisibility(View.VISIBLE);
                    animateIn(parent);
                }
            });
        }
    }

    public void setBackgroundColorFilter(ColorFilter colorFilter) {
        // Has an effect only while the banner is attached; a filter set before the tag manager
        // loads is not applied later.
        if (mRoot != null) {
            mRoot.getBackground().setColorFilter(colorFilter);
        }
    }

    public void detach() {
        // Animations are stopped first so no listener touches the views after their fields are
        // cleared; detach also runs from the slide-out's end listener.
        cancelAnimator();
        if (mRoot != null) {
            ViewUtils.detachFromParent(mRoot);
            mRoot = ViewUtils.clearField(mRoot);
        }
        mUpdateButton = ViewUtils.clearField(mUpdateButton);
        mNotNowButton = ViewUtils.clearField(mNotNowButton);
        mTextTitle = ViewUtils.clearField(mTextTitle);
        mTextBody = ViewUtils.clearField(mTextBody);
        mButtonBar = ViewUtils.clearField(mButtonBar);
        mLoadCallback = null;
        mViewGroup = null;
        mContext = null;
    }

    private static View inflate(ViewGroup parent) {
        // Inflated without attaching and then added explicitly, so the returned view is the banner
        // root rather than the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.include_update_layout, parent, false);
        parent.addView(view);
        return view;
    }

    private void findViews() {
        mTextTitle = mRoot.findViewById(R.id.update_title);
        mTextBody = mRoot.findViewById(R.id.update_body);
        mButtonBar = mRoot.findViewById(R.id.update_button_bar);
        mUpdateButton = mRoot.findViewById(R.id.update_button_update);
        mNotNowButton = mRoot.findViewById(R.id.update_button_not_now);
    }


    /**
     * The versions are captured so the stored ignore key matches the pair that triggered this
     * banner.
     */
    private void setupButtons(final int currentVersion, final int latestVersion) {
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                handleButtonClicked(context, EventLabel.UPDATE_BUTTON, currentVersion,
                        latestVersion);
                GoogleUtils.showLifelogInGooglePlay(context);
            }
        });

        mNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                handleButtonClicked(context, EventLabel.NOT_NOW_BUTTON, currentVersion,
                        latestVersion);
            }
        });
    }

    private void handleButtonClicked(Context context, EventLabel eventLabel, int currentVersion,
                                     int latestVersion) {
        // Stored for both buttons, so Update also suppresses this same pair; a later release gives
        // a new key and shows the banner again.
        SharedPreferencesHelper.setLastIgnoredUpdateVersion(context,
                createIgnoreString(currentVersion, latestVersion));
        // Disabled so a second tap cannot restart the slide-out or send a second event.
        mUpdateButton.setEnabled(false);
        mNotNowButton.setEnabled(false);
        animateOut();
        sendAnalyticsEvent(eventLabel);
    }

    private void animateIn(final ViewGroup parent) {
        // The width is fixed to the parent's and the height is left unspecified, which gives the
        // content's natural height before the banner is collapsed.
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mRoot.measure(widthMeasure, heightMeasure);
        final int fullHeight = mRoot.getMeasuredHeight();
        // The banner sits at 1 pixel during the start delay; the update frames then set its height
        // from the animated fraction.
        ViewUtils.setHeight(mRoot, 1);

        mAnimator = ValueAnimator.ofFloat(0F, 1F);
        mAnimator.setDuration(IN_DURATION);
        mAnimator.setStartDelay(IN_DELAY);
        mAnimator.setInterpolator(new FastOutLinearInInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue();
                // Example: fullHeight 200 and fraction 0.5 give a height of 100.
                ViewUtils.setHeight(mRoot, Math.round(fullHeight * fraction));
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator reports end after cancel, so an interrupted slide-in still snaps
                // to full height and starts the fades.
                ViewUtils.setHeight(mRoot, fullHeight);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeInView(mTextTitle);
                fadeInView(mTextBody);
                fadeInView(mButtonBar);
            }
        });
        mAnimator.start();
    }

    private void animateOut() {
        if (mRoot != null) {
            // This is the height measured in animateIn; the shrink runs from it down to 0.
            final int height = mRoot.getMeasuredHeight();
            fadeOutView(mTextTitle);
            fadeOutView(mTextBody);
            fadeOutView(mButtonBar);
            // Any slide-in still running is stopped before mAnimator is replaced.
            cancelAnimator();
            mAnimator = ValueAnimator.ofFloat(1F, 0F);
            mAnimator.setDuration(OUT_DURATION);
            mAnimator.setStartDelay(OUT_DELAY);
            mAnimator.setInterpolator(new FastOutLinearInInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fraction = (float) valueAnimator.getAnimatedValue();
                    ViewUtils.setHeight(mRoot, Math.round(height * fraction));
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Leaves the banner at 1 pixel instead of its last animated height.
                    ViewUtils.setHeight(mRoot, 1);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes the banner from its parent once it has shrunk to nothing.
                    detach();
                }
            });
            mAnimator.start();
        }
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            // Cleared first: cancelling the slide-out ends it, and its end listener detaches
            // again.
            final ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
        }
    }

    private static void fadeInView(final View view) {
        // Cancelling first stops any running fade on this view before alpha is reset to 0.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.animate()
                .alpha(1f)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Pins full opacity so an interrupted fade-in never leaves the content
                        // half transparent.
                        view.setAlpha(1f);
                    }
                }).start();
    }

    /**
     * Visibility is not changed; the views stay VISIBLE at alpha 0 until detach removes the
     * banner.
     */
    private static void fadeOutView(final View view) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setInterpolator(new FastOutLinearInInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Pins alpha at 0 so an interrupted fade-out leaves nothing half visible.
                        view.setAlpha(0f);
                    }
                }).start();
    }

    /**
     * Examples with running 120 and loaded 125: stored "120|125" returns false, stored "120|124"
     * returns true. With loaded 120 it returns false unless this is an internal build with the
     * debug override on.
     */
    static boolean checkForUpdate(Context c, int currentVersion, int latestVersion) {
        String lastIgnoredUpdate = SharedPreferencesHelper.getLastIgnoredUpdate(c);
        String ignoreString = createIgnoreString(currentVersion, latestVersion);
        boolean newVersion = latestVersion > currentVersion;
        boolean notIgnored = !TextUtils.equals(lastIgnoredUpdate, ignoreString);
        boolean internalVersion = Config.RELEASE_TYPE == ReleaseType.INTERNAL;
        boolean showIfDebug = DebugUtils.shouldShowUpdate(c);
        boolean internalCheck = internalVersion && showIfDebug;
        // Internal builds with the debug override skip the version comparison
        return notIgnored && (internalCheck || newVersion);
    }

    /**
     * Example: 120 and 125 give "120|125"; the separator keeps pairs such as 1,23 and 12,3 apart.
     */
    static String createIgnoreString(int currentVersion, int latestVersion) {
        return String.valueOf(currentVersion) + '|' + String.valueOf(latestVersion);
    }

    /**
     * Reports one click in the update-promotion category; the label tells the two buttons apart.
     */
    private static void sendAnalyticsEvent(EventLabel eventLabel) {
        Event event = EventFactory.createEvent(
                EventCategory.UPDATE_PROMOTION,
                EventAction.CLICK,
                eventLabel);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }
}
