package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.Field;

/**
 * A text component. Text is defined via string or string resource. Can
 * also be rendered as vector graphics outline, or with a shadow, via calls to
 * the paint methods.
 */
public class Label extends Component implements Component.TextComponent {

    /** No text styling. See {@link #setTextTypeface(Typeface, int)}. */
    public static final int STYLE_NORMAL = Typeface.NORMAL;

    /** Bold text styling. See {@link #setTextTypeface(Typeface, int)}. */
    public static final int STYLE_BOLD = Typeface.BOLD;

    /** Italic text styling. See {@link Label#setTextTypeface(Typeface, int)}. */
    public static final int STYLE_ITALIC = Typeface.ITALIC;

    /** The maximum number lines can be set to, unlimited lines. See {@link #setTextMaxLines(int)}. */
    public static final int MAX_LINES_UNLIMITED = 0;

    /** Default the text size (in sp) if FLIX has been initialized with a context. */
    protected static final float DEFAULT_TEXT_SIZE_SP = 14;

    /** Default typeface. */
    protected static final Typeface DEFAULT_TEXT_TYPEFACE = TextAppearance.TYPEFACE_REGULAR;

    /** Default text color. */
    protected static final int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Sentinel meaning "not computed yet" for cached values such as mTopline.
     */
    protected static final float INVALID = Float.NEGATIVE_INFINITY;

    /**
     * Reflective handle to StaticLayout's line count, shared by all Labels once found.
     */
    private static Field sFieldLineCount;

    protected CharSequence mText;
    protected Layout mTextLayout;
    protected BoringLayout.Metrics mSavedLayoutMetrics;
    protected float mAscent;
    protected float mTopline;
    protected RectF mShadowPadding;
    protected LinearGradient mLinearGradient;
    protected int mNbrCharsToDraw;
    protected int mTextArgb;
    protected int mMaxWidth;
    protected int mMaxLines;
    protected Layout.Alignment mLayoutAlignment;
    protected float mLayoutLineSpacingMultiply;
    protected float mLayoutLineSpacingAdd;
    protected boolean mLayoutedTextEnabled;
    protected boolean mAutoRefreshLayout;
    protected boolean mEdgeFade;

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     */
    public Label(Scene scene) {
        this(scene, null, true);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param text the text to show.
     */
    public Label(Scene scene, CharSequence text) {
        this(scene, text, true);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param textId the text string reference to show.
     */
    public Label(Scene scene, int textId) {
        this(scene, textId, true);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, TextAppearance textAppearance) {
        this(scene, null, textAppearance);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param text the text to show.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, CharSequence text, TextAppearance textAppearance) {
        this(scene, text, true, textAppearance);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param textId the text string reference to show.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, int textId, TextAppearance textAppearance) {
        this(scene, textId, true, textAppearance);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     */
    public Label(Scene scene, boolean autoRefreshLayout) {
        this(scene, null, autoRefreshLayout);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param text the text to show.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     */
    public Label(Scene scene, CharSequence text, boolean autoRefreshLayout) {
        this(scene, text, autoRefreshLayout, null);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param textId the text string reference to show.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     */
    public Label(Scene scene, int textId, boolean autoRefreshLayout) {
        this(scene, textId, autoRefreshLayout, null);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, boolean autoRefreshLayout, TextAppearance textAppearance) {
        this(scene, null, autoRefreshLayout, textAppearance);
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param text the text to show.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, CharSequence text, boolean autoRefreshLayout,
            TextAppearance textAppearance) {
        super(scene);
        // The TextPaint must exist before setText and init touch mPaint. Auto refresh is still off
        // here, so the setters below do no layout work.
        prepareForDrawing();
        setText(text);
        init(textAppearance);
        // When false, no layout is computed until refreshLayout is called, and the size stays as
        // Component left it.
        if (autoRefreshLayout) {
            setAutoRefreshLayout(true);
        }
    }

    /**
     * Creates a Label.
     *
     * @param scene the Scene this Label should belong to.
     * @param textId the text string reference to show.
     * @param autoRefreshLayout if true, refresh text layout upon text update
     * and other updates that alters the text layout. If false, only alter the
     * layout when {@link Label#refreshLayout()} is called.
     * @param textAppearance the text appearance to use.
     * @see com.velnenor.flix.components.util.TextAppearance
     */
    public Label(Scene scene, int textId, boolean autoRefreshLayout, TextAppearance textAppearance) {
        super(scene);
        prepareForDrawing();
        setText(textId);
        init(textAppearance);
        if (autoRefreshLayout) {
            setAutoRefreshLayout(true);
        }
    }

    private void init(TextAppearance textAppearance) {
        if (textAppearance != null) {
            assertContext();
            setTextTypeface(textAppearance.getTypeface());
            setTextSizeSp(textAppearance.getSize());
            setTextColor(textAppearance.getColor());
        } else {
            setTextTypeface(DEFAULT_TEXT_TYPEFACE);
            if (hasContext()) {
                setTextSizeSp(DEFAULT_TEXT_SIZE_SP);
            } else {
                // Without a context the display metrics needed for sp are unavailable, so a fixed
                // 28 pixels is used.
                setTextSize(28);
            }
            setTextColor(DEFAULT_TEXT_COLOR);
        }
        // mMaxLines starts at 0, so this always changes it to 1, which leaves layouted text off.
        setTextMaxLines(1);
        setTextEdgeFade(true);
        setLayoutAlignment(Alignment.ALIGN_NORMAL);
        setLayoutLineSpacing(1, 0);
        mTopline = INVALID;
    }

    /**
     * Call this method with parameter turned off to stop auto refreshing text
     * layout upon text content updates. Then, manually call
     * {@link #refreshLayout()} after text alterations have been done. This can
     * be useful if the text is updated frequently in the same UI thread cycle,
     * but if text is only updated once in a frame, it's just as efficient (or
     * marginally more efficient) to let the Label auto refresh it's text
     * layout.
     *
     * @param enable whether or not that the layout should be auto refreshed.
     */
    public void setAutoRefreshLayout(boolean enable) {
        // Turning auto refresh on runs one refresh, so the layout catches up with changes made
        // while it was off.
        if (enable && !mAutoRefreshLayout) {
            refreshLayout();
        }
        mAutoRefreshLayout = enable;
    }

    /**
     * Sets the text to be drawn.
     *
     * @param text the text to show.
     */
    public void setText(CharSequence text) {
        // Null and empty text are both stored as "", so mText is never null and hasText,
        // getTextString and onDraw can rely on that. Clearing always triggers a refresh, even if
        // the text was already empty.
        if (text == null || text.length() == 0) {
            mText = "";
            mTextLayout = null;
            mSavedLayoutMetrics = null;
            autoRefreshLayout();
        } else if (!text.equals(mText)) {
            mText = text;
            // Spanned text switches layouted text on. It stays on after later plain text.
            if (text instanceof Spanned) {
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    /**
     * Sets the text to be drawn.
     *
     * @param text the text to show.
     */
    public void setText(Object text) {
        // Any object is shown through its toString(). Null clears the text.
        setText(text != null ? text.toString() : (CharSequence) null);
    }

    /**
     * Sets the text to be drawn, provided by a text string reference.
     *
     * @param textResourceId the text string reference to show.
     */
    public void setText(int textResourceId) {
        assertContext();
        try {
            setText(mScene.getContext().getResources().getString(textResourceId));
        } catch (NotFoundException e) {
            // The debug warning flags an int that may have been meant as text rather than a
            // resource id. The exception is still rethrown.
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.integerProvidedToResourceId(
                        this, textResourceId);
            }
            throw e;
        }
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    public boolean hasText() {
        return mText.length() != 0;
    }

    /**
     * Returns the text of the Label as a String. Avoids having to check the
     * text type before retrieving the String if methods that use String as
     * parameter is called, such as {@link Paint#measureText(String)}.
     *
     * If the text were StringBuilder, a new String instance is created for each
     * call.
     *
     * @return the text in String format.
     */
    public String getTextString() {
        return mText.toString();
    }

    /**
     * Sets absolute text size.
     *
     * @param text size in pixels.
     */
    public void setTextSize(float size) {
        // An unchanged size skips the relayout.
        if (size != mPaint.getTextSize()) {
            mPaint.setTextSize(size);
            autoRefreshLayout();
        }
    }

    /**
     * Sets text size in density-independent pixels, 1/160 of an inch.
     *
     * @param sizeDp in density-independent pixels.
     */
    public void setTextSizeDp(float sizeDp) {
        assertContext();
        DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
        setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeDp, metrics));
    }

    /**
     * Sets text size in scale-independent pixels, 1/160 of an inch.
     *
     * @param sizeSp in scale-independent pixels.
     */
    public void setTextSizeSp(float sizeSp) {
        assertContext();
        DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
        setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sizeSp, metrics));
    }

    /**
     * Sets the text size to the size specified by a dimension resource.
     *
     * @param dimensionResourceId resource to get text size from.
     */
    public void setTextSizeDimen(int dimensionResourceId) {
        assertContext();
        Resources resources = mScene.getContext().getResources();
        setTextSize(resources.getDimension(dimensionResourceId));
    }

    /**
     * Returns the font size.
     *
     * @return the text size.
     */
    public float getTextSize() {
        return mPaint.getTextSize();
    }

    /**
     * Sets the text color, with alpha in the most significant byte.
     *
     * @param argb the text color
     */
    public void setTextColor(int argb) {
        mTextArgb = argb;
        // The paint colour is set inside updateAlpha, which combines this alpha with the component
        // alpha.
        updateAlpha(mAlpha); // Updates the mPaint alpha/color.
    }

    /**
     * Sets the text color as RGB, the alpha will be set to 100%.
     *
     * @param rgb the text color.
     */
    public void setTextColorRgb(int rgb) {
        // For example, 0x336699 becomes 0xFF336699.
        setTextColor(0xFF000000 | rgb);
    }

    /**
     * Returns the text color, with alpha in the most significant byte.
     *
     * @return the text color.
     */
    public int getTextColor() {
        return mTextArgb;
    }

    /**
     * If text is wider than a given maximum, the text is cut off at that
     * width.
     *
     * @param maxWidth the number of pixels wide the text can be.
     */
    public void setTextMaxWidth(float maxWidth) {
        // Rounded up, so 100.2 becomes 101. A value of 0 or less means no limit.
        int maxWidthI = (int) Math.ceil(maxWidth);
        if (maxWidthI != mMaxWidth) {
            mMaxWidth = maxWidthI;
            autoRefreshLayout();
        }
    }

    /**
     * Returns the value for the maximum width, in pixels. A value of 0 (or
     * less) indicates it is not used.
     *
     * @return the maximum width.
     * @see #setTextMaxWidth(float).
     */
    public int getTextMaxWidth() {
        return mMaxWidth;
    }

    /**
     * Sets the maximum number of lines. If set to 0, line breaks are allowed,
     * but unlimited amount of lines.
     *
     * @param maxLines maximum number of lines, or 0 for unlimited.
     */
    public void setTextMaxLines(int maxLines) {
        // Negative values are treated as 0, which means unlimited.
        if (maxLines < 0) maxLines = 0;
        if (maxLines != mMaxLines) {
            mMaxLines = maxLines;
            // Layouted text is only switched on here. Setting the limit back to 1 does not switch
            // it off.
            if (maxLines != 1) {
                // Multiple lines requires layouted text.
                setLayoutedTextEnabled(true);
            }
            autoRefreshLayout();
        }
    }

    /**
     * Removes any maximum on the number of lines.
     */
    public void setTextMaxLinesUnlimited() {
        setTextMaxLines(MAX_LINES_UNLIMITED);
    }

    /**
     * Returns the maximum number of lines shown.
     *
     * @return the maximum number of lines shown.
     */
    public int getTextMaxLines() {
        return mMaxLines;
    }

    /**
     * Sets text typeface with a bitwise-OR'd style to apply to it.
     *
     * @param typeface the typeface to be used.
     * @param style some combination of {@link #STYLE_BOLD} and
     * {@link #STYLE_ITALIC}. Using STYLE_NORMAL will have normal font style.
     */
    public void setTextTypeface(Typeface typeface, int style) {
        // Fake bold and skew are used only for style bits the typeface cannot supply itself. For
        // example, a family without an italic face is slanted with a -0.25 skew. With a null
        // typeface the requested bits apply as given.
        boolean applyBold = (style & STYLE_BOLD) != 0;
        boolean applyItalic = (style & STYLE_ITALIC) != 0;
        Typeface newTypeface;

        if (typeface != null) {
            newTypeface = Typeface.create(typeface, style);
            int newStyle = newTypeface != null ? newTypeface.getStyle() : 0;
            applyBold = applyBold && ((newStyle & STYLE_BOLD) == 0);
            applyItalic = applyItalic && ((newStyle & STYLE_ITALIC) == 0);
        } else {
            newTypeface = Typeface.defaultFromStyle(style);
        }

        mPaint.setFakeBoldText(applyBold);
        // A non-italic result resets the skew to 0, so an earlier italic does not linger.
        mPaint.setTextSkewX(applyItalic ? -0.25f : 0.0f);
        setTextTypeface(newTypeface);
    }

    /**
     * Sets text typeface.
     *
     * @param typeface the typeface to be used.
     */
    public void setTextTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        autoRefreshLayout();
    }

    /**
     * Gets the text typeface of this Label.
     *
     * @return the text typeface.
     */
    public Typeface getTextTypeface() {
        return mPaint.getTypeface();
    }

    /**
     * See also {@link Typeface#getStyle()}, {@link #setTextTypeface(Typeface, int)}.
     *
     * @param style A bit-wise-OR of {@link #STYLE_NORMAL}, {@link #STYLE_BOLD} and/or
     *            {@link #STYLE_ITALIC}.
     */
    public void setTextTypefaceStyle(int style) {
        // A null current typeface goes through Typeface.defaultFromStyle.
        setTextTypeface(getTextTypeface(), style);
    }

    /**
     * See also: {@link Typeface#getStyle()}, {@link #setTextTypefaceStyle(int)},
     * {@link #setTextTypeface(Typeface, int)}, {@link Typeface#BOLD},
     * {@link Typeface#ITALIC}.
     *
     * @return current text style.
     */
    public int getTextTypefaceStyle() {
        return getTextTypeface().getStyle();
    }

    /**
     * Sub pixel rendering toggle. Default for new instances is false.
     *
     * @param useSubpixel flag to turn on or off subpixel rendering.
     */
    public void setTextSubpixelRendering(boolean useSubpixel) {
        mPaint.setSubpixelText(useSubpixel);
    }

    /**
     * Check whether subpixel text is enabled or not.
     *
     * @return flag indicating subpixel text rendering (true) or absence of.
     */
    public boolean isTextSubpixelRendering() {
        return mPaint.isSubpixelText();
    }

    /**
     * Change text width scaling, 1 = normal, below 1 gives narrow text, and
     * above 1 gives wide text.
     *
     * @param scaling the width scaling to apply to the text.
     */
    public void setTextWidthScaling(float scaling) {
        mPaint.setTextScaleX(scaling);
        autoRefreshLayout();
    }

    /**
     * Returns the size in pixels of this label's main text.
     *
     * @param o a Rect.
     * @return the Rect passed as o, or a new Rect if o is null.
     */
    public Rect getTextBounds(Rect o) {
        if (o == null) {
            // Passing a Rect in avoids allocating one on each call.
            o = new Rect();
        }
        // Measured as a plain String, so spans do not affect the bounds.
        mPaint.getTextBounds(mText.toString(), 0, mText.length(), o);
        return o;
    }

    /**
     * Enables layout of text, unlocking text effects that require
     * layout.
     * @param enable whether or not to enable layout of text
     * @see #setLayoutAlignment(Alignment)
     */
    public void setLayoutedTextEnabled(boolean enable) {
        // Only the flag and cached layouts change here. The new mode takes effect on the next
        // refresh.
        mLayoutedTextEnabled = enable;
        if (enable) {
            mPaint.setColor(mTextArgb);
        } else {
            mTextLayout = null;
            mSavedLayoutMetrics = null;
        }
    }

    /**
     * Sets the alignment to be used with layout of text.
     * @param alignment Either {@link Alignment#ALIGN_NORMAL ALIGN_NORMAL}(left),
     * {@link Alignment#ALIGN_OPPOSITE ALIGN_OPPOSITE} (right) or
     * {@link Alignment#ALIGN_CENTER ALIGN_CENTER} (middle).
     * @see Alignment
     */
    public void setLayoutAlignment(Alignment alignment) {
        mLayoutAlignment = alignment;
        autoRefreshLayout();
    }

    /**
     * Sets line spacing for the layout of text. Only used if layouted text is
     * enabled, see {@link #setLayoutedTextEnabled(boolean)}.
     * Notice that the line spacing is calculated as "line height" * mult + add.
     *
     * @param multiply
     *            value by which each line's height is multiplied to get its
     *            actual height.
     * @param add
     *            amount to be added to each line's height to get its actual
     *            height.
     */
    public void setLayoutLineSpacing(float multiply, float add) {
        mLayoutLineSpacingMultiply = multiply;
        mLayoutLineSpacingAdd = add;
        autoRefreshLayout();
    }

    /**
     * Renders the text as an outline, using a thickness and color rather than
     * the normal fill.
     *
     * @param thickness the stroke thickness in pixels.
     * @param colorArgb the stroke color with alpha in the most significant byte.
     */
    public void setTextToOutline(float thickness, int colorArgb) {
        mPaint.setStyle(Style.STROKE);
        // A stroke is centred on the glyph outline, so doubling the width puts the requested
        // thickness outside it. This colour also replaces the text colour, and the style stays
        // STROKE.
        mPaint.setStrokeWidth(thickness * 2);
        setTextColor(colorArgb);
    }

    /**
     * Defines a shadow to be drawn around the text. The color of the shadow
     * then specifies the color that will be drawn, otherwise the text itself
     * will not be drawn at all.
     *
     * @param blurRadius the radius of the shadow as blur size in pixels.
     * @param dx the spread offset of the shadow to the right in pixels.
     * @param dy the spread offset of the shadow downwards in pixels.
     */
    public void setTextShadow(float blurRadius, float dx, float dy) {
        setTextShadow(blurRadius, dx, dy, 0xFF000000);
    }

    /**
     * Defines a shadow to be drawn around the text. The color of the shadow
     * then specifies the color that will be drawn, otherwise the text itself
     * will not be drawn at all.
     *
     * @param blurRadius the radius of the shadow as blur size in pixels.
     * @param dx the spread offset of the shadow to the right in pixels.
     * @param dy the spread offset of the shadow downwards in pixels.
     * @param colorArgb the shadow color with alpha in the most significant
     * byte.
     */
    public void setTextShadow(float blurRadius, float dx, float dy, int colorArgb) {
        // Android removes the shadow layer when the radius is 0, so a zero radius is raised to a
        // tiny positive value to keep the shadow.
        if (blurRadius < 0.00001f) {
            blurRadius = 0.00001f;
        }
        mPaint.setShadowLayer(blurRadius, dx, dy, colorArgb);
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Padding is half the blur on each side, shifted by the offset and never negative. For
        // example, blur 4, dx 3 and dy -1 give left 0, top 3, right 5 and bottom 1.
        float sw = blurRadius * 0.5f;
        float nx = sw - dx > 0 ? sw - dx : 0;
        float ny = sw - dy > 0 ? sw - dy : 0;
        float px = sw + dx > 0 ? sw + dx : 0;
        float py = sw + dy > 0 ? sw + dy : 0;
        mShadowPadding.set(nx, ny, px, py);
        autoRefreshLayout();
    }

    /**
     * Enable or disable text fade out at right edge of {@link #setTextMaxWidth(float) max width}.
     * Default state is enabled.
     *
     * @param enable switch whether to enable or not.
     */
    public void setTextEdgeFade(boolean enable) {
        mEdgeFade = enable;
        autoRefreshLayout();
    }

    /**
     * Text width scaling, 1 = normal, below 1 gives narrow text, and above 1
     * gives wide text.
     *
     * @return the width scaling.
     */
    public float getTextWidthScaling() {
        return mPaint.getTextScaleX();
    }

    /**
     * Returns the baseline, y position in pixels for the text drawing in its
     * current state. This is calculated by calling
     * <code>mPaint.{@link android.graphics.Paint#ascent ascent()}</code>.
     *
     * @return Position in pixels for the text baseline.
     */
    public float getBaselinePixels() {
        // Ascent is negative, so negating it gives the baseline's distance from the top.
        return -mPaint.ascent();
    }

    /**
     * Returns the baseline pivot, the vertical baseline position as pivot, in
     * the 0-1 range, reflecting the {@link #getBaselinePixels() baseline
     * position}. This is calculated by dividing the baseline position with the
     * {@link #getHeight() height} value of the component.
     * <p>
     * If the height of the component changes, the baseline pivot changes too. There is a risk for
     * the text position to become unstable, so this method must be used with care.
     *
     * @return Pivot pixel position for the baseline.
     * @see #getBaselinePixels()
     */
    public float getBaselinePivot() {
        // The component height is never 0 after a refresh, because empty text keeps one line of
        // height.
        return getBaselinePixels() / getHeight();
    }

    /**
     * Returns the descent, the position of the lowest point of the character 'g'.
     *
     * @return the descent.
     */
    public float getDescentPixels() {
        return mPaint.descent();
    }

    /**
     * Returns the y position of the line at the vertical center.
     *
     * @return the y position of the line at the vertical center.
     */
    public float getCenterlinePixels() {
        return (getToplinePixels() + getBaselinePixels()) * 0.5f;
    }

    /**
     * Returns the vertical center line pivot, the vertical center line position as pivot, in the 0-1
     * range, reflecting the {@link #getCenterlinePixels() center line position}. This is calculated
     * by dividing the center line position with the {@link #getHeight() height} value of the
     * component.
     * <p>
     * If the height of the component changes, the center line pivot changes too. There is a risk
     * for the text position to become unstable. This method must be used with care.
     *
     * @return a float, the vertical center line pivot.
     * @see #getCenterlinePixels()
     */
    public float getCenterlinePivot() {
        return getCenterlinePixels() / getHeight();
    }

    /**
     * Returns the y position of the top of the line, defined as the position of the top of
     * the character 'Ä'.
     *
     * @return the y position of the top of the line.
     */
    public float getToplinePixels() {
        if (mTopline == INVALID) {
            // ascender
            Rect text = new Rect();
            // The result is the gap between the top of this sample's bounds and the top of the
            // "AYJ" bounds. It is computed lazily and kept until mTopline is reset to INVALID.
            mPaint.getTextBounds("\u00c5\u00c4\u1ef2\u00dd\u1ef8\u0134", 0, 6, text);
            Rect cap = new Rect();
            mPaint.getTextBounds("AYJ", 0, 3, cap);
            mTopline = cap.top - text.top;
        }
        return mTopline;
    }

    /**
     * Returns the top line pivot, the top line position as pivot, in the 0-1 range, reflecting the
     * {@link #getToplinePixels() top line position}. This is calculated by dividing the top line
     * position with the {@link #getHeight() height} value of the component.
     * <p>
     * If the height of the component changes, the top line pivot changes too. There is a risk
     * for the text position to become unstable. This method must be used with care.
     *
     * @return a float, the top line pivot.
     * @see #getToplinePixels()
     */
    public float getToplinePivot() {
        return getToplinePixels() / getHeight();
    }

    protected void autoRefreshLayout() {
        if (mAutoRefreshLayout) {
            refreshLayout();
        } else if (mNbrCharsToDraw >= mText.length()) {
            mNbrCharsToDraw = -1;
        }
    }

    /**
     * Refreshes the Label's text layout. Should be called after one or more
     * text content alterations to re-calculate the layout.
     */
    public void refreshLayout() {
        // Size, typeface or scaling may have changed, so the cached topline is discarded.
        mTopline = INVALID;
        if (mText.length() == 0) {
            // Empty text has zero width but keeps one line of height, so vertical placement stays
            // stable.
            setSize(0, calculateHeight());
        } else if (mLayoutedTextEnabled) {
            refreshLayoutedText();
        } else {
            refreshSimpleText();
        }
    }

    protected void refreshSimpleText() {
        // -1 means draw the whole text. 0 or more is the number of characters that fit within
        // mMaxWidth.
        mNbrCharsToDraw = -1; // -1 if no need for special drawing command
        float imageWidth = mMaxWidth;

        if (mMaxWidth > 0) {
            int lengthToDraw;
            if (mText instanceof String) {
                lengthToDraw = mPaint.breakText((String) mText, true, mMaxWidth, null);
            } else {
                lengthToDraw = mPaint
                        .breakText(mText, 0, mText.length(), true, mMaxWidth, null);
            }

            if (lengthToDraw < mText.length()) {
                mNbrCharsToDraw = lengthToDraw;

                if (mEdgeFade) {
                    // With a shader set, the gradient supplies the colour. An opaque paint colour
                    // keeps the paint alpha from dimming the gradient further.
                    mPaint.setColor(0xFFFFFFFF);
                    if (isRtl(mText)) {
                        // RTL text keeps its start on the right, so the left edge fades over one
                        // text size of width. LTR fades the last text size of width before
                        // mMaxWidth. For example, size 28 and max width 200 fade from x=172 to
                        // x=200. Masking with 0x00FFFFFF takes the alpha to zero at the faded end.
                        mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0,
                                mTextArgb & 0x00FFFFFF, mTextArgb, TileMode.CLAMP);
                    } else {
                        mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(), 0, mMaxWidth, 0,
                                mTextArgb, mTextArgb & 0x00FFFFFF, TileMode.CLAMP);
                    }
                } else if (mLinearGradient != null) {
                    mLinearGradient = null;
                    mPaint.setColor(mTextArgb);
                }
            }
        }

        // The text fits in full. Measure its real width, and drop any gradient and colour left
        // over from an earlier cut.
        if (mNbrCharsToDraw == -1) {
            if (mText instanceof String) {
                imageWidth = mPaint.measureText((String) mText); // optimized
            } else {
                imageWidth = mPaint.measureText(mText, 0, mText.length());
            }

            if (mLinearGradient != null) {
                mLinearGradient = null;
                mPaint.setColor(mTextArgb);
            }
        }

        mAscent = mPaint.ascent();
        // For example, ascent -26.2 and descent 6.9 round to 33. With multiply 1.2 and add 2, that
        // becomes (int)(33*1.2+2+.5) = 42.
        int imageHeight = Math.round(mPaint.descent() - mAscent); // Impacted by linespacing

        if (mLayoutLineSpacingMultiply != 1 || mLayoutLineSpacingAdd != 0) {
            imageHeight = (int) (imageHeight * mLayoutLineSpacingMultiply
                    + mLayoutLineSpacingAdd + .5f);
        }
        setSize(imageWidth, imageHeight);
    }

    @SuppressLint("NewApi")
    protected void refreshLayoutedText() {
        boolean fadeText = false;
        int width = (int) Math.ceil(Layout.getDesiredWidth(mText, (TextPaint) mPaint));
        // A single line breaks at its own full width, so it never wraps. Otherwise text wraps at
        // mMaxWidth when one is set, or else at its natural width.
        int breakWidth = mMaxLines == 1 ? width : (mMaxWidth > 0 ? mMaxWidth : width);

        if (mText instanceof Spanned) {
            // Spanned text gets a DynamicLayout whose reported line count is capped at mMaxLines
            // when a limit is set.
            mTextLayout = new DynamicLayout(
                    mText, (TextPaint) mPaint, breakWidth, mLayoutAlignment,
                    mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false) {
                @Override
                public int getLineCount() {
                    return mMaxLines > 0 ? Math.min(mMaxLines, super.getLineCount())
                            : super.getLineCount();
                }
            };

            // Width is capped at mMaxWidth, and the overflow is marked for the edge fade.
            if (mMaxWidth > 0) {
                if (width > mMaxWidth) {
                    fadeText = true;
                    width = mMaxWidth;
                }
            }
            setSize(width, mTextLayout.getHeight());
        } else {
            // isBoring returns null when the text cannot be laid out as one simple line.
            BoringLayout.Metrics metrics = getLayoutMetrics();

            // The wrapping path is taken when more than one line is allowed and the text is either
            // not boring or wider than mMaxWidth. With mMaxWidth at 0, any non-empty boring text
            // is wider, so this path is always used.
            if (mMaxLines != 1 && (metrics == null || metrics.width > mMaxWidth)) {
                Alignment alignment = mLayoutAlignment;
                // Alignment is only adjusted for text direction when a context is available.
                if (mScene != null && mScene.getContext() != null) {
                    alignment = getBiDiAlignment(mScene.getContext(), mLayoutAlignment, mText);
                }
                // Two-pass layout. The first pass wraps at breakWidth only to find the widest
                // visible line. The second pass lays out again at that width, so the component
                // hugs the text and the alignment applies within it. For example, with breakWidth
                // 300 and lines of 250 and 180 px, the final width is 250.
                mTextLayout = new StaticLayout(
                        mText, (TextPaint) mPaint, breakWidth, alignment,
                        mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false);

                float textWidth = 0;
                int nbrLines = mTextLayout.getLineCount();
                // Only the lines that will be shown count towards the width.
                if (mMaxLines > 0 && nbrLines > mMaxLines) {
                    nbrLines = mMaxLines;
                }
                for (int i = 0; i < nbrLines; i++) {
                    float lineWidth = mTextLayout.getLineMax(i);
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                }

                textWidth = (float) Math.ceil(textWidth);

                mTextLayout = new StaticLayout(
                        mText, (TextPaint) mPaint, (int) textWidth, alignment,
                        mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false);

                if (mMaxLines > 0) {
                     // The StaticLayout constructor used here takes no line limit, so the line
                     // count is lowered afterwards by reflection. If that fails, all lines stay.
                     setStaticLayoutMaxLines((StaticLayout) mTextLayout, mMaxLines);
                }

                setSize(textWidth, mTextLayout.getHeight());
            } else {
                // Reached with a single line and non-boring text. Metrics are built from the paint
                // at the full unbroken width.
                if (metrics == null) {
                    // If null, then the text doesn't fit.
                    metrics = new BoringLayout.Metrics();
                    metrics.width = width;
                    metrics.ascent = (int) Math.ceil(mPaint.ascent());
                    metrics.descent = (int) Math.ceil(mPaint.descent());
                }

                // Re-make layout object if not same class as new layout alignment would need.
                if (mTextLayout instanceof BoringLayout) {
                    mTextLayout = ((BoringLayout) mTextLayout).replaceOrMake(
                            mText, (TextPaint) mPaint, breakWidth, Alignment.ALIGN_NORMAL,
                            mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, metrics, false);
                } else {
                    mTextLayout = BoringLayout.make(
                            mText, (TextPaint) mPaint, breakWidth, Alignment.ALIGN_NORMAL,
                            mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, metrics, false);
                }

                if (mMaxWidth > 0 && metrics.width > mMaxWidth) {
                    fadeText = true;
                }
                setSize(metrics.width, mTextLayout.getHeight());
            }
        }
        // The gradient is built from getTextColor(), which is the raw colour without component
        // alpha.
        if (mEdgeFade && fadeText) {
            int argb = getTextColor();
            if (isRtl(mText)) {
                mLinearGradient = new LinearGradient(0, 0, getTextSize(), 0,
                        argb & 0x00FFFFFF, argb, TileMode.CLAMP);
            } else {
                mLinearGradient = new LinearGradient(mMaxWidth - getTextSize(), 0, mMaxWidth, 0,
                        argb, argb & 0x00FFFFFF, TileMode.CLAMP);
            }

            // Should never draw empty string.
            if (mText.length() == 0) {
                mTextLayout = null;
            }
        } else {
            mLinearGradient = null;
        }
    }

    /**
     * Calculates the height of the Label based on font font metrics and line
     * spacing settings.
     *
     * @return the height.
     */
    public int calculateHeight() {
        // Unlike the rounding in refreshSimpleText, this rounds up. A span of 32.3 gives 33 here
        // but 32 there.
        int newHeight = (int) Math.ceil(mPaint.descent() - mPaint.ascent());
        if (mLayoutLineSpacingMultiply != 1 || mLayoutLineSpacingAdd != 0) {
            newHeight = (int) (newHeight * mLayoutLineSpacingMultiply + mLayoutLineSpacingAdd
                    + .5f);
        }
        return newHeight;
    }

    /**
     * Utility method to calculate boring layout metrics. Stores the metrics and
     * returns null if text does not fit one line in the current layout specification.
     *
     * @return the Metrics, or null if text does not "fit".
     */
    private BoringLayout.Metrics getLayoutMetrics() {
        // The saved metrics are cleared before being handed back to isBoring for reuse, so values
        // from the previous text do not remain.
        if (mSavedLayoutMetrics != null) {
            mSavedLayoutMetrics.top = 0;
            mSavedLayoutMetrics.ascent = 0;
            mSavedLayoutMetrics.descent = 0;
            mSavedLayoutMetrics.bottom = 0;
        }
        BoringLayout.Metrics metrics = BoringLayout.isBoring(mText, (TextPaint) mPaint,
                mSavedLayoutMetrics);
        // A null result is also stored, so the next call gets fresh metrics.
        mSavedLayoutMetrics = metrics;
        return metrics;
    }

    // Limits the line count of a StaticLayout via reflection, since StaticLayout only
    // supports max lines set via constructor.
    private static void setStaticLayoutMaxLines(StaticLayout text, final int maxLines) {
        // The field lookup is cached for all instances. If the lookup fails, the field stays null,
        // so the lookup runs again on the next call and lines are not limited.
        if (null == sFieldLineCount) {
            try {
                sFieldLineCount = StaticLayout.class.getDeclaredField("mLineCount");
                sFieldLineCount.setAccessible(true);
            } catch (NoSuchFieldException e) {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            }
        }
        if (null != sFieldLineCount) {
            try {
                // Only ever lowers the count. A layout with fewer lines than maxLines keeps its
                // own count.
                sFieldLineCount.setInt(text, Math.min(text.getLineCount(), maxLines));
            } catch (IllegalArgumentException e) {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            } catch (IllegalAccessException e) {
                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            }
        }
    }

    private static Alignment getBiDiAlignment(Context context,
            Alignment alignment, CharSequence text) {
        Alignment finalAlignment = alignment;
        // Layout direction is read only on API 17 and above. Older versions keep the given
        // alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            boolean layoutRtl = context.getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            boolean textRtl = isRtl(text);

            // When text direction and layout direction differ, NORMAL and OPPOSITE swap. CENTER is
            // left unchanged.
            if (layoutRtl != textRtl) {
                if (finalAlignment == Alignment.ALIGN_NORMAL) {
                    finalAlignment = Alignment.ALIGN_OPPOSITE;
                } else if (finalAlignment == Alignment.ALIGN_OPPOSITE) {
                    finalAlignment = Alignment.ALIGN_NORMAL;
                }
            }

        }

        return finalAlignment;
    }

    @Override
    public void prepareForDrawing() {
        if (mPaint == null) {
            // On API 11 and above, the paint is created with anti-aliasing and bitmap filtering.
            if (Build.VERSION.SDK_INT >= 11) {
                setPaint(new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                setPaint(new TextPaint());
            }
        }
    }

    /**
     * Updates the Paint with opacity also for text (overrides the component
     * class which can not know of the Paint color).
     */
    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // For example, a text alpha of 0x80 (128) with component alpha 0.5 gives 64.
        int newAlpha = Math.round((mTextArgb >>> 24) * alpha);
        mPaint.setColor((newAlpha << 24) | (mTextArgb & 0x00FFFFFF));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mText.length() != 0) {
            if (mTextLayout != null) {
                // The fade shader is applied only to a BoringLayout. Static and dynamic layouts
                // draw without it, even if a gradient was built.
                if (mEdgeFade && mTextLayout instanceof BoringLayout) {
                    Shader originalShader = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    mTextLayout.draw(canvas);
                    mPaint.setShader(originalShader);
                } else {
                    mTextLayout.draw(canvas);
                }
            } else if (mNbrCharsToDraw < 0) {
                if (mText instanceof String) {
                    // The baseline is placed at -ascent, so the top of the ascent lands at y=0.
                    canvas.drawText((String) mText, 0, -mAscent, mPaint); // optimized
                } else {
                    canvas.drawText(mText, 0, mText.length(), 0, -mAscent, mPaint);
                }
            } else if (mNbrCharsToDraw > 0) {
                if (mEdgeFade) {
                    // Fade effect
                    Shader originalShader = mPaint.getShader();
                    mPaint.setShader(mLinearGradient);
                    // Draws one character past the count from breakText, so the partly visible
                    // next character sits under the fading edge rather than being cut off hard.
                    canvas.drawText(mText, 0, mNbrCharsToDraw + 1, 0, -mAscent, mPaint);
                    mPaint.setShader(originalShader);
                } else {
                    canvas.drawText(mText, 0, mNbrCharsToDraw, 0, -mAscent, mPaint);
                }
            }
        } else {
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.drawNull(this);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mText;
    }

    /**
     * Checks the characters to determine the direction of the text.
     * The logic is based on codes for directionality defined by the bidirectional algorithm.
     *
     * @param text the text to be checked.
     * @return true if rtl (right to left, as in Arabic) characters are found before ltr
     * (left to right) characters.
     */
    protected static boolean isRtl(CharSequence text) {
        // The first strongly directional character decides the direction. Empty or fully neutral
        // text counts as LTR.
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char character = text.charAt(i);
            switch (Character.getDirectionality(character)) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return true;
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return false;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Utility method to align consecutive lines when the first line of text uses a larger
     * font than the following ones. This method is best used with the vertical centre line
     * as anchor, see {@link #getCenterlinePivot()}.
     * @param myLabel the label to be aligned.
     * @param against the label to be aligned against.
     */
    public static void alignText(Label myLabel, Label against) {
        myLabel.moveX(alignOffset(myLabel, against));
    }

    /**
     * Utility method to get the suggested horizontal offset needed to align consecutive lines
     * when the first line of text uses a larger font than the following ones. Returns the offset
     * without applying it to a label to allow several possible offsets to be combined.
     * This method is best used with the vertical centre line as anchor, see
     * {@link #getCenterlinePivot()}.
     * @param myLabel the label to be aligned.
     * @param against the label to be aligned against.
     * @return the suggested offset to be used in moveX.
     */
    public static int alignOffset(Label myLabel, Label against) {
        // For example, sizes of 40 and 30 give round(10*0.096) = 1.
        return Math.round((against.getTextSize() - myLabel.getTextSize()) * 0.096f);
    }

    /**
     * Utility method to align consecutive lines when the label is also supposed to align
     * to the alignment anchor of the first line of text. This method is best used with the
     * vertical centre line as anchor, see {@link #getCenterlinePivot()}.
     * @param myComponent the component to be aligned.
     * @param against the label to be aligned against.
     */
    public static void alignWithText(Component myComponent, Label against) {
        myComponent.moveX(alignOffset(against));
    }

    /**
     * Utility method to find the offset needed to align a Component to a Label.
     * Returns the offset without applying it to a Component to allow several
     * possible offsets to be combined. This method is best used with the
     * vertical centre line as anchor, see {@link #getCenterlinePivot()}.
     * @param against the label to be aligned against.
     * @return the suggested offset to use in moveX.
     */
    public static int alignOffset(Label against) {
        // For example, a size of 40 gives round(3.68) = 4.
        return Math.round(against.getTextSize() * 0.092f);
    }

}
