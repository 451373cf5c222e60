package com.velnenor.lifelog.ui.feature.hint.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.PointF;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;

import com.velnenor.lifelog.ui.widget.HintLayout;

/**
 * Common animations for hint Activity and Dialog
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HintCommons {
    /**
     * ARGB tint for the status and navigation bars: black with alpha 0x4D (77 of 255, about 30%).
     */
    public static final int STATUS_BAR_COLOR = 0x4D000000;

    /**
     * Durations are in milliseconds.
     */
    private static final long DURATION_HIDE_HINT = 500L;

    private static final long DURATION_REVEAL_HINT = 600L;

    private static final long DURATION_SYSTEM_UI_COLOR_CHANGE = 250L;

    private HintCommons() {
        // Empty
    }

    /**
     * Creates a reveal animator starting at the coordinates specified by
     * {@link HintLayout#getHighlightPosition()} and expanding to the background radius of the view
     *
     * @param view The view to animate
     * @param delay the animation delay
     * @param listener The listener to receive callbacks from
     * @return the animator set up
     */
    public static Animator createRevealAnimator(final HintLayout view, long delay,
            AnimatorListenerAdapter listener) {
        final PointF p = view.getHighlightPosition();
        // Coordinates are cut to whole pixels; for example, 120.8 becomes 120.
        final int x = (int) p.x;
        final int y = (int) p.y;
        final float calculateRadius = view.getBackgroundRadius();
        // Grows from radius 0 at the highlight to the layout's background radius.
        final Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, 0, calculateRadius);
        animator.setDuration(DURATION_REVEAL_HINT);
        animator.setStartDelay(delay);
        // Keep the view transparent until the reveal animation starts
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view stays at alpha 0 during the start delay, so it does not show at full
                // size before the circle starts.
                view.setAlpha(1);
            }
        });
        // The listener is optional. It is added after the internal one, so alpha is already 1 when
        // its onAnimationStart runs.
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Creates a reversed reveal animator from the maximum available size starting at the coordinates
     * specified by {@link HintLayout#getHighlightPosition()} and shrinks to the specified start point
     *
     * @param view The view to animate
     * @param delay the animation delay
     * @param listener The listener to receive callbacks from
     * @return the animator set up
     */
    public static Animator createRemovalAnimator(final HintLayout view, long delay,
            AnimatorListenerAdapter listener) {
        PointF p = view.getHighlightPosition();
        final int x = (int) p.x;
        final int y = (int) p.y;
        // The start radius is the larger measured side; a 1080 x 1920 view gives 1920.
        final float radius = Math.max(view.getMeasuredWidth(), view.getMeasuredHeight());
        final Animator animator = ViewAnimationUtils.createCircularReveal(view,
                x,
                y,
                radius, 0);
        animator.setDuration(DURATION_HIDE_HINT);
        animator.setStartDelay(delay);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden once the circle has shrunk, so the view does not show again at full size
                // when the clip ends.
                view.setVisibility(View.INVISIBLE);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Sets up an animator for a change of system UI status and nav bar
     *
     * @param window The window to animate the status and navigation bar color for
     * @param toColor The new color to apply on the window
     * @param listener The listener to call back for callbacks
     * @return the animator for window color change
     */
    public static ValueAnimator createSystemUIColorAnimator(final Window window, int toColor,
            AnimatorListenerAdapter listener) {
        // Starts from the current status bar color, so a new change continues from what is shown.
        // The navigation bar gets the same value, and its own starting color is not read.
        int colorFrom = window.getStatusBarColor();
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, toColor);
        colorAnimation.setDuration(DURATION_SYSTEM_UI_COLOR_CHANGE);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator yields an Integer, unboxed here.
                int value = (int) animator.getAnimatedValue();
                window.setStatusBarColor(value);
                window.setNavigationBarColor(value);
            }
        });
        if (listener != null) {
            colorAnimation.addListener(listener);
        }
        return colorAnimation;
    }
}
