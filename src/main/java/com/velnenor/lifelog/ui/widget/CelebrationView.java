package com.velnenor.lifelog.ui.widget;

import android.animation.TimeAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.utils.AnimUtils;

import java.util.Random;

/**
 * Draws one bitmap many times as particles that rise, rotate and change alpha with height. A
 * particle that leaves the top respawns below the bottom edge.
 */
public class CelebrationView extends View {

    private static final int DEFAULT_COUNT = 7;
    private static final float DEFAULT_MIN_ALPHA = 0.f;
    private static final float DEFAULT_MAX_ALPHA = 1.f;
    private static final float DEFAULT_MIN_SCALE = 0.1f;
    private static final float DEFAULT_MAX_SCALE = 1.f;
    private static final float DEFAULT_MIN_ROTATION_SPEED = 0.045f;
    private static final float DEFAULT_MAX_ROTATION_SPEED = 0.18f;
    private static final float DEFAULT_MIN_VELOCITY = 0.3125f;
    private static final float DEFAULT_MAX_VELOCITY = 0.625f;
    private static final int DEFAULT_Y_OFFSET = 100;

    /** The total amount of items we will spawn within this view */
    private int mCount;
    /** A seed to make randomness repeat */
    private int mSeed;
    /** The lowest alpha value */
    private float mMinAlpha;
    /** The highest alpha value */
    private float mMaxAlpha;
    /** The lowest scale */
    private float mMinScale;
    /** The highest scale */
    private float mMaxScale;
    /** The slowest rotation speed */
    private float mMinRotationSpeed;
    /** The fastest rotation speed */
    private float mMaxRotationSpeed;
    /** The minimum velocity */
    private float mMinVelocity;
    /** The maximum velocity */
    private float mMaxVelocity;
    /** The offset below the view from which an item starts again after passing the top bound */
    private float mYOffset;

    /** Used to draw a single bitmap by applying different transformations */
    private final Paint mPaint = new Paint();

    /** Keeps track of our particles and their position(s) */
    private final Item[] mItems;
    /** Horizontal lanes the particles are spread over */
    private final float[] LANES = new float[] { 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f };
    private final Random mRandom;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private TimeAnimator mAnimator;
    private Bitmap mBitmap;

    public CelebrationView(final Context context) {
        this(context, null);
    }

    public CelebrationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CelebrationView(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyStyledAttributes(context, attrs, defStyleAttr);

        mPaint.setAntiAlias(true);
        mPaint.setDither(false);

        // A seed of 0 means unseeded, so 0 cannot be used for a repeatable run. This line and the
        // next read mSeed and mCount, which is why applyStyledAttributes must run first.
        mRandom = mSeed != 0 ? new Random(mSeed) : new Random();
        // The slots stay null until the first global layout fills them. A count of 0 gives no
        // particles, and a negative count throws.
        mItems = new Item[mCount];
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int w = getWidth();
                final int h = getHeight();
                final int ih = mBitmap.getHeight();
                final int count = mItems.length;

                /* Spawn the items one lane after another */
                for (int i = 0; i < count; i++) {
                    final Item item = new Item();
                    item.mRotationSpeed = randomValueBetween(mMinRotationSpeed, mMaxRotationSpeed);
                    item.mScale = randomValueBetween(mMinScale, mMaxScale);
                    item.mVelocity = randomValueBetween(mMinVelocity, mMaxVelocity);
                    // spawn an item at a random position below the view with a non-uniform velocity
                    final int idx = i % LANES.length;
                    item.mX = w * LANES[idx];
                    item.mY = (h + (ih * item.mScale / 2.f)) + (mYOffset * (idx + 1) * mRandom
                            .nextFloat());
                    mItems[i] = item;
                }

                // Clearing the field is the signal that start()'s ticks test for: the items now
                // exist.
                ViewTreeObserver observer = getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                mOnGlobalLayoutListener = null;
            }
        };

        /* One-time layout to calculate the positions of our particles using the available space */
        final ViewTreeObserver observer = getViewTreeObserver();
        // A listener is only registered on a live observer. If the observer is dead, the field
        // stays non-null, so ticks never run.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private void applyStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.CelebrationView, defStyleAttr, 0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        try {
            final int resId = a.getResourceId(R.styleable.CelebrationView_android_drawable, 0);

            // An id of 0 means the attribute is missing, and the view cannot draw without it.
            if (resId <= 0) {
                throw new IllegalStateException(
                        CelebrationView.class.getSimpleName() + " needs a drawable to work");
            }

            mBitmap = BitmapFactory.decodeResource(getResources(), resId);

            mSeed = a.getInteger(R.styleable.CelebrationView_seed, 0);
            mCount = a.getInteger(R.styleable.CelebrationView_count, DEFAULT_COUNT);
            // The default is 100dp, converted to pixels.
            mYOffset = a.getDimension(R.styleable.CelebrationView_yOffset,
                    (DEFAULT_Y_OFFSET * metrics.density));
            // lowest values
            mMinAlpha = a.getFloat(R.styleable.CelebrationView_minAlpha, DEFAULT_MIN_ALPHA);
            mMinScale = a.getFloat(R.styleable.CelebrationView_minScale, DEFAULT_MIN_SCALE);
            mMinVelocity = a.getFloat(R.styleable.CelebrationView_minVelocity, DEFAULT_MIN_VELOCITY);
            mMinRotationSpeed = a.getFloat(R.styleable.CelebrationView_minRotationSpeed,
                    DEFAULT_MIN_ROTATION_SPEED);
            // highest values
            mMaxAlpha = a.getFloat(R.styleable.CelebrationView_maxAlpha, DEFAULT_MAX_ALPHA);
            mMaxScale = a.getFloat(R.styleable.CelebrationView_maxScale, DEFAULT_MAX_SCALE);
            mMaxVelocity = a.getFloat(R.styleable.CelebrationView_maxVelocity, DEFAULT_MAX_VELOCITY);
            mMaxRotationSpeed = a.getFloat(R.styleable.CelebrationView_maxRotationSpeed,
                    DEFAULT_MAX_ROTATION_SPEED);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            final int w = mBitmap.getWidth();
            final int h = mBitmap.getHeight();
            final Item[] items = mItems;

            for (final Item item : items) {
                // offset positions caused by the position operation below
                final int offsetx = (int) (w * item.mScale / 2.f);
                final int offsety = (int) (h * item.mScale / 2.f);
                // use matrices to position/scale/rotate our single bitmap onto different spots within the canvas
                final Matrix m = item.mMatrix;
                // setScale starts from identity, so every draw rebuilds the matrix. The
                // order matters: scale, then rotate about the scaled centre, then translate so the
                // centre lands on (mX, mY). For example, a 200px bitmap at scale 0.5 gives offsetx
                // 50.
                m.setScale(item.mScale, item.mScale);
                m.postRotate(item.mDegrees, offsetx, offsety);
                m.postTranslate(item.mX - offsetx, item.mY - offsety);

                // alpha is handled by the paint
                mPaint.setAlpha(item.mAlpha);
                canvas.drawBitmap(mBitmap, m, mPaint);
            }
        }
    }

    /**
     * Alpha is returned in the 0..255 range that Paint.setAlpha takes. The min/max alpha
     * attributes are 0..1 fractions.
     */
    private int getAlphaForItem(final int height, final Item item) {
        // clamp the position to the bounds of the view
        final float clippedY = Math.max(Math.min(item.mY, height), 0);
        // our range spans over the actual height to make particles fade out gradually when reaching the top
        final int range = height;
        // current percentage against the range space
        final float v = clippedY / range;
        // reverse the percentage to apply a "reverse lerp" against our minimum and maximum alpha
        return (int) (255f * AnimUtils.lerp(mMinAlpha, mMaxAlpha, 1 - v));
    }

    private void tick(final Item t, final long deltaMillis, final int h, final int w, final int ih) {
        // Velocity is in pixels per millisecond, so 0.5 over a 16ms frame moves the particle 8px
        // up.
        t.mY -= (t.mVelocity * deltaMillis);
        // calculate our scaled diagonal
        final float sh = (float) Math.hypot(w * t.mScale, ih * t.mScale);
        // top bound reached?
        if (t.mY + (sh / 2) < 0) {
            // .. let the particle rise from the bottom again
            final float oh = (h + sh * t.mScale / 2);
            t.mY = oh + mYOffset * mRandom.nextFloat();
        }
        // Rotation speed is in degrees per millisecond. The modulo keeps the angle in [0, 360) so
        // the float does not grow without bound.
        t.mDegrees += t.mRotationSpeed * deltaMillis;
        t.mDegrees %= 360f;
        t.mAlpha = getAlphaForItem(h, t);
    }

    public void start() {
        // Cancelling first prevents two animators from advancing the same items.
        cancelAnimationIfRunning();

        mAnimator = new TimeAnimator();
        mAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(final TimeAnimator animation, final long totalTime,
                    final long deltaTime) {
                // Ticks are skipped until the layout listener has spawned the items, and again
                // after destroy() clears the bitmap.
                if (mOnGlobalLayoutListener == null && mBitmap != null) {
                    final int h = getHeight();
                    final int w = mBitmap.getWidth();
                    final int ih = mBitmap.getHeight();

                    for (final Item t : mItems) {
                        tick(t, deltaTime, h, w, ih);
                    }
                    invalidate();
                }
            }
        });
        mAnimator.start();
    }

    private void cancelAnimationIfRunning() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator.removeAllListeners();
            mAnimator = null;
        }
    }

    /**
     * If layout never happened, the pending layout listener is removed here. Once the bitmap is
     * recycled and nulled, onDraw and ticks skip all work.
     */
    public void destroy() {
        if (mOnGlobalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        cancelAnimationIfRunning();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * nextFloat is in [0, 1), so the result is in [min, max). The formula still works if min >
     * max.
     */
    private float randomValueBetween(final float min, final float max) {
        return min + (max - min) * mRandom.nextFloat();
    }

    private static class Item {
        float mX;
        float mY;
        float mScale;
        float mRotationSpeed;
        float mDegrees = 0f;
        float mVelocity;
        int mAlpha;
        final Matrix mMatrix = new Matrix();
    }
}
