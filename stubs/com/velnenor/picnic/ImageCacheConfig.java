// Stand-in for the Picnic image-cache library's com.velnenor.picnic.ImageCacheConfig: the byte
// size of the decoded-image cache (the two pool sizes are kept but this stand-in pools nothing).
package com.velnenor.picnic;

public class ImageCacheConfig {
    final int mCacheBytes;
    final int mPoolBytes;
    final int mMaxPoolBytes;

    private ImageCacheConfig(int cacheBytes, int poolBytes, int maxPoolBytes) {
        mCacheBytes = cacheBytes;
        mPoolBytes = poolBytes;
        mMaxPoolBytes = maxPoolBytes;
    }

    public int getCacheBytes() {
        return mCacheBytes;
    }

    public static class Builder {
        private int mCacheBytes = 4 * 1024 * 1024;
        private int mPoolBytes;
        private int mMaxPoolBytes;

        public Builder setDefaultConfig(int cacheBytes, int poolBytes, int maxPoolBytes) {
            mCacheBytes = cacheBytes;
            mPoolBytes = poolBytes;
            mMaxPoolBytes = maxPoolBytes;
            return this;
        }

        public ImageCacheConfig create() {
            return new ImageCacheConfig(mCacheBytes, mPoolBytes, mMaxPoolBytes);
        }
    }
}
