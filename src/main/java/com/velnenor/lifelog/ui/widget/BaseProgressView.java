/*
 * A base view that holds a progress value, a maximum and two paints derived from one main colour.
 * The foreground paint uses the colour as it is. The background paint uses the same RGB with its
 * alpha limited by a mask. The constructor reads the background alpha, colour, progress and
 * maximum from styled attributes. getProgress turns the values into a fraction between 0 and 1 for
 * drawing code in the same package. This class does not draw anything itself.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

public class BaseProgressView extends View {
    /**
     * ANDing a colour with 0x33FFFFFF keeps its RGB and caps its alpha at 0x33. An opaque colour
     * therefore becomes about 20% opaque.
     */
    private static final int DEFAULT_BACKGROUND_ALPHA_MASK = 0x33FFFFFF;
    private static final int DEFAULT_MAX_PROGRESS = 100;
    private int mBackgroundAlphaMask = DEFAULT_BACKGROUND_ALPHA_MASK;
    final Paint mForegroundPaint = new Paint();
    final Paint mBackgroundPaint = new Paint();

    int mProgress = 0;
    int mMaxProgress = DEFAULT_MAX_PROGRESS;

    public BaseProgressView(final Context context) {
        this(context, null);
    }

    public BaseProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mForegroundPaint.setAntiAlias(true);
        mBackgroundPaint.setAntiAlias(true);
        applyStyledAttributes(context, attrs, defStyleAttr);
    }

    private void applyStyledAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final Resources.Theme theme = context.getTheme();
        final TypedArray arr = theme.obtainStyledAttributes(attrs, R.styleable.BaseProgressView,
                defStyleAttr, 0);
        try {
            // The default -1 means the attribute is absent, and the default mask is kept.
            final float bgAlpha = arr.getFloat(1, -1);
            if (bgAlpha >= 0) {
                // Must run before setMainColor, because the mask is applied when the colour is
                // set.
                setBackgroundAlphaMask(bgAlpha);
            }
            final int color = arr.getColor(0, 0);
            // A value of 0 falls back to the accent colour. This includes a colour explicitly set
            // to fully transparent black.
            setMainColor(color == 0
                    ? ContextCompat.getColor(context, R.color.default_accent_color)
                    : color);
            setProgress(arr.getInteger(2, 0));
            setMaxProgress(arr.getInteger(3, DEFAULT_MAX_PROGRESS));
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            arr.recycle();
        }
    }

    public void setMainColor(final int color) {
        mForegroundPaint.setColor(color);
        // For example, 0xFF2196F3 & 0x33FFFFFF gives 0x332196F3. A main colour with lower alpha
        // than the mask keeps its lower alpha.
        mBackgroundPaint.setColor(mBackgroundAlphaMask & color);
        invalidate();
    }

    public void setMainColorResource(@ColorRes final int colorResId) {
        final int color = ContextCompat.getColor(getContext(), colorResId);
        mForegroundPaint.setColor(color);
        mBackgroundPaint.setColor(mBackgroundAlphaMask & color);
        invalidate();
    }

    public void setBackgroundAlphaMask(@FloatRange(from = 0, to = 1) float alpha) {
        alpha = Math.max(0, Math.min(1, alpha));
        // For example, alpha 0.5 gives (int) 127.5 = 127 = 0x7F, so the mask is 0x7FFFFFFF. Values
        // outside 0 to 1 are clamped first.
        final int alphaInt = (int) (0xFF * alpha);
        mBackgroundAlphaMask = (alphaInt << 24) | 0x00FFFFFF;

        // trigger repaint
        setMainColor(mForegroundPaint.getColor());
    }

    public void setMaxProgress(final int maxProgress) {
        // A negative maximum is stored as 0.
        mMaxProgress = Math.max(0, maxProgress);
        invalidate();
    }

    public void setProgress(final int progress) {
        // Stored unclamped. getProgress does the clamping.
        mProgress = progress;
        invalidate();
    }

    /**
     * For example, 30 of 100 gives 0.3, 150 of 100 gives 1, and -5 of 100 gives 0.
     */
    float getProgress() {
        //noinspection NumericCastThatLosesPrecision
        return Math.min(Math.max(0, (float) mProgress / (float) mMaxProgress), 1);
    }
}
