package com.velnenor.lifelog.ui.feature.hint.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.ui.widget.HintLayout;

/**
 * A simple base class to easily display hints over the UI.
 * It does not handle sequences of hints, see {@link AbstractHintSequenceActivity}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class AbstractHintDialog extends Dialog implements View.OnClickListener {

    private HintLayout mRoot;

    private Animator mRevealAnimator;

    private ValueAnimator mSystemUIAnimator;

    private boolean mDismissing;

    /**
     * Creates a new hint Dialog
     *
     * @param context used to retrieve view creator, and styling from
     * @param point used to position the circle reveal animation
     */
    public AbstractHintDialog(Context context, PointF point) {
        super(context, R.style.AppCompat_Dialog_Hint);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.w("Tried to run " + getClass().getSimpleName() + " on a device running Kitkat or lower");
            dismiss();
        } else {
            // Touches outside the hint do not cancel the dialog. It can only be closed by back or
            // by a click on the hint, and both paths end in dismiss().
            setCanceledOnTouchOutside(false);
            mRoot = createHintLayout(context, point);
            setContentView(mRoot);
        }
    }

    /**
     * Called as soon {@link #dismiss()} is called
     */
    protected void onHintDismissed() {
        // Empty
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the reveal, removal or bar color animation runs. A hint cannot
        // be closed half revealed, and fast taps start only one removal.
        if (!hasAnimationRunning()) {
            dismiss();
        }
    }

    /**
     * The reveal waits for the layout's ready callback. The text is prepared hidden here and fades
     * in only after the reveal ends.
     */
    private HintLayout createHintLayout(Context context, PointF point) {
        FeatureHint hint = getFeatureHint(context, point);
        PointF highlightPosition = hint.getHighlightPosition();
        final HintLayout view = new HintLayout(context);
        view.setTitle(hint.getTitle());
        view.setBody(hint.getDescription());
        view.setHighlightPosition(highlightPosition);
        view.setHighlightView(hint.getHighlightView(context));
        view.setTextColor(getTextColor(hint));
        view.setBackgroundColor(getBackgroundColor(hint));
        view.setOnClickListener(this);
        view.prepareTextFadeAnimation();
        view.setVisibility(View.VISIBLE);
        view.setOnViewReadyListener(new HintLayout.OnViewReadyListener() {
            @Override
            public void onViewReady(final HintLayout hintLayout) {
                animateReveal(hintLayout, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The status and navigation bars darken as the reveal begins.
                        animateSystemUIColorTo(HintCommons.STATUS_BAR_COLOR);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hintLayout.fadeInText();
                    }
                });
            }
        });
        return view;
    }

    /**
     * Used to create a {@link FeatureHint} for the provided context and position
     *
     * @param context to retrieve resources from
     * @param point used by the context if it needs to position some element
     */
    protected abstract FeatureHint getFeatureHint(Context context, PointF point);

    /**
     * @param hint the hint to retrieve the text color from
     * @return the text color of this hint
     */
    protected abstract int getTextColor(FeatureHint hint);

    /**
     * @param hint the hint to retrieve the background color from
     * @return the background color for this hint
     */
    protected abstract int getBackgroundColor(FeatureHint hint);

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
     * This is final so subclasses cannot skip the removal animation. onHintDismissed() runs first,
     * before anything is hidden. The window is closed only once the removal has finished.
     */
    @Override
    public final void dismiss() {
        if (mRoot == null) {
            super.dismiss();
            return;
        }
        if (mDismissing) {
            return;
        }
        mDismissing = true;
        onHintDismissed();
        final HintLayout view = mRoot;
        animateRemoval(view, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Fades both bars to color 0, which is fully transparent.
                animateSystemUIColorTo(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AbstractHintDialog.super.dismiss();
                // Cancels and drops the animators so no listener fires after the window is gone.
                cancelSystemUIAnimator();
                cancelRevealAnimator();
                mRoot.tearDown();
                mRoot.setOnClickListener(null);
                mRoot = null;
            }
        });
    }

    /**
     * True while either animator is running.
     */
    private boolean hasAnimationRunning() {
        return (mRevealAnimator != null && mRevealAnimator.isRunning())
                || (mSystemUIAnimator != null && mSystemUIAnimator.isRunning());
    }

    /**
     * Only one animator of each kind exists at a time. cancel() runs before the listeners are
     * removed, so a running animator's listeners still get their cancel and end callbacks.
     */
    private void runSystemUIAnimator(ValueAnimator animator) {
        cancelSystemUIAnimator();
        mSystemUIAnimator = animator;
        mSystemUIAnimator.start();
    }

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
