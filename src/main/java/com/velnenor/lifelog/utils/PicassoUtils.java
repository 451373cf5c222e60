/*
 * Supplies a shared Picasso instance whose downloads carry the device language, and a Picasso
 * transformation that crops images to circles. The instance is created lazily, under the class
 * lock, on the first call and kept for the life of the process. Only the first caller's context is
 * used, and every later call gets the same object. The circle transformation takes the bitmap
 * Picasso passes in, returns a new one and recycles the input.
 */
package com.velnenor.lifelog.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Picasso set up for the app's images.
 */
public class PicassoUtils {

    /**
     * Built once with the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Picasso sLanguagePicasso;

    /**
     * A Picasso whose downloads send the device language in Accept-Language, so servers answer
     * with images for that language. The language is read at each download.
     */
    public static synchronized Picasso instanceWithLanguageSupport(Context context) {
        if (sLanguagePicasso == null) {
            // The application context is held rather than the caller's, so the static field does
            // not keep a screen alive. The fallback covers contexts that return no application
            // context.
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            sLanguagePicasso = new Picasso.Builder(appContext)
                    .downloader(new UrlConnectionDownloader(appContext) {
                        @Override
                        protected HttpURLConnection openConnection(Uri uri) throws IOException {
                            HttpURLConnection connection = super.openConnection(uri);
                            // Locale.getDefault() is read for each connection, so a language
                            // change applies to later downloads without rebuilding the instance.
                            connection.setRequestProperty("Accept-Language",
                                    Locale.getDefault().toLanguageTag());
                            return connection;
                        }
                    })
                    .build();
        }
        return sLanguagePicasso;
    }

    /**
     * Crops the image to the largest centred circle.
     */
    public static Transformation getCircleTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Example: a 400 x 300 source gives size 300, x = 50 and y = 0, so the centred 300
                // x 300 square is kept.
                int size = Math.min(source.getWidth(), source.getHeight());
                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;
                // This can return the source itself when the square is the whole image, which is
                // why the recycling below checks identity.
                Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
                Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The circle lies inside the square bitmap, so the shader never samples outside
                // it.
                paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP));
                float radius = size / 2f;
                new Canvas(circle).drawCircle(radius, radius, radius, paint);
                // Picasso requires the source to be recycled when a new bitmap is returned.
                if (squared != source) {
                    squared.recycle();
                }
                source.recycle();
                return circle;
            }

            @Override
            public String key() {
                // Picasso uses this key to build the cache key of transformed images. Because it
                // is constant, all circle crops of the same image share one cache entry.
                return "circle";
            }
        };
    }
}
