// Stand-in for the Picnic image-cache library's com.velnenor.picnic.ImageRequestConfig: the box an
// image is scaled down to fit and the pixel format it is decoded to.
package com.velnenor.picnic;

import android.graphics.Bitmap;

public class ImageRequestConfig {
    final int mMaxWidth;
    final int mMaxHeight;
    final Bitmap.Config mConfig;

    private ImageRequestConfig(int maxWidth, int maxHeight, Bitmap.Config config) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mConfig = config;
    }

    public static class Builder {
        private final int mMaxWidth;
        private final int mMaxHeight;
        private Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;

        public Builder(int maxWidth, int maxHeight) {
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        public Builder setConfig(Bitmap.Config config) {
            mConfig = config;
            return this;
        }

        public ImageRequestConfig create() {
            return new ImageRequestConfig(mMaxWidth, mMaxHeight, mConfig);
        }
    }
}
