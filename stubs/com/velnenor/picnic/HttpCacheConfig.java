// Stand-in for the Picnic image-cache library's com.velnenor.picnic.HttpCacheConfig: how long
// downloaded images stay fresh (seconds) and how many bytes of them are kept.
package com.velnenor.picnic;

public class HttpCacheConfig {
    final int mDefaultExpireSeconds;
    final int mMinExpireSeconds;
    final int mMaxBytes;

    public HttpCacheConfig(int defaultExpireSeconds, int minExpireSeconds, int maxBytes) {
        mDefaultExpireSeconds = defaultExpireSeconds;
        mMinExpireSeconds = minExpireSeconds;
        mMaxBytes = maxBytes;
    }
}
