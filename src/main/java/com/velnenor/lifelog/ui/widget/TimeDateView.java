/*
 * Inflates a layout holding three text views and shows a title, a time formatted with the device's
 * time format and an optional date. animation(true) grows the time text by 15% and shifts its
 * color toward the theme's primary dark color over 125 ms; animation(false) goes back to the size
 * and color captured at construction. Each call first cancels any running animation, whose cancel
 * listener snaps the text to that animation's end values, so a new animation never competes with
 * an old one.
 */
package com.velnenor.lifelog.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * Serves to display a title, a time and (optionally) a day month year.
 */
public class TimeDateView extends FrameLayout {

    /**
     * Example: a 40px time text grows to 46px while in the started state.
     */
    private static final float TEXT_SIZE_PRESSED_FACTOR = 1.15f;

    private static final long ANIMATION_DURATION = 125;

    private final TextView mTitleView;

    private final TextView mTimeView;

    private final TextView mDateView;

    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    /**
     * Captured right after inflation, before any animation changes it, as the rest size for
     * animation(false).
     */
    private final float mDefaultTimeTextSize;

    private final int mDefaultTimeTextColor;

    private final int mColorPrimaryDark;

    private Animator mRunningAnimator;

    public TimeDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.time_date_view, this);
        mTitleView = (TextView) findViewById(R.id.time_date_view_title_id);
        mTimeView = (TextView) findViewById(R.id.time_date_view_time_id);
        mDateView = (TextView) findViewById(R.id.time_date_view_date_id);
        mDefaultTimeTextSize = mTimeView.getTextSize();
        mDefaultTimeTextColor = mTimeView.getCurrentTextColor();

        mColorPrimaryDark = fetchPrimaryColor();
    }

    public TimeDateView(Context context) {
        this(context, null);
    }

    public TimeDateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTimeStamp(long timeStamp, boolean showDate) {
        mTimeView.setText(DateFormat.getTimeFormat(getContext()).format(timeStamp));
        if (showDate) {
            mDateView.setVisibility(VISIBLE);
            mDateView.setText(TimeUtils.getDetailsDisplayDate(timeStamp, getContext()));
        } else {
            // GONE rather than INVISIBLE, so the date takes no space when it is hidden.
            mDateView.setVisibility(GONE);
        }
    }

    public void animation(boolean start) {
        // Cancelling fires onAnimationCancel, which sets the previous end size and color before
        // the start values below are read.
        cancelRunningAnimation();

        final float startSize;
        final float endSize;
        final int startColor;
        final int endColor;

        if (start) {
            startSize = mDefaultTimeTextSize;
            endSize = mDefaultTimeTextSize * TEXT_SIZE_PRESSED_FACTOR;
            startColor = mTimeView.getCurrentTextColor();
            endColor = mColorPrimaryDark;
        } else {
            // The start size is the fixed enlarged size, not the current one; the start color is
            // the one the cancelled animation just snapped to.
            startSize = mDefaultTimeTextSize * TEXT_SIZE_PRESSED_FACTOR;
            endSize = mDefaultTimeTextSize;
            startColor = mTimeView.getCurrentTextColor();
            endColor = mDefaultTimeTextColor;
        }

        // Animates a 0..1 fraction and derives size and color from it on each frame. Example:
        // fraction 0.5 from 40px to 46px gives 43px.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(ANIMATION_DURATION);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float fraction = (float) animation.getAnimatedValue();
                mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        AnimUtils.lerp(startSize, endSize, (float) animation.getAnimatedValue()));
                mTimeView.setTextColor(
                        (Integer) mArgbEvaluator.evaluate(fraction, startColor, endColor));
            }
        });
        // Only cancellation is handled; on a normal finish the last update frame has already
        // applied the end values.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, endSize);
                mTimeView.setTextColor(endColor);
            }
        });

        valueAnimator.start();
        // Kept so the next call can cancel it.
        mRunningAnimator = valueAnimator;
    }

    /**
     * Resolves colorPrimaryDark through the context's theme; if it does not resolve, the color is
     * 0.
     */
    private int fetchPrimaryColor() {
        TypedValue tv = new TypedValue();
        TypedArray a = getContext().obtainStyledAttributes(tv.data, new int[] { R.attr.colorPrimaryDark });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    private void cancelRunningAnimation() {
        if (mRunningAnimator != null) {
            mRunningAnimator.cancel();
            // Cleared so a later call does not cancel an animation a second time.
            mRunningAnimator = null;
        }
    }
}
