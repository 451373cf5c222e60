// Stand-in for the Picnic image-cache library's com.velnenor.picnic.thumbnailcache
// .ImageCacheFactory.
package com.velnenor.picnic.thumbnailcache;

import android.content.Context;

import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;

public class ImageCacheFactory {
    private final ImageCacheConfig mConfig;

    public ImageCacheFactory(ImageCacheConfig config) {
        mConfig = config;
    }

    /** The last two arguments (the library's optional hooks) are passed as null by the app. */
    public ImageCache create(Context context, HttpCacheConfig httpCacheConfig, Object hook1,
            Object hook2) {
        return new ImageCache(context, mConfig, httpCacheConfig);
    }
}
