/*
 * Shows a hand image that switches between a relaxed and a pressed picture, optionally
 * cross-fading between them. Two image views are stacked in one frame: the pressed one sits above
 * the default one and is faded or toggled in, and the default one is hidden once the pressed image
 * fully covers it. setPressed is the only entry point. It keeps at most one running animator in
 * mAnimator and records the state in mIsPressed, so a repeated call with the same state does
 * nothing.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnenor.lifelog.R;

/**
 * Display a hand, which can have two states, pressed down or relaxed, with an animation in between.
 */
public class IntroHandLayout extends FrameLayout {
    /**
     * The fade currently running, or null; it is cancelled before any new state change so two
     * fades never work on the same views at once.
     */
    private Animator mAnimator;
    private final ImageView mFingerDefault;
    private final ImageView mFingerPressed;
    private boolean mIsPressed = false;

    public IntroHandLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFingerDefault = createImageView(context, R.drawable.intro_hand);
        mFingerPressed = createImageView(context, R.drawable.intro_hand_pressed);
        // Starts relaxed, with only the default image shown; adding the pressed view second puts
        // it on top, which is what lets it fade in over the default.
        mFingerPressed.setVisibility(GONE);
        addView(mFingerDefault);
        addView(mFingerPressed);
    }

    public IntroHandLayout(final Context context) {
        this(context, null);
    }

    public IntroHandLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Change the visual state of this view.
     *
     * @param isPressed If the hand visual state is pressed or not
     * @param animate   If the pressed state change should be animated or not
     */
    public void setPressed(final boolean isPressed, final boolean animate) {
        if (isPressed != mIsPressed) {
            if (animate) {
                if (mAnimator != null) {
                    // Cancelling fires the old fade's end listener, so it has to happen before the
                    // new visibilities are set below, or that listener could hide a view that was
                    // just made visible.
                    mAnimator.cancel();
                    mAnimator = null;
                }
                if (isPressed) {
                    mFingerPressed.setVisibility(VISIBLE);
                    mFingerPressed.setAlpha(0.0f);
                    mAnimator = ObjectAnimator.ofFloat(mFingerPressed, ALPHA, 0.0f, 1.0f);
                    mAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animator) {
                            // The default image is hidden only after the pressed image is fully
                            // opaque, so no blank frame shows during the fade.
                            mFingerDefault.setVisibility(GONE);
                        }
                    });
                } else {
                    mFingerDefault.setVisibility(VISIBLE);
                    mAnimator = ObjectAnimator.ofFloat(mFingerPressed, ALPHA, 1.0f, 0.0f);
                    mAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animator) {
                            // Reset so the hidden view is opaque again the next time it is shown.
                            mFingerPressed.setAlpha(1.0f);
                            mFingerPressed.setVisibility(GONE);
                        }
                    });
                }
                mAnimator.setDuration(100);
                mAnimator.start();
            } else {
                if (mAnimator != null) {
                    mAnimator.cancel();
                    mAnimator = null;
                }
                // A cancelled fade-in can leave the pressed image partly transparent, since its
                // end listener only hides the default image, so full alpha is restored here.
                mFingerPressed.setAlpha(1.0f);
                mFingerDefault.setVisibility(isPressed
                        ? GONE
                        : VISIBLE);
                mFingerPressed.setVisibility(isPressed
                        ? VISIBLE
                        : GONE);
            }
            mIsPressed = isPressed;
        }
    }

    private ImageView createImageView(final Context context, final int imageRes) {
        final ImageView imageView = new ImageView(context);
        final FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(imageRes);
        return imageView;
    }
}
