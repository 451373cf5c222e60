package com.velnenor.lifelog.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velnenor.lifelog.R;

import java.util.Random;

/**
 * {@code View} presenting a live, animated background of drifting clouds.
 */
public class LoginBackgroundView extends View {

    /**
     * Six lanes, evenly spaced between the top and bottom offsets. mClouds also has one entry per
     * lane, but each cloud picks its lane at random, so two clouds can share a lane.
     */
    private static final int NBR_LANES = 6;

    private TimeAnimator mTimeAnimator;
    private int mMaxXStartValue;
    private BitmapLoader mBitmapLoader;
    /**
     * Guards mIsReady and mIsPendingStart, which start(), onPreDraw() and onPostExecute() all read
     * or write.
     */
    private final Object mLock = new Object();
    private boolean mIsReady = false;
    private boolean mIsPendingStart = false;
    private final int[] mLanes = new int[NBR_LANES];
    private final Cloud[] mClouds = new Cloud[NBR_LANES];
    private final Random mRandom = new Random();
    private final Paint mDefaultPaint = new Paint();
    /**
     * Indexed by CloudData ordinal. Entries stay null until BitmapLoader delivers its result.
     */
    private Bitmap[] mBitmaps = new Bitmap[CloudData.values().length];
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    /**
     * Creates an instance of {@code LoginBackgroundView}
     * @param context the context required to instantiate the {@link View}
     * @see View#View(Context)
     */
    public LoginBackgroundView(Context context) {
        this(context, null);
    }

    /**
     * Creates an instance of {@code LoginBackgroundView}
     * @param context the context required to instantiate the {@link View}
     * @param attrs {@link AttributeSet} reference to the attributes set in xml.
     * @see View#View(Context, AttributeSet)
     */
    public LoginBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates an instance of {@code LoginBackgroundView}
     * @param context the context required to instantiate the {@link View}
     * @param attrs {@link AttributeSet} reference to the attributes set in xml.
     * @param defStyleAttr the style attributes to be used
     * @see View#View(Context, AttributeSet, int)
     */
    public LoginBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultPaint.setAntiAlias(false);
        mDefaultPaint.setFilterBitmap(true);

        // Loading and lane layout wait for the first global layout, because the lanes need the
        // measured height.
        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Resources res = getResources();
                    mBitmapLoader = new BitmapLoader(res);
                    mBitmapLoader.execute();

                    getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                    mOnGlobalLayoutListener = null;

                    final int height = getMeasuredHeight();
                    mMaxXStartValue = res.getDimensionPixelOffset(R.dimen.live_bg_max_x_offset);
                    int offsetTop = res.getDimensionPixelOffset(R.dimen.live_bg_y_offset_top);
                    int offsetBottom = res.getDimensionPixelOffset(R.dimen.live_bg_y_offset_bottom);

                    for (int i = 0; i < NBR_LANES; i++) {
                        // Multiplying before dividing keeps integer precision. For example, height
                        // 1000, top 100 and bottom 200 give lanes 100, 216, 333, 450, 566 and 683.
                        // The bottom offset is never reached.
                        mLanes[i] = (height - offsetTop - offsetBottom) * i / NBR_LANES + offsetTop;
                    }
                }
            };

            viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            // Returning false cancels each draw until the clouds exist. This keeps onDraw() from
            // dereferencing null clouds. Once ready, the listener removes itself.
            mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    synchronized (mLock) {
                        if (mIsReady) {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            };
            viewTreeObserver.addOnPreDrawListener(mOnPreDrawListener);
        }
    }

    private void initClouds() {
        for (int i = 0; i < NBR_LANES; i++) {
            // The setup placement spreads the first clouds across the visible width instead of
            // off-screen.
            mClouds[i] = randomizeCloud(new Cloud(), getRandomSize(), true);
        }
    }

    /**
     * Gets a random size from the available options.
     *
     * @return a random {@code CloudData} instance
     */
    private CloudData getRandomSize() {
        return CloudData.values()[mRandom.nextInt(CloudData.values().length)];
    }

    /**
     * Tick the cloud positions.
     * @param cloud the cloud to be ticked
     * @param dt the time delta
     */
    private void tick(Cloud cloud, long dt) {
        // Velocity is in pixels per millisecond and dt is the animator delta in ms. For example,
        // 0.016 * 16 ms gives 0.256 px.
        float tickX = (cloud.mVelocity * dt);

        // Step sizes close to 0.5 are nudged forward by 0.017.
        if (Math.abs(tickX - 0.5f) < 0.01f) {
            tickX += 0.017f;
        }

        cloud.mX += tickX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Zoom in by 1% around the center of the view
        canvas.scale(1.01f, 1.01f, getWidth() / 2.0f, getHeight() / 2.0f);
        // Entries stay null until the bitmaps are loaded; the pre-draw listener holds back drawing
        // until then, unless destroy() removed it first.
        for (Cloud cloud : mClouds) {
            if (cloud != null) {
                canvas.drawBitmap(cloud.mBitmap, cloud.mMatrix, cloud.mPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Start the live background animation.
     */
    public void start() {
        // Cancelling the old animator triggers its cancel listener, which drops its time listener
        // so two loops never run.
        if (mTimeAnimator != null) {
            mTimeAnimator.cancel();
            mTimeAnimator = null;
        }

        mTimeAnimator = new TimeAnimator();
        mTimeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                final int width = getWidth();

                for (Cloud cloud : mClouds) {
                    final Bitmap bitmap = cloud.mBitmap;
                    final int bitmapWidth = bitmap.getWidth();

                    // Have we passed the screen bounds? Recycle then!
                    if (cloud.mX > width + bitmapWidth) {
                        CloudData randomSize = getRandomSize();
                        randomizeCloud(cloud, randomSize, false);
                    } else {
                        tick(cloud, deltaTime);
                    }

                    cloud.mMatrix.reset();
                    cloud.mMatrix.setTranslate(cloud.mX, cloud.mY);
                }

                // Each frame redraws the whole view.
                invalidate();
            }
        });

        mTimeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                animation.removeAllListeners();
            }
        });

        // If the bitmaps are not loaded yet, the start is deferred and onPostExecute() starts the
        // animator instead.
        synchronized (mLock) {
            if (mIsReady) {
                mTimeAnimator.start();
            } else {
                mIsPendingStart = true;
            }
        }
    }

    /**
     * Stops the animation and releases the pending bitmap loading, layout and pre-draw listeners.
     */
    public void destroy() {
        if (mTimeAnimator != null) {
            mTimeAnimator.cancel();
            mTimeAnimator.removeAllListeners();
            mTimeAnimator = null;
        }

        if (mBitmapLoader != null) {
            // After cancel(true), onPostExecute() does not run, so the clouds are never
            // initialised and a pending start never fires.
            mBitmapLoader.cancel(true);
            mBitmapLoader = null;
        }

        if (mOnGlobalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mOnGlobalLayoutListener = null;
        }

        if (mOnPreDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
            mOnPreDrawListener = null;
        }
    }

    /**
     * Randomize the values of the cloud .
     *
     * @param cloud the cloud to be randomized
     * @param cloudData the size to be used
     * @param setup indicates if it's a setup item or not
     *
     * @return the modified cloud
     */
    private Cloud randomizeCloud(Cloud cloud, CloudData cloudData, boolean setup) {
        cloud.mMatrix.reset();
        cloud.mBitmap = mBitmaps[cloudData.ordinal()];

        // Alpha is a fraction in the CloudData range, scaled to 0-255. For SMALL, 0.20-0.35 gives
        // 51-89.
        int alpha = (int) (255.0f * getRandomValue(cloudData.getAlphaMin(),
                cloudData.getAlphaMax()));
        // Clouds are reused, so the previous alpha and flags are overwritten from the default
        // paint first.
        cloud.mPaint.set(mDefaultPaint);    // Reset to default before setting the alpha
        cloud.mPaint.setAlpha(alpha);

        cloud.mVelocity = getRandomValue(cloudData.getVelocityMin(), cloudData.getVelocityMax());

        // A recycled cloud starts fully off-screen to the left, staggered by up to
        // mMaxXStartValue. For example, width 200 and max 300 give x in (-500, -200].
        if (setup) {
            cloud.mX = getWidth() * mRandom.nextFloat();
        } else {
            cloud.mX = -cloud.mBitmap.getWidth() - mMaxXStartValue * mRandom.nextFloat();
        }
        // The lane is chosen independently of the other clouds.
        int index = mRandom.nextInt(mLanes.length);
        cloud.mY = mLanes[index];

        return cloud;
    }

    /**
     * Generate a random value with the interval of min -> max.
     *
     * @param min the lower bound
     * @param max the upper bound
     *
     * @return a float value between {@code min} and {@code max}
     */
    private float getRandomValue(float min, float max) {
        // nextFloat() is in [0, 1), so the result is in [min, max).
        return min + ((max - min) * mRandom.nextFloat());
    }

    /**
     * Async task to load and scale the cloud bitmap.
     */
    private class BitmapLoader extends AsyncTask<Void, Void, Bitmap[]> {
        private final Resources mResources;

        /**
         * Creates an instance of {@code BitmapLoader}
         * @param resources the resource that will be used to decode the base bitmap.
         */
        public BitmapLoader(Resources resources) {
            mResources = resources;
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // One bitmap per CloudData, stored at its ordinal.
            Bitmap[] bitmaps = new Bitmap[CloudData.values().length];

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding without density scaling makes the scale factors apply to the source pixel
            // size.
            opts.inScaled = false;

            Bitmap smallCloudBitmap =
                    BitmapFactory.decodeResource(mResources, R.drawable.mountainscene_cloud_small, opts);

            // Map the size with the appropriate bitmap
            for (CloudData cloudData : CloudData.values()) {
                // For example, a 400 px wide source at SMALL (0.45) becomes 180 px wide.
                bitmaps[cloudData.ordinal()] = getScaledBitmap(smallCloudBitmap, cloudData.getBitMapScale());
            }

            return bitmaps;
        }

        private Bitmap getScaledBitmap(Bitmap bitmap, float scaleFactor) {
            // Sizes are truncated to int. A scale that truncates a dimension to 0 is rejected by
            // createScaledBitmap.
            return Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scaleFactor),
                    (int) (bitmap.getHeight() * scaleFactor),
                    true);
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            // Runs on the UI thread. The clouds are built before mIsReady is set, so no draw or
            // tick sees a null cloud.
            if (bitmaps != null) {
                mBitmaps = bitmaps;
                initClouds();

                synchronized (mLock) {
                    mIsReady = true;
                    if (mIsPendingStart) {
                        // mIsPendingStart is only set by start() after it assigns mTimeAnimator.
                        mTimeAnimator.start();
                    }
                }
            }
            // Cleared so destroy() does not cancel a finished task.
            mBitmapLoader = null;
        }
    }

    /**
     * Small helper class holding the cloud data.
     */
    private static class Cloud {
        private final Matrix mMatrix = new Matrix();
        private final Paint mPaint = new Paint();
        private Bitmap mBitmap;
        private float mX;
        private float mY;
        private float mVelocity;
    }

    /**
     * Cloud data enumerator used to access dynamic cloud-specific values.
     */
    private enum CloudData {
        /**
         * Columns: alpha min and max (fractions of 255), velocity min and max (px/ms), and bitmap
         * scale. At 0.012 px/ms, a cloud crosses 1080 px in about 90 s.
         */
        SMALL(0.20f, 0.35f, 0.008f, 0.016f, 0.45f),
        MEDIUM( 0.25f, 0.40f, 0.012f, 0.024f, 0.75f),
        LARGE(0.25f, 0.40f, 0.012f, 0.024f, 1.15f);

        private final float mAlphaMin;
        private final float mAlphaMax;
        private final float mVelocityMin;
        private final float mVelocityMax;
        private final float mBitMapScale;

        /**
         * Constructor
         * @param alphaMin min value of the alpha
         * @param alphaMax max value of the alpha
         * @param velocityMin min value of the velocity
         * @param velocityMax max value of the velocity
         * @param bitMapScale the scale to use.
         */
        CloudData(
                float alphaMin,
                float alphaMax,
                float velocityMin,
                float velocityMax,
                float bitMapScale
        ) {
            mAlphaMin = alphaMin;
            mAlphaMax = alphaMax;
            mVelocityMin = velocityMin;
            mVelocityMax = velocityMax;
            mBitMapScale = bitMapScale;
        }

        float getAlphaMin() {
            return mAlphaMin;
        }

        float getAlphaMax() {
            return mAlphaMax;
        }

        float getVelocityMin() {
            return mVelocityMin;
        }

        float getVelocityMax() {
            return mVelocityMax;
        }

        float getBitMapScale() {
            return mBitMapScale;
        }
    }
}
