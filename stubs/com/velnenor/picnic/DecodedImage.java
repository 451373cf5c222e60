// Stand-in for the Picnic image-cache library's com.velnenor.picnic.DecodedImage.
package com.velnenor.picnic;

import android.graphics.Bitmap;

public class DecodedImage {
    private final Bitmap mData;

    DecodedImage(Bitmap data) {
        mData = data;
    }

    public Bitmap getData() {
        return mData;
    }
}
