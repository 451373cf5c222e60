/*
 * Configures the nearest hill layer: four hill tiles, a hedge and four dark trees, plus a longer
 * tile map, all written into the HillsLayer fields after super() returns. Every ground tile here
 * keeps decorations enabled. getRandomizedDecoration picks the decoration for a tile from the
 * signed tile map value, and the hedge at index 0 can only be reached on some tile types.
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
public class HillsFrontLayer extends HillsLayer {

     /**
      * Index of the hedge in mDecorationInfos; the trees occupy indices 1 to 4.
      */
     private static final int DECORATION_BUSH = 0;

     private static final int DECORATION_TREE_FIRST = 1;

     private static final int DECORATION_TREE_LAST = 4;

     /**
      * Uses the tile values -3, -1 and 0 to 4. A 0 leaves a gap without ground, where a decoration
      * stands on the ground line.
      */
     private static final int[] TILE_MAP = new int[] {
             1, 2, 3, 4, 4, 4, -3, 2, 2, -1, 0, 1, 2, 2, 2, 2, -1, 0, 1, 2, 2, 3, 4,
             -3, 2, 2, -1, 1, 2, 2, 3, 4, 4, 4, -3, 2, 3, 4, -3, 2, -1, 0, 1, 2, 2,
             3, 4, -3, 2, 2, 2, 3, 4, 4, -3, -1, 0, 1, 3, 4, -3, 2, 2, 3, -3, 2, 2,
             -1, 0, 0, 1, 2, 2, 3, 4, -3, 3, 4, 4, -3, 2, 2, 3, 4, -3, 3, -3, 2,
             -1, 1, 2, 2, -1, 1, 2, 3, 4, -3, 2, 3, -3, 2, -1, 0,
     };

    public HillsFrontLayer(Scene scene, Random random) {
        super(scene, random);

        Resources resources = scene.getContext().getResources();
        BitmapCache bitmapCache = scene.getBitmapCache();

        mGroundInfos = new GroundInfo[4];
        // The ground area for type 1 and -1 starts 260 px from the left edge and ends 12 px below
        // the top of the bitmap; type 3 and -3 below use 200 and 64.
        mGroundInfos[0] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_1_1), 260, 0, 0, 12);
        mGroundInfos[1] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_1_2));
        mGroundInfos[2] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_1_3), 200, 0, 0, 64);
        mGroundInfos[3] = new GroundInfo(
                bitmapCache.load(resources, R.drawable.mountainscene_hill_1_4));

        mTileMap = TILE_MAP;
        mTileWidth = mGroundInfos[0].mBitmap.getWidth();

        mDecorationInfos = new DecorationInfo[5];
        // The second argument is the bottom anchor in 480-dpi pixels: how far the bitmap is drawn
        // below its base point, into the ground.
        mDecorationInfos[0] = createDecoration(R.drawable.mountainscene_hedge, 10);
        mDecorationInfos[1] = createDecoration(R.drawable.mountainscene_tree_dark_1, 55);
        mDecorationInfos[2] = createDecoration(R.drawable.mountainscene_tree_dark_2, 48);
        mDecorationInfos[3] = createDecoration(R.drawable.mountainscene_tree_dark_3, 48);
        mDecorationInfos[4] = createDecoration(R.drawable.mountainscene_tree_dark_4, 42);

        // Rescales the anchors to device density; at 320 dpi the anchor 55 becomes round(55 * 320
        // / 480f) = round(36.67) = 37.
        int densityDpi = scene.getContext().getResources().getDisplayMetrics().densityDpi;
        for (DecorationInfo decoInfo : mDecorationInfos) {
            decoInfo.mBottomAnchor = Math.round(decoInfo.mBottomAnchor * densityDpi / (float) RESOURCE_DENSITY);
        }
    }

    @Override
    protected int getRandomizedDecoration(int tile, int rnd) {
        // When the chance check fails, the tile gets no decoration (-1).
        if (!JourneyUtils.chance(1, 4, rnd)) {
            return -1;
        }

        int deco = 0;
        // The case is chosen on the signed tile value, so a mirrored tile such as -1 follows its
        // own case. The values -2 and -4 are absent from TILE_MAP and would fall to default.
        switch (tile) {
        case 1:
        case -1:
            deco = JourneyUtils.rnd(DECORATION_TREE_FIRST, DECORATION_TREE_LAST, rnd);
            break;
        case 2:
            // Lowering the first index by one lets tile 2 draw the hedge as well as the trees.
            deco = JourneyUtils.rnd(DECORATION_TREE_FIRST - 1, DECORATION_TREE_LAST, rnd);
            break;
        case -3:
        case 3:
        case 4:
            deco = JourneyUtils.rnd(
                    DECORATION_TREE_FIRST, DECORATION_TREE_LAST, rnd);
            break;
        default:
            // In this map only tile 0 reaches here, and its range starts at the hedge.
            deco = JourneyUtils.rnd(DECORATION_BUSH, DECORATION_TREE_LAST, rnd);
            break;
        }
        return deco;
    }
}
