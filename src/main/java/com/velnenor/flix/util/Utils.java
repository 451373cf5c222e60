/*
 * Static helpers for measuring and rendering views and drawables into bitmaps, for decoding,
 * scaling, cropping, trimming, rotating and saving bitmaps, for interpolation and easing curves,
 * for rounding and power-of-two arithmetic, for shuffling, and for platform dimension lookups,
 * with packed-ARGB color math and ColorMatrix builders in the nested ColorUtils. Many overloads
 * fill in defaults and call one full-argument version that holds the logic. Shared state is
 * limited to a Random that the shuffles use by default and one WRAP_CONTENT LayoutParams attached
 * to views that have none. The bitmap helpers build on the math helpers: calculateScalingToFit
 * sets sample sizes and scaled sizes, and roundUpToNearest makes rendered view sizes even.
 */
package com.velnenor.flix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Utils {
    /**
     * Sentinel for width and height arguments meaning "use the view's layout params or the
     * drawable's intrinsic size". measureView turns it into EXACTLY when the layout size is fixed,
     * or UNSPECIFIED otherwise. Because it is negative, it cannot be mistaken for a real pixel
     * size, which measureView only accepts when positive.
     */
    public static final int PREFERRED = -1;

    /**
     * Fractions along an axis, used as regionX and regionY in cropBitmap: 0 keeps the left or top
     * edge, 0.5 centers, and 1 keeps the right or bottom edge. LEFT and TOP share 0, and RIGHT and
     * BOTTOM share 1, so each pair is interchangeable by value.
     */
    public static final float LEFT = 0.0f;
    public static final float TOP = 0.0f;
    public static final float CENTER = 0.5f;
    public static final float RIGHT = 1.0f;
    public static final float BOTTOM = 1.0f;

    /**
     * Only one instance exists, and measureView attaches it to every view it finds without layout
     * params. Changing its width or height would therefore change how all of those views measure.
     */
    private static final LayoutParams sLayoutParamsWrapContent = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    /**
     * Default source for every shuffle overload that takes no Random argument, and the instance
     * that getRandom returns.
     */
    private static final Random sRandom = new Random();

    /**
     * Measures the view from its own layout params or with wrap-content sizing, then renders it
     * through the overload below.
     */
    public static Bitmap createBitmapFromView(View view, int padding, Config config) {
        return createBitmapFromView(view, PREFERRED, PREFERRED, padding, config);
    }

    /**
     * Measures the view, lays it out at an even size, and draws it into a new bitmap inset by
     * padding on all sides. Example: a measured size of 101 x 50 with padding 4 gives a 102 x 50
     * layout and a 110 x 58 bitmap. Layout must follow measure, because layout uses the rounded
     * sizes and draw uses the layout bounds.
     */
    public static Bitmap createBitmapFromView(View view, int widthSpec, int heightSpec, int padding, Config config) {
        Utils.measureView(view, widthSpec, heightSpec);

        // roundUpToNearest(101, 2) computes ceil(50.5) * 2 = 102. Even values pass through
        // unchanged.
        int viewWidth = roundUpToNearest(view.getMeasuredWidth(), 2);
        int viewHeight = roundUpToNearest(view.getMeasuredHeight(), 2);

        Bitmap bitmap = Bitmap.createBitmap(padding * 2 + viewWidth, padding * 2 + viewHeight, config);
        Canvas canvas = new Canvas(bitmap);
        // Translating before drawing moves the view's origin to (padding, padding), so the view
        // itself can be laid out at (0, 0).
        canvas.translate(padding, padding);
        view.layout(0, 0, viewWidth, viewHeight);
        view.draw(canvas);
        return bitmap;
    }

    public static void drawView(Canvas canvas, View view, float x, float y) {
        drawView(canvas, view, x, y, PREFERRED, PREFERRED);
    }

    /**
     * Measures and lays out at an even size like createBitmapFromView, but draws onto the caller's
     * canvas at (x, y).
     */
    public static void drawView(Canvas canvas, View view, float x, float y, int widthSpec, int heightSpec) {
        Utils.measureView(view, widthSpec, heightSpec);

        int viewWidth = roundUpToNearest(view.getMeasuredWidth(), 2);
        int viewHeight = roundUpToNearest(view.getMeasuredHeight(), 2);

        // The translation is not undone, so the canvas stays offset by (x, y) after return.
        // Callers that draw more afterwards need to save and restore around this call.
        canvas.translate(x, y);
        view.layout(0, 0, viewWidth, viewHeight);
        view.draw(canvas);
    }

    /**
     * PREFERRED for either size takes the drawable's intrinsic size. The drawable is drawn at
     * exactly width x height, inset by padding inside a bitmap that is 2 * padding larger on each
     * axis.
     */
    public static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height, int padding, Config config) {
        if (width == PREFERRED) {
            width = drawable.getIntrinsicWidth();
        }
        if (height == PREFERRED) {
            height = drawable.getIntrinsicHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(padding * 2 + width, padding * 2 + height, config);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's bounds persistently, so the caller's drawable keeps
        // these inset bounds after the call.
        drawable.setBounds(padding, padding, width + padding, height + padding);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void measureView(View view) {
        measureView(view, PREFERRED, PREFERRED);
    }

    public static void measureView(View view, int widthSpec, int heightSpec) {
        measureView(view, widthSpec, heightSpec, false);
    }

    /**
     * Converts the loose size arguments into MeasureSpecs and measures the view. A positive size
     * becomes AT_MOST, or EXACTLY when forceSpecifiedSize is set. PREFERRED with a non-negative
     * layout size becomes EXACTLY at that size. Anything else becomes UNSPECIFIED: zero, other
     * negative values, and PREFERRED with WRAP_CONTENT or MATCH_PARENT, both of which are
     * negative. Example: widthSpec 300 without forcing lets a wrap-content view measure to any
     * width up to 300 px.
     */
    public static void measureView(View view, int widthSpec, int heightSpec, boolean forceSpecifiedSize) {
        LayoutParams layoutParams = view.getLayoutParams();
        // A view that is not yet attached to a parent can have null layout params. With the shared
        // wrap-content params attached, the PREFERRED branches below fall through to UNSPECIFIED.
        if (layoutParams == null) {
            layoutParams = sLayoutParamsWrapContent;
            view.setLayoutParams(layoutParams);
        }

        if (widthSpec > 0) {
            if (forceSpecifiedSize) {
                widthSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.AT_MOST);
            }
        } else if (widthSpec == PREFERRED && layoutParams.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        if (heightSpec > 0) {
            if (forceSpecifiedSize) {
                heightSpec = MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.AT_MOST);
            }
        } else if (heightSpec == PREFERRED && layoutParams.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        // Only measures. Callers read the result through getMeasuredWidth and getMeasuredHeight,
        // and laying out the view is left to them.
        view.measure(widthSpec, heightSpec);
    }

    /**
     * Combines the screen position of the top-left corner with the current laid-out size. Before
     * the view is laid out, getWidth and getHeight are 0, so the rect is empty.
     */
    public static Rect getViewScreenBounds(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    public static boolean isTextNotEmpty(CharSequence str) {
        return str != null && str.length() != 0;
    }

    public static boolean isTextEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Returns the height-to-width ratio: 200 wide and 100 high gives 0.5. A zero width gives
     * infinity or NaN under float division.
     */
    public static float calculateScalingToFit(float width, float height) {
        return height / width;
    }

    /**
     * Computes a scale factor for each axis, from source to destination. With overflow the larger
     * factor is used, so the result covers the destination and is cropped. Otherwise the smaller
     * factor is used, so the result fits inside. Example: 400 x 200 into 100 x 100 gives factors
     * 0.25 and 0.5. Fitting uses 0.25 (100 x 50) and covering uses 0.5 (200 x 100).
     */
    public static float calculateScalingToFit(float srcWidth, float srcHeight, float dstWidth, float dstHeight,
            boolean overflow) {
        float widthScaling = dstWidth / srcWidth;
        float heightScaling = dstHeight / srcHeight;
        return overflow ? Math.max(widthScaling, heightScaling) : Math.min(widthScaling, heightScaling);
    }

    /**
     * Integer subsampling factor for decoding, truncated so the decoded image is not smaller than
     * the target: scaling 0.3 gives 1 / 0.3 = 3.33, so 3. A scaling of 1 or more returns 1,
     * because subsampling cannot enlarge.
     */
    public static int calculateSampleSizeToFit(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            boolean overflow) {
        float scaling = calculateScalingToFit(srcWidth, srcHeight, dstWidth, dstHeight, overflow);
        if (scaling < 1.0f) {
            return (int) (1.0f / scaling);
        } else {
            return 1;
        }
    }

    /**
     * Combines two fractions so that either one raises the result toward 1: 0.5 and 0.5 give 1 -
     * 0.25 = 0.75, and a 0 leaves the other value unchanged.
     */
    public static float invmult(float a, float b) {
        return 1.0f - (1.0f - a) * (1.0f - b);
    }

    /**
     * Not clamped, so a t outside 0..1 extrapolates: linear(10, 20, 1.5) = 25.
     */
    public static float linear(float v0, float v1, float t) {
        return (v1 - v0) * t + v0;
    }

    /**
     * Samples piecewise-linearly over evenly spaced values, with t = 0 at v[0] and t = 1 at the
     * last element. Example with 5 values and t = 0.6: the scaled position 2.4 gives index 2 and a
     * local t of 0.4 between v[2] and v[3]. The index is clamped to the first and last segments,
     * so t = 1 lands exactly on the last value and t outside 0..1 extrapolates along the end
     * segments. Requires at least two values.
     */
    public static float linear(float[] v, float t) {
        int index = (int) ((v.length - 1) * t);
        if (index < 0) {
            index = 0;
        } else if (index > v.length - 2) {
            index = v.length - 2;
        }
        t = (v.length - 1) * t - index;
        return linear(v[index], v[index + 1], t);
    }

    /**
     * Interpolates element by element over the length of v0, so v1 and dst must be at least that
     * long. dst may be the same array as v0 or v1, because each element is read before it is
     * written.
     */
    public static void linear(float[] v0, float[] v1, float t, float[] dst) {
        for (int i = 0; i < v0.length; ++i) {
            dst[i] = v0[i] + (v1[i] - v0[i]) * t;
        }
    }

    /**
     * The same index i addresses v0, v1 and dst. Only dstIndex .. dstIndex + dstLength - 1 is
     * blended, and the rest of dst is left untouched.
     */
    public static void linear(float[] v0, float[] v1, float t, float[] dst, int dstIndex, int dstLength) {
        for (int i = dstIndex; i < dstIndex + dstLength; ++i) {
            dst[i] = v0[i] + (v1[i] - v0[i]) * t;
        }
    }

    /**
     * Evaluates the line through (x0, y0) and (x1, y1) at x, without clamping. Equal x0 and x1
     * cause a division by zero.
     */
    public static float linearpts(float x0, float x1, float y0, float y1, float x) {
        return (y1 - y0) * (x - x0) / (x1 - x0) + y0;
    }

    /**
     * Looks up y at xq, interpolating piecewise-linearly between ascending breakpoints x. It first
     * guesses the segment as if the breakpoints were evenly spaced, then walks down or up until
     * x[i] <= xq <= x[i + 1], which takes few steps when the table is nearly uniform. Example with
     * x = {0, 1, 10} and xq = 5: the guess is i = 1, no walk is needed, and the result is y[1] +
     * (y[2] - y[1]) * 4/9. Values beyond either end extrapolate from the first or last segment. x
     * and y need equal lengths of at least two.
     */
    public static float linearpts(float[] x, float[] y, float xq) {
        float xmin = x[0];
        float xmax = x[x.length - 1];
        float t = linearinv(xmin, xmax, xq);
        int i = (int) linear(0.0f, x.length - 1, t);
        // The guess reaches x.length - 1 when xq is at or past the last breakpoint. Pulling it
        // back one keeps i + 1 inside the arrays.
        if (i >= x.length - 1) {
            i = x.length - 2;
        }
        while (i > 0 && xq < x[i]) {
            --i;
        }
        while (i < x.length - 2 && xq > x[i + 1]) {
            ++i;
        }
        t = linearinv(x[i], x[i + 1], xq);
        float yq = linear(y[i], y[i + 1], t);
        return yq;
    }

    /**
     * Inverse of linear: returns where v lies between v0 and v1 as a fraction. (15 - 10) / (20 -
     * 10) = 0.5. The result is not clamped.
     */
    public static float linearinv(float v0, float v1, float v) {
        return (v - v0) / (v1 - v0);
    }

    /**
     * Maps v to 0..1 between the two edges, clamps, then applies 3v^2 - 2v^3, which has zero slope
     * at both ends. A v at or below v0 gives 0, and a v at or above v1 gives 1.
     */
    public static float smoothstep(float v0, float v1, float v) {
        v = clamp((v - v0) / (v1 - v0), 0.0f, 1.0f);
        return 3 * v * v - 2 * v * v * v;
    }

    /**
     * Same cubic as smoothstep but without clamping, so t should already be in 0..1: smooth(0.25)
     * = 0.1875 - 0.03125 = 0.15625.
     */
    public static float smooth(float t) {
        return 3 * t * t - 2 * t * t * t;
    }

    public static float smooth(float t, float amount) {
        return smooth(t, amount, amount);
    }

    /**
     * Blends from the ease-in curve to the ease-out curve using t itself as the weight, so the
     * start of the range follows smoothIn and the end follows smoothOut. When both amounts are 1,
     * both curves equal smooth(t), and so does the result.
     */
    public static float smooth(float t, float amountStart, float amountEnd) {
        final float start = smoothIn(t, amountStart);
        final float end = smoothOut(t, amountEnd);
        return linear(start, end, t);
    }

    /**
     * Raises the cubic to the given power: amounts above 1 flatten the start and amounts below 1
     * steepen it. For any positive amount the ends stay at 0 and 1. The equality check skips
     * Math.pow for the default amount.
     */
    public static float smoothIn(float t, float amount) {
        if (amount == 1.0f) {
            return 3 * t * t - 2 * t * t * t;
        } else {
            return (float) Math.pow(3 * t * t - 2 * t * t * t, amount);
        }
    }

    public static float smoothOut(float t, float amount) {
        if (amount == 1.0f) {
            return 3 * t * t - 2 * t * t * t;
        } else {
            final float ti = 1.0f - t;
            // Calculate smooth in "x = 1.0f - x" basis. Then reverse result "x = 1.0f - x".
            // Note: Can't use "1.0f - smoothIn" or output would be 1.0f at 0.0f input instead of 0.0f.
            return 1.0f - (float) Math.pow(3 * ti * ti - 2 * ti * ti * ti, amount);
        }
    }

    /**
     * Ease-in curve t^2, the amount 1 case.
     */
    public static float accelerate(float t) {
        return accelerate(t, 1.0f);
    }

    /**
     * Returns t raised to amount + 1, with the squared and cubed cases computed without Math.pow.
     * Example: amount 1 at t = 0.5 gives 0.25.
     */
    public static float accelerate(float t, float amount) {
        final float power = amount + 1.0f;
        if (power == 2.0f) {
            return t * t;
        } else if (power == 3.0f) {
            return t * t * t;
        } else {
            return (float) Math.pow(t, power);
        }
    }

    /**
     * Ease-out curve 1 - (1 - t)^2, the amount 1 case.
     */
    public static float decelerate(float t) {
        return decelerate(t, 1.0f);
    }

    /**
     * Mirror of accelerate: 1 - (1 - t)^(amount + 1). Example: amount 1 at t = 0.5 gives 1 - 0.25
     * = 0.75, so motion starts fast and slows near 1.
     */
    public static float decelerate(float t, float amount) {
        final float power = amount + 1.0f;
        // Calculate smooth in "x = 1.0f - x" basis. Then reverse result "x = 1.0f - x".
        final float ti = 1.0f - t;
        if (power == 2.0f) {
            return 1.0f - ti * ti;
        } else if (power == 3.0f) {
            return 1.0f - ti * ti * ti;
        } else {
            return 1.0f - (float) Math.pow(ti, power);
        }
    }

    /**
     * The upper bound is tested first, so if min is greater than max the result is max.
     */
    public static float clamp(float v, float min, float max) {
        return v > max ? max : v < min ? min : v;
    }

    public static int clamp(int v, int min, int max) {
        return v > max ? max : v < min ? min : v;
    }

    public static long clamp(long v, long min, long max) {
        return v > max ? max : v < min ? min : v;
    }

    /**
     * Wraps v into the half-open range [min, max). Java's % keeps the sign of the dividend, so a
     * negative remainder is shifted up by one range: v = -1 in [0, 10) gives -1 % 10 = -1, then 9,
     * and v = 25 gives 5. Equal min and max make the range 0, which yields NaN here.
     */
    public static float repeat(float v, float min, float max) {
        float range = max - min;
        v = (v - min) % range;
        return v < 0.0f ? (min + v + range) : (min + v);
    }

    /**
     * Integer version of the wrap. A range of 0 makes the % throw ArithmeticException.
     */
    public static int repeat(int v, int min, int max) {
        int range = max - min;
        v = (v - min) % range;
        return v < 0 ? (min + v + range) : (min + v);
    }

    /**
     * Same wrap for long values: -1 in [0, 10) becomes 9.
     */
    public static long repeat(long v, long min, long max) {
        long range = max - min;
        v = (v - min) % range;
        return v < 0 ? (min + v + range) : (min + v);
    }

    /**
     * Snaps v to whichever bound is closer. A value exactly halfway goes to max: 5 between 0 and
     * 10 returns 10.
     */
    public static float nearest(float v, float min, float max) {
        return v < min + (max - min) * 0.5f ? min : max;
    }

    /**
     * The midpoint is computed in float, so 5 between 0 and 10 is compared with 5.0 and returns
     * 10. Very large ints lose precision in that float.
     */
    public static int nearest(int v, int min, int max) {
        return v < min + (max - min) * 0.5f ? min : max;
    }

    /**
     * The long version also compares in float, so values beyond float's exact integer range
     * compare only approximately.
     */
    public static long nearest(long v, long min, long max) {
        return v < min + (max - min) * 0.5f ? min : max;
    }

    /**
     * Uses a fixed absolute tolerance of 0.0001, which suits values near 0..1. At large
     * magnitudes, where float steps exceed the tolerance, values compare equal only when
     * identical.
     */
    public static boolean equals(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.0001f;
    }

    public static boolean equals(float f1, float f2, float error) {
        return Math.abs(f1 - f2) < error;
    }

    /**
     * Null-tolerant equality that also requires the exact same runtime class before calling
     * equals. A subclass instance therefore never equals a superclass instance here, even if its
     * equals would say so.
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1.getClass() != o2.getClass()) {
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Rounds half away from zero by adding or subtracting 0.5 before truncating: 2.5 gives 3 and
     * -2.5 gives -3.
     */
    public static int round(float v) {
        return (int) (v >= 0.0f ? v + 0.5f : v - 0.5f);
    }

    /**
     * Truncation rounds toward zero, so negative values are pushed down first: -2.5 becomes
     * -3.4999999 and truncates to -3, while -2.0 becomes -2.9999999 and stays -2. Fractions
     * smaller than about 1e-7 are treated as whole numbers.
     */
    public static int floor(float v) {
        return v >= 0.0f ? (int) v : (int) (v - 0.9999999);
    }

    /**
     * Mirror of floor: 50.5 becomes 51.4999999 and truncates to 51, while 50.0 stays 50.
     * Non-positive values truncate toward zero, which is already upward.
     */
    public static int ceil(float v) {
        return v > 0.0f ? (int) (v + 0.9999999) : (int) v;
    }

    /**
     * Rounds v / r half away from zero and scales back: v = 14 and r = 4 give round(3.5) * 4 = 16.
     */
    public static int roundToNearest(float v, int r) {
        return round(v / r) * r;
    }

    public static float roundToNearest(float v, float r) {
        return round(v / r) * r;
    }

    /**
     * Takes the ceiling of v / r and scales back: 101 with r = 2 gives 102, and 100 stays 100.
     * Used to make rendered view sizes even.
     */
    public static int roundUpToNearest(float v, int r) {
        return ceil(v / r) * r;
    }

    public static float roundUpToNearest(float v, float r) {
        return ceil(v / r) * r;
    }

    /**
     * Takes the floor of v / r and scales back: 7 with r = 4 gives 4, and -1 gives -4.
     */
    public static int roundDownToNearest(float v, int r) {
        return floor(v / r) * r;
    }

    public static float roundDownToNearest(float v, float r) {
        return floor(v / r) * r;
    }

    /**
     * Rounds half away from zero, then clears bit 0, which moves an odd result down to the next
     * even number: 3.4 rounds to 3 and becomes 2, and -3 becomes -4 in two's complement.
     */
    public static int roundToEven(float x) {
        return (int) (x >= 0.0f ? x + 0.5f : x - 0.5f) & (~0x1);
    }

    /**
     * Clearing bit 0 rounds odd values toward negative infinity: 7 gives 6 and -3 gives -4.
     */
    public static int roundToEven(int x) {
        return x & (~0x1);
    }

    public static boolean isEven(int x) {
        return (x & 0x1) == 0;
    }

    public static boolean isOdd(int x) {
        return (x & 0x1) != 0;
    }

    /**
     * Round down to power of 2.
     *
     * Copies the highest set bit into all lower bits, then shifts down one step and adds one,
     * leaving only the highest set bit.
     */
    public static int roundDownToPowerOf2(int x) {
        // Example: 20 (10100) smears to 31 (11111), then (31 >> 1) + 1 = 16. An exact power such
        // as 16 stays 16. Zero returns 1, and negative input returns 0 because the arithmetic
        // shift keeps the sign bit set.
        x |= (x >> 1);
        x |= (x >> 2);
        x |= (x >> 4);
        x |= (x >> 8);
        x |= (x >> 16);
        return (x >> 1) + 1;
    }

    /**
     * Round up to power of 2.
     *
     * Subtracts one, copies the highest set bit into all lower bits, then adds one.
     */
    public static int roundUpToPowerOf2(int x) {
        // Subtracting first keeps exact powers unchanged: 16 becomes 15, smears to 15 and returns
        // 16, while 20 becomes 19, smears to 31 and returns 32. Zero becomes -1, stays -1 and
        // returns 0. Inputs above 2^30 give a negative result because the final sum exceeds the
        // int range.
        x -= 1;
        x |= (x >> 1);
        x |= (x >> 2);
        x |= (x >> 4);
        x |= (x >> 8);
        x |= (x >> 16);
        return x + 1;
    }

    /**
     * Subtraction binds tighter than &, so this is (x - 1) & x. That clears the lowest set bit and
     * is zero only when at most one bit is set, so it also returns true for 0 and for
     * Integer.MIN_VALUE.
     */
    public static boolean isPowerOf2(int x) {
        return (x - 1 & x) == 0;
    }

    public static Random getRandom() {
        return sRandom;
    }

    public static void shuffle(Object[] a) {
        shuffle(a, 0, a.length, sRandom);
    }

    public static void shuffle(Object[] a, int offset, int length) {
        shuffle(a, offset, length, sRandom);
    }

    public static void shuffle(Object[] a, Random random) {
        shuffle(a, 0, a.length, random);
    }

    /**
     * Shuffles a[offset .. offset + length - 1] in place with Fisher-Yates. Each step swaps the
     * element at i with one drawn uniformly from offset..i, including i itself, so with a uniform
     * Random every ordering of the range is equally likely. Elements outside the range are
     * untouched, and a length of 0 or 1 does nothing.
     */
    public static void shuffle(Object[] a, int offset, int length, Random random) {
        for (int i = offset + length - 1; i > offset; --i) {
            final int r = offset + random.nextInt(i - offset + 1);
            final Object t = a[i];
            a[i] = a[r];
            a[r] = t;
        }
    }

    public static void shuffle(int[] a) {
        shuffle(a, 0, a.length, sRandom);
    }

    public static void shuffle(int[] a, int offset, int length) {
        shuffle(a, offset, length, sRandom);
    }

    public static void shuffle(int[] a, Random random) {
        shuffle(a, 0, a.length, random);
    }

    /**
     * Same Fisher-Yates range shuffle, for int arrays.
     */
    public static void shuffle(int[] a, int offset, int length, Random random) {
        for (int i = offset + length - 1; i > offset; --i) {
            final int r = offset + random.nextInt(i - offset + 1);
            final int t = a[i];
            a[i] = a[r];
            a[r] = t;
        }
    }

    public static void shuffle(float[] a) {
        shuffle(a, 0, a.length, sRandom);
    }

    public static void shuffle(float[] a, int offset, int length) {
        shuffle(a, offset, length, sRandom);
    }

    public static void shuffle(float[] a, Random random) {
        shuffle(a, 0, a.length, random);
    }

    /**
     * Same Fisher-Yates range shuffle, for float arrays.
     */
    public static void shuffle(float[] a, int offset, int length, Random random) {
        for (int i = offset + length - 1; i > offset; --i) {
            final int r = offset + random.nextInt(i - offset + 1);
            final float t = a[i];
            a[i] = a[r];
            a[r] = t;
        }
    }

    public static <T> void shuffle(List<T> list) {
        shuffle(list, sRandom);
    }

    /**
     * Delegates to Collections.shuffle, so the list order for a given Random follows that library
     * method.
     */
    public static <T> void shuffle(List<T> list, Random random) {
        Collections.shuffle(list, random);
    }

    /**
     * Gets the maximum heap memory the runtime may use (in bytes).
     */
    public static long getTotalHeapMemory() {
        // maxMemory is the ceiling the heap may grow to, not the memory currently reserved.
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Gets the used heap memory allocated by the runtime (in bytes).
     */
    public static long getUsedHeapMemory() {
        // totalMemory is the heap currently reserved and freeMemory is the unused part of it.
        // Their difference is the memory held by objects, including garbage not yet collected.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * Gets the heap memory still available to the runtime (in bytes).
     */
    public static long getFreeHeapMemory() {
        // Headroom below the heap ceiling: the ceiling minus used memory, which counts both the
        // free part of the reserved heap and heap not yet reserved.
        return getTotalHeapMemory() - getUsedHeapMemory();
    }

    /**
     * Layout direction is read only on API 17 and above, so older platforms always report
     * left-to-right.
     */
    public static boolean isRtl(Context context) {
        boolean rtl = false;
        if (Build.VERSION.SDK_INT >= 17) {
            int direction = context.getResources().getConfiguration().getLayoutDirection();
            rtl = (direction == View.LAYOUT_DIRECTION_RTL);
        }
        return rtl;
    }

    /**
     * Gets the size of the status bar if there is one. Note that the return value is the raw dimension, not
     * normalized with screen density.
     *
     * @return the size of the status bar, or zero in case there is no status bar or if it could not be obtained.
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Resources res = Resources.getSystem();
            // getIdentifier returns 0 when the platform has no resource by that name, and the
            // check keeps the result at 0 in that case.
            int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId != 0) {
                statusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
            }
        } catch (NotFoundException e) {
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.PlatformWarnings.resourceAccessFailed();
            }
        }
        return statusBarHeight;
    }

    /**
     * Gets the size of the navigation bar if there is one. Note that the return value is the raw dimension, not
     * normalized with screen density.
     *
     * @return the size of the navigation bar, or zero in case there is no navigation bar or if it could not be obtained.
     */
    public static int getNavigationBarHeight() {
        try {
            Resources res = Resources.getSystem();
            final int navigationBarHeightId;
            // Landscape uses its own platform dimension. Portrait and every other orientation
            // value use the default resource name.
            switch (res.getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE: {
                    navigationBarHeightId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                    break;
                }
                case Configuration.ORIENTATION_PORTRAIT:
                default: {
                    navigationBarHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                    break;
                }
            }
            // If getIdentifier found nothing it returned 0, and getDimensionPixelSize(0) throws
            // NotFoundException, which the catch below turns into 0.
            return res.getDimensionPixelSize(navigationBarHeightId);
        } catch (NotFoundException e) {
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.PlatformWarnings.resourceAccessFailed();
            }
            return 0;
        }
    }

    /**
     * Gets the size of the navigation bar if there is one. Note that the return value is the raw dimension, not
     * normalized with screen density.
     *
     * @return the size of the navigation bar, or zero in case there is no navigation bar or if it could not be obtained.
     */
    public static int getNavigationBarWidth() {
        int navigationBarWidth;
        try {
            Resources res = Resources.getSystem();
            int navigationBarWidthId = res.getIdentifier("navigation_bar_width", "dimen", "android");
            // As in getNavigationBarHeight, a missing resource name gives identifier 0, the lookup
            // throws NotFoundException, and the catch returns 0.
            navigationBarWidth = res.getDimensionPixelSize(navigationBarWidthId);
        } catch (NotFoundException e) {
            navigationBarWidth = 0;
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.PlatformWarnings.resourceAccessFailed();
            }
        }
        return navigationBarWidth;
    }

    public static int getActionBarHeight(Context context) {
        final int actionBarHeight;
        // The actionBarSize theme attribute is read on API 11 and above, and the TypedArray must
        // be recycled after reading. A theme without the attribute yields the default of 0. Older
        // platforms fall back to 48 dp converted to pixels.
        if (Build.VERSION.SDK_INT >= 11) {
            final TypedArray typedArray = context.obtainStyledAttributes(new int[] {
                    android.R.attr.actionBarSize
            });
            actionBarHeight = typedArray.getDimensionPixelSize(0, 0);
            typedArray.recycle();
        } else {
            actionBarHeight = Math.round(dpToPixels(context.getResources(), 48));
        }
        return actionBarHeight;
    }

    /**
     * This method converts device specific dp unit to its equivalent pixel value
     */
    public static float dpToPixels(Resources res, int dpValue) {
        // applyDimension multiplies by the display density: 48 dp at density 2.0 gives 96 px.
        final DisplayMetrics dm = res.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, dm);
    }

    /**
     * This method converts device specific SP unit to it's equivalent pixel value
     */
    public static float spToPixels(Resources res, int spValue) {
        // SP also includes the user's font scale: 14 sp at density 2.0 with font scale 1.3 gives
        // 36.4 px.
        final DisplayMetrics dm = res.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, dm);
    }

    /**
     * Returns the byte count of the pixel data, or 0 for null. Before API 12 the same value is
     * computed as row stride times rows, multiplied as long.
     */
    public static long getBitmapSizeBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();
        } else {
            return (long) bitmap.getRowBytes() * (long) bitmap.getHeight();
        }
    }

    /**
     * From API 19 the allocation can be larger than the pixel data, when a bitmap's buffer is
     * reused for a smaller image. Earlier platforms report the pixel data size.
     */
    public static long getBitmapAllocatedSizeBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else if (Build.VERSION.SDK_INT >= 19) {
            return bitmap.getAllocationByteCount();
        } else {
            return getBitmapSizeBytes(bitmap);
        }
    }

    /**
     * Passing Integer.MAX_VALUE leaves the height unconstrained. Without overflow the smaller
     * scale wins, which is the width's for any practical image size.
     */
    public static Bitmap decodeBitmapToFitWidth(Resources res, int resourceId, int width) {
        return decodeBitmapToFit(res, resourceId, width, Integer.MAX_VALUE, false, null);
    }

    public static Bitmap decodeBitmapToFitHeight(Resources res, int resourceId, int height) {
        return decodeBitmapToFit(res, resourceId, Integer.MAX_VALUE, height, false, null);
    }

    public static Bitmap decodeBitmapToFit(Resources res, int resourceId, int width, int height, boolean overflow) {
        return decodeBitmapToFit(res, resourceId, width, height, overflow, null);
    }

    public static Bitmap decodeBitmapToFitWidth(Resources res, int resourceId, int width, Options options) {
        return decodeBitmapToFit(res, resourceId, width, Integer.MAX_VALUE, false, options);
    }

    public static Bitmap decodeBitmapToFitHeight(Resources res, int resourceId, int height, Options options) {
        return decodeBitmapToFit(res, resourceId, Integer.MAX_VALUE, height, false, options);
    }

    /**
     * Decodes a resource to fit width x height in two passes. A bounds-only decode reads the
     * source size, a subsampled decode keeps memory low, and createScaledBitmap brings the result
     * to the exact fitted size. Example: a 1000 x 500 image fitted to width 200 gives scaling 0.2
     * and sample size 5, then a final scale to 200 x 100. Either size below 1 returns null. A
     * caller-supplied Options is reused and is left with inJustDecodeBounds false and the computed
     * inSampleSize.
     */
    public static Bitmap decodeBitmapToFit(Resources res, int resourceId, int width, int height, boolean overflow, Options options) {
        Bitmap bitmap = null;
        if ((height >= 1) && (width >= 1)) {
            if (options == null) {
                options = new Options();
            }

            // With inJustDecodeBounds set, the decoder fills only outWidth and outHeight, so the
            // return value of this call is not needed.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resourceId, options);
            options.inSampleSize = calculateSampleSizeToFit(options.outWidth, options.outHeight, width, height, overflow);
            // Must be cleared before the second decode, or that decode would also return no
            // pixels.
            options.inJustDecodeBounds = false;
            Bitmap bitmap2 = BitmapFactory.decodeResource(res, resourceId, options);
            // Scaling is recomputed from the decoded size, because subsampling has already shrunk
            // the image by roughly the sample size.
            float scaling = calculateScalingToFit(bitmap2.getWidth(), bitmap2.getHeight(), width, height, overflow);
            bitmap = Bitmap.createScaledBitmap(bitmap2,
                    Math.round(bitmap2.getWidth() * scaling), Math.round(bitmap2.getHeight() * scaling), true);
        }
        return bitmap;
    }

    /**
     * Copies into a new bitmap with the same config, enlarged by border on every side.
     */
    public static Bitmap copyBitmap(Bitmap bitmap, int border) {
        return copyBitmap(bitmap, border, bitmap.getConfig(), null);
    }

    public static Bitmap copyBitmap(Bitmap bitmap, int border, Config config) {
        return copyBitmap(bitmap, border, config, null);
    }

    public static Bitmap copyBitmap(Bitmap bitmap, int border, Paint paint) {
        return copyBitmap(bitmap, border, bitmap.getConfig(), paint);
    }

    /**
     * Draws the source at (border, border) with the optional paint, and the border area keeps the
     * new bitmap's initial pixels. Example: a 100 x 50 bitmap with border 2 gives a 104 x 54 copy.
     */
    public static Bitmap copyBitmap(Bitmap bitmap, int border, Config config, Paint paint) {
        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth() + border * 2, bitmap.getHeight() + border * 2, config);
        Canvas copyCanvas = new Canvas(copy);
        copyCanvas.drawBitmap(bitmap, border, border, paint);
        return copy;
    }

    public static Bitmap copyBitmapToFit(Bitmap src, int dstWidth, int dstHeight, boolean overflow) {
        return copyBitmapToFit(src, dstWidth, dstHeight, overflow, true, src.getConfig());
    }

    public static Bitmap copyBitmapToFit(Bitmap src, int dstWidth, int dstHeight, boolean overflow, Config config) {
        return copyBitmapToFit(src, dstWidth, dstHeight, overflow, true, config);
    }

    public static Bitmap copyBitmapToFit(Bitmap src, int dstWidth, int dstHeight, boolean overflow,
            boolean upscale) {
        return copyBitmapToFit(src, dstWidth, dstHeight, overflow, upscale, src.getConfig());
    }

    /**
     * Scales src to fit inside dstWidth x dstHeight, or to cover it with overflow, and draws it
     * centered and filtered into a new ARGB_8888 bitmap. When upscale is false and the fit would
     * enlarge, the destination shrinks instead, so src is drawn at 1:1. Example: src 50 x 50 into
     * 200 x 100 gives scaling 2, so the destination becomes 100 x 50 and src lands at (25, 0).
     * With overflow, the rect can extend past the destination and is clipped.
     */
    public static Bitmap copyBitmapToFit(Bitmap src, int dstWidth, int dstHeight, boolean overflow,
            boolean upscale, Config config) {

        float scaling = calculateScalingToFit(src.getWidth(), src.getHeight(), dstWidth, dstHeight, overflow);
        if (!upscale && scaling > 1.0f) {
            dstWidth /= scaling;
            dstHeight /= scaling;
            scaling = 1.0f;
        }

        int scaledWidth = Math.round(src.getWidth() * scaling);
        int scaledHeight = Math.round(src.getHeight() * scaling);
        // Centering offsets. They are negative when covering, so the overflow falls outside the
        // bitmap evenly on both sides.
        int x = (dstWidth - scaledWidth) / 2;
        int y = (dstHeight - scaledHeight) / 2;

        Rect rect = new Rect(x, y, x + scaledWidth, y + scaledHeight);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, Config.ARGB_8888);
        Canvas dstCanvas = new Canvas(dst);
        dstCanvas.drawBitmap(src, null, rect, paint);
        return dst;
    }

    public static Bitmap cropBitmap(Bitmap src, int dstWidth, int dstHeight, float regionX, float regionY) {
        return cropBitmap(src, dstWidth, dstHeight, regionX, regionY, 0, 0);
    }

    /**
     * Cuts a dstWidth x dstHeight window from src. regionX and regionY place the window within the
     * spare space as fractions (see LEFT, CENTER and RIGHT), and the offsets then shift it by
     * pixels. Example: src 300 wide, dst 100 wide, and CENTER give x = round(200 * 0.5) = 100.
     * Bitmap.createBitmap throws IllegalArgumentException if the window leaves the source.
     */
    public static Bitmap cropBitmap(Bitmap src, int dstWidth, int dstHeight, float regionX, float regionY,
            int offsetX, int offsetY) {
        int deltaX = src.getWidth() - dstWidth;
        int x = Math.round(deltaX * regionX);
        int deltaY = src.getHeight() - dstHeight;
        int y = Math.round(deltaY * regionY);
        Bitmap dst = Bitmap.createBitmap(src, x + offsetX, y + offsetY, dstWidth, dstHeight);
        return dst;
    }

    /**
     * Trims a bitmap, cropping out the borders containing empty pixels.
     * Bitmaps should be 8888 (ARGB) or 4444 for alpha to work.
     * @param bitmap the bitmap
     * @return the trimmed bitmap (may be the given bitmap for performance)
     */
    public static Bitmap trimBitmap(Bitmap bitmap) {
        return trimBitmap(bitmap, 0, null);
    }

    public static Bitmap trimBitmap(Bitmap bitmap, int transparentAlpha) {
        return trimBitmap(bitmap, transparentAlpha, null);
    }

    public static Bitmap trimBitmap(Bitmap bitmap, Rect outTrimmedBorder) {
        return trimBitmap(bitmap, 0, outTrimmedBorder);
    }

    /**
     * Finds the tightest box of pixels whose alpha is above transparentAlpha, scanning columns
     * from the left, columns from the right, rows from the top, then rows from the bottom. Unless
     * the box is the whole image, it returns a subset bitmap. outTrimmedBorder receives how many
     * columns or rows were removed on each side. Example: a 10-pixel-wide image with visible
     * pixels in columns 2 to 7 gives l = 2 and r = 7, a width of 6, and left and right borders of
     * 2.
     */
    public static Bitmap trimBitmap(Bitmap bitmap, int transparentAlpha, Rect outTrimmedBorder) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        // Reads every pixel at once as a packed ARGB int, row-major with stride w, which costs w *
        // h * 4 bytes.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int l = 0;
        int r = 0;
        int t = 0;
        int b = 0;
        // Compute left edge.
        // loop through the pixel columns from left to right
        exterior_loop:
        for (int x = 0; x < w; ++x) {
            // loop through the pixels down the column.
            for (int y = 0; y < h; ++y) {
                // check the alpha value of current pixel
                if ((pixels[y * w + x] >>> 24) > transparentAlpha) {
                    // Takes the first column that has a visible pixel. If no pixel is visible at
                    // all, every edge stays 0 and the result is the single pixel at (0, 0), unless
                    // the image is already 1 x 1.
                    l = x > 0 ? x : 0;
                    break exterior_loop;
                }
            }
        }

        // Compute right edge
        // loop backwards through the pixel columns from right to left
        exterior_loop:
        for (int x = w - 1; x >= l; --x) {
            // loop through the pixels down the column.
            for (int y = 0; y < h; ++y) {
                // check the alpha value of current pixel
                if ((pixels[y * w + x] >>> 24) > transparentAlpha) {
                    // This scan runs only down to column l, because every column left of l is
                    // known to hold no visible pixel. r is the first visible column found from the
                    // right.
                    r = x < w - 1 ? x : w - 1;
                    break exterior_loop;
                }
            }
        }

        // Compute top edge
        // loop through the pixel rows from top to bottom
        exterior_loop:
        for (int y = 0; y < h; ++y) {
            // loop through the pixels across the row.
            for (int x = 0; x < w; ++x) {
                // check the alpha value of current pixel
                if ((pixels[y * w + x] >>> 24) > transparentAlpha) {
                    t = y > 0 ? y : 0;
                    break exterior_loop;
                }
            }
        }

        // Compute bottom edge
        // loop backwards through the pixel rows from bottom to top
        exterior_loop:
        for (int y = h - 1; y >= t; --y) {
            // loop through the pixels across the row.
            for (int x = 0; x < w; ++x) {
                // check the alpha value of current pixel
                if ((pixels[y * w + x] >>> 24) > transparentAlpha) {
                    b = y < h - 1 ? y : h - 1;
                    break exterior_loop;
                }
            }
        }

        if (outTrimmedBorder != null) {
            // The Rect fields hold trimmed amounts, not coordinates: left = l, top = t, right = (w
            // - 1) - r and bottom = (h - 1) - b.
            outTrimmedBorder.set(l, t, (w - 1) - r, (h - 1) - b);
        }

        if (l != 0 || t != 0 || r != w - 1 || b != h - 1) {
            // When nothing was trimmed, the input itself is returned, so callers must not assume a
            // new bitmap.
            bitmap = Bitmap.createBitmap(bitmap, l, t, r - l + 1, b - t + 1);
        }

        return bitmap;
    }

    public static int getBitmapAverageColor(Bitmap bitmap) {
        return getBitmapAverageColor(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public static int getBitmapAverageColor(Bitmap bitmap, int samples) {
        return getBitmapAverageColor(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), samples);
    }

    public static int getBitmapAverageColor(Bitmap bitmap, int x, int y, int width, int height) {
        // Here width and height act as exclusive end coordinates, because the sampling loops run
        // from x to width and from y to height. The default sample count is the region's pixel
        // count divided by 64, which spaces samples about 8 pixels apart in each direction.
        return getBitmapAverageColor(bitmap, x, y, width, height, (width - x) * (height - y) / 64);
    }

    /**
     * Averages a grid of sampled pixels, weighting each channel by its alpha, and returns an
     * opaque color. The grid step is the square root of area over samples: a 100 x 100 region with
     * 156 samples gives a step of about 8.0. A start outside the bitmap returns the center pixel,
     * and an empty region returns the pixel at (x, y). Neither of those is averaged, and both keep
     * their own alpha.
     */
    public static int getBitmapAverageColor(Bitmap bitmap, int x, int y, int width, int height, int samples) {
        int red = 0;
        int gre = 0;
        int blu = 0;
        int alp = 0;
        int col = 0;
        if (x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            col = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        } else if (x >= width || y >= height) {
            col = bitmap.getPixel(x, y);
        } else {
            int total = 0;
            float step = (float) Math.sqrt((float) ((width - x) * (height - y)) / (float) (samples < 1 ? 1 : samples));
            for (float i = x; i < width; i += step) {
                for (float j = y; j < height; j += step) {
                    col = bitmap.getPixel((int) i, (int) j);
                    alp = col >>> 24;
                    // Premultiplies the channel by alpha, roughly c * a / 256 rounded up: 200 at
                    // alpha 128 gives (25600 + 255) >> 8 = 100. Transparent pixels therefore pull
                    // the average toward black.
                    red += (((col >> 16) & 0xFF) * alp + 255) >> 8;
                    gre += (((col >> 8 ) & 0xFF) * alp + 255) >> 8;
                    blu += (((col >> 0 ) & 0xFF) * alp + 255) >> 8;
                   ++total;
                }
            }
            // total is at least 1 here because the region is non-empty, so the divisions are
            // defined. Alpha is forced to 0xFF.
            col = 0xFF000000 | (red / total << 16) | (gre / total << 8) | (blu / total);
        }
        return col;
    }

    public static void saveBitmap(Bitmap bitmap) {
        saveBitmap(bitmap, "Bitmap.png");
    }

    public static void saveBitmap(Bitmap bitmap, String filename) {
        saveBitmap(bitmap, filename, CompressFormat.PNG, 100);
    }

    /**
     * Writes the bitmap into a folder on external storage, picking a free name by inserting a
     * counter before the first dot: if Bitmap.png exists, Bitmap1.png is tried, then Bitmap2.png
     * and so on. Failures are logged, not thrown. A filename without a dot makes substring throw
     * StringIndexOutOfBoundsException, which the RuntimeException handler logs.
     */
    public static void saveBitmap(Bitmap bitmap, String filename, CompressFormat format, int quality) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FlixSavedBitmaps";
            File dir = new File(downloadPath);
            if (!dir.exists()) {
                // A failed mkdir is only logged. The FileOutputStream below then fails with an
                // IOException, which the handler logs.
                if (dir.mkdir() == false) {
                    Logx.Short.w("Failed creating directory: " + dir);
                }
            }

            int count = 0;
            String name = filename;
            String prefix;
            String suffix;
            file = new File(dir, name);
            final int i = filename.indexOf('.');
            // The split is at the first dot, so "a.b.png" gives prefix "a" and suffix ".b.png",
            // and numbered names become "a1.b.png".
            prefix = filename.substring(0, i);
            suffix = filename.substring(i);
            while (file.exists()) {
                name = prefix + (++count) + suffix;
                file = new File(dir, name);
            }

            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bitmap.compress(format, quality, bos);

            bos.flush();
            bos.close();
            // Each stream is set to null after closing, so the IOException handler knows which
            // ones are still open.
            bos = null;
            fos.close();
            fos = null;

            Logx.Short.i("Saved bitmap: " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + " px)");
        } catch (RuntimeException e) {
            Logx.Short.e(e);
        } catch (IOException e) {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e2) {
                Logx.Short.e(e);
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e2) {
                Logx.Short.e(e);
            }
            Logx.Short.w("Failed saving bitmap: " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + " px)");
        }
    }

    /**
     * Creates an alpha mask bitmap from an rgb bitmap (the colors are used as a light intensity factor).
     * @param rgb a bitmap with argb data (alpha supported)
     * @return an alpha mask (a alpha8 bitmap)
     */
    public static Bitmap createAlphaMaskBitmapFromRgb(Bitmap rgb) {
        // The matrix zeroes red, green and blue and writes 0.299 R + 0.587 G + 0.114 B into alpha.
        // Drawing into an ALPHA_8 bitmap keeps only that alpha, so brighter source pixels become
        // more opaque mask pixels.
        final Bitmap mask = Bitmap.createBitmap(rgb.getWidth(), rgb.getHeight(), Config.ALPHA_8);
        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0.299f, 0.587f, 0.114f, 0, 0,
        }));
        maskCanvas.drawBitmap(rgb, 0, 0, paint);
        return mask;
    }

    /**
     * Creates an alpha mask bitmap from an alpha bitmap (the alpha opacity values are used).
     * @param bitmap the rgb bitmap
     * @return an alpha mask (a alpha8 bitmap)
     */
    public static Bitmap createAlphaMaskBitmapFromOpacity(Bitmap bitmap) {
        // extractAlpha returns a new alpha-only bitmap holding the source's alpha channel.
        return bitmap.extractAlpha();
    }

    /**
     * Creates a new bitmap turned by a multiple of 90 degrees, with width and height swapped for
     * 90 and 270; any other angle throws IllegalArgumentException. Rotation and flips pivot on the
     * destination center, and the source is drawn centered on that point. Example: a 200 x 100
     * source at 90 gives a 100 x 200 bitmap, and the source is drawn at (-50, 50). Turning that
     * box about (50, 100) fills the destination exactly. Canvas transforms apply to drawn content
     * in reverse call order, so the flips act on the source before it is turned.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, boolean flipHorizontally, boolean flipVertically) {
        Bitmap dst;
        switch (rotation) {
            case 0:
            case 180: {
                dst = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                break;
            }
            case 90:
            case 270: {
                dst = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), bitmap.getConfig());
                break;
            }
            default: {
                throw new IllegalArgumentException("Only rotations of 0, 90, 180 and 270 are supported.");
            }
        }
        Canvas canvas = new Canvas(dst);
        if (rotation != 0) {
            canvas.rotate(rotation, 0.5f * dst.getWidth(), 0.5f * dst.getHeight());
        }
        if (flipHorizontally) {
            canvas.scale(-1.0f, 1.0f, 0.5f * dst.getWidth(), 0.5f * dst.getHeight());
        }
        if (flipVertically) {
            canvas.scale(1.0f, -1.0f, 0.5f * dst.getWidth(), 0.5f * dst.getHeight());
        }
        canvas.drawBitmap(bitmap, 0.5f * (dst.getWidth() - bitmap.getWidth()),
                0.5f * (dst.getHeight() - bitmap.getHeight()), null);
        return dst;
    }

    /**
     * A count of 0 or less returns an empty string, and a count of 1 returns the argument itself.
     * Larger counts append into a buffer sized exactly for the result.
     */
    public static String stringRepeat(String string, int count) {
        if (count <= 0) {
            string = "";
        } else if (count != 1) {
            StringBuffer buf = new StringBuffer(string.length() * count);
            for (int i = 0; i < count; ++i) {
                buf.append(string);
            }
            string = buf.toString();
        }
        return string;
    }

    /**
     * Computes a version code from a dot-separated version string, packing the leading numeric
     * components and the two components that follow the first non-numeric one into bit fields.
     */
    public static int getApplicationVersionCode(String versionString) {
        // Packs fields from low to high bits: change in bits 0-9, branch in 10-12, revision in
        // 13-16, build in 17-20, minor in 21-25, and major from 26 up. Each fits without touching
        // its neighbours only within 0-1023, 0-7, 0-15, 0-15 and 0-31 respectively. Example
        // "1.2.3.rc.4.5": three leading numbers, so no major. Minor is 1, build 2 and revision 3,
        // "rc" is skipped, branch is 4 and change 5, giving 2097152 + 262144 + 24576 + 4096 + 5 =
        // 2387973.
        int versionCode = 0;
        final String[] codes = versionString.split("\\.");
        int numberRankingCodes = 0;
        // Counts the leading all-digit components. The loop stops only at a non-numeric component,
        // so the string must contain one, preceded by at least two numeric components.
        for (numberRankingCodes = 0; codes[numberRankingCodes].matches("[0-9]+"); ++numberRankingCodes)
            ;
        int codeIndex = 0;
        // Exactly four leading numbers are read as major.minor.build.revision. With two or three,
        // the first number is the minor.
        if (numberRankingCodes == 4) {
            final int major = Integer.parseInt(codes[codeIndex++]);
            versionCode |= (major << 26);
        }
        final int minor = Integer.parseInt(codes[codeIndex++]);
        versionCode |= (minor << 21);
        final int build = Integer.parseInt(codes[codeIndex++]);
        versionCode |= (build << 17);
        if (numberRankingCodes >= 3) {
            final int revision = Integer.parseInt(codes[codeIndex++]);
            versionCode |= (revision << 13);
        }
        codeIndex++; // Skip the first non-numeric component.
        final int branch = Integer.parseInt(codes[codeIndex++]);
        versionCode |= (branch << 10);
        final int change = Integer.parseInt(codes[codeIndex++]);
        versionCode |= change;
        return versionCode;
    }

    /**
     * Packed-ARGB arithmetic and ColorMatrix builders. Colors are ints with alpha in bits 24-31,
     * followed by red, green and blue, each in 0..255.
     */
    public static class ColorUtils {
        // Quick access to common identity color matrix.
        public static final float[] IDENTITY_COLOR_MATRIX = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0,
        };

        // Quick access to common color matrices.
        public static final float[] INVERT_COLOR_MATRIX = {
            -1,  0,  0,  0, 255,
            0, -1,  0,  0, 255,
            0,  0, -1,  0, 255,
            0,  0,  0,  1,   0,
        };

        /**
         * Blends each channel linearly from argb1 at t = 0 to argb2 at t = 1, with rounding. The
         * clamps stop a t outside 0..1 from pushing a channel past a byte. Example: black
         * 0xFF000000 to white at t = 0.25 gives a red value of 63.75, rounded to 64, so the result
         * is 0xFF404040.
         */
        public static int blendArgb(int argb1, int argb2, float t) {
            float t2 = 1.0f - t;
            int a = Math.round(((argb1 >> 24) & 0xFF) * t2 + ((argb2 >> 24) & 0xFF) * t);
            int r = Math.round(((argb1 >> 16) & 0xFF) * t2 + ((argb2 >> 16) & 0xFF) * t);
            int g = Math.round(((argb1 >>  8) & 0xFF) * t2 + ((argb2 >>  8) & 0xFF) * t);
            int b = Math.round(((argb1 >>  0) & 0xFF) * t2 + ((argb2 >>  0) & 0xFF) * t);
            return clamp(a, 0, 0xFF) << 24
                    | clamp(r, 0, 0xFF) << 16
                    | clamp(g, 0, 0xFF) << 8
                    | clamp(b, 0, 0xFF) << 0;
        }

        /**
         * Adds each channel with saturation: red 0x80 + 0x90 = 0x110 is clamped to 0xFF.
         */
        public static int addArgb(int argb1, int argb2) {
            int a = clamp((((argb1 >> 24) & 0xFF) + ((argb2 >> 24) & 0xFF)), 0, 0xFF) << 24;
            int r = clamp((((argb1 >> 16) & 0xFF) + ((argb2 >> 16) & 0xFF)), 0, 0xFF) << 16;
            int g = clamp((((argb1 >>  8) & 0xFF) + ((argb2 >>  8) & 0xFF)), 0, 0xFF) << 8;
            int b = clamp((((argb1 >>  0) & 0xFF) + ((argb2 >>  0) & 0xFF)), 0, 0xFF) << 0;
            return a | r | g | b;
        }

        /**
         * Subtracts each channel with a floor of 0, so a darker argb1 does not wrap around.
         */
        public static int subtractArgb(int argb1, int argb2) {
            int a = clamp((((argb1 >> 24) & 0xFF) - ((argb2 >> 24) & 0xFF)), 0, 0xFF) << 24;
            int r = clamp((((argb1 >> 16) & 0xFF) - ((argb2 >> 16) & 0xFF)), 0, 0xFF) << 16;
            int g = clamp((((argb1 >>  8) & 0xFF) - ((argb2 >>  8) & 0xFF)), 0, 0xFF) << 8;
            int b = clamp((((argb1 >>  0) & 0xFF) - ((argb2 >>  0) & 0xFF)), 0, 0xFF) << 0;
            return a | r | g | b;
        }

        /**
         * Multiplies each channel and scales back to 0..255 by dividing by 255, truncating: 0x80 *
         * 0x80 / 255 = 64 (0x40). A channel of 255 leaves the other channel unchanged.
         */
        public static int multiplyArgb(int argb1, int argb2) {
            int a = (((argb1 >> 24) & 0xFF) * ((argb2 >> 24) & 0xFF) / 0xFF) << 24;
            int r = (((argb1 >> 16) & 0xFF) * ((argb2 >> 16) & 0xFF) / 0xFF) << 16;
            int g = (((argb1 >>  8) & 0xFF) * ((argb2 >>  8) & 0xFF) / 0xFF) << 8;
            int b = (((argb1 >>  0) & 0xFF) * ((argb2 >>  0) & 0xFF) / 0xFF) << 0;
            return a | r | g | b;
        }

        /**
         * Packs the opacity and gray factor, both 0..1, into a color and multiplies by it.
         * Example: opacity 0.5 becomes alpha 128, which turns an alpha of 255 into 128.
         */
        public static int multiplyArgb(int argb, float opacity, float rgb) {
            int argb2 = toArgb(opacity, rgb, rgb, rgb);
            return multiplyArgb(argb, argb2);
        }

        public static int setAlpha(int argb, float alpha) {
            // Converts 0..1 to 0..255 with rounding: 0.5 gives 128.
            int a8 = Math.round(255.0f * alpha);
            return setAlpha8(argb, a8);
        }

        public static int setAlpha8(int argb, int alpha) {
            // Replaces the top byte. Only the low 8 bits of alpha survive the shift, so alpha
            // should stay within 0..255.
            return (alpha << 24) | (0x00ffffff & argb);
        }

        /**
         * Multiplies the alpha.
         *
         * @param argb packed argb with 8 bit components.
         * @param alpha alpha 0.0(0) to 1.0 (255).
         * @return result argb with a8 * alpha;
         */
        public static int multiplyAlpha(int argb, float alpha) {
            // Example: an alpha byte of 200 times 0.5 gives 100.
            int a8 = Math.round(((argb >> 24) & 0xFF) * alpha);
            return (a8 << 24) | (0x00ffffff & argb);
        }

        /**
         * Multiplies the alpha.
         *
         * @param argb packed argb with 8 bit components.
         * @param alpha alpha 8 bits (0(0) to 255(1)).
         * @return result argb with a8 * alpha;
         */
        public static int multiplyAlpha8(int argb, int alpha) {
            // Shifting by 8 divides by 256: an alpha byte of 200 times 128 gives 25600 >> 8 = 100.
            int a8 = (((argb >> 24) & 0xFF) * alpha) >> 8;
            return (a8 << 24) | (0x00ffffff & argb);
        }

        /**
         * Each component is scaled to 0..255 and rounded by adding 0.5 before truncating. Inputs
         * are not clamped, so they must stay within 0..1 to keep each byte separate.
         */
        public static int toArgb(float alpha, float red, float green, float blue) {
            return (int) (255.0f * alpha + 0.5f) << 24
                    | (int) (255.0f * red + 0.5f) << 16
                    | (int) (255.0f * green + 0.5f) << 8
                    | (int) (255.0f * blue + 0.5f);
        }

        /**
         * The alpha byte is left at 0, so the result is fully transparent if used directly as
         * ARGB.
         */
        public static int toRgb(float red, float green, float blue) {
            return (int) (255.0f * red + 0.5f) << 16
                    | (int) (255.0f * green + 0.5f) << 8
                    | (int) (255.0f * blue + 0.5f);
        }

        /**
         * Alpha is set to gray as well, so 0 gives fully transparent black.
         */
        public static int toArgb(float gray) {
            return toArgb(gray, gray, gray, gray);
        }

        public static int toRgb(float gray) {
            return toRgb(gray, gray, gray);
        }

        /**
         * Ignores alpha and returns true when red, green and blue are equal.
         */
        public static boolean isGrayscale(int rgb) {
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            return (r == g) && (g == b);
        }

        public static int getRed(int rgb) {
            return (rgb >> 16) & 0xff;
        }

        public static int getGreen(int rgb) {
            return (rgb >> 8) & 0xff;
        }

        public static int getBlue(int rgb) {
            return rgb & 0xff;
        }

        /**
         * Returns the largest channel divided by 255, which is the HSV value in 0..1.
         */
        public static float getColorBrightness(int rgb) {
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            return Math.max(r, Math.max(g, b)) / 255.0f;
        }

        /**
         * Returns the plain average of the three channels, in 0..255 rather than 0..1.
         */
        public static float getColorIntensity(int rgb) {
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            return (r + g + b) / 3.0f;
        }

        /**
         * Returns a weighted sum in 0..255 that favours green: pure green 255 gives about 149.7.
         */
        public static float getColorLuminance(int rgb) {
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            return r * 0.299f + g * 0.587f + b * 0.114f;
        }

        public static ColorMatrix createSaturationColorMatrix(float saturation) {
            return createSaturationColorMatrix(saturation, new ColorMatrix());
        }

        public static ColorMatrix createSaturationColorMatrix(float saturation, ColorMatrix cm) {
            // A saturation of 0 makes the matrix grayscale, and 1 leaves colors unchanged.
            cm.setSaturation(saturation);
            return cm;
        }

        public static ColorMatrix createBrightnessColorMatrix(float brightness) {
            return createBrightnessColorMatrix(brightness, new ColorMatrix());
        }

        public static ColorMatrix createBrightnessColorMatrix(float brightness, ColorMatrix cm) {
            // Scales red, green and blue by the same factor and keeps alpha: 0.5 halves each
            // channel.
            cm.setScale(brightness, brightness, brightness, 1.0f);
            return cm;
        }

        public static ColorMatrix createHueShiftColorMatrix(float hueShiftDegrees) {
            return createHueShiftColorMatrix(hueShiftDegrees, new ColorMatrix(), new ColorMatrix());
        }

        /**
         * Converts RGB to YUV, rotates around the first axis (luma) by the negated angle, and
         * converts back, which turns the hue while keeping luma. tmp is scratch space and is
         * overwritten. cm receives the product and is also returned.
         */
        public static ColorMatrix createHueShiftColorMatrix(float hueShiftDegrees, ColorMatrix tmp, ColorMatrix cm) {
            if (hueShiftDegrees == 0) {
                cm.reset();
            }
            // setRGB2YUV replaces all of cm's contents, so any matrix already in cm is discarded.
            cm.setRGB2YUV();
            tmp.setRotate(0, -hueShiftDegrees);
            cm.postConcat(tmp);
            tmp.setYUV2RGB();
            cm.postConcat(tmp);
            return cm;
        }

        public static ColorMatrix createHueShiftColorMatrix(int fromRgb, int toRgb) {
            return createHueShiftColorMatrix(fromRgb, toRgb, new ColorMatrix(), new ColorMatrix());
        }

        /**
         * Builds the hue rotation for the difference in HSV hue between the two colors: red (0
         * degrees) to green (120 degrees) gives a shift of 120. Their saturation and brightness
         * play no part.
         */
        public static ColorMatrix createHueShiftColorMatrix(int fromRgb, int toRgb, ColorMatrix tmp, ColorMatrix cm) {
            if (fromRgb == toRgb) {
                cm.reset();
            }
            float[] hsb = new float[3];
            Color.colorToHSV(fromRgb, hsb);
            float fromHue = hsb[0];
            Color.colorToHSV(toRgb, hsb);
            float hueShift = hsb[0] - fromHue;
            createHueShiftColorMatrix(hueShift, tmp, cm);
            return cm;
        }

        public static ColorMatrix createColorShiftColorMatrix(int fromRgb, int toRgb) {
            return createColorShiftColorMatrix(fromRgb, toRgb, new ColorMatrix(), new ColorMatrix());
        }

        /**
         * Composes a hue rotation, then a saturation scale, then a brightness scale. After each
         * stage, fromRgb is passed through the matrix built so far, and the next factor is the
         * target's HSV component divided by the component the matrix now produces. Example: if the
         * hue-shifted color has saturation 0.5 and the target has 0.8, saturation is scaled by
         * 1.6. A measured saturation or brightness of 0 uses a factor of 1, which avoids dividing
         * by zero for grays and black.
         */
        public static ColorMatrix createColorShiftColorMatrix(int fromRgb, int toRgb, ColorMatrix tmp, ColorMatrix cm) {
            if (fromRgb == toRgb) {
                cm.reset();
            }
            float[] hsb = new float[3];
            Color.colorToHSV(fromRgb, hsb);
            float fromHue = hsb[0];
            Color.colorToHSV(toRgb, hsb);
            float toHue = hsb[0];
            float toSat = hsb[1];
            float toBri = hsb[2];

            ColorMatrix tmpCm = new ColorMatrix();
            ColorMatrix hsbCm = new ColorMatrix();

            createHueShiftColorMatrix(toHue - fromHue, tmpCm, hsbCm);
            int resultColor = applyColorMatrix(hsbCm, fromRgb);
            Color.colorToHSV(resultColor, hsb);
            float resultSat = hsb[1];

            createSaturationColorMatrix(resultSat > 0.0f ? toSat / resultSat : 1.0f, tmpCm);
            // postConcat applies the new stage after the existing ones, keeping the order hue,
            // saturation, brightness.
            hsbCm.postConcat(tmpCm);
            resultColor = applyColorMatrix(hsbCm, fromRgb);
            Color.colorToHSV(resultColor, hsb);
            float resultBri = hsb[2];

            createBrightnessColorMatrix(resultBri > 0.0f ? toBri / resultBri : 1.0f, tmpCm);
            hsbCm.postConcat(tmpCm);

            return hsbCm;
        }

        public static ColorMatrixColorFilter createColorFilter(ColorMatrix colorMatrix) {
            return new ColorMatrixColorFilter(colorMatrix);
        }

        public static int applyColorMatrix(ColorMatrix colorMatrix, int color) {
            return applyColorMatrix(colorMatrix.getArray(), color);
        }

        /**
         * Applies a 4 x 5 color matrix to one packed color in 0..1 units and clamps the result.
         * The fifth column holds offsets in 0..255 units, so they are divided by 255: with
         * INVERT_COLOR_MATRIX, a red of 0.2 becomes -0.2 + 1 = 0.8. Each output channel is clamped
         * to 0..1 before rounding, so no byte can overflow.
         */
        public static int applyColorMatrix(float[] colorMatrix, int color) {
            float srcA = ((color >> 24) & 0xFF) / 255.0f;
            float srcR = ((color >> 16) & 0xFF) / 255.0f;
            float srcG = ((color >> 8) & 0xFF) / 255.0f;
            float srcB = (color & 0xFF) / 255.0f;

            /*
                {  R' } = { 0, 1, 2, 3, 4 } { R }
                { G' }   { 5, 6, 7, 8, 9 } { G }
                { B' }   { 10, 11, 12, 13, 14 } { B }
                { A' }   { 15, 16, 17, 18, 19 } { A }
                { 1 }    { 0, 0, 0, 0, 1 } { 1 }
             */

            final float dstR = (colorMatrix[ 0] * srcR) + (colorMatrix[ 1] * srcG) + (colorMatrix[ 2] * srcB) + (colorMatrix[ 3] * srcA) + colorMatrix[ 4] / 255.0f;
            final float dstG = (colorMatrix[ 5] * srcR) + (colorMatrix[ 6] * srcG) + (colorMatrix[ 7] * srcB) + (colorMatrix[ 8] * srcA) + colorMatrix[ 9] / 255.0f;
            final float dstB = (colorMatrix[10] * srcR) + (colorMatrix[11] * srcG) + (colorMatrix[12] * srcB) + (colorMatrix[13] * srcA) + colorMatrix[14] / 255.0f;
            final float dstA = (colorMatrix[15] * srcR) + (colorMatrix[16] * srcG) + (colorMatrix[17] * srcB) + (colorMatrix[18] * srcA) + colorMatrix[19] / 255.0f;

            // Repacks in alpha, red, green, blue order, although the matrix rows are red, green,
            // blue, alpha.
            return (round(clamp(dstA, 0.0f, 1.0f) * 255.0f) << 24)
                    | (round(clamp(dstR, 0.0f, 1.0f) * 255.0f) << 16)
                    | (round(clamp(dstG, 0.0f, 1.0f) * 255.0f) << 8)
                    | (round(clamp(dstB, 0.0f, 1.0f) * 255.0f) << 0);
        }

        public static String colorMatrixToString(ColorMatrix colorMatrix) {
            return colorMatrixToString(colorMatrix.getArray());
        }

        /**
         * Formats the 20 values as four bracketed rows of five, each row ending in a newline. The
         * builder's initial capacity is only a hint, and it grows as needed.
         */
        public static String colorMatrixToString(float[] colorMatrix) {
            StringBuilder sb = new StringBuilder(5 * 4);
            for (int r = 0, i = 0; r < 4; ++r) {
                sb.append("[ ");
                for (int c = 0; c < 5; ++c, ++i) {
                    sb.append(colorMatrix[i]);
                    if (c < 4) {
                        sb.append(", ");
                    }
                }
                sb.append(" ]\n");
            }
            return sb.toString();
        }
    }
}
