/*
 * Runs a full screen sequence of hints, one at a time, where a tap moves to the next one. onCreate
 * gets the list from the subclass and reveals the first hint. Each accepted tap shrinks the
 * current layout away with a circle, and when that ends it either reveals the next hint after a
 * short delay or finishes the Activity. At most one reveal or removal animator and one bar color
 * animator are held at a time, and taps are ignored while either is running. The system bars fade
 * to HintCommons.STATUS_BAR_COLOR when the first hint appears and back to color 0 when the last
 * one leaves.
 */
package com.velnenor.lifelog.ui.feature.hint.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.ui.widget.HintLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a full screen hint sequence Activity
 * You can take tap actions on each hint to move forward in the sequence
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractHintSequenceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Start delay in milliseconds for revealing the next hint after the previous one has been
     * removed.
     */
    private static final long DELAY_BETWEEN_HINTS = 250;

    private final List<FeatureHint> mPages = new ArrayList<>();

    private HintLayout mCurrentHintLayout;

    private FrameLayout mRoot;

    /**
     * Index of the hint being shown; onClick increments it before removal starts, so it equals
     * mPages.size() once the last hint is dismissed.
     */
    private int mCurrentIndex;

    private Animator mRevealAnimator;

    private ValueAnimator mSystemUIAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Below Lollipop the Activity finishes at once, since the circular reveal and the window
        // bar color calls need API 21.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Logger.w("Tried to run " + getClass().getSimpleName() + " on a device running Kitkat or lower");
            finish();
        } else {
            List<FeatureHint> hints = getFeatureHintList(this, getIntent());
            // A null or empty list ends the Activity here, so later code can rely on index 0
            // existing.
            if (hints == null || hints.isEmpty()) {
                Logger.w("FeatureHint list was null or empty...exiting");
                finish();
                return;
            }
            mPages.addAll(hints);
            mRoot = new FrameLayout(this);
            mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Lets the layout extend behind the status and navigation bars so the hint covers the
            // whole screen while the bar colors animate.
            mRoot.setFitsSystemWindows(false);
            mRoot.setOnClickListener(this);
            mRoot.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            setContentView(mRoot);
            mCurrentIndex = 0;
            revealNextHint(this, mCurrentIndex, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Animators are cancelled and dropped before the views below are released and torn down.
        cancelSystemUIAnimator();
        cancelRevealAnimator();
        mPages.clear();
        if (mRoot != null) {
            mRoot.setOnClickListener(null);
            mRoot = null;
        }
        if (mCurrentHintLayout != null) {
            mCurrentHintLayout.tearDown();
            mCurrentHintLayout = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The subclass is told first, then the default handling finishes the Activity, and the
        // fade-out replaces the normal exit transition.
        onSequenceCancelled();
        super.onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        if (!hasAnimationRunning()) {
            // The index is incremented before it is passed on, so a tap on the last of 3 hints
            // (index 2) passes 3 and ends the sequence. Ignoring taps during any animation keeps
            // rapid taps from skipping hints.
            beginReplaceWithIndex(++mCurrentIndex);
        }
    }

    /**
     * Called when the sequence has finished successfully
     */
    protected void onSequenceFinished() {
        // Empty
    }

    /**
     * Called when the sequence was cancelled by the user (back navigation)
     */
    protected void onSequenceCancelled() {
        // Empty
    }

    /**
     * Used to create the list of {@link FeatureHint}s to show
     *
     * @param intent to construct list of hints from
     */
    protected abstract List<FeatureHint> getFeatureHintList(Context context, Intent intent);

    /**
     * @param hints the hints to retrieve the text color from
     * @param index the index to get the text color for
     * @return the text color of this hint
     */
    protected abstract int getTextColorForIndex(List<FeatureHint> hints, int index);

    /**
     * @param hints the hints to retrieve the background color from
     * @param index the index to get the background color for
     * @return the background color for this hint
     */
    protected abstract int getBackgroundColorForIndex(List<FeatureHint> hints, int index);

    private void beginReplaceWithIndex(final int index) {
        final HintLayout view = mCurrentHintLayout;
        // Decided once, before the animation, so both removal callbacks agree on whether the
        // sequence ends.
        final boolean isFinished = index >= mPages.size();

        animateRemoval(view, 0, new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The text fades out alongside the shrinking circle; the bars go back to color 0
                // only when no hint follows.
                mCurrentHintLayout.fadeOutText();
                if (isFinished) {
                    animateSystemUIColorTo(0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the last hint the subclass is notified and the Activity closes with no
                // transition; otherwise the next layout is built and revealed after
                // DELAY_BETWEEN_HINTS.
                if (isFinished) {
                    onSequenceFinished();
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    revealNextHint(AbstractHintSequenceActivity.this, index, DELAY_BETWEEN_HINTS);
                }
            }
        });
    }

    /**
     * Despite its name, duration is used as the reveal's start delay. The reveal waits for the
     * layout's ready callback. Only the hint at index 0 animates the bar color, so later hints
     * keep the color the first one set.
     */
    private void revealNextHint(Context context, int forIndex, final long duration) {
        final boolean isFirst = forIndex == 0;
        final HintLayout layout = createLayoutForIndex(context, mPages, forIndex);
        layout.setOnViewReadyListener(new HintLayout.OnViewReadyListener() {
            @Override
            public void onViewReady(final HintLayout hintLayout) {
                animateReveal(hintLayout, duration, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (isFirst) {
                            animateSystemUIColorTo(HintCommons.STATUS_BAR_COLOR);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hintLayout.fadeInText();
                    }
                });
            }
        });
        // The previous layout is torn down and removed, so mRoot only ever holds the layout for
        // the current index.
        if (mCurrentHintLayout != null) {
            mCurrentHintLayout.tearDown();
        }
        mCurrentHintLayout = layout;
        mRoot.removeAllViews();
        mRoot.addView(mCurrentHintLayout);
    }

    private HintLayout createLayoutForIndex(Context context, List<FeatureHint> hints, int index) {
        FeatureHint hint = hints.get(index);
        final HintLayout view = new HintLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setTitle(hint.getTitle());
        view.setBody(hint.getDescription());
        // The counter reads mCurrentIndex rather than index; they match because onClick stores the
        // new index before the removal begins.
        view.setCounterText(createCounterString(mPages, mCurrentIndex));
        view.setHighlightPosition(hint.getHighlightPosition());
        view.setHighlightView(hint.getHighlightView(context));
        view.setTextColor(getTextColorForIndex(hints, index));
        view.setBackgroundColor(getBackgroundColorForIndex(hints, index));
        view.prepareTextFadeAnimation();
        // Starts hidden; creating the reveal animator makes it visible but keeps alpha at 0 until
        // the animation starts.
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Builds a one-based position label: index 1 of 3 hints gives "2 / 3".
     */
    private static String createCounterString(List<FeatureHint> list, int currentIndex) {
        String current = String.valueOf(currentIndex + 1);
        String size = String.valueOf(list.size());
        return current + " / " + size;
    }

    private void animateSystemUIColorTo(int toColor) {
        runSystemUIAnimator(HintCommons.createSystemUIColorAnimator(getWindow(), toColor, null));
    }

    private void animateReveal(HintLayout view, long delay, AnimatorListenerAdapter listener) {
        runRevealAnimator(HintCommons.createRevealAnimator(view, delay, listener));
    }

    private void animateRemoval(HintLayout view, long delay, AnimatorListenerAdapter listener) {
        runRevealAnimator(HintCommons.createRemovalAnimator(view, delay, listener));
    }

    /**
     * True while either the reveal/removal animation or the bar color animation runs; either one
     * blocks taps.
     */
    private boolean hasAnimationRunning() {
        return (mRevealAnimator != null && mRevealAnimator.isRunning())
                || (mSystemUIAnimator != null && mSystemUIAnimator.isRunning());
    }

    private void runSystemUIAnimator(ValueAnimator animator) {
        cancelSystemUIAnimator();
        mSystemUIAnimator = animator;
        mSystemUIAnimator.start();
    }

    /**
     * Cancelling first means a new reveal or removal replaces any unfinished one rather than
     * running beside it.
     */
    private void runRevealAnimator(Animator animator) {
        cancelRevealAnimator();
        mRevealAnimator = animator;
        mRevealAnimator.start();
    }

    private void cancelSystemUIAnimator() {
        if (mSystemUIAnimator != null) {
            mSystemUIAnimator.cancel();
            mSystemUIAnimator.removeAllListeners();
            mSystemUIAnimator.removeAllUpdateListeners();
            mSystemUIAnimator = null;
        }
    }

    private void cancelRevealAnimator() {
        if (mRevealAnimator != null) {
            mRevealAnimator.cancel();
            mRevealAnimator.removeAllListeners();
            mRevealAnimator = null;
        }
    }
}
