/*
 * Keeps one process-wide on-screen log, attached as an overlay to a single scene. setup replaces
 * the instance, carries over the old lines and moves the overlay to the new scene. println appends
 * to a bounded queue, dropping the oldest line once MAX_LINES are held, and destroy detaches the
 * log. The static methods lock the class, and the queue is also locked so drawing and appending
 * never interleave.
 */
package com.velnenor.flix.components.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velnenor.flix.components.Scene;

import java.util.ArrayDeque;

/**
 * An on-screen log: while set up, the latest lines written through
 * {@link com.velnenor.flix.debug.Logx} are drawn over the scene, newest at the bottom.
 */
public final class ScreenLog extends Scene.Overlay.Adapter {
    /** Lines kept and shown. */
    static final int MAX_LINES = 20;

    private static ScreenLog sInstance;

    private final Scene mScene;
    private final ArrayDeque<String> mLines = new ArrayDeque<String>(MAX_LINES);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ScreenLog(Scene scene) {
        mScene = scene;
        // A line height of about a 30th of the shorter side keeps 20 lines within the scene.
        float size = Math.max(10f, Math.min(scene.getWidth(), scene.getHeight()) / 30f);
        mPaint.setTextSize(size);
        mPaint.setColor(Color.WHITE);
        mPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }

    /**
     * Shows the log over the scene, sized for its current dimensions. A log already shown keeps
     * its lines.
     */
    public static synchronized void setup(Scene scene) {
        ScreenLog old = sInstance;
        sInstance = new ScreenLog(scene);
        if (old != null) {
            sInstance.mLines.addAll(old.mLines);
            old.mScene.removeOverlay(old);
        }
        scene.addOverlay(sInstance);
    }

    /**
     * Removes the log from its scene and drops its lines.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mScene.removeOverlay(sInstance);
            sInstance = null;
        }
    }

    /**
     * Adds a line to the log, if it is set up.
     */
    public static synchronized void println(String line) {
        if (sInstance != null) {
            synchronized (sInstance.mLines) {
                if (sInstance.mLines.size() == MAX_LINES) {
                    sInstance.mLines.removeFirst();
                }
                sInstance.mLines.addLast(line);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float lineHeight = mPaint.getTextSize() * 1.2f;
        synchronized (mLines) {
            // Places the first baseline so the last line ends just above the bottom edge: with 20
            // lines of 24 px text the spacing is 28.8 px, and the first baseline sits 547.2 px
            // plus the descent above the bottom.
            float y = mScene.getHeight() - lineHeight * (mLines.size() - 1) - mPaint.descent();
            for (String line : mLines) {
                canvas.drawText(line, 4, y, mPaint);
                y += lineHeight;
            }
        }
    }
}
