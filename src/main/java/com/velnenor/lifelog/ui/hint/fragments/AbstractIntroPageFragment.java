package com.velnenor.lifelog.ui.hint.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.utils.PowerUtils;

/**
 * Base class for all intro page fragments containing common helper methods.
 */
public abstract class AbstractIntroPageFragment extends Fragment {
    /**
     * The handler used to post animation callbacks onto UI thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards mAnimator between visibility changes and queueEndlessAnimation, which may arrive on
     * different callbacks.
     */
    private final Object mLock = new Object();
    /**
     * The current, endless, animation that should be run when the user is on
     * his fragment page and should be paused when user flips away from it.
     */
    private Animator mAnimator;

    /**
     * Resumes or starts the queued animation when the page becomes visible and pauses it when it
     * is hidden. With no animation queued yet, nothing happens; queueEndlessAnimation starts it
     * later if the page is still visible.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        synchronized (mLock) {
            if (mAnimator != null) {
                if (isVisibleToUser) {
                    // isStarted stays true while paused. Resuming instead of calling
                    // startEndlessAnimation again avoids attaching a second restart listener,
                    // which would make each end trigger two restarts.
                    if (mAnimator.isStarted()) {
                        resumeEndlessAnimation(mAnimator);
                    } else {
                        startEndlessAnimation(mAnimator);
                    }
                } else {
                    // Pausing keeps the current position, so a later resume continues
                    // mid-sequence.
                    mAnimator.pause();
                }
            }
        }
    }

    /**
     * Starts a non-terminating animation if the user has his fragment visible.
     * Animation will automatically be paused if user leaves fragment.
     *
     * @param sequence the sequence to run endlessly.
     */
    public final void queueEndlessAnimation(Animator sequence) {
        // Replaces any earlier animation reference. Passing null leaves nothing for later
        // visibility changes to drive.
        synchronized (mLock) {
            mAnimator = sequence;
            // Only starts while visible; otherwise the next setUserVisibleHint(true) starts it.
            // The isRunning check keeps a running sequence from getting a second restart listener.
            if (getUserVisibleHint() &&
                    mAnimator != null &&
                    !mAnimator.isRunning()) {
                startEndlessAnimation(sequence);
            }
        }
    }

    /**
     * Starts and restarts an endless animation every time it finishes. Does
     * not start the animation if in power save mode.
     *
     * @param sequence the sequence to run endlessly.
     */
    private void startEndlessAnimation(Animator sequence) {
        // The handler is static and shared by every intro page, so this drops pending restarts for
        // all pages, not just this one.
        if (PowerUtils.isInPowerSaveMode(getContext())) {
            sHandler.removeCallbacksAndMessages(null);
            sequence.removeAllListeners();
        } else {
            // Power save is checked again at the end of every pass, so enabling it stops the loop
            // after the current pass.
            sequence.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animator) {
                    if (PowerUtils.isInPowerSaveMode(getContext())) {
                        sHandler.removeCallbacksAndMessages(null);
                        animator.removeAllListeners();
                    } else {
                        // The restart is posted rather than started inside onAnimationEnd, so it
                        // runs after the end callbacks have finished.
                        sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                animator.start();
                            }
                        });
                    }
                }
            });
            sequence.start();
        }
    }

    /**
     * Resumes an endless animation that has been paused.
     * When in power save mode we will not resume but kill endless animation.
     *
     * @param sequence the sequence to resume if possible.
     */
    private void resumeEndlessAnimation(Animator sequence) {
        if (PowerUtils.isInPowerSaveMode(getContext())) {
            sHandler.removeCallbacksAndMessages(null);
            // cancel() still delivers onAnimationEnd to the restart listener, which sees power
            // save too and posts nothing. The listeners are then removed.
            sequence.cancel();
            sequence.removeAllListeners();
        } else {
            sequence.resume();
        }
    }

    @Override
    public void onDestroyView() {
        //Clean up all animations/removing all listeners and null ref so we
        //avoid any leaks we can.
        super.onDestroyView();
        // Listeners are removed before cancel(), so the end callback that cancel() fires cannot
        // post another restart for a destroyed view.
        sHandler.removeCallbacksAndMessages(null);
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
