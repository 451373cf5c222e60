/*
 * Builds animators that move, press, release, fade and scale an IntroHandLayout hand view. Each
 * builder takes its start values from the last recorded position, scale or alpha and records its
 * end values right away, while it is being built rather than when it runs. Animators must
 * therefore be played in the order they were built, or their start values will not match what the
 * view shows. The constructor seeds each history with the view's current values, reset puts those
 * seeds back, and click chains a press and a release.
 */
package com.velnenor.lifelog.ui.hint.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.hint.AnimatorUtils;
import com.velnenor.lifelog.ui.widget.IntroHandLayout;

import java.util.ArrayList;

public class IntroHandHelper {
    private static final float DEFAULT_ALPHA = 1f;
    private static final float DEFAULT_SCALE = 1f;

    /**
     * These are history lists: index 0 holds the state at construction, and the last entry is the
     * end state of the most recently built animator. Entries are only ever added, never removed.
     */
    private final ArrayList<Data> mPositions = new ArrayList<>();
    private final ArrayList<Data> mScales = new ArrayList<>();
    private final ArrayList<Float> mAlphas = new ArrayList<>();

    /**
     * The click scales are read as plain floats through TypedValue rather than as dimensions.
     */
    private final float mClickScaleX;
    private final float mClickScaleY;
    private final int mClickOffset;

    private final long mFadeDuration;

    protected final IntroHandLayout mView;

    public IntroHandHelper(IntroHandLayout view) {
        mView = view;

        // Seeding the histories here keeps the getLast methods from reading index -1 of an empty
        // list.
        updateLastPosition(view.getTranslationX(), view.getTranslationY());
        updateLastScale(view.getScaleX(), view.getScaleY());
        updateLastAlpha(view.getAlpha());

        Resources res = view.getResources();

        mClickOffset = res.getDimensionPixelOffset(R.dimen.intro_click_offset);
        mFadeDuration = res.getInteger(R.integer.intro_hand_fade_duration);

        TypedValue outValue = new TypedValue();
        res.getValue(R.dimen.intro_hand_click_scale_x, outValue, true);
        mClickScaleX = outValue.getFloat();
        res.getValue(R.dimen.intro_hand_click_scale_y, outValue, true);
        mClickScaleY = outValue.getFloat();
    }

    public Animator clickAndHold() {

        final Data origin = getLastPosition();
        final Data scale = getLastScale();

        final AnimatorSet fingerDown = new AnimatorSet();

        // The hand moves up and left by the offset. For example, origin (100, 200) with an offset
        // of 12 ends at (88, 188), and release then adds 12 back to return to (100, 200).
        float destX = origin.x - mClickOffset;
        float destY = origin.y - mClickOffset;
        float endScaleX = mClickScaleX;
        float endScaleY = mClickScaleY;
        int duration = getResources().getInteger(R.integer.intro_hand_click_down_duration);

        fingerDown.setDuration(duration);
        fingerDown.playTogether(
            ObjectAnimator.ofFloat(mView, View.SCALE_X, scale.x, endScaleX),
            ObjectAnimator.ofFloat(mView, View.SCALE_Y, scale.y, endScaleY),
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, origin.x, destX),
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y, origin.y, destY));
        // The view shows as pressed only once the downward move has finished; release clears it
        // again.
        fingerDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animator) {
                mView.setPressed(true, true);
            }
        });

        // The end pose is recorded now, so a release built next starts from the pressed pose.
        updateLastScale(endScaleX, endScaleY);
        updateLastPosition(destX, destY);

        return fingerDown;
    }

    public Animator release() {
        int holdDuration = getResources().getInteger(R.integer.intro_hand_click_hold_duration);

        // This animator drives no property; it exists so that its start callback can clear the
        // pressed state.
        ValueAnimator cl = ValueAnimator.ofFloat(0, 1);
        cl.setStartDelay(holdDuration);
        cl.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animator) {
                mView.setPressed(false, true);
            }
        });

        final Data origin = getLastPosition();
        final Data scale = getLastScale();

        float destX = origin.x + mClickOffset;
        float destY = origin.y + mClickOffset;
        int duration = getResources().getInteger(R.integer.intro_hand_click_up_duration);

        AnimatorSet anim = new AnimatorSet();
        anim.setDuration(duration);
        // The set's start delay holds the hand down for the hold duration before it lifts.
        anim.setStartDelay(holdDuration);
        anim.playTogether(
            ObjectAnimator.ofFloat(mView, View.SCALE_X, scale.x, DEFAULT_SCALE),
            ObjectAnimator.ofFloat(mView, View.SCALE_Y, scale.y, DEFAULT_SCALE),
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, origin.x, destX),
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y, origin.y, destY),
            cl);

        // Scale always returns to 1 here, whatever it was before the press.
        updateLastScale(DEFAULT_SCALE, DEFAULT_SCALE);
        updateLastPosition(destX, destY);
        return anim;
    }

    public Animator show() {
        // Alpha and scale animate from their last recorded values up to 1; after hide, that means
        // growing from 0 to 1.
        final float alpha = getLastAlpha();
        final Data scale = getLastScale();

        Animator anim = AnimatorUtils.group(
                ObjectAnimator.ofFloat(mView, View.ALPHA, alpha, DEFAULT_ALPHA),
                ObjectAnimator.ofFloat(mView, View.SCALE_X, scale.x, DEFAULT_SCALE),
                ObjectAnimator.ofFloat(mView, View.SCALE_Y, scale.y, DEFAULT_SCALE));

        anim.setDuration(mFadeDuration);

        updateLastScale(DEFAULT_SCALE, DEFAULT_SCALE);
        updateLastAlpha(DEFAULT_ALPHA);
        return anim;
    }

    /**
     * The view shrinks to scale 0 and fades to alpha 0, and these values are recorded so a later
     * show grows it back from nothing.
     */
    public Animator hide() {
        final float alpha = getLastAlpha();
        final Data scale = getLastScale();

        Animator anim =
                AnimatorUtils.group(
                    ObjectAnimator.ofFloat(mView, View.ALPHA, alpha, 0f),
                    ObjectAnimator.ofFloat(mView, View.SCALE_X, scale.x, 0),
                    ObjectAnimator.ofFloat(mView, View.SCALE_Y, scale.y, 0));
        anim.setDuration(mFadeDuration);

        updateLastScale(0f, 0f);
        updateLastAlpha(0f);
        return anim;
    }

    public Animator click() {
        final AnimatorSet clickAnimator = new AnimatorSet();
        // clickAndHold is built before release, so release reads the pressed position and scale
        // that clickAndHold recorded.
        clickAnimator.playSequentially(clickAndHold(), release());
        return clickAnimator;
    }

    /**
     * The first recorded values are applied directly, with no animation. The histories are not
     * cleared, so animators built later still start from the last recorded values rather than from
     * this pose.
     */
    public void reset() {
        mView.setAlpha(mAlphas.get(0));

        final Data defaultPosition = mPositions.get(0);
        mView.setTranslationX(defaultPosition.x);
        mView.setTranslationY(defaultPosition.y);

        final Data defaultScale = mScales.get(0);
        mView.setScaleX(defaultScale.x);
        mView.setScaleY(defaultScale.y);
    }

    public void translateXBy(float dx) {
        // The view is changed directly and nothing is recorded, so the next animator still starts
        // from the recorded position.
        mView.setTranslationX(mView.getTranslationX() + dx);
    }

    public Animator relativeMovementBy(int dx, int dy) {
        final Data origin = getLastPosition();

        AnimatorSet anim = new AnimatorSet();

        // Moves are relative to the last recorded position and run for a fixed 650 ms; for
        // example, (88, 188) moved by (40, 0) ends at (128, 188).
        final float destX = origin.x + dx;
        final float destY = origin.y + dy;

        anim.playTogether(
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_X, origin.x, destX),
            ObjectAnimator.ofFloat(mView, View.TRANSLATION_Y, origin.y, destY));
        anim.setDuration(650);

        updateLastPosition(destX, destY);
        return anim;
    }

    private Resources getResources() {
        return mView.getResources();
    }

    private void updateLastPosition(float x, float y) {
        mPositions.add(new Data(x, y));
    }

    private void updateLastScale(float scaleX, float scaleY) {
        mScales.add(new Data(scaleX, scaleY));
    }

    private void updateLastAlpha(float alpha) {
        mAlphas.add(alpha);
    }

    private Data getLastPosition() {
        return mPositions.get(mPositions.size() - 1);
    }

    private Data getLastScale() {
        return mScales.get(mScales.size() - 1);
    }

    private float getLastAlpha() {
        return mAlphas.get(mAlphas.size() - 1);
    }

    /**
     * Holds a pair of floats, used both for a translation and for a scale.
     */
    private static class Data {
        private final float x, y;

        public Data(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
