/*
 * Collects a request's settings and turns them into a Bundle. Mime types gather in a list, the
 * priority goes into a ContentValues of parameters, and the size limit is kept as an int. toBundle
 * can be called at any point and reflects the settings made so far.
 */
package com.velnenor.lifelog.logger.upload;

import android.content.ContentValues;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An upload request: which log mime types to upload, the priority of the uploads it makes and how
 * many log rows one upload holds (written from its callers, LogUploaderService and
 * UploadManagerImpl).
 */
public class Request {

    private final List<String> mMimetypes = new ArrayList<String>();
    private final ContentValues mParams = new ContentValues();
    private int mUploadSizeLimit;

    public void addMimetypes(String... mimetypes) {
        // Appended, so repeated calls add to the list and duplicates are kept.
        mMimetypes.addAll(Arrays.asList(mimetypes));
    }

    /**
     * Priority of the uploads made for this request; lower ones are uploaded first.
     */
    public void setPriority(int priority) {
        mParams.put("priority", priority);
    }

    /**
     * Number of log rows one upload holds; 0 or less puts all rows in one upload.
     */
    public void setUploadSizeLimit(int limit) {
        mUploadSizeLimit = limit;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        // A copy of the parameters goes into the bundle, so a later setPriority call does not
        // change a bundle already made.
        b.putParcelable("upload_request_params", new ContentValues(mParams));
        // Left out when none were added, so the registration selects rows of every mime type.
        if (!mMimetypes.isEmpty()) {
            b.putStringArray("upload_mimetypes", mMimetypes.toArray(new String[mMimetypes.size()]));
        }
        // Always written; without a setUploadSizeLimit call it is 0.
        b.putInt("upload_size_limit", mUploadSizeLimit);
        return b;
    }
}
