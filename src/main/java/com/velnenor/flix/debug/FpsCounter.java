/*
 * Measures the frame rate from calls to showFps, one per frame. It adds up the time between calls
 * and the frame count until a second of counted time has passed, then fixes the figure until the
 * next sample. pause stops counting, and resume restarts the clock so the gap is skipped.
 */
package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * Counts the frames drawn per second and shows the figure in the corner of the canvas. Time spent
 * paused (no frame scheduled) is left out of the count.
 */
public class FpsCounter {
    /** The figure is recalculated after this much counted time. */
    protected static final long SAMPLE_TIME = 1000;

    protected final Paint mPaint;
    protected boolean mPaused;
    /**
     * -1 means there is no previous frame yet, so the first call only records its time and the
     * figure stays 0 until a full sample.
     */
    protected long mLastTime = -1;
    protected long mCountedTime;
    protected int mFrames;
    protected float mFps;

    public FpsCounter() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.YELLOW);
        mPaint.setTextSize(32);
    }

    /**
     * Counts one frame and draws the current figure on the canvas.
     */
    public void showFps(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // While paused, the last figure is still drawn, but neither time nor frames are counted.
        if (!mPaused && mLastTime >= 0) {
            mCountedTime += now - mLastTime;
            mFrames++;
            // Example: 30 frames over 1000 ms gives 30 fps.
            if (mCountedTime >= SAMPLE_TIME) {
                mFps = mFrames * 1000f / mCountedTime;
                mFrames = 0;
                mCountedTime = 0;
            }
        }
        mLastTime = now;
        canvas.drawText(String.format("%.1f fps", mFps), 8, 40, mPaint);
    }

    public float getFps() {
        return mFps;
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes counting; the time since the last frame is not counted.
     */
    public void resume() {
        mPaused = false;
        mLastTime = SystemClock.uptimeMillis();
    }

    public boolean isPaused() {
        return mPaused;
    }
}
