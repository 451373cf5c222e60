/*
 * Draws one piece of an activity bar from a nine-patch drawable chosen by Type. A RippleButton
 * child is sized to the bar and masked by the same drawable to give touch feedback. FULL and END
 * pieces also carry the activity's icon near the right end. The bar bitmap is tinted once per
 * drawable by scaling its raw pixel channels, then kept in the scene's bitmap cache, so later bars
 * of the same Type reuse the tinted copy.
 */
package com.velnenor.lifelog.journeyview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;
import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivityType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Draws the sausage of an activity, as well as the ripple overlay.
 */
public class ActivityBar extends NinePatchImage {

    /**
     * Factor applied to the red, green and blue bytes, so a value of 200 becomes 180.
     */
    private static final float COLOR_ADDITION = 0.9f;

    /**
     * Factor applied to the alpha byte, so an alpha of 255 becomes 204.
     */
    private static final float COLOR_ABSORPTION = 0.8f;

    private static final float ICON_SIZE = 0.7f;

    /**
     * Extra touch area above and below the button; none is added to the left or right.
     */
    private static final int TOUCH_PADDING = U.adpi(8);

    private final RippleButton mButton;

    public static enum Type {
        FULL,
        START,
        END,
        MIDDLE,
    }

    public ActivityBar(Scene scene, ActivityType activityType, Type activityBarType) {
        super(scene, getActivityBarBitmap(scene, activityBarType));
        setPivotPoint(1, 0.5f);
        setCullingEnabled(true);
        mButton = new RippleButton(scene);
        mButton.setTouchPadding(0, TOUCH_PADDING, 0, TOUCH_PADDING);
        mButton.setConsumeTouchEvents(false);
        mButton.getRipple().setBackgroundOpacity(0);
        addChild(mButton);

        NinePatchImage mask = new NinePatchImage(scene, getBitmapResoureId(activityBarType));
        mask.cacheBitmapIfAbsent();
        mButton.setMask(mask);

        // Only FULL and END pieces get the icon; START and MIDDLE pieces stay plain.
        if (activityBarType == Type.FULL || activityBarType == Type.END) {
            Image activityIcon = new Image(scene,
                    activityType.getIconResourceId(false));
            addChild(activityIcon);
            Layouter.place(activityIcon, 0.5f, 0.5f, this, 1, 0.5f);
            // The icon is shifted left by half the bar height and scaled to 70% of that height;
            // with a 40 px tall bitmap it moves 20 px and is 28 px high.
            activityIcon.moveX(Math.round(-getBitmapHeight() * 0.5f));
            activityIcon.setScalingToFitHeight(getBitmapHeight() * ICON_SIZE);
        }

    }

    public RippleButton getButton() {
        return mButton;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // mButton is null if this runs from the superclass constructor, before the field is
        // assigned.
        if (mButton != null) {
            mButton.setSize(width, height);
            mButton.setX(getPointX(0.5f));
        }
    }

    public static Bitmap getActivityBarBitmap(Scene scene, Type activityBarType) {
        int resId = getBitmapResoureId(activityBarType);
        Bitmap activityBarBitmap = scene.getBitmapCache().get(resId);
        // On a cache miss the drawable is loaded and tinted before it is cached; on a hit the
        // cached bitmap is returned as is, so the tint is applied only once per resource.
        if (activityBarBitmap == null) {
            NinePatchImage ninePatch = new NinePatchImage(scene, resId);
            multiplyRawBitmapChannelsARGB8888(
                    ninePatch.getBitmap(),
                    COLOR_ABSORPTION, COLOR_ADDITION, COLOR_ADDITION, COLOR_ADDITION);
            ninePatch.cacheBitmap();
            activityBarBitmap = ninePatch.getBitmap();
        }
        return activityBarBitmap;
    }

    private static int getBitmapResoureId(Type activityBarType) {
        int result;
        switch (activityBarType) {
            case START:
                result = R.drawable.activity_sausage_start;
                break;
            case END:
                result = R.drawable.activity_sausage_end;
                break;
            case MIDDLE:
                result = R.drawable.activity_sausage_middle;
                break;
            // FULL, and any value not listed above, falls back to the full sausage drawable.
            default:
                result = R.drawable.activity_sausage_full;
                break;
        }
        return result;
    }

    // Only bitmaps in Bitmap.Config.ARGB_8888 are modified
    private static void multiplyRawBitmapChannelsARGB8888(
            Bitmap bitmap, float alpha, float red, float green, float blue) {

        // Bitmaps in other configurations are left untouched and keep their original colours.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {

            final ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(buf);
            final byte[] arr = buf.array();

            // copyPixelsToBuffer writes ARGB_8888 pixels as four bytes in R, G, B, A order, so
            // index 3 is alpha and index 0 is red. The & 0xFF reads each byte as unsigned before
            // scaling, and a factor of exactly 1 skips that channel.
            for (int i = 0; i < arr.length; i += 4) {
                if (alpha != 1.0f) {
                    arr[i + 3] = (byte) Math.round((arr[i + 3] & 0xFF) * alpha);
                }
                if (red != 1.0f) {
                    arr[i] = (byte) Math.round((arr[i] & 0xFF) * red);
                }
                if (green != 1.0f) {
                    arr[i + 1] = (byte) Math.round((arr[i + 1] & 0xFF) * green);
                }
                if (blue != 1.0f) {
                    arr[i + 2] = (byte) Math.round((arr[i + 2] & 0xFF) * blue);
                }
            }

            ((Buffer) buf).rewind();
            // The rewind above is needed because copying the pixels out left the buffer position
            // at the end, while copying them back must read from the start.
            bitmap.copyPixelsFromBuffer(buf);
        }
    }
}
