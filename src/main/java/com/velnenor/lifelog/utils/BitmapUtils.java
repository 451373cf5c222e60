/*
 * Renders a view into an ARGB_8888 bitmap for sharing. A view that has been laid out is drawn
 * directly at its current width and height; a view with no size yet is handed to
 * Utils.createBitmapFromView.
 */
package com.velnenor.lifelog.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velnenor.flix.util.Utils;

/**
 * Bitmaps made from views, for sharing.
 */
public class BitmapUtils {

    /**
     * Draws the view into a new bitmap: at its laid-out size when it has one, otherwise at the
     * size it measures to.
     */
    public static Bitmap getBitmapFromView(View view) {
        // Both sides must be positive, because Bitmap.createBitmap throws on a zero width or
        // height.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        }
        return Utils.createBitmapFromView(view, 0, Bitmap.Config.ARGB_8888);
    }
}
