package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

/**
 * Component that draws a {@link android.graphics.Bitmap bitmap} or a section of a bitmap. The bitmap is rendered on
 * the screen by drawing it into the scene's canvas.
 */
public class Image extends Component implements Component.BitmapComponent {

    protected Bitmap mBitmap;
    /**
     * True when the bitmap came from the cache or was given directly; cacheBitmapIfAbsent() then
     * does nothing.
     */
    protected boolean mCached;
    protected RectF mImageBounds;
    protected Rect mBitmapSourceBounds;
    protected int mResId;
    protected boolean mAutoSizeToBitmap;

    /**
     * Constructs a component with no bitmap. Use {@link #setBitmap(android.graphics.Bitmap)},
     * {@link #setBitmap(int)} or {@link #setBitmap(int, android.graphics.BitmapFactory.Options)} to change the image
     * to draw.
     *
     * @param scene the scene that this image will be added to.
     */
    public Image(Scene scene) {
        this(scene, (Bitmap) null);
    }

    /**
     * Constructs a component with a bitmap and automatically sets the size to the bitmap size.
     * @param scene the scene that this image will be added to.
     * @param bitmap bitmap to render with the initial size set to bitmap size.
     */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        prepareForDrawing();
        // Set before the bitmap so the initial bitmap sizes the component.
        setAutoSizeToBitmap(true);
        setBitmap(bitmap);
    }

    /**
     * Constructs a component with a bitmap and automatically sets the size to the bitmap size.
     * @param scene the scene that this image will be added to.
     * @param bitmapResId resource id of the bitmap to render.
     */
    public Image(Scene scene, int bitmapResId) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(bitmapResId);
    }

    /**
     * Constructs a component with a bitmap and automatically sets the size to the bitmap size.
     * @param scene the scene that this image will be added to.
     * @param bitmapResId resource id of the bitmap to render.
     * @param options the options used when decoding the bitmap, may be null.
     * @see #setBitmap(int, BitmapFactory.Options)
     */
    public Image(Scene scene, int bitmapResId, BitmapFactory.Options options) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(bitmapResId, options);
    }

    public void setBitmap(Bitmap bitmap) {
        // A zero id makes getCacheKey() return null, so every cache operation is skipped for
        // direct bitmaps.
        mResId = 0;
        mCached = true;
        setNewBitmap(bitmap);
    }

    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    public void setBitmap(int resId, BitmapFactory.Options options) {
        // An id of 0 clears the bitmap instead of decoding.
        if (resId == 0) {
            setBitmap((Bitmap) null);
        } else {
            assertContext();
            // Must be set before the cache lookup because the cache key is built from it.
            mResId = resId;

            Bitmap bitmap = getResourceFromCache(mScene);
            if (bitmap != null) {
                mCached = true;
            } else {
                Resources res = mScene.getContext().getResources();
                bitmap = decodeResource(res, resId, options);
                // Marked uncached so the size check below may put it in the cache.
                mCached = false;

                if (FlixConfiguration.sDebugEnabled) {
                    FlixUsageWarnings.ComponentWarnings.bitmapLoadedMultipleTimes(this, resId);
                }
            }

            setNewBitmap(bitmap);

            long bitmapByteCount;
            // getByteCount() exists from API 12. Before that, the size is row bytes times height,
            // widened to long so it cannot overflow. For example, 4096 row bytes x 1024 rows =
            // 4,194,304.
            if (Build.VERSION.SDK_INT >= 12) {
                bitmapByteCount = mBitmap.getByteCount();
            } else {
                bitmapByteCount = (long) mBitmap.getRowBytes() * mBitmap.getHeight();
            }

            // Only bitmaps no larger than the scene's auto cache size are cached automatically.
            // Bitmaps taken from the cache are already marked cached and are not put back.
            if (bitmapByteCount <= mScene.getBitmapAutoCacheSize()) {
                cacheBitmapIfAbsent();
            }
        }
    }

    private void setNewBitmap(Bitmap bitmap) {
        mBitmap = bitmap;

        // A null bitmap keeps the current size.
        if (mAutoSizeToBitmap && mBitmap != null) {
            setSizeToBitmap();
        }
        updateImageBounds();
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Return the resource identifier used when loading the bitmap via {@link #setBitmap(int)} or if the
     * component was created with an identifier set. See {@link #Image(Scene, int)}.
     * Will return {@code 0} if the bitmap was set via {@link #Image(Scene, Bitmap)} or
     * {@link #setBitmap(android.graphics.Bitmap)}.
     * @return the resource identifier of the bitmap, or {@code 0} if none is set.
     */
    public int getResourceId() {
        return mResId;
    }

    /**
     * Resets the size of the image to fit the currently set bitmap.
     */
    public void setSizeToBitmap() {
        if (mBitmap != null) {
            setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // A new size can change whether scaling is needed, so the image bounds are recomputed.
        updateImageBounds();
    }

    /**
     * Sets whether to automatically set the size of the image to fit the bitmap upon setting the bitmap of
     * the image.
     * <p>
     * If this is set to {@code true} the method {@link #setSizeToBitmap()} will be called every
     * time a new bitmap is set.
     * @param autoSizeToBitmap {@code true} if the image should automatically set the image size to match the
     * bitmap size (this is set by the constructors), {@code false}
     * if the size should remain the same when setting new bitmaps.
     */
    public void setAutoSizeToBitmap(boolean autoSizeToBitmap) {
        mAutoSizeToBitmap = autoSizeToBitmap;
    }

    /**
     * Set the source bounds of the image. This is the section of the bitmap that is drawn into the canvas
     * when rendering the image.
     * <p>
     * This does not change the component size to match the bounds; the section is drawn scaled into
     * the current size of the component.
     * @param left the left coordinate of the bounds.
     * @param top the top coordinate of the bounds.
     * @param right the right coordinate of the bounds.
     * @param bottom the bottom coordinate of the bounds.
     * @see #setBitmapSourceBounds(android.graphics.Rect)
     */
    public void setBitmapSourceBounds(int left, int top, int right, int bottom) {
        setBitmapSourceBounds(new Rect(left, top, right, bottom));
    }

    /**
     * Set the source bounds of the image. This is the section of the bitmap that is drawn into the canvas
     * when rendering the image.
     * <p>
     * This does not change the component size to match the bounds; the section is drawn scaled into
     * the current size of the component.
     * @param bounds a rectangle specifying which part of the bitmap to draw when rendering the image.
     * @see #setBitmapSourceBounds(int, int, int, int)
     * @see #updateImageBounds()
     * @see #setSize(float, float)
     * @see #setSizeTo(Component)
     */
    public void setBitmapSourceBounds(Rect bounds) {
        mBitmapSourceBounds = bounds;
        if (mImageBounds == null) {
            // The image bounds are required because onDraw() only uses the source bounds when
            // image bounds are set.
            mImageBounds = new RectF(0.f, 0.f, mWidth, mHeight);
        }
    }

    /**
     * Updates the image bounds according to the current size of the image and the bitmap to use. The image
     * bounds are set if the image width or height differ from the bitmap width or height (since otherwise the
     * image does not need scaling), and are only cleared if no bitmap source bounds are set (since these
     * require the image bounds to be set).
     */
    protected void updateImageBounds() {
        if (mBitmap == null || (mWidth == mBitmap.getWidth() && mHeight == mBitmap.getHeight())) {
            // The image bounds are kept while source bounds exist, even at 1:1 size, so clipping
            // still applies.
            if (mBitmapSourceBounds == null) {
                // No source bounds and component size is the same as bitmap size. Use original rendering.
                mImageBounds = null;
            } else if (mImageBounds != null) {
                mImageBounds.set(0.f, 0.f, mWidth, mHeight);
            }
        } else {
            if (mImageBounds == null) {
                mImageBounds = new RectF(0.f, 0.f, mWidth, mHeight);
            } else {
                mImageBounds.set(0.f, 0.f, mWidth, mHeight);
            }
        }
    }

    public int getBitmapWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    public int getBitmapHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            if (mImageBounds != null) {
                // With null source bounds, Canvas draws the whole bitmap scaled into the image
                // bounds.
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds, mImageBounds, mPaint);
            } else {
                // Unscaled fast path at the component origin.
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        } else if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Caches the bitmap in the {@link BitmapCache} with its resource id as key. If another bitmap is already
     * cached with that key it will be replaced with the set bitmap.
     * <p>
     * This method does nothing if the bitmap was created directly with {@link #Image(Scene, Bitmap)} or
     * {@link #setBitmap(android.graphics.Bitmap)}, i.e. the {@link #getResourceId()} method returns 0.
     * @see #cacheBitmapIfAbsent()
     */
    public void cacheBitmap() {
        cacheResource(false);
        // Marked cached even when there is no resource id, which stops later automatic caching.
        mCached = true;
    }

    /**
     * Caches the bitmap in the {@link BitmapCache} with its resource id as key. If another bitmap is already
     * cached with that key it will not be replaced with the set bitmap.
     * <p>
     * This method does nothing if the bitmap was created directly with {@link #Image(Scene, Bitmap)} or
     * {@link #setBitmap(android.graphics.Bitmap)}, i.e. the {@link #getResourceId()} method returns 0.
     * @see #cacheBitmap()
     */
    public void cacheBitmapIfAbsent() {
        if (!mCached) {
            cacheResource(true);
            mCached = true;
        }
    }

    /**
     * Remove the bitmap from the {@link BitmapCache} with its resource id as key.
     * If no resource id is set no cache entry is removed.
     */
    public void uncacheBitmap() {
        Object cacheKey = getCacheKey();
        if (cacheKey != null) {
            BitmapCache bitmapCache = getScene().getBitmapCache();
            if (bitmapCache != null) {
                bitmapCache.remove(cacheKey);
            }
            mCached = false;
        }
    }

    protected void cacheResource(boolean onlyIfAbsent) {
        Object cacheKey = getCacheKey();
        if (cacheKey != null) {
            BitmapCache bitmapCache = getScene().getBitmapCache();
            if (bitmapCache != null) {
                if (onlyIfAbsent) {
                    bitmapCache.putIfAbsent(cacheKey, mBitmap);
                } else {
                    bitmapCache.put(cacheKey, mBitmap);
                }
            } else if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
            }
        }
    }

    protected Bitmap getResourceFromCache(Scene scene) {
        BitmapCache bitmapCache = scene.getBitmapCache();
        return bitmapCache != null ? bitmapCache.get(getCacheKey()) : null;
    }

    protected Object getCacheKey() {
        // The resource id is boxed as the key; 0 means no key.
        return mResId != 0 ? Integer.valueOf(mResId) : null;
    }

    protected Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        // BitmapFactory returns null for resources it cannot decode. This turns that into an
        // exception that names the id in hex.
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": " + mBitmap;
    }
}
