/*
 * Shows a manual-sleep hint card on the landing graph. It must be created through inflate so that
 * initView stores the activity type and finds the card's views before setData runs. On a clearing
 * landing load for sleep from an Activity context, setData posts the card after 500 ms. Showing
 * the card turns off the parent's appear transition, waits for one layout pass, then slides the
 * card down from half its height while fading it in. Both buttons forward to the data's
 * HintViewListener and report an analytics event, and onDestroy sets a flag that stops pending
 * work and clears listeners.
 */
package com.velnenor.lifelog.ui.graph.component;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class GraphHintView extends CardView implements Component {

    // Delay before the hint card is shown.
    private static final long SHOW_DELAY = 500;

    /**
     * Its queue is emptied in onDestroy, which drops a show that is still pending.
     */
    private Handler mHandler = new Handler();

    private View mCloseButton;

    private View mShowMeButton;

    private TextView mDescription;

    /**
     * Checked by both delayed paths, so nothing is shown or animated after onDestroy.
     */
    private boolean isDestroyed;

    private ActivityType mActivityType;

    /**
     * Kept so onDestroy can remove it if no layout pass ran.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mListener;

    public GraphHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static GraphHintView inflate(ViewGroup container, ActivityType activityType) {
        GraphHintView graphHintView = (GraphHintView) GraphUtils.inflate(container, R.layout.graph_hint_card_view);
        graphHintView.initView(activityType);
        return graphHintView;
    }

    private void initView(ActivityType activityType) {
        mActivityType = activityType;
        // The card starts GONE; showSleepHintCard relies on that to decide whether to animate it
        // in.
        setVisibility(GONE);
        mDescription = (TextView) findViewById(R.id.card_description);
        mShowMeButton = findViewById(R.id.card_button_show_me);
        mCloseButton = findViewById(R.id.card_button_close);
    }

    @Override
    public void setData(final GraphViewData data) {
        if (data.mGraphData.isLandingFragment() && data.mClearProgress) {
            switch (mActivityType) {
                case SLEEP:
                    // Only an Activity context shows the card; other contexts skip it.
                    if (data.mContext instanceof Activity) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed) {
                                    showSleepHintCard(data);
                                }
                            }
                        }, SHOW_DELAY);
                    }
                    break;
                default:
                    // do nothing
            }
        }
    }

    private void showSleepHintCard(final GraphViewData data) {
        final ViewGroup parent = (ViewGroup) getParent();
        // A card that is already visible is not animated again, but its text and buttons are still
        // set.
        if (getVisibility() != VISIBLE) {
            final LayoutTransition layoutTransition = parent.getLayoutTransition();
            // The parent's own appear animation is turned off so only the slide below runs. It is
            // turned back on in the first layout pass.
            layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
            setVisibility(VISIBLE);
            setAlpha(0);
            mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once, so it runs for a single layout pass.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    layoutTransition.enableTransitionType(LayoutTransition.APPEARING);

                    if (!isDestroyed) {
                        // The card starts half its measured height up: a card 200 px tall starts
                        // at -100 and slides to 0 over the parent's CHANGE_APPEARING duration.
                        setTranslationY(-getMeasuredHeight() / 2);
                        animate().translationY(0).alpha(1).setDuration(layoutTransition.getDuration(LayoutTransition.CHANGE_APPEARING)).start();
                    }
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(mListener);
        }

        mDescription.setText(getResources().getString(R.string.hint_card_body));

        mShowMeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap cannot start the sequence again.
                v.setEnabled(false);
                data.mShowHintCallback.onStartHintSequence();
                sendAnalyticsEvent(EventCategory.FEATURE_HINT, EventAction.CLICK, EventLabel.SHOW_ME_BUTTON);
            }
        });

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                // The dismissal is saved before the callback hides the card.
                SharedPreferencesHelper.setManualSleepFeatureHintDismissed(getContext(), true);
                data.mShowHintCallback.onHideHintCard();
                sendAnalyticsEvent(EventCategory.FEATURE_HINT, EventAction.CLICK, EventLabel.SKIP_BUTTON);
            }
        });
    }

    @Override
    public void onVisibleToUserChanged(boolean visible) {
        // ignore
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);

        ViewTreeObserver vto = getViewTreeObserver();
        // A dead observer cannot be used, so removal is skipped in that case.
        if(null != vto && vto.isAlive()) {
            vto.removeOnGlobalLayoutListener(mListener);
        }

        mDescription = null;
        if (null != mCloseButton) {
            mCloseButton.setOnClickListener(null);
            mCloseButton = null;
        }
        if (null != mShowMeButton) {
            mShowMeButton.setOnClickListener(null);
            mShowMeButton = null;
        }
    }

    /**
     * Each event is sent through the Google service under the client account type.
     */
    private void sendAnalyticsEvent(EventCategory eventCategory, EventAction eventAction, EventLabel eventLabel) {
       Event event = EventFactory.createEvent(eventCategory, eventAction, eventLabel);

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Implemented by the host to react to the card's show-me and close buttons.
     */
    public interface HintViewListener {
        void onStartHintSequence();
        void onHideHintCard();
    }
}
