/*
 * Draws the main character as a looping frame sequence, using two frame animation components that
 * take turns so that a change of activity animation crossfades over 250 ms. A request for a new
 * animation goes through AnimationChangeTask, which runs at once or is posted with a delay. While
 * a crossfade is running, the latest request waits in mNextActivityAnim and starts when the fade
 * finishes. A background thread runs FramePreloader, which loads the frames of the current
 * animation ahead of time and keeps frame-zero bitmaps in their own cache. setResourcePack must
 * run before setActivityAnim, because it creates the animation resources and both frame
 * components.
 */
package com.velnenor.lifelog.journeyview;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.lifelog.model.ActivityType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MainCharacter extends Component {

    private static final float FRAME_CACHE_MEMORY_PERCENT = JourneyConfig.MainCharacterConfig
            .FRAME_CACHE_MEMORY_PERCENT;

    /**
     * Null until setResourcePack runs; setActivityAnim and the preloader thread both read it.
     */
    private MainCharacterAnims mAnimResources;
    private final FramePreloader mFramePreloader;
    /**
     * The component being shown or faded in; it swaps roles with mOtherFrameAnimComponent on each
     * transition.
     */
    private MainCharacterFrameAnim mCurrentFrameAnimComponent;
    private MainCharacterFrameAnim mOtherFrameAnimComponent;

    private ExecutorService mExecutor;

    /**
     * True from the start of a transition until a crossfade finishes with nothing queued.
     */
    private boolean mCrossfading;

    /**
     * -1 in these three fields means none is set.
     */
    private int mCurrentResourcePack;
    private int mCurrentActivityAnim;
    /**
     * Animation requested while a crossfade was running, started when that fade ends.
     */
    private int mNextActivityAnim;

    private final AnimationChangeTask mAnimationChangeTask;
    private final Animation mCrossFadeAnim;
    private final ComponentListeners.BoundsChangeListener mFrameSizeListener;

    private AppUsageFrameAnim mAppUsageFrameAnim;

    public MainCharacter(Scene scene) {
        super(scene);

        // Pivot at bottom centre, matching the frame components set up in setResourcePack.
        setPivotPoint(0.5f, 1f);

        mCurrentResourcePack = -1;
        mCurrentActivityAnim = -1;
        mNextActivityAnim = -1;
        mAnimationChangeTask = new AnimationChangeTask();

        mCrossFadeAnim = new Animation(250L) {
            @Override
            public void onStart() {
                mCurrentFrameAnimComponent.setVisible(true);
            }

            @Override
            public void onUpdate(float value, float deltaTime) {
                // The two alphas always add up to 1; at value 0.3 the incoming frames are at 0.3
                // and the outgoing ones at 0.7.
                mCurrentFrameAnimComponent.setAlpha(value);
                mOtherFrameAnimComponent.setAlpha(1.0f - value);
            }

            @Override
            public void onFinish() {
                // The outgoing component is stopped and hidden so only one sequence keeps playing.
                mOtherFrameAnimComponent.stop();
                mOtherFrameAnimComponent.setVisible(false);

                // A queued animation is posted to the scene rather than started inside this
                // callback, and mCrossfading stays true until then so new requests keep being
                // queued.
                final int nextAnim = mNextActivityAnim;
                if (nextAnim != -1) {
                    getScene().postTask(new Runnable() {
                        @Override
                        public void run() {
                            transitionToActivityAnim(nextAnim);
                        }
                    });
                } else {
                    mCrossfading = false;
                }
            }
        };

        mFrameSizeListener = new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component source, float width, float height) {
                // Follow the size of a frame component that is more visible than one of the two
                if (source.getAlpha() > mCurrentFrameAnimComponent.getAlpha()
                        || source.getAlpha() > mOtherFrameAnimComponent.getAlpha()) {
                    setSizeTo(source);
                }
            }
        };

        mFramePreloader = new FramePreloader();
    }

    public void setResourcePack(int resourcePack) {
        // The same pack again leaves everything untouched.
        if (resourcePack != mCurrentResourcePack) {
            mCurrentResourcePack = resourcePack;
            mAnimResources = new MainCharacterAnims(resourcePack);
            // Cached frame-zero bitmaps belong to the old pack's frames, so they are dropped.
            mFramePreloader.clearCache();
            if (mCurrentFrameAnimComponent != null) {
                removeChild(mCurrentFrameAnimComponent);
                mCurrentFrameAnimComponent.getListeners().removeListener(mFrameSizeListener);
            }
            if (mOtherFrameAnimComponent != null) {
                removeChild(mOtherFrameAnimComponent);
                mOtherFrameAnimComponent.getListeners().removeListener(mFrameSizeListener);
            }

            // With a 256 MiB heap limit, 0.2 × 268435456 gives 53687091 bytes of frame cache.
            int frameCacheSizeInBytes = (int) (FRAME_CACHE_MEMORY_PERCENT
                    * Runtime.getRuntime().maxMemory());

            mCurrentFrameAnimComponent = new MainCharacterFrameAnim(getScene(),
                    frameCacheSizeInBytes, mAnimResources.getAllFrameResIds());
            addChild(mCurrentFrameAnimComponent);
            mCurrentFrameAnimComponent.setPivotPoint(0.5f, 1f);

            mOtherFrameAnimComponent = new MainCharacterFrameAnim(mCurrentFrameAnimComponent);
            addChild(mOtherFrameAnimComponent);
            mOtherFrameAnimComponent.setVisible(false);
            mOtherFrameAnimComponent.setPivotPoint(0.5f, 1f);
            mOtherFrameAnimComponent.setAlpha(0f);
            mCurrentFrameAnimComponent.getListeners().addListener(mFrameSizeListener);
            mOtherFrameAnimComponent.getListeners().addListener(mFrameSizeListener);

            // Restarts the current activity animation with the new pack's frames.
            if (mCurrentActivityAnim != -1) {
                setActivityAnim(mCurrentActivityAnim);
            }

            if (mAppUsageFrameAnim != null) {
                removeChild(mAppUsageFrameAnim);
            }
            mAppUsageFrameAnim = new AppUsageFrameAnim(getScene());
            addChild(mAppUsageFrameAnim);
        }
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // One thread, named for the preloader.
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "FramePreloaderThread");
            }
        });

        // The preloader loop keeps this thread until it is interrupted.
        mExecutor.execute(mFramePreloader);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        // shutdownNow interrupts the preloader thread, which ends its wait or makes its loop
        // return.
        mExecutor.shutdownNow();
        mFramePreloader.clearCache();
    }

    public void setActivityAnim(int activityAnim) {
        mCurrentActivityAnim = activityAnim;
        MainCharacterAnims.FrameSequence frameSequence = mAnimResources.getFrameSequence(activityAnim);
        mCurrentFrameAnimComponent.playFrameSequence(frameSequence.getFrameIndices());
        // Points the preloader at the new animation and wakes it.
        mFramePreloader.preload(activityAnim);
    }

    public void setNextActivityAnim(int nextAnim) {
        setNextActivityAnim(nextAnim, 0L);
    }

    public void setNextActivityAnim(int nextAnim, long delay) {
        // Only one delayed change can be pending at a time.
        if (mAnimationChangeTask.hasNextAnim()) {
            int existingNextAnim = mAnimationChangeTask.getNextAnim();

            // A delayed request for the anim already pending keeps the earlier timer, so repeated
            // calls do not keep pushing the change back.
            if (existingNextAnim == nextAnim && delay > 0L) {
                return;
            }

            getScene().removeTask(mAnimationChangeTask);
            mAnimationChangeTask.clearNextAnim();
        }

        // Nothing happens if the animation is already playing or already queued behind a
        // crossfade; with current anim 3, a request for 3 is ignored.
        if (nextAnim != mCurrentActivityAnim && nextAnim != mNextActivityAnim) {
            mAnimationChangeTask.setNextAnim(nextAnim);

            if (delay > 0L) {
                getScene().postDelayedTask(mAnimationChangeTask, delay);
            } else {
                // With no delay the change starts synchronously, within this call.
                mAnimationChangeTask.run();
            }
        }
    }

    public void resetActivityAnim() {
        mCurrentFrameAnimComponent.setFrame(0.0f);
    }

    private class FramePreloader implements Runnable {
        /**
         * Bitmaps keyed by frame index; the UI thread clears this cache and the loader thread
         * fills it, so every access locks on it.
         */
        private final SparseArray<Bitmap> mFrameZeroCache = new SparseArray<Bitmap>();

        /**
         * Written by preload on the caller's thread and read by the loader loop; -1 means nothing
         * to load yet.
         */
        private int mAnimToLoad = -1;
        // The anim we are currently preloading
        private int mAnimLoading;
        /**
         * Position within the sequence of the next frame to load.
         */
        private int mFrame;
        private boolean mRunning;

        public void preload(int activityAnimIndex) {
            mAnimToLoad = activityAnimIndex;
            synchronized (this) {
                notifyAll();
            }
        }

        public void clearCache() {
            synchronized (mFrameZeroCache) {
                mFrameZeroCache.clear();
            }
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                mRunning = true;
                while (mRunning) {
                    boolean loadedFrame = false;

                    // Read once per pass so a concurrent preload call cannot change the anim
                    // halfway through a pass.
                    int anim = mAnimToLoad;
                    if (anim != -1) {
                        // A different animation restarts loading from its first frame.
                        if (anim != mAnimLoading) {
                            mFrame = 0;
                            mAnimLoading = anim;
                        }

                        MainCharacterAnims.FrameSequence frameSequence =
                                mAnimResources.getFrameSequence(anim);
                        int nbrFrames = frameSequence.getNbrFrames();
                        // One frame is loaded per pass; once all frames are loaded the thread
                        // waits for the next preload.
                        if (mFrame < nbrFrames) {
                            int frameIndex = frameSequence.getFrameIndex(mFrame);

                            // Frame 0 is very likely to be displayed, so keep it in its own cache.
                            if (mFrame == 0) {
                                loadFromFrameZeroCache(frameIndex);
                            }
                            mCurrentFrameAnimComponent.loadFrame(frameIndex);

                            mFrame++;
                            loadedFrame = true;
                        }
                    }

                    // Stop if the thread has been interrupted.
                    if (Thread.interrupted()) {
                        // Returns after an interrupt from shutdownNow even when there is still
                        // work to do.
                        return;
                    }

                    if (!loadedFrame) {
                        synchronized (this) {
                            wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Do nothing.
            }
        }

        /**
         * Uses the cached bitmap when there is one, otherwise loads the frame and stores the
         * result.
         */
        private void loadFromFrameZeroCache(int frameIndex) {
            Bitmap bitmap;
            synchronized (mFrameZeroCache) {
                bitmap = mFrameZeroCache.get(frameIndex);
            }
            if (bitmap != null) {
                mCurrentFrameAnimComponent.loadFrame(frameIndex, bitmap);
            } else {
                bitmap = mCurrentFrameAnimComponent.loadFrame(frameIndex);
                synchronized (mFrameZeroCache) {
                    mFrameZeroCache.put(frameIndex, bitmap);
                }
            }
        }
    }

    private class AnimationChangeTask implements Runnable {
        /**
         * -1 means no change is pending.
         */
        private int mNextAnim = -1;

        public void setNextAnim(int nextAnim) {
            mNextAnim = nextAnim;
        }

        public int getNextAnim() {
            return mNextAnim;
        }

        public void clearNextAnim() {
            mNextAnim = -1;
        }

        public boolean hasNextAnim() {
            return mNextAnim != -1;
        }

        @Override
        public void run() {
            // Copied and cleared first, so the task is free for a new request while this one is
            // handled.
            final int nextAnim = mNextAnim;
            clearNextAnim();

            if (mCrossfading) {
                // Only the latest request survives; an earlier queued one is overwritten.
                mNextActivityAnim = nextAnim;
            } else {
                transitionToActivityAnim(nextAnim);
            }
        }
    }

    /**
     * The hidden component becomes current and starts the new animation while the old one fades
     * out.
     */
    private void transitionToActivityAnim(int nextAnim) {
        // Swap the two anim components.
        MainCharacterFrameAnim temp = mCurrentFrameAnimComponent;
        mCurrentFrameAnimComponent = mOtherFrameAnimComponent;
        mOtherFrameAnimComponent = temp;

        mCrossfading = true;
        mNextActivityAnim = -1;
        setActivityAnim(nextAnim);
        getScene().addTask(mCrossFadeAnim);
    }

    /**
     * Asks the main character to play the application usage animation.
     * @param currentApplicationActivity the activity type indicating which of the app usage
     *            animations to use.
     */
    public void setApplicationAnim(ActivityType currentApplicationActivity) {
        if (currentApplicationActivity != null) {
            // A character 200 px high with an 80 px app-usage animation gives y = -200 - 40 =
            // -240.
            float y = -(getHeight()) - (mAppUsageFrameAnim.getHeight() / 2.0f);
            mAppUsageFrameAnim.setY(y);
            mAppUsageFrameAnim.play(currentApplicationActivity);
        } else {
            // A null activity stops the app-usage animation.
            mAppUsageFrameAnim.stop();
        }
    }
}
