package com.velnenor.lifelog.journeyview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

/**
 * Image that shows one decoded frame at a time. The frame is chosen from elapsed time and frame
 * rate, and decoded frames are kept in an LRU cache bounded in bytes.
 */
public class MainCharacterFrameAnim extends Image {
    private static final int DEFAULT_FRAME_RATE = 24;
    private final int[] mFrameResIds;
    private BitmapFactory.Options mBitmapFactoryOptions;

    private FrameAnimTask mFrameAnimTask;

    private float mFramesPerSecond;
    private int[] mFrameSequence;
    private int mCurrentFrame;
    private int mCurrentlyLoadingFrame;

    protected boolean mReset;
    private final FrameCache mCache;

    /**
     *
     * @param scene The scene this character should exist in
     * @param mainCharacterFrameAnimCacheSizeBytes The size of the cache containing the decoded frames
     * @param frameResIds An array of frame resource identifiers
     */
    public MainCharacterFrameAnim(Scene scene, int mainCharacterFrameAnimCacheSizeBytes, int[] frameResIds) {
        super(scene);
        mFrameResIds = frameResIds;
        mBitmapFactoryOptions = new BitmapFactory.Options();
        mCache = new FrameCache(mainCharacterFrameAnimCacheSizeBytes, frameResIds.length);
        setFrameRate(DEFAULT_FRAME_RATE);
        init();
    }

    /**
     * The copy shares the frame resource list and the decoded-frame cache with the source, so
     * frames decoded by one are reused by the other. Playback state starts fresh from init().
     */
    public MainCharacterFrameAnim(MainCharacterFrameAnim toBeCopied) {
        super(toBeCopied.mScene);
        init();
        mFrameResIds = toBeCopied.mFrameResIds;
        mCache = toBeCopied.mCache;
        mFramesPerSecond = toBeCopied.mFramesPerSecond;
    }

    private void init() {
        mFrameAnimTask = new FrameAnimTask();
        mFrameSequence = null;
        mCurrentFrame = -1;
        mCurrentlyLoadingFrame = -1;
        mReset = true;
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        stop();
    }

    /**
     * mReset makes the task take its next update time as the new start, so the sequence plays from
     * its first entry. The period comes from the frame rate: at 24 fps, round(1000 / 24) = 42 ms.
     */
    public void playFrameSequence(int[] frames) {
        mFrameSequence = frames;
        mReset = true;
        getScene().addDelayedTask(mFrameAnimTask, 0, Math.round(1000.0f / mFramesPerSecond));
    }

    public void stop() {
        getScene().removeTask(mFrameAnimTask);
    }

    public int getNbrFrames() {
        return mFrameSequence != null ? mFrameSequence.length : mFrameResIds.length;
    }

    public void setFrameRate(float framesPerSecond) {
        mFramesPerSecond = framesPerSecond;
    }

    /**
     * time is in seconds. At 24 fps, 2.5 s gives frame 60.
     */
    protected void setTime(float time) {
        setFrame(mFramesPerSecond * time);
    }

    protected void setFrame(float globalFrame) {
        float frame = globalFrame;
        // Wraps around the frame count: 60 % 24 = 12. Java's % keeps the sign, so negative input
        // is clamped to 0 below.
        frame = frame % getNbrFrames();
        int currFrame = (int)(frame < 0 ? 0 : frame);
        if (mFrameSequence != null) {
            // Sequence entries are indices into mFrameResIds and must be within its range.
            currFrame = mFrameSequence[currFrame];
        }
        // Skipping an unchanged frame avoids a cache lookup and a scene invalidation on every
        // update.
        if (currFrame != mCurrentFrame) {
            Bitmap cachedBitmap = mCache.get(currFrame);
            if (cachedBitmap != null) {
                setBitmap(cachedBitmap);
            } else {
                // Marks the frame being decoded synchronously, so loadFrame(int) returns null for
                // it.
                mCurrentlyLoadingFrame = currFrame;
                Bitmap loadedBitmap = loadBitmap(currFrame);
                setBitmap(loadedBitmap);
            }
            mCurrentFrame = currFrame;
            getScene().invalidate();
        }
    }

    public int getFrame() {
        return mCurrentFrame;
    }

    /**
     * Returns the bitmap of the given frame, decoding and caching it if it is not already cached.
     * @param frame The index of the frame
     * @return null if the frame is the one currently being loaded, otherwise the bitmap of the frame
     */
    public Bitmap loadFrame(int frame) {
        return (mCurrentlyLoadingFrame == frame) ? null : loadBitmap(frame);
    }

    /**
     * Puts the supplied Bitmap into the cache
     * @param frame The index of the frame to be cached
     * @param bitmap The Bitmap to be cached
     */
    public void loadFrame(int frame, Bitmap bitmap) {
        mCache.put(frame, bitmap);
    }

    /**
     * Returns the cached bitmap of the frame, decoding and caching it if absent.
     */
    private Bitmap loadBitmap(int frame) {
        Bitmap bitmap = mCache.get(frame);
        if (bitmap == null) {
            // A failed decode throws in decodeResource, so a null bitmap is never cached.
            bitmap = decodeResource(getScene().getContext().getResources(), mFrameResIds[frame], mBitmapFactoryOptions);
            loadFrame(frame, bitmap);
        }
        return bitmap;
    }

    @Override
    protected Bitmap decodeResource(Resources resources, int resId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    /**
     * An internal Scheduler.Task sending time updates to the animation.
     */
    private class FrameAnimTask implements Scheduler.Task {
        private long mAnimStartTime;

        @Override
        public boolean onUpdate(long absTimeMS) {
            // The first update after a reset anchors the start time, so elapsed time begins at 0.
            if (mReset) {
                mReset = false;
                mAnimStartTime = absTimeMS;
            }
            setTime(((float) (absTimeMS - mAnimStartTime)) * 0.001f);
            return true;
        }
    }

    /**
     * A LRU cache of decoded frames keyed by frame index. A preallocated array of Integer keys is used to reduce
     * the number of times an Integer based on an int is created.
     */
    private static class FrameCache extends LruCache<Integer, Bitmap> {

        private final Integer[] mIntegers;

        public FrameCache(int maxSizeBytes, int totalNbrFrames) {
            super(maxSizeBytes);
            // One boxed key per frame index. get(int) therefore needs 0 <= frame < totalNbrFrames.
            mIntegers = new Integer[totalNbrFrames];
            for (int i = 0; i < totalNbrFrames; i++) {
                mIntegers[i] = i;
            }
        }

        public Bitmap get(int frame) {
            return get(mIntegers[frame]);
        }

        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            // Sizes are in bytes, so entries are evicted once the decoded bitmaps together exceed
            // maxSizeBytes.
            return (int)Utils.getBitmapSizeBytes(value);
        }
    }
}
