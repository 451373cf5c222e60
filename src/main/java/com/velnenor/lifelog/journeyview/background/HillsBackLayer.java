/*
 * Configures the far hill layer of the mountain scene. It loads four hill tile bitmaps and four
 * tree bitmaps into the fields HillsLayer reads, supplies the tile map that orders the hills, and
 * picks tree decorations per tile. HillsLayer's onDraw does all the drawing. This class fills
 * mGroundInfos, mTileMap, mTileWidth, mDecorationInfos and mDecorationScaling after super()
 * returns, and answers getRandomizedDecoration.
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
public class HillsBackLayer extends HillsLayer {

     private static final int DECORATION_TREE_FIRST = 0;

     private static final int DECORATION_TREE_LAST = 3;

     /**
      * Each entry selects mGroundInfos[|value| - 1]: a negative value draws that hill mirrored and
      * 0 leaves the tile without ground, so entries must stay within -4..4.
      */
     private static final int[] TILE_MAP = new int[] {
             4, -3, -1, 1, 2, -1, 1, -1, 0, 1, 2, 3, 4, -3, 2, -1,
             0, 1, 2, -1, 1, 2, 3, -3, 3, 4, -3, -1, 0, 1, 2, 3, 4, 4,
             -3, 2, 2, 3, -3, 3, 4, -3, 2, 3,
     };

    public HillsBackLayer(Scene scene, Random random) {
        super(scene, random);

        Resources resources = scene.getContext().getResources();
        BitmapCache bitmapCache = scene.getBitmapCache();

        mGroundInfos = new GroundInfo[4];
        // Margins of left 220, right 0, bottom 0 and top 40 give a ground area from x 220 to the
        // bitmap width and heights from 0 to height - 40.
        mGroundInfos[0] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_3_1), 220, 0, 0, 40);
        // Decorations are switched off on tile types 1, -1, 3 and -3, while types 2, -2, 4 and -4
        // keep them.
        mGroundInfos[0].mHasDecoration = false;
        mGroundInfos[1] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_3_2));
        // Raising the bottom to the full height makes bottom and top both equal the bitmap height,
        // so the range for a decoration's base starts and ends at the top edge of this hill.
        mGroundInfos[1].mGroundAreaBottom = mGroundInfos[1].mBitmap.getHeight();
        mGroundInfos[2] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_3_3), 210, 0, 0, 40);
        mGroundInfos[2].mHasDecoration = false;
        mGroundInfos[3] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_3_4));
        mGroundInfos[3].mGroundAreaBottom = mGroundInfos[3].mBitmap.getHeight();

        mTileMap = TILE_MAP;
        // Every tile is stretched to this width when drawn, whatever the width of its own bitmap.
        mTileWidth = mGroundInfos[0].mBitmap.getWidth();

        mDecorationInfos = new DecorationInfo[4];
        mDecorationInfos[0] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_blue_1));
        mDecorationInfos[1] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_blue_2));
        mDecorationInfos[2] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_blue_3));
        mDecorationInfos[3] = new DecorationInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_tree_blue_4));
        // Halves every decoration on top of the height-based perspective scale.
        mDecorationScaling = 0.5f;

        // These anchors come from the one-argument constructor and are 0, so the density scaling
        // below leaves them at 0.
        int densityDpi = scene.getContext().getResources().getDisplayMetrics().densityDpi;
        for (DecorationInfo decoInfo : mDecorationInfos) {
            decoInfo.mBottomAnchor = Math.round(decoInfo.mBottomAnchor * densityDpi / (float) RESOURCE_DENSITY);
        }
    }

    @Override
    protected int getRandomizedDecoration(int tile, int rnd) {
        // Returning -1 makes onDraw skip the tile; otherwise the index must fall within 0..3 to
        // fit mDecorationInfos.
        if (!JourneyUtils.chance(2, 3, rnd)) {
            return -1;
        }
        return JourneyUtils.rnd(0, DECORATION_TREE_LAST - DECORATION_TREE_FIRST, rnd);
    }

}
