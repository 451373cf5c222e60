/*
 * An edit field that shrinks its text size so the current text, or the hint when the text is
 * empty, fits the view width minus horizontal padding. The size stays between the text size set at
 * construction and 12dp. The size is recalculated on every text change and whenever the width
 * changes. TextViewUtils does the fitting on a copy of the current paint, so the measurement does
 * not change the live paint.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.velnenor.lifelog.utils.TextViewUtils;

public class AutoScalingEditText extends AppCompatEditText {
    private static final float MIN_FONT_SIZE_DP = 12.0f;
    // Font size of the View's text
    private float mDefaultTextSizePx;
    private float mMinTextSizePx;
    private final Paint mPaint = new Paint();

    public AutoScalingEditText(final Context context) {
        super(context);
        init();
    }

    public AutoScalingEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScalingEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The text size from the style or XML at construction becomes the upper bound for scaling.
        mDefaultTextSizePx = getTextSize();
        mMinTextSizePx = TextViewUtils.dpToPx(getContext(), MIN_FONT_SIZE_DP);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        // Before layout getWidth() is 0, so no scaling happens until onSizeChanged supplies a
        // width.
        scaleFontSizeToFit(text, getWidth());

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Changes to height alone do not affect the fit, so they are skipped.
        if (w != oldw) {
            scaleFontSizeToFit(getText(), w);
        }
    }

    private void scaleFontSizeToFit(final CharSequence currentText, final int parentWidth) {
        // If no input uses hint text
        final String text;
        // The hint is measured only when the text is empty and a hint exists. Empty text with no
        // hint is skipped by the isEmpty check below.
        if (TextUtils.isEmpty(currentText) && !TextUtils.isEmpty(getHint())) {
            text = getHint().toString();
        } else {
            text = currentText.toString();
        }
        if (parentWidth > 0 && !text.isEmpty()) {
            // Copy current specs so TextViewUtils can get required parameters excluding text size
            mPaint.set(getPaint());
            // For example, a width of 300px with 16px padding on each side gives a target of
            // 268px.
            final int targetWidth = parentWidth - getPaddingStart() - getPaddingEnd();
            final float newTextSize = TextViewUtils.scaleFontSizeToFitWidth(text, targetWidth, mPaint, mDefaultTextSizePx, mMinTextSizePx);
            // Uses pixel units because both bounds and the result are already in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }
    }
}
