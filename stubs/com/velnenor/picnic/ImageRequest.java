// Stand-in for the Picnic image-cache library's com.velnenor.picnic.ImageRequest: one image (a
// file path, or a content:, file: or http(s): URI), how to decode it, the clockwise rotation in
// degrees to apply and who to tell.
package com.velnenor.picnic;

public class ImageRequest {
    final String mUri;
    final ImageRequestConfig mConfig;
    final ImageCache.ImageListener mListener;
    int mRotation;

    public ImageRequest(String uri, ImageRequestConfig config, ImageCache.ImageListener listener) {
        mUri = uri;
        mConfig = config;
        mListener = listener;
    }

    public void setRotation(int degrees) {
        mRotation = degrees;
    }
}
