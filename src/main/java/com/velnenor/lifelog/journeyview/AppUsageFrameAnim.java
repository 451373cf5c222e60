/*
 * Plays a looping frame-by-frame image sequence for an app usage activity type; only MUSIC has
 * frames. play picks the frame list and, if the animation is not already running, schedules
 * FrameAnimTask on the scene. The task turns the time elapsed since its first update into a frame
 * index at 24 frames per second. Frame bitmaps are decoded on demand and stored in the scene's
 * bitmap cache by resource id. stop, which also runs when the image leaves the scene, cancels the
 * task and clears the bitmap.
 */
package com.velnenor.lifelog.journeyview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;

/**
 * Plays a frame-by-frame animation for an app usage {@link ActivityType}.
 */
public class AppUsageFrameAnim extends Image {

    private static final int DEFAULT_FRAME_RATE = 24;

    private static final int[] RESOURCES_MUSIC = new int[] {
        R.drawable.avatar_music_01,
        R.drawable.avatar_music_02,
        R.drawable.avatar_music_03,
        R.drawable.avatar_music_04,
        R.drawable.avatar_music_05,
        R.drawable.avatar_music_06,
        R.drawable.avatar_music_07,
        R.drawable.avatar_music_08,
        R.drawable.avatar_music_09,
        R.drawable.avatar_music_10,
        R.drawable.avatar_music_11,
        R.drawable.avatar_music_12,
        R.drawable.avatar_music_13,
        R.drawable.avatar_music_14,
        R.drawable.avatar_music_15,
        R.drawable.avatar_music_16,
        R.drawable.avatar_music_17,
        R.drawable.avatar_music_18,
        R.drawable.avatar_music_19,
        R.drawable.avatar_music_20,
        R.drawable.avatar_music_21,
        R.drawable.avatar_music_22,
        R.drawable.avatar_music_23,
        R.drawable.avatar_music_24,
        R.drawable.avatar_music_25,
        R.drawable.avatar_music_26,
        R.drawable.avatar_music_27,
        R.drawable.avatar_music_28,
        R.drawable.avatar_music_29,
        R.drawable.avatar_music_30,
        R.drawable.avatar_music_31,
        R.drawable.avatar_music_32,
        R.drawable.avatar_music_33,
        R.drawable.avatar_music_34,
        R.drawable.avatar_music_35,
        R.drawable.avatar_music_36,
        R.drawable.avatar_music_37,
        R.drawable.avatar_music_38,
        R.drawable.avatar_music_39,
        R.drawable.avatar_music_40,
        R.drawable.avatar_music_41,
        R.drawable.avatar_music_42,
        R.drawable.avatar_music_43,
        R.drawable.avatar_music_44,
        R.drawable.avatar_music_45,
        R.drawable.avatar_music_46,
        R.drawable.avatar_music_47,
        R.drawable.avatar_music_48,
        R.drawable.avatar_music_49,
        R.drawable.avatar_music_50,
        R.drawable.avatar_music_51,
        R.drawable.avatar_music_52,
        R.drawable.avatar_music_53,
        R.drawable.avatar_music_54,
        R.drawable.avatar_music_55,
        R.drawable.avatar_music_56,
        R.drawable.avatar_music_57,
        R.drawable.avatar_music_58,
        R.drawable.avatar_music_59,
        R.drawable.avatar_music_60,
        R.drawable.avatar_music_61,
        R.drawable.avatar_music_62,
        R.drawable.avatar_music_63,
        R.drawable.avatar_music_64,
        R.drawable.avatar_music_65,
        R.drawable.avatar_music_66,
        R.drawable.avatar_music_67,
    };

    /**
     * Starts empty, so the frame count is 0 and play schedules nothing until a supported type is
     * chosen.
     */
    private int[] mFrameResIds = new int[0];

    /**
     * Index of the frame now shown; -1 means none yet, so the first setFrame call loads a bitmap.
     */
    private int mCurrentFrame;

    /**
     * Set before scheduling, so the next task update records a new start time and the sequence
     * begins at frame 0.
     */
    private boolean mReset;

    private boolean mIsAnimating;

    private ActivityType mCurrentActivityType;

    private FrameAnimTask mFrameAnimTask;

    /**
     * Decode options reused for every frame this instance decodes.
     */
    private final BitmapFactory.Options mBitmapFactoryOptions = new BitmapFactory.Options();

    public AppUsageFrameAnim(Scene scene) {
        super(scene);
        init();
    }

    private void init() {
        mFrameAnimTask = new FrameAnimTask();
        mCurrentFrame = -1;
        mReset = true;
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        stop();
    }

    /**
     * Play the animation of the given {@link ActivityType}
     *
     * @param activityType The {@link ActivityType} you are searching an animation for, currently
     *                     only music is supported.
     */
    public void play(ActivityType activityType) {
        // The frame list is swapped only for a different, supported type; an unsupported or null
        // type leaves the current frames in place.
        if (activityType != mCurrentActivityType && hasAnimationFor(activityType)) {
            switch (activityType) {
                case MUSIC:
                    mFrameResIds = RESOURCES_MUSIC;
                    break;
                default:
                    mFrameResIds = new int[0];
                    break;
            }
            mCurrentActivityType = activityType;
        }

        // Calling play while already animating neither restarts the sequence nor adds a second
        // task.
        if (!mIsAnimating && mFrameResIds.length > 0) {
            mReset = true;
            setBitmap(mFrameResIds[0]);
            // The last argument is one frame at 24 fps, 1000 / 24 rounded to 42 ms. The first
            // bitmap is set just above so that a frame shows before the first update.
            getScene().addDelayedTask(mFrameAnimTask, 0, Math.round(1000.0f / DEFAULT_FRAME_RATE));
            mIsAnimating = true;
        }
    }

    public void stop() {
        getScene().removeTask(mFrameAnimTask);
        mIsAnimating = false;
        setBitmap(null);
    }

    public int getNbrFrames() {
        return mFrameResIds.length;
    }

    private void setTime(float time) {
        // Converts seconds to a fractional frame number: 2.5 s gives frame 60.
        setFrame(DEFAULT_FRAME_RATE * time);
    }

    public void setFrame(float frame) {
        // Wraps the frame number into the list, so with 67 frames 72.0 becomes 5.0; negative
        // results are clamped to 0.
        frame = frame % getNbrFrames();
        frame = frame < 0 ? 0 : frame;
        int currFrame = (int) frame;
        // A bitmap is loaded and the scene redrawn only when the integer frame changes, so several
        // updates within one frame do no work.
        if (currFrame != mCurrentFrame && mFrameResIds.length > 0) {
            Bitmap bitmap = loadBitmap(mFrameResIds[currFrame]);
            setBitmap(bitmap);
            mCurrentFrame = currFrame;
            getScene().invalidate();
        }
    }

    private Bitmap loadBitmap(int resId) {
        Bitmap bitmap = getScene().getBitmapCache().get(resId);
        // Each frame is decoded once and afterwards served from the scene cache under its resource
        // id.
        if (bitmap == null) {
            bitmap = decodeResource(getScene().getContext().getResources(), resId,
                    mBitmapFactoryOptions);
            getScene().getBitmapCache().put(resId, bitmap);
        }

        return bitmap;
    }

    @Override
    protected Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        // BitmapFactory returns null when it cannot decode a resource; this turns that into an
        // exception naming the resource id in hex.
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x" +
                    Integer.toHexString(resId));
        }
        return bitmap;
    }

    public static boolean hasAnimationFor(ActivityType activityType) {
        // The call is made on MUSIC, so a null type returns false instead of throwing.
        return ActivityType.MUSIC.equals(activityType);
    }

    private class FrameAnimTask implements Scheduler.Task {

        private long mAnimStartTime;

        @Override
        public boolean onUpdate(long now) {
            // The first update after play takes its own timestamp as time zero, so elapsed time is
            // measured from when the task actually starts running.
            if (mReset) {
                mReset = false;
                mAnimStartTime = now;
            }
            // Elapsed milliseconds are scaled to seconds; 3000 ms gives 72 frames, which wraps to
            // frame 5 of 67.
            setTime((now - mAnimStartTime) * 0.001f);
            return true;
        }
    }
}
