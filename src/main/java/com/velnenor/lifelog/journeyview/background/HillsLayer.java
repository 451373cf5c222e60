/*
 * Draws a horizontally scrolling strip of hill tiles and the trees or bushes placed on them, as
 * the shared base for the back, middle and front layers. Subclasses fill the ground, tile map,
 * tile width and decoration fields after this constructor returns, and they decide per tile which
 * decoration to use. onDraw first draws every visible tile, mirrored where the tile map value is
 * negative. A second pass then places decorations at positions computed only from the tile index
 * and a per-instance random offset. The ground line sits at y 0, and the hills extend upward into
 * negative y.
 */
package com.velnenor.lifelog.journeyview.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.lifelog.journeyview.JourneyUtils;

import java.util.Random;

/**
 * Background layer implementation.
 */
public abstract class HillsLayer extends Component {

    /**
     * Density that decoration anchor values are authored for; subclasses scale anchors by
     * densityDpi / 480.
     */
    protected static final int RESOURCE_DENSITY = 480;

    /**
     * Perspective divisor: a decoration shrinks in proportion to its height above the ground line
     * measured against this distance.
     */
    protected static final float PERSPECTIVE_DIVISION = U.dp(600.0f);

    // Initialized by subclass.
    protected GroundInfo[] mGroundInfos;

    // Initialized by subclass.
    protected int[] mTileMap;

    // Initialized by subclass.
    protected int mTileWidth;

    // Initialized by subclass.
    protected DecorationInfo[] mDecorationInfos;

    /**
     * Added to the tile index before hashing, so layers built from different Random draws get
     * different decorations; nextInt(10000) keeps it within 0..9999.
     */
    protected int mRandomOffset;

    /**
     * Reused for every tile, so drawing allocates no RectF per tile.
     */
    protected RectF mTileBounds;

    protected float mDecorationScaling;

    /**
     * Subclass constructors assign the fields marked as initialized by subclass only after this
     * returns, so anything run from here sees them still null and mTileWidth still 0.
     */
    public HillsLayer(Scene scene, Random rnd) {
        super(scene);

        mRandomOffset = rnd.nextInt(10000);
        mTileBounds = new RectF();

        // The default of 1 leaves decorations at their perspective size; subclasses lower it after
        // super().
        mDecorationScaling = 1f;

        prepareForDrawing();

        mPaint.setTextSize(30);
    }

    /**
     * Describes one hill tile bitmap and the area on it where decorations may stand. Left and
     * right are x offsets from the bitmap's left edge; bottom and top are heights measured up from
     * its bottom edge, used as the range for a decoration's base height.
     */
    protected static class GroundInfo {
        public Bitmap mBitmap;
        public boolean mHasDecoration = true;
        public int mGroundAreaLeft;
        public int mGroundAreaBottom;
        public int mGroundAreaRight;
        public int mGroundAreaTop;

        public GroundInfo(Bitmap bitmap, int marginLeft, int marginRight, int marginBottom,
                int marginTop) {
            mBitmap = bitmap;
            mGroundAreaLeft = marginLeft;
            mGroundAreaRight = bitmap.getWidth() - marginRight;
            // Top is stored as a height from the bottom, so a top margin of 40 on a 300 px bitmap
            // gives 260.
            mGroundAreaTop = bitmap.getHeight() - marginTop;
            mGroundAreaBottom = marginBottom;
        }

        public GroundInfo(Bitmap bitmap) {
            this(bitmap, 0, 0, 0, 0);
        }
    }

    protected static class DecorationInfo {
        public Bitmap mBitmap;

        /**
         * Pixels by which the decoration is drawn below its base point, sinking it into the
         * ground.
         */
        public int mBottomAnchor;

        public DecorationInfo(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public DecorationInfo(Bitmap bitmap, int anchor) {
            mBitmap = bitmap;
            mBottomAnchor = anchor;
        }
    }

    protected DecorationInfo createDecoration(int decoResId) {
        return createDecoration(decoResId, 0);
    }

    /**
     * Loads the bitmap through the scene's BitmapCache and keeps the anchor as given, so callers
     * apply density scaling afterwards.
     */
    protected DecorationInfo createDecoration(int decoResId, int bottomAnchor) {
        Bitmap deco = getScene().getBitmapCache().load(getScene().getContext().getResources(), decoResId);
        DecorationInfo decorationInfo = new DecorationInfo(deco, bottomAnchor);
        return decorationInfo;
    }

    @Override
    public void draw(Canvas canvas, float originX, float originY, DrawingState drawingState) {
        if (isSetToVisible()) {
            // Saving and restoring around super.draw keeps any transform it applies from carrying
            // over to later drawing on the canvas.
            canvas.save();
            super.draw(canvas, originX, originY, drawingState);
            canvas.restore();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float groundAreaX = getWorldX() + getPointX(0);

        // With groundAreaX 250 and mTileWidth 100, startTile is -ceil(2.5) = -3, so drawing starts
        // at x -300; a width of 400 gives endTile 4 - 3 + 1 = 2, which covers tiles -3 to 1.
        int startTile = -(int) Math.ceil(groundAreaX / mTileWidth);
        int endTile = (int) Math.ceil(getWidth() / mTileWidth) + startTile + 1;

        int i;

        for (i = startTile; i < endTile; i++) {

            int tileX = i * mTileWidth;
            // The result indexes mTileMap, so it must lie in 0..length - 1 for every i, negative
            // ones included.
            int tile = Utils.repeat(i, 0, mTileMap.length);

            int tileMapType = mTileMap[tile];
            if (tileMapType > 0) {
                Bitmap groundBitmap = mGroundInfos[tileMapType - 1].mBitmap;
                // The bitmap sits with its bottom on y 0 and is stretched to mTileWidth; the extra
                // 0.01 makes neighbouring tiles overlap slightly.
                mTileBounds.set(
                        tileX, -groundBitmap.getHeight(),
                        tileX + mTileWidth + 0.01f, 0);
                canvas.drawBitmap(groundBitmap, null, mTileBounds, mPaint);
            } else if (tileMapType < 0) {
                Bitmap groundBitmap = mGroundInfos[-tileMapType - 1].mBitmap;
                // The rectangle lies left of tileX. Mirroring about x = tileX moves it onto
                // tileX..tileX + mTileWidth with the image flipped.
                mTileBounds.set(
                        tileX - mTileWidth - 0.01f, -groundBitmap.getHeight(),
                        tileX, 0);
                canvas.scale(-1, 1, tileX, 0);
                canvas.drawBitmap(groundBitmap, null, mTileBounds, mPaint);
                // A second mirror about the same point cancels the first, which restores the
                // canvas without save and restore.
                canvas.scale(-1, 1, tileX, 0);
            }
        }

        // Runs one tile further on each side, so a decoration rooted on an off-screen tile that
        // spills into view is still drawn.
        for (i = startTile - 1; i < endTile + 1; i++) {
            int tileX = i * mTileWidth;
            int tile = Utils.repeat(i, 0, mTileMap.length);
            int tileMapType = mTileMap[tile];

            // Both values depend only on i and mRandomOffset: rnd picks the decoration and its x,
            // and rnd2 picks its base height.
            int rnd = JourneyUtils.hash(i + mRandomOffset);
            int rnd2 = JourneyUtils.hash(rnd);

            GroundInfo groundInfo = null;
            // Type 0 has no ground info, and a null groundInfo still allows a decoration.
            if (tileMapType != 0) {
                groundInfo = mGroundInfos[Math.abs(tileMapType) - 1];
            }
            if (groundInfo == null || groundInfo.mHasDecoration) {

                int decoriationType = getRandomizedDecoration(tileMapType, rnd);

                if (decoriationType != -1) {
                    Bitmap decBitmap = mDecorationInfos[decoriationType].mBitmap;
                    int bottomAnchor = mDecorationInfos[decoriationType].mBottomAnchor;

                    int decX;
                    int decY = 0;
                    int decWidth = decBitmap.getWidth();
                    int decMargin = decWidth / 2;
                    if (tileMapType > 0) {
                        // Example with mTileWidth 600, a ground area from 260 to 600 and a 100 px
                        // decoration: this range is max(260, 50) = 260 to min(600, 550) = 550. The
                        // mirrored branch gives max(0, 50) = 50 to min(600 - 260 - 100, 550) =
                        // 240.
                        int leftArea = Math.max(groundInfo.mGroundAreaLeft, decMargin);
                        int rightArea = Math.min(groundInfo.mGroundAreaRight, mTileWidth - decMargin);
                        decX = JourneyUtils.rnd(leftArea, rightArea, rnd);
                        decY = JourneyUtils.rnd(groundInfo.mGroundAreaBottom, groundInfo.mGroundAreaTop, rnd2);
                    } else if (tileMapType < 0) {
                        // The ground area is reflected across the tile width because the tile was
                        // drawn mirrored.
                        int leftArea = Math.max(mTileWidth - groundInfo.mGroundAreaRight, decMargin);
                        int rightArea = Math.min(
                                mTileWidth - groundInfo.mGroundAreaLeft - decBitmap.getWidth(),
                                mTileWidth - decMargin);
                        decX = JourneyUtils.rnd(leftArea, rightArea, rnd);
                        decY = JourneyUtils.rnd(groundInfo.mGroundAreaBottom, groundInfo.mGroundAreaTop, rnd2);
                    } else {
                        // Without ground, decY stays 0 and the decoration stands on the ground
                        // line, at least half its width from each tile edge.
                        decX = JourneyUtils.rnd(decMargin, mTileWidth - decMargin, rnd);
                    }

                    decX += tileX;
                    // Negating turns the height above ground into a canvas y, since the hills
                    // extend into negative y.
                    decY = -decY;

                    // decY is negated here, so higher decorations get smaller.
                    float scale = 1 + (float) decY / PERSPECTIVE_DIVISION;
                    // A decY a quarter of PERSPECTIVE_DIVISION above ground gives 0.75, and a
                    // scaling of 0.5 then gives 0.375. The height must stay under
                    // PERSPECTIVE_DIVISION, because a scale of 0 would make scaleInverted
                    // infinite.
                    scale *= mDecorationScaling;
                    float scaleInverted = 1f / scale;

                    // Pivoting on the base point shrinks the decoration toward where it stands.
                    // The draw call centres it on decX, with its bottom bottomAnchor pixels below
                    // decY.
                    canvas.scale(scale, scale, decX, decY);
                    canvas.drawBitmap(decBitmap,
                            decX - (decBitmap.getWidth() / 2),
                            decY - decBitmap.getHeight() + bottomAnchor, mPaint);
                    // Scaling by the inverse undoes the transform before the next tile.
                    canvas.scale(scaleInverted, scaleInverted, decX, decY);
                }
            }
        }
    }

    /**
     * Override for hills layers that have ground at the correct height.
     */
    public float getGroundHeight() {
        return 0f;
    }

    /**
     * Returns an index into mDecorationInfos, or -1 for none. tile is the signed tile map value (0
     * for a gap), and rnd is the per-tile hash that also sets the x position.
     */
    protected abstract int getRandomizedDecoration(int tile, int rnd);

}
