package com.velnenor.lifelog.journeyview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.TypedValue;

import com.velnenor.flix.components.NinePatchImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * Robolectric's bitmap decoder gives a .9.png resource an empty nine-patch chunk, where a device
 * gives the chunk aapt compiled into it; flix reads the padding out of that chunk. This decoder
 * gives such a bitmap a chunk that stretches all but its edge pixels, so the journey view's
 * activity bars can be built in a test.
 */
@Implements(BitmapFactory.class)
public class NinePatchBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is,
            Rect pad, BitmapFactory.Options opts) {
        Bitmap bitmap = ShadowBitmapFactory.decodeResourceStream(res, value, is, pad, opts);
        if (bitmap != null && bitmap.getNinePatchChunk() != null
                && bitmap.getNinePatchChunk().length == 0) {
            byte[] chunk = NinePatchImage.createNinePatchChunk(1, bitmap.getWidth() - 1, 1,
                    bitmap.getHeight() - 1);
            ReflectionHelpers.callInstanceMethod(bitmap, "setNinePatchChunk",
                    ReflectionHelpers.ClassParameter.from(byte[].class, chunk));
        }
        return bitmap;
    }
}
