/*
 * Mutable holder for a thumbnail bitmap, a video flag and an id.
 */
package com.velnenor.lifelog.model;

import android.graphics.Bitmap;

public class Thumbnail {

    public Bitmap mBitmap;
    public boolean isVideo;
    public int mId;

}
