/*
 * A short-lived activity that decodes an image sent as bytes in its launch extras, passes it to
 * SharingUtils for sharing, and then finishes. If there are no extras, it finishes at once.
 * Otherwise it checks the read-external-storage permission. When the permission is granted it
 * shares straight away. When it is not, it asks through RuntimePermissionActionHandler, sharing if
 * the user allows it and finishing if the user denies it. Permission results are passed on to that
 * handler so it can run the matching callback.
 */
package com.velnenor.lifelog.ui.share;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.ui.RuntimePermissionActionHandler;
import com.velnenor.lifelog.utils.SharingUtils;

public class ShareImageActivity extends AppCompatActivity {
    public static final String EXTRA_CARD_DATA = "cardData";
    /**
     * The encoded image bytes that shareImage decodes into the bitmap it shares.
     */
    public static final String EXTRA_BITMAP_BYTES = "bitmapBytes";

    private final RuntimePermissionActionHandler mRuntimePermissionActionHandler = new RuntimePermissionActionHandler();
    private Bundle mShareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mShareData = intent.getExtras();
        if (mShareData == null) {
            finish();
        } else {
            if (!RuntimePermissionsUtils.isAllPermissionsGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mRuntimePermissionActionHandler.requestRuntimePermission(this, new RuntimePermissionActionHandler.ResultActions() {
                    @Override
                    public void allowed() {
                        shareImage();
                    }

                    @Override
                    public void denied() {
                        finish();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                shareImage();
            }
        }
    }

    private void shareImage() {
        byte[] bitmap_byteArray = mShareData.getByteArray(EXTRA_BITMAP_BYTES);
        // Decodes the whole byte array in a single call.
        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(bitmap_byteArray, 0, bitmap_byteArray.length);
        SharingUtils.shareImage(getApplicationContext(), scaledBitmap);
        // Finishes right after handing the bitmap off, so this activity never shows its own
        // content.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Gives the system's permission result to the handler that made the request.
        mRuntimePermissionActionHandler.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
