/*
 * Gives views touch feedback and animated height changes. makeViewRaiseOnTouch hands the view to
 * one ViewStateAnimator, picked once when the class loads. On Lollipop and later it inflates a
 * state-list animator resource. Earlier versions get a touch listener that raises and enlarges the
 * view on press, then animates it back on release. createShowAnimation and createHideAnimation
 * build ResizeAnimation subclasses that step the layout height with lerp while scaling the view,
 * and reset puts the transform properties back to their neutral values.
 */
package com.velnenor.lifelog.utils;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velnenor.lifelog.R;

public class AnimUtils {

    /**
     * Z translations are in dp and are multiplied by the display density where they are applied.
     */
    private static final float SCALE_DEFAULT = 1f;
    private static final float SCALE_PRESSED = 1.03f;
    private static final float Z_TRANSLATION_DEFAULT_DP = 0f;
    private static final float Z_TRANSLATION_PRESSED_DP = 8f;

    /**
     * Both values are milliseconds, so after release the view waits 100 ms and then settles over
     * 100 ms.
     */
    private static final long ANIMATE_UP_DURATION = 100;
    private static final long ANIMATE_UP_DELAY = 100;

    interface ViewStateAnimator {
        void applyViewStateAnimation(View view);
    }

    private static ViewStateAnimator sViewStateAnimator;

    static {
        // The API level check runs once, so every later call to makeViewRaiseOnTouch uses the same
        // implementation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sViewStateAnimator = new DefaultViewStateImpl();
        } else {
            sViewStateAnimator = new PreLollipopViewStateImpl();
        }
    }

    private AnimUtils() {
    }

    /**
     * Linear interpolation with no clamping: lerp(0, 200, 0.25) = 0 * 0.75 + 200 * 0.25 = 50, and
     * progress outside 0..1 extrapolates past the ends.
     */
    public static float lerp(float from, float to, float progress) {
        return from * (1f - progress) + to * progress;
    }

    public static void makeViewRaiseOnTouch(View view) {
        sViewStateAnimator.applyViewStateAnimation(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private static class PreLollipopViewStateImpl implements ViewStateAnimator {
        @Override
        public void applyViewStateAnimation(final View view) {

            // Density is read once, when the listener is installed, and reused for every touch
            // event.
            final float density = view.getResources().getDisplayMetrics().density;

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            view.clearAnimation();

                            // The pressed state is set at once, with no animation, so feedback
                            // shows on the first touch frame.
                            view.setScaleX(SCALE_PRESSED);
                            view.setScaleY(SCALE_PRESSED);

                            ViewCompat.setTranslationZ(view, Z_TRANSLATION_PRESSED_DP * density);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        // CANCEL and OUTSIDE share the release path, so a view whose gesture is
                        // cancelled still animates back to its default scale and Z.
                        case MotionEvent.ACTION_UP:

                            view.clearAnimation();

                            ViewCompat.animate(view)
                                    .scaleX(SCALE_DEFAULT)
                                    .scaleY(SCALE_DEFAULT)
                                    .translationZ(Z_TRANSLATION_DEFAULT_DP * density)
                                    .setInterpolator(new FastOutSlowInInterpolator())
                                    .setDuration(ANIMATE_UP_DURATION)
                                    .setStartDelay(ANIMATE_UP_DELAY)
                                    .start();
                            break;
                        default:
                            break; // Do nothing
                    }

                    // Returning false leaves the event unconsumed, so the view's own click and
                    // press handling still runs.
                    return false;
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private static class DefaultViewStateImpl implements ViewStateAnimator {
        @Override
        public void applyViewStateAnimation(final View view) {
            view.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
                    view.getContext(), R.animator.tile_state_list_animator)
            );
        }
    }

    public static void reset(View view) {
        view.setAlpha(1);
        view.setScaleY(1);
        view.setScaleX(1);
        view.setTranslationY(0);
        view.setTranslationX(0);
        view.setRotation(0);
        view.setRotationY(0);
        view.setRotationX(0);
        view.animate().setInterpolator(null);
        view.animate().setListener(null);
    }

    /**
     * Shared base for the show and hide animations: it stores the view and the start and end
     * heights and fixes the duration at 350 ms and the interpolator.
     */
    private static abstract class ResizeAnimation extends Animation {
        private static final long DEFAULT_DURATION = 350;
        protected final View mView;
        protected final int mFromHeight;
        protected final int mTargetHeight;

        public ResizeAnimation(View view, int fromHeight, int targetHeight) {
            mView = view;
            mTargetHeight = targetHeight;
            mFromHeight = fromHeight;
            setDuration(DEFAULT_DURATION);
            setInterpolator(new FastOutSlowInInterpolator());
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        abstract protected void applyTransformation(float interpolatedTime, Transformation t);
    }

    public static Animation createHideAnimation(View view) {
        // Starts from the last measured height, so the view must already have been measured.
        final int initialHeight = view.getMeasuredHeight();

        return new ResizeAnimation(view, initialHeight, 0) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is set to GONE and no height is written.
                if (interpolatedTime == 1.0f) {
                    mView.setVisibility(View.GONE);
                } else {
                    final int newHeight = (int) lerp(mFromHeight, mTargetHeight, interpolatedTime);
                    // Scale falls linearly with time, so at interpolatedTime 0.5 the view is drawn
                    // at half size.
                    final float scaleX = 1.0f - interpolatedTime;
                    mView.setScaleX(scaleX);
                    mView.setScaleY(scaleX);
                    mView.getLayoutParams().height = newHeight;
                    mView.requestLayout();
                }
            }
        };
    }

    public static Animation createShowAnimation(View view) {
        // Measures the view at its parent's exact width with an unbounded height to find its
        // natural height, so the parent must already have a width.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(),
                                                               View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        final int targetHeight = view.getMeasuredHeight();

        // Shrinks the layout height to 1 pixel and makes the view visible before the animation
        // returns, so the view grows from almost nothing.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        return new ResizeAnimation(view, 0, targetHeight) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                final int newHeight = (int) lerp(mFromHeight, mTargetHeight, interpolatedTime);
                mView.setScaleX(interpolatedTime);
                mView.setScaleY(interpolatedTime);
                mView.getLayoutParams().height = newHeight;
                mView.requestLayout();
            }
        };
    }
}
