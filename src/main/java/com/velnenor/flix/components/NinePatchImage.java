package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A component with a nine-patch bitmap. Draws a nine-patch bitmap, that can be
 * resized to any dimension.
 * 
 * Supports caching, see {@link #cacheBitmap()}.
 * 
 */
public class NinePatchImage extends Component implements Component.BitmapComponent {

    public NinePatchImage(Scene scene) {
        // Resource id 0 starts the component empty, with size 0 x 0.
        this(scene, 0);
    }

    public NinePatchImage(Scene scene, int resourceId) {
        super(scene);
        init();
        setBitmap(resourceId);
    }

    public NinePatchImage(Scene scene, Bitmap bitmap) {
        super(scene);
        init();
        setBitmap(bitmap);
    }

    public NinePatchImage(Scene scene, Bitmap bitmap, byte[] ninePatchChunk) {
        super(scene);
        init();
        setBitmap(bitmap, ninePatchChunk);
    }

    public NinePatchImage(Scene scene, NinePatch ninePatch, Rect ninePatchPadding) {
        super(scene);
        init();
        setNinePatch(ninePatch, ninePatchPadding);
    }

    private void init() {
        // This must run before any setBitmap call, because setBitmap writes into mNinePatchPadding
        // and reads mAutoSizeToBitmap.
        prepareForDrawing();
        mAutoSizeToBitmap = true;
        mDrawingRect = new RectF();
        mNinePatchPadding = new Rect();
    }

    /**
     * Whether to automatically update the component size to match the nine-patch size. If enabled,
     * the size will be set to the size of the nine-patch when setting the bitmap. Enabled by
     * default.
     */
    public void setAutoSizeToBitmap(boolean autoSize) {
        mAutoSizeToBitmap = autoSize;
    }

    /**
     * Sets the nine-patch bitmap to be drawn.
     */
    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, null);
    }

    /**
     * Sets the nine-patch bitmap to be drawn.
     * 
     * @param bitmap The bitmap.
     * @param ninePatchChunk The nine-patch chunk, You can use {@link #createNinePatchChunk(int, int, int, int)},
     * or create an array and encode it using a {@link ByteBuffer}.
     */
    public void setBitmap(Bitmap bitmap, byte[] ninePatchChunk) {
        mResId = 0;
        // A directly supplied bitmap has no resource id, so it cannot be cached or found in the
        // cache.
        mCached = false;
        setNewBitmap(bitmap, ninePatchChunk);
    }

    /**
     * Loads a nine-patch bitmap, and sets it to be drawn. The bitmap will be decoded using
     * {@link BitmapFactory}.
     * 
     * <p>
     * If a cached bitmap is available, that bitmap will be used instead. For that to happen,
     * {@link #cacheBitmap()} or {@link #cacheBitmapIfAbsent()} needs to have been called
     * previously.
     * </p>
     * 
     * <p>
     * The padding in the nine-patch will be used to set the inner margin.
     * </p>
     * 
     * @param resId Resource id.
     */
    @SuppressWarnings("deprecation")
    public void setBitmap(int resId) {
        // Resource id 0 clears the bitmap, the padding and, with auto size, the size.
        if (resId == 0) {
            mResId = 0;
            mCached = false;
            setNewBitmap(null, null);
            return;
        }
        assertContext();
        mResId = resId;
        Bitmap bitmap;
        BitmapCache.BitmapData resource = getResourceFromCache(getScene());
        // Only entries stored by this class count as a hit. Any other data under the same id is
        // ignored, and the resource is decoded again.
        if (resource instanceof NinePatchBitmapData) {
            bitmap = resource.getBitmap();
            mCached = true;
        } else {
            // Decode bitmap
            Resources r = getScene().getContext().getResources();
            bitmap = decodeNinePatch(r, resId, null);
            mCached = false;
            if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.bitmapLoadedMultipleTimes(this, resId);
            }
        }

        // decodeNinePatch throws instead of returning null, so this check only skips a cached
        // entry whose bitmap is null. In that case the previous bitmap stays in place.
        if (bitmap != null) {
            setNewBitmap(bitmap, null);
        }
    }

    /**
     * Sets the nine-patch bitmap to be drawn. The nine-patch will be created from the fixed
     * areas on each side of the bitmap. You can use {@link #setInnerMargin(float, float, float, float)}
     * to create padding.
     * 
     * @see #createNinePatchChunk(int, int, int, int)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int fixedLeft, int fixedTop, int fixedRight,
            int fixedBottom) {
        setBitmapToNinePatch(bitmap, fixedLeft, fixedTop, fixedRight, fixedBottom, false, false, null);
    }

    /**
     * Sets the nine-patch bitmap to be drawn. The nine-patch will be created from the fixed
     * areas on each side of the bitmap. You can use {@link #setInnerMargin(float, float, float, float)}
     * or the padding parameter to create padding.
     * 
     * @see #createNinePatchChunk(int, int, int, int)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int fixedLeft, int fixedTop, int fixedRight,
            int fixedBottom, Rect padding) {
        setBitmapToNinePatch(bitmap, fixedLeft, fixedTop, fixedRight, fixedBottom, false, false, padding);
    }

    /**
     * Sets the nine-patch bitmap to be drawn. The nine-patch will be created from the fixed
     * areas on each side of the bitmap. You can use {@link #setInnerMargin(float, float, float, float)}
     * to create padding.
     * 
     * @see #createNinePatchChunk(int, int, int, int, boolean, boolean)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int fixedLeft, int fixedTop, int fixedRight, int fixedBottom,
            boolean transparentEdges, boolean transparentCenter) {
        setBitmapToNinePatch(bitmap, fixedLeft, fixedTop, fixedRight, fixedBottom, transparentEdges, transparentCenter, null);
    }

    /**
     * Sets the nine-patch bitmap to be drawn. The nine-patch will be created from the fixed
     * areas on each side of the bitmap. You can use {@link #setInnerMargin(float, float, float, float)}
     * or the padding parameter to create padding.
     * 
     * @see #createNinePatchChunk(int, int, int, int, boolean, boolean, Rect)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int fixedLeft, int fixedTop, int fixedRight, int fixedBottom,
            boolean transparentEdges, boolean transparentCenter, Rect padding) {
        mResId = 0;
        mCached = false;
        // Fixed sizes are turned into stretch bounds. For example, a 30 px wide bitmap with
        // fixedLeft 10 and fixedRight 10 stretches x from 10 to 20.
        int stretchX1 = fixedLeft;
        int stretchY1 = fixedTop;
        int stretchX2 = bitmap.getWidth() - fixedRight;
        int stretchY2 = bitmap.getHeight() - fixedBottom;
        byte[] ninePatchChunk = createNinePatchChunk(stretchX1, stretchX2, stretchY1, stretchY2,
                transparentEdges, transparentCenter, padding);
        setNewBitmap(bitmap, ninePatchChunk);
    }
    /**
     * Sets the bitmap to be drawn.
     * @param bitmap The bitmap.
     * @param ninePatchChunk The nine-patch chunk for the bitmap.
     */
    private void setNewBitmap(Bitmap bitmap, byte[] ninePatchChunk) {
        if (bitmap != null) {
            // An explicit chunk takes precedence over the one embedded in the bitmap.
            mNinePatchChunk = ninePatchChunk != null ? ninePatchChunk : bitmap.getNinePatchChunk();
            // The bitmap is rejected rather than drawn when no valid chunk is available.
            if (!NinePatch.isNinePatchChunk(mNinePatchChunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
            // The padding is decoded into the existing mNinePatchPadding object, which is then
            // passed on as the inner margin.
            setNinePatch(new NinePatch(bitmap, mNinePatchChunk, null), decodeNinePatchPadding(mNinePatchChunk, mNinePatchPadding));
        } else {
            mNinePatchChunk = null;
            mNinePatch = null;
            setNinePatchPadding(null);
            if (mAutoSizeToBitmap) {
                setSize(0, 0);
            }
        }
    }

    /**
     * Sets the nine-patch to be drawn. You will also need to supply the padding from
     * the nine-patch to set the inner margin correctly. The padding can be decoded from the
     * nine-patch chunk, see
     * {@link #decodeNinePatchPadding(byte[], android.graphics.Rect)}. If you want to set the
     * padding manually, you can use {@link #setInnerMargin(float, float, float, float)}.
     * 
     * @param ninePatch The nine-patch to set.
     * @param ninePatchPadding The padding of the nine-patch. The padding will be used as the inner
     * margin.
     */
    public void setNinePatch(NinePatch ninePatch, Rect ninePatchPadding) {
        mNinePatch = ninePatch;
        // The component paint is shared with the nine-patch, so alpha and color filters set on the
        // component affect its drawing. ninePatch must not be null.
        mNinePatch.setPaint(mPaint);
        setNinePatchPadding(ninePatchPadding);
        // Padding is applied before the size, so a setSize override that adds the padding, as in
        // subclasses, reads the new values.
        if (mAutoSizeToBitmap) {
            setSize(ninePatch.getWidth(), ninePatch.getHeight());
        }
    }

    /**
     * Gets the nine-patch bitmap that's being drawn.
     * 
     * @return A {@link Bitmap} or null.
     */
    public Bitmap getNinePatchBitmap() {
        return mNinePatch != null ? mNinePatch.getBitmap() : null;
    }

    /**
     * {@inheritDoc}
     * 
     * Returns the nine-patch bitmap (see {@link #getNinePatchBitmap()}).
     * 
     * This function is intended to be used with shared resource data functions, like {@link #cacheBitmap()}.
     */
    @Override
    public Bitmap getBitmap() {
        return getNinePatchBitmap();
    }

    /**
     * Gets the nine-patch padding.
     * @see #getNinePatchPadding(Rect)
     * @return The padding rectangle from the nine-patch.
     */
    public Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Gets the nine-patch padding.
     * 
     * @param padding A {@link Rect} to put the result into. If null, a new object will be created.
     * @return The padding rectangle from the nine-patch.
     */
    public Rect getNinePatchPadding(Rect padding) {
        if (padding != null) {
            padding.set(mNinePatchPadding);
        } else {
            padding = new Rect(mNinePatchPadding);
        }
        return padding;
    }

    /**
     * Returns a copy of the nine-patch chunk.
     * 
     * @return The nine-patch chunk.
     */
    public byte[] getNinePatchChunk() {
        byte[] result = null;
        if (mNinePatchChunk != null) {
            // A copy is returned, so callers cannot change the chunk used by the current
            // nine-patch.
            result = new byte[mNinePatchChunk.length];
            System.arraycopy(mNinePatchChunk, 0, result, 0, result.length);
        }
        return result;
    }

    /**
     * Sets the size for the content rectangle (excluding padding).
     * 
     * <p>
     * This is a convenience method equivalent to:
     * <pre>
     * setSize(width + ninePatchPadding.left + ninePatchPadding.right, height + ninePatchPadding.top + ninePatchPadding.bottom);
     * </pre>
     * </p>
     */
    public void setContentSize(float width, float height) {
        // For example, padding 4, 2, 4, 2 and content 100 x 50 give a component size of 108 x 54.
        setSize(mNinePatchPadding.left + width + mNinePatchPadding.right, mNinePatchPadding.top
                + height + mNinePatchPadding.bottom);
    }

    /**
     * Gets the content width (excluding padding).
     * 
     * <p>
     * This is a convenience method equivalent to:
     * <pre>
     * mWidth - ninePatchPadding.left - ninePatchPadding.right;
     * </pre>
     * </p>
     */
    public float getContentWidth() {
        return mWidth - (mNinePatchPadding.left + mNinePatchPadding.right);
    }

    /**
     * Gets the content height (excluding padding).
     * 
     * <p>
     * This is a convenience method equivalent to:
     * <pre>
     * mHeight - ninePatchPadding.top - ninePatchPadding.bottom;
     * </pre>
     * </p>
     */
    public float getContentHeight() {
        return mHeight - (mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    /**
     * Gets the width of the bitmap.
     * @return The bitmap width or 0 if no bitmap has been set.
     */
    public int getBitmapWidth() {
        Bitmap bitmap = getBitmap();
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    /**
     * Gets the height of the bitmap.
     * @return The bitmap height or 0 if no bitmap has been set.
     */
    public int getBitmapHeight() {
        Bitmap bitmap = getBitmap();
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    /**
     * {@inheritDoc}
     * 
     * Overrides {@link #setPaint(Paint)} to apply the paint to the nine-patch as well.
     */
    @Override
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * Sets the nine-patch padding and uses it as the inner margin. A null padding
     * clears the inner margin.
     */
    protected void setNinePatchPadding(Rect padding) {
        if (padding != null) {
            setInnerMargin(padding.left, padding.top, padding.right, padding.bottom);
            // The given Rect is copied, so later changes to it do not change the padding used here.
            mNinePatchPadding.set(padding);
        } else {
            setInnerMargin(0, 0, 0, 0);
            mNinePatchPadding.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mNinePatch != null) {
            // The nine-patch is stretched over the whole component. The rect is reused to avoid an
            // allocation per frame.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        } else if (FlixConfiguration.sDebugEnabled) {
            FlixUsageWarnings.ComponentWarnings.drawNull(this);
        }
    }

    /**
     * Puts the bitmap in the cache.
     * 
     * <p>
     * If an {@link BitmapCache} has been set (see {@link Scene#setBitmapCache(BitmapCache)}
     * it will be used to store the bitmap data. If no bitmap cache have been set up, nothing
     * will be stored.
     * </p>
     */
    public void cacheBitmap() {
        cacheResource(false);
        // mCached is set even when nothing was stored (no cache, or resource id 0), so a later
        // cacheBitmapIfAbsent does nothing.
        mCached = true;
    }

    /**
     * Puts the bitmap in the cache, unless it is already there.
     * 
     * <p>
     * If the bitmap has already been cached (either by {@link #cacheBitmap()} or this method),
     * is will not be put in the cache again.
     * </p>
     * 
     * <p>
     * If an {@link BitmapCache} has been set (see {@link Scene#setBitmapCache(BitmapCache)}
     * it will be used to store the bitmap data. If no bitmap cache have been set up, nothing
     * will be stored.
     * </p>
     */
    public void cacheBitmapIfAbsent() {
        if (!mCached) {
            cacheResource(true);
            mCached = true;
        }
    }

    /**
     * Removes the cached bitmap from the {@link BitmapCache}.
     */
    public void uncacheBitmap() {
        // Only bitmaps loaded from a resource have a cache key. Bitmaps set directly use id 0 and
        // are never removed here.
        if (mResId != 0) {
            BitmapCache bitmapManager = getScene().getBitmapCache();
            if (bitmapManager != null) {
                bitmapManager.remove(mResId);
            }
            mCached = false;
        }
    }

    /**
     * Stores the bitmap with its padding under the resource id. When conditional is true, an
     * existing entry is kept. Nothing is stored for bitmaps that were not loaded from a resource.
     */
    protected void cacheResource(boolean conditional) {
        if (mResId != 0) {
            BitmapCache bitmapManager = getScene().getBitmapCache();
            if (bitmapManager != null) {
                if (conditional) {
                    bitmapManager.putDataIfAbsent(mResId, new NinePatchBitmapData(getBitmap(), mNinePatchPadding));
                } else {
                    bitmapManager.putData(mResId, new NinePatchBitmapData(getBitmap(), mNinePatchPadding));
                }
            } else if (FlixConfiguration.sDebugEnabled) {
                FlixUsageWarnings.ComponentWarnings.bitmapCacheNotSetUp(this);
            }
        }
    }

    protected BitmapCache.BitmapData getResourceFromCache(Scene scene) {
        BitmapCache bitmapManager = scene.getBitmapCache();
        // A scene without a cache counts as a miss.
        return bitmapManager != null ? bitmapManager.getData(mResId) : null;
    }

    /**
     * Decodes a {@link NinePatch} bitmap from a resource. The size of the returned bitmap will
     * be the size of the input bitmap, minus the border pixels.
     * 
     * @param res The resources.
     * @param resId The resource id.
     * @param ninePatchPadding If not null, the padding will be set here.
     * @return The decoded bitmap.
     * @throws IllegalArgumentException If the resource could not be decoded.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect ninePatchPadding) {
        return decodeNinePatch(res, resId, ninePatchPadding, null);
    }

    /**
     * Decodes a {@link NinePatch} bitmap from a resource. The size of the returned bitmap will
     * be the size of the input bitmap, minus the border pixels.
     * 
     * @param res The resources.
     * @param resId The resource id.
     * @param ninePatchPadding If not null, the padding will be set here.
     * @param options If not null, these options will be used when decoding the bitmap.
     * @return The decoded bitmap.
     * @throws IllegalArgumentException If the resource could not be decoded.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect ninePatchPadding, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        TypedValue value = new TypedValue();
        InputStream in = res.openRawResource(resId, value);
        // decodeResourceStream fills in the nine-patch padding, so a Rect is supplied even when
        // the caller does not want the padding.
        if (ninePatchPadding == null) {
            ninePatchPadding = new Rect();
        }
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        try {
            // Passing the TypedValue lets the density of the resource be applied when the bitmap
            // is scaled.
            bitmap = BitmapFactory.decodeResourceStream(res, value, in, ninePatchPadding, options);
            in.close();
        } catch (IOException e) {
            // If there's a problem, bitmap will be null
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    /**
     * Creates the nine patch chunk used by {@link NinePatch}. The data is a fixed-size data
     * structure encoded in binary form. The chunk must be passed along with the bitmap when creating
     * a NinePatch.
     * @param stretchX1 Start of the horizontal stretch area.
     * @param stretchX2 End of the horizontal stretch area.
     * @param stretchY1 Start of the vertical stretch area.
     * @param stretchY2 End of the vertical stretch area.
     * @return The nine patch chunk data.
     */
    public static byte[] createNinePatchChunk(int stretchX1, int stretchX2, int stretchY1, int stretchY2) {
        return createNinePatchChunk(stretchX1, stretchX2, stretchY1, stretchY2, false, false, null);
    }

    /**
     * Creates the nine patch chunk used by {@link NinePatch}. The data is a fixed-size data
     * structure encoded in binary form. Create the nine-patch using the fixed areas and set the
     * stretch area right after, not overlapping the fixed areas. The chunk must be passed along
     * with the bitmap when creating a NinePatch.
     * @param stretchX1 Start of the horizontal stretch area.
     * @param stretchX2 End of the horizontal stretch area.
     * @param stretchY1 Start of the vertical stretch area.
     * @param stretchY2 End of the vertical stretch area.
     * @param transparentEdges If true, the regions around the center are marked as transparent.
     * @param transparentCenter If true, the center region is marked as transparent.
     * @return The nine patch chunk data.
     */
    public static byte[] createNinePatchChunk(int stretchX1, int stretchX2, int stretchY1, int stretchY2,
                                              boolean transparentEdges, boolean transparentCenter) {
        return createNinePatchChunk(stretchX1, stretchX2, stretchY1, stretchY2, transparentEdges, transparentCenter, null);
    }

    /**
     * Creates the nine patch chunk used by {@link NinePatch}. The data is a fixed-size data
     * structure encoded in binary form. Create the nine-patch using the fixed areas and set the
     * stretch area right after, not overlapping the fixed areas. The chunk must be passed along
     * with the bitmap when creating a NinePatch.
     * @param stretchX1 Start of the horizontal stretch area.
     * @param stretchX2 End of the horizontal stretch area.
     * @param stretchY1 Start of the vertical stretch area.
     * @param stretchY2 End of the vertical stretch area.
     * @param padding Optional padding area. If null, no padding will be added.
     * @return The nine patch chunk data.
     */
    public static byte[] createNinePatchChunk(int stretchX1, int stretchX2, int stretchY1, int stretchY2, Rect padding) {
        return createNinePatchChunk(stretchX1, stretchX2, stretchY1, stretchY2, false, false, padding);
    }

    /**
     * Creates the nine patch chunk used by {@link NinePatch}. The data is a fixed-size data
     * structure encoded in binary form. Create the nine-patch using the fixed areas and set the
     * stretch area right after, not overlapping the fixed areas. The chunk must be passed along
     * with the bitmap when creating a NinePatch.
     * 
     * @param stretchX1 Start of the horizontal stretch area.
     * @param stretchX2 End of the horizontal stretch area.
     * @param stretchY1 Start of the vertical stretch area.
     * @param stretchY2 End of the vertical stretch area.
     * @param transparentEdges If true, the regions around the center are marked as transparent.
     * @param transparentCenter If true, the center region is marked as transparent.
     * @param padding Optional padding area. If null, no padding will be added.
     * @return The nine patch chunk data.
     */
    public static byte[] createNinePatchChunk(int stretchX1, int stretchX2, int stretchY1, int stretchY2,
                                              boolean transparentEdges, boolean transparentCenter, Rect padding) {
        // The chunk is 84 bytes: four count bytes, two ints, four padding ints, one int, four
        // stretch ints and nine region colors (4 + 8 + 16 + 4 + 16 + 36). Native byte order is
        // used here and in decodeNinePatchPadding, so both sides agree on the layout.
        ByteBuffer buf = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        buf.put((byte) 1);
        // Two X divisions and two Y divisions split the bitmap into a 3 x 3 grid. These counts
        // must match the stretch ints written below.
        buf.put((byte) 2);
        buf.put((byte) 2);
        // Nine colors, one per region of the 3 x 3 grid. This count must match the nine color ints
        // written at the end.
        buf.put((byte) 9);
        buf.putInt(0);
        buf.putInt(0);
        // Padding is stored as left, right, top, bottom, which is not the Rect constructor order.
        // decodeNinePatchPadding reads the values back at byte offsets 12, 16, 20 and 24.
        if (padding != null) {
            buf.putInt(padding.left);
            buf.putInt(padding.right);
            buf.putInt(padding.top);
            buf.putInt(padding.bottom);
        } else {
            buf.putInt(0);
            buf.putInt(0);
            buf.putInt(0);
            buf.putInt(0);
        }
        buf.putInt(0);
        buf.putInt(stretchX1);
        buf.putInt(stretchX2);
        buf.putInt(stretchY1);
        buf.putInt(stretchY2);
        // A color of 0 marks a region transparent. A color of 1 leaves the region drawn from the
        // bitmap pixels.
        int edgePixels = transparentEdges ? 0 : 1;
        int centerPixels = transparentCenter ? 0 : 1;
        // One color per region; the fifth one is the center region
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        buf.putInt(centerPixels);
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        buf.putInt(edgePixels);
        return buf.array();
    }

    /**
     * Decodes the padding from the nine-patch chunk.
     * 
     * @param ninePatchChunk The nine-patch chunk.
     * @param padding Optional, put the padding here. If null, a new object will be created.
     * @return The supplied object, or a new object with the padding.
     */
    public static Rect decodeNinePatchPadding(byte[] ninePatchChunk, Rect padding) {
        if (padding == null) {
            padding = new Rect();
        }
        // These offsets follow the layout written by createNinePatchChunk: four count bytes plus
        // two ints put padding.left at byte 12. The chunk must hold at least 28 bytes.
        padding.left = bytesToInt(ninePatchChunk, 12, ByteOrder.nativeOrder());
        padding.right = bytesToInt(ninePatchChunk, 16, ByteOrder.nativeOrder());
        padding.top = bytesToInt(ninePatchChunk, 20, ByteOrder.nativeOrder());
        padding.bottom = bytesToInt(ninePatchChunk, 24, ByteOrder.nativeOrder());
        return padding;
    }

    /**
     * Reads four bytes as an int in the given order. For example, the bytes 0x10 0x00 0x00 0x00
     * give 16 in little-endian and 0x10000000 in big-endian.
     */
    private static int bytesToInt(byte[] array, int start, ByteOrder order) {
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return (array[start++] & 0xff) | ((array[start++] & 0xff) << 8) | ((array[start++] & 0xff) << 16)
                    | ((array[start] & 0xff) << 24);
        } else {
            return ((array[start++] & 0xff) << 24) | ((array[start++] & 0xff) << 16) | ((array[start++] & 0xff) << 8)
                    | (array[start] & 0xff);
        }
    }

    protected int mResId;
    protected boolean mCached;
    protected boolean mAutoSizeToBitmap;
    protected NinePatch mNinePatch;
    protected byte[] mNinePatchChunk;
    protected Rect mNinePatchPadding;
    protected RectF mDrawingRect;

    /**
     * A cache entry that keeps the nine-patch padding along with the bitmap. Its type marks the
     * entry as usable by setBitmap(int).
     */
    protected static class NinePatchBitmapData extends BitmapCache.DefaultBitmapData {
        private final Rect mNinePatchPadding;

        public NinePatchBitmapData(Bitmap bitmap, Rect ninePatchPadding) {
            super(bitmap);
            mNinePatchPadding = ninePatchPadding;
        }

        public Rect getNinePatchPadding() {
            return mNinePatchPadding;
        }
    }
}
