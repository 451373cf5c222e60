/*
 * Configures the middle hill layer: three hill tiles and four dark trees, written into the
 * HillsLayer fields after super() returns. Decorations are placed on the upper part of the hills,
 * and the ground height is reported from the first hill bitmap.
 */
package com.velnenor.lifelog.journeyview.background;

import android.content.res.Resources;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.journeyview.JourneyUtils;

import java.util.Random;

/**
 * Background layer implementation.
 */
public class HillsMiddleLayer extends HillsLayer {

     private static final int DECORATION_TREE_FIRST = 0;

     private static final int DECORATION_TREE_LAST = 3;

     /**
      * Uses only 1, 2, 3 and -2, so mGroundInfos[3] is never read; any new value must keep its
      * magnitude within 3 unless that slot is filled.
      */
     private static final int[] TILE_MAP = new int[] {
             1, 2, 3, 3, -2, 1, 1, 2, 3, -2, 2, 3, 3, -2, 1, 1, 2,
             3, 3, -2, 1, 1, 2, 3, -2, 1, 1, 2, -2, 2, 3, -2, 1, 2, -2, 1, 1,
             2, 3, 3, -2, 1, 2, -2, 1, 1, 1, 2, 3, 3, -2,
     };

    public HillsMiddleLayer(Scene scene, Random random) {
        super(scene, random);

        Resources resources = scene.getContext().getResources();
        BitmapCache bitmapCache = scene.getBitmapCache();

        mGroundInfos = new GroundInfo[4];
        mGroundInfos[0] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_2_1));
        // A bottom at two thirds of the height and a top at full height keep decoration bases in
        // the upper third; a 300 px bitmap gives heights 200 to 300.
        mGroundInfos[0].mGroundAreaBottom = mGroundInfos[0].mBitmap.getHeight() * 2 / 3;

        // Type 2 and -2 use margins of left 240, bottom 40 and top 40.
        mGroundInfos[1] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_2_2), 240, 0, 40, 40);

        mGroundInfos[2] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_2_3));
        mGroundInfos[2].mGroundAreaBottom = mGroundInfos[2].mBitmap.getHeight() * 2 / 3;

        mTileMap = TILE_MAP;
        // Here the tile width comes from the second hill bitmap, and all tiles are stretched to
        // it.
        mTileWidth = mGroundInfos[1].mBitmap.getWidth();

        mDecorationInfos = new DecorationInfo[4];
        mDecorationInfos[0] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_dark_1), 55);
        mDecorationInfos[1] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_dark_2), 48);
        mDecorationInfos[2] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_dark_3), 48);
        mDecorationInfos[3] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_dark_4), 42);
        // Halves decoration size after the perspective scaling.
        mDecorationScaling = 0.5f;

        // The anchors 55, 48, 48 and 42 are in 480-dpi pixels. They stay unchanged at 480 dpi, and
        // at 240 dpi 55 becomes round(27.5) = 28.
        int densityDpi = scene.getContext().getResources().getDisplayMetrics().densityDpi;
        for (DecorationInfo decoInfo : mDecorationInfos) {
            decoInfo.mBottomAnchor = Math.round(decoInfo.mBottomAnchor * densityDpi / (float) RESOURCE_DENSITY);
        }
    }

    @Override
    protected int getRandomizedDecoration(int tile, int rnd) {
        // A failed chance check means no tree; otherwise a tree index from 0 to 3 is picked
        // whatever the tile type.
        if (!JourneyUtils.chance(1, 3, rnd)) {
            return -1;
        }
        return JourneyUtils.rnd(DECORATION_TREE_FIRST, DECORATION_TREE_LAST, rnd);
    }

    @Override
    public float getGroundHeight() {
        // Ground height is the full height of the type 1 hill bitmap, measured up from the ground
        // line at y 0.
        return mGroundInfos[0].mBitmap.getHeight();
    }

}
