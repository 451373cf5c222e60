/*
 * Runs one upload at a time on the Uploader. startUploadIfNeeded first asks whether the uploader
 * is busy; if not, it queries the uploads table for the first row with an accepted status and
 * starts it with this object as listener. The uploader's reports then come back through the
 * listener methods and are passed to every registered observer. Observers sit in a copy-on-write
 * list, so adding one, or destroy clearing the list, while a report is being passed on does not
 * disturb that loop.
 */
package com.velnenor.lifelog.logger.upload;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.lifelog.logger.provider.Uploads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks the next upload whose status is accepted and runs it on the uploader, one at a time, and
 * passes the uploader's reports to its observers (written from its caller, UploadService).
 */
public class UploadContext implements Uploader.UploadListener {

    /**
     * Told what happens to the uploads run by this context.
     */
    public interface UploadStatusObserver {

        void onStatusChanged(long uploadId, int status);

        void onCompleted(long uploadId);

        void onError(long uploadId, int error, String msg);
    }

    private final Context mContext;
    private final Uploader mUploader;
    private final List<UploadStatusObserver> mObservers =
            new CopyOnWriteArrayList<UploadStatusObserver>();

    public UploadContext(Context context, Uploader uploader) {
        mContext = context;
        mUploader = uploader;
    }

    public void addStatusChangeListener(UploadStatusObserver observer) {
        // Adding the same observer twice is ignored, so it hears each event once; contains
        // compares with the observer's equals.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    /**
     * Starts the upload of lowest priority value (logs before attachments), oldest first, among
     * those whose status is one of the given ones, unless an upload is running already.
     *
     * @return true if an upload is running or was started, false if none has an accepted status.
     */
    public boolean startUploadIfNeeded(int... status) {
        // A busy uploader counts as success without any query, so a second call while an upload
        // runs never starts another.
        if (mUploader.isUploading()) {
            return true;
        }
        long uploadId = findUpload(status);
        if (uploadId < 0) {
            return false;
        }
        // Passing this object as listener routes the uploader's reports through onStatusChanged,
        // onCompleted and onError below.
        mUploader.start(uploadId, this);
        return true;
    }

    private long findUpload(int... status) {
        // No status means no row can match, so -1 is returned without querying.
        if (status == null || status.length == 0) {
            return -1;
        }
        // One placeholder per status keeps the values as arguments, e.g. statuses 1 and 3 give
        // "STATUS IN (?,?)" with args {"1","3"}.
        StringBuilder selection = new StringBuilder(Uploads.STATUS).append(" IN (");
        String[] args = new String[status.length];
        for (int i = 0; i < status.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(status[i]);
        }
        selection.append(")");

        long uploadId = -1;
        Cursor c = mContext.getContentResolver().query(Uploads.CONTENT_URI,
                new String[] {Uploads._ID}, selection.toString(), args,
                Uploads.PRIORITY + " ASC, " + Uploads._ID + " ASC");
        // A null cursor, like an empty one, leaves -1, which reports that no upload was found.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    uploadId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return uploadId;
    }

    public boolean isUploading() {
        return mUploader.isUploading();
    }

    public void cancel() {
        mUploader.cancel();
    }

    public void destroy() {
        mUploader.destroy();
        mObservers.clear();
    }

    @Override
    public void onStatusChanged(long uploadId, int status) {
        for (UploadStatusObserver o : mObservers) {
            o.onStatusChanged(uploadId, status);
        }
    }

    @Override
    public void onCompleted(long uploadId, int count) {
        // The uploader's count is not passed on; observers receive only the upload id.
        for (UploadStatusObserver o : mObservers) {
            o.onCompleted(uploadId);
        }
    }

    @Override
    public void onError(long uploadId, int error, String msg) {
        for (UploadStatusObserver o : mObservers) {
            o.onError(uploadId, error, msg);
        }
    }
}
