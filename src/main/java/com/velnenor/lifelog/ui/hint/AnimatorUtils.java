package com.velnenor.lifelog.ui.hint;

import android.animation.Animator;
import android.animation.AnimatorSet;

/**
 * Various utils for animators.
 */
public class AnimatorUtils {

    /**
     * Creates an {@link Animator} that runs the given animators at once.
     */
    public static Animator group(Animator... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    /**
     * Creates an {@link Animator} that runs the given animators at once, starting at the given
     * delay.
     */
    public static Animator group(long startDelay, Animator... animators) {
        // The delay is on the whole set, so every child starts after it, on top of any delay of
        // its own.
        Animator animator = group(animators);
        animator.setStartDelay(startDelay);
        return animator;
    }

    /**
     * Creates an {@link Animator} that runs the given animators in a sequence.
     */
    public static Animator sequence(Animator... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        return animatorSet;
    }

    /**
     * Creates an {@link Animator} that runs the given animators in a sequence, starting at the
     * given delay.
     */
    public static Animator sequence(long startDelay, Animator... animators) {
        // The delay postpones the start of the whole sequence. After that, each animator still
        // follows the one before it.
        Animator animator = sequence(animators);
        animator.setStartDelay(startDelay);
        return animator;
    }
}
