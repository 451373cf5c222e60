package com.velnenor.lifelog.ui.component;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.velnenor.lifelog.utils.TextSizeUtils;

/**
 * This view is a EditText that scales the font
 * in order to fit the text within the view.
 */
public class AutoScalingEditText extends EditText {

    /**
     * Lower bound for scaling, in dp; converted to pixels once in init().
     */
    private static final float MIN_FONT_SIZE_DP = 12f;

    private final Paint mPaint = new Paint();
    private float mDefaultTextSizePx;
    private float mMinTextSizePx;

    public AutoScalingEditText(Context context) {
        super(context);
        init();
    }

    public AutoScalingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScalingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Captures the size from XML or style before any scaling. It is the upper bound for every
        // later fit, because setTextSize() changes what getTextSize() returns.
        mDefaultTextSizePx = getTextSize();
        mMinTextSizePx = TextSizeUtils.dpToPx(getContext(), MIN_FONT_SIZE_DP);
    }

    /**
     * Scale the font size of the text here
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // getWidth() is 0 before the first layout, so this returns early then and onSizeChanged()
        // does the first fit.
        scaleFontSizeToFit(text, getWidth());
    }

    /**
     * Scale the font size of the text here
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the width affects the fit, so changes to the height alone are skipped.
        if (w != oldw) {
            scaleFontSizeToFit(getText(), w);
        }
    }

    /**
     * Scale the font size to fit the parent width
     * @param parentWidth the width available for the text
     */
    private void scaleFontSizeToFit(CharSequence currentText, int parentWidth) {
        String text;

        // With no text, the hint is measured instead so that the hint also fits.
        if (TextUtils.isEmpty(currentText) && !TextUtils.isEmpty(getHint())) {
            text = getHint().toString();
        } else {
            text = currentText.toString();
        }
        if (parentWidth <= 0 || text.isEmpty()) {
            return;
        }

        // Measures with a copy so that trying sizes never alters the paint the view draws with.
        mPaint.set(getPaint());
        // Padding is excluded, e.g. width 300 with 16 px start and end padding leaves 268.
        int availableWidth = parentWidth - getPaddingStart() - getPaddingEnd();
        float textSize = TextSizeUtils.scaleFontSizeToFitWidth(text, availableWidth, mPaint,
                mDefaultTextSizePx, mMinTextSizePx);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
