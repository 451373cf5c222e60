/*
 * Binds one Scene to an Android view. The constructor gives the scene the context, the enclosing
 * Activity (or null) and this view as its backend, and adds a ViewWrappersRoot that fills the
 * view. Size changes resize the scene and fire its created or size-changed callback, onDraw draws
 * it, and touch, hover and key events go to the scene or to its KeyboardFocusManager. Redraw
 * requests use postInvalidate. Runnables go through one Handler with the scene as their token, so
 * removeRunnable and destroy can cancel them, and postRunnable spaces its posts one frame apart.
 */
package com.velnenor.flix.backend;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;

/**
 * The Android view that shows a {@link Scene}: it sizes the scene to the view, draws it on the
 * view's canvas, hands it the view's touch, hover and key events, and runs its updates on the UI
 * thread, paced to one per frame. The views of the scene's ViewWrappers live in its
 * {@link ViewWrappersRoot}.
 */
public class FlixView extends FrameLayout implements FlixBackend {
    /** Time between two scene updates, in ms (60 per second). */
    protected static final long FRAME_TIME = 16;

    protected final Scene mScene;
    protected final Handler mHandler;
    protected final ViewWrappersRoot mViewWrappersRoot;
    protected KeyboardFocusManager mKeyboardFocusManager;
    /**
     * False until the first onSizeChanged, which then reports the scene as created instead of
     * resized.
     */
    protected boolean mSceneCreated;
    /**
     * Set by a full invalidate and cleared when onDraw runs, so needsInvalidate can tell the scene
     * whether another full request would be redundant.
     */
    protected boolean mFullInvalidatePending;
    /**
     * Uptime, in ms, given to the latest postRunnable; the next one is placed at least FRAME_TIME
     * after it.
     */
    protected long mNextFrameTime;

    public FlixView(Context context) {
        this(context, null);
    }

    public FlixView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A no-argument Handler uses the Looper of the constructing thread, normally the UI
        // thread, so all posted scene work runs there.
        mHandler = new Handler();
        // createScene runs from the super constructor chain's end but before a subclass's own
        // field initialisers, so overrides must not rely on those fields.
        mScene = createScene();
        mScene.setContext(context);
        // findActivity returns null when the context chain holds no Activity, so the scene may get
        // none.
        mScene.setActivity(findActivity(context));
        mScene.setBackend(this);
        mViewWrappersRoot = new ViewWrappersRoot(context);
        addView(mViewWrappersRoot, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // A FrameLayout skips onDraw by default; clearing this flag is what lets the scene be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * Creates the scene shown by this view. Called once, from the constructor.
     */
    protected Scene createScene() {
        return new Scene();
    }

    public Scene getScene() {
        return mScene;
    }

    public ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    /**
     * Gives the scene its {@link Accessibility} and its keyboard navigation.
     */
    public void setupAccessibility() {
        mScene.setAccessibility(new Accessibility(this));
        mKeyboardFocusManager = new KeyboardFocusManager(mScene);
        // The view must be focusable to receive the key events that onKeyDown passes to the focus
        // manager.
        setFocusable(true);
    }

    /**
     * Clears the scene and cancels everything posted for it. The view shows nothing afterwards.
     */
    public void destroy() {
        // A null token removes every pending callback and message of this handler, whatever scene
        // token it was posted with.
        mHandler.removeCallbacksAndMessages(null);
        mScene.destroy();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Unwraps ContextWrappers one level at a time until an Activity turns up or the chain
            // ends.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scene's pivot is its centre, so it covers the view when placed at the view's centre.
        mScene.setSize(w, h);
        // Example: a 1080 by 1920 view puts the scene's centre at (540, 960).
        mScene.setPosition(w * 0.5f, h * 0.5f);
        if (!mSceneCreated) {
            mSceneCreated = true;
            mScene.dispatchSceneCreated(w, h);
        } else {
            mScene.dispatchSceneSizeChanged(oldw, oldh, w, h);
        }
        mScene.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared before drawing, so a full invalidate requested during the draw is recorded as
        // pending again.
        mFullInvalidatePending = false;
        mScene.draw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The scene decides the result alone; FrameLayout's own dispatch to child views, including
        // the ViewWrappersRoot, is not called here.
        return mScene.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return mScene.dispatchHoverEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the focus manager does not use, and all keys before setupAccessibility, go to the
        // default View handling.
        return (mKeyboardFocusManager != null && mKeyboardFocusManager.onKeyDown(keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public void invalidate(Scene scene) {
        mFullInvalidatePending = true;
        // postInvalidate can be called from any thread; the redraw itself happens on the UI
        // thread.
        postInvalidate();
    }

    @Override
    public void invalidate(Scene scene, int left, int top, int right, int bottom) {
        postInvalidate(left, top, right, bottom);
    }

    @Override
    public boolean needsInvalidate(Scene scene) {
        return !mFullInvalidatePending;
    }

    @Override
    public void postRunnable(Scene scene, Runnable runnable) {
        // Each post runs one frame after the previous one, so a scene that keeps posting its
        // update gets one update per frame.
        long now = SystemClock.uptimeMillis();
        // Example: at uptime 1000 with a stale mNextFrameTime the post lands at 1000; a second
        // post at 1005 lands at 1016 and a third at 1010 lands at 1032; after an idle spell, at
        // 2000, max resets it to now.
        mNextFrameTime = Math.max(now, mNextFrameTime + FRAME_TIME);
        // The scene is the token, which removeRunnable uses to cancel only this scene's posts.
        mHandler.postAtTime(runnable, scene, mNextFrameTime);
    }

    @Override
    public void postRunnableDelayed(Scene scene, Runnable runnable, long delayMillis) {
        // Not paced, and it leaves mNextFrameTime untouched.
        mHandler.postAtTime(runnable, scene, SystemClock.uptimeMillis() + delayMillis);
    }

    @Override
    public void removeRunnable(Scene scene, Runnable runnable) {
        mHandler.removeCallbacks(runnable, scene);
    }
}
