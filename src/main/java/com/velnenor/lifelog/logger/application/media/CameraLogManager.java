/*
 * Watches the device's external image and video media collections and reports newly captured items
 * to a listener. enable() starts a dedicated handler thread and registers two content observers
 * whose onChange callbacks run on that thread. disable() unregisters them, drops pending messages
 * and quits the thread. On each change, the matching create method looks up the row with the
 * highest _ID and reads its capture time, plus duration for video. It forwards a PhotoContent or
 * VideoContent only when that item was taken within the last ten minutes.
 */
package com.velnenor.lifelog.logger.application.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.velnenor.lifelog.activityengine.engine.model.content.PhotoContent;
import com.velnenor.lifelog.activityengine.engine.model.content.VideoContent;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.concurrent.TimeUnit;

/**
 * The CameraLog class is responsible for handling the information about the latest video and photo
 * of the camera roll.
 */
public class CameraLogManager {
    private static final String THREAD_NAME = "camera-log-manager";
    /**
     * Recency window: an item is reported only if its DATE_TAKEN is later than now minus this
     * value. For example, at 12:00:00 the cutoff is 11:50:00, so a photo taken at 11:49:59 is
     * dropped.
     */
    private static final long MAX_PAST_TIME = TimeUnit.MINUTES.toMillis(10);

    private final MediaContentListener mMediaContentListener;
    private final ContentResolver mContentResolver;
    /**
     * True between a completed enable() and the next disable(). Both methods check it, so repeated
     * calls to either one do nothing.
     */
    private boolean mRegistered = false;
    private PhotoLogObserver mPhotoLogObserver;
    private VideoLogObserver mVideoLogObserver;
    /**
     * This handler and mHandlerThread exist only while registered. disable() sets them to null and
     * the next enable() creates new ones.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Constructs a new instance of {@link CameraLogManager}.
     *
     * @param context the application context.
     * @param listener the media content listener.
     */
    public CameraLogManager(Context context, MediaContentListener listener) {
        mContentResolver = context.getContentResolver();
        mMediaContentListener = listener;
    }

    /**
     * Enables the content observers for media content.
     */
    public void enable() {
        if (!mRegistered) {
            // The thread must be started before getLooper() can return its looper. Observers bound
            // to this handler then receive onChange on this thread, so the media queries run off
            // the caller's thread.
            mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            mPhotoLogObserver = new PhotoLogObserver(mHandler);
            mVideoLogObserver = new VideoLogObserver(mHandler);
            // notifyForDescendants is true, so changes to individual item URIs under the
            // collection also fire the observer, not only changes to the collection URI itself.
            mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, mPhotoLogObserver);
            mContentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true, mVideoLogObserver);
            mRegistered = true;
        }
    }

    /**
     * Disables all content observers for media content.
     */
    @SuppressLint("NewApi")
    public void disable() {
        if (mRegistered) {
            mContentResolver.unregisterContentObserver(mPhotoLogObserver);
            mContentResolver.unregisterContentObserver(mVideoLogObserver);
            // Removing all callbacks and messages before quitting discards any queued onChange
            // that has not run yet.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;

            // quitSafely lets messages that are already due finish before the looper stops. It
            // needs API level 18, which is why the NewApi lint check is suppressed on this method.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mRegistered = false;
        }
    }

    /**
     * Resolves the content URI of the video with the largest _ID, or returns null when the query
     * yields no cursor or no rows. The limit is appended to the sort order string, so the provider
     * receives "_id DESC LIMIT 1".
     */
    private Uri getLatestVideoUri() {
        Cursor cursor = null;
        try {
            StringBuilder orderBy = new StringBuilder();
            orderBy.append(MediaStore.Video.VideoColumns._ID);
            orderBy.append(" DESC LIMIT 1");

            cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Video.VideoColumns._ID
                    }, null, null, orderBy.toString());

            if (cursor == null) {
                return null;
            }

            int columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
            // The row count is checked before moving, so an empty table returns null instead of
            // reading from an invalid cursor position.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long id = cursor.getLong(columnIndex);
                Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                // The row id is appended to the collection URI; an id of 42 gives the item URI
                // ending in /42.
                return ContentUris.withAppendedId(baseUri, id);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like getLatestVideoUri but takes the collection URI as a parameter. When moveToFirst
     * fails on an empty result, control leaves the try block and reaches the final return null.
     */
    private Uri getLatestPhotoUri(Uri baseUri) {
        Cursor cursor = null;
        try {
            StringBuilder orderBy = new StringBuilder();
            orderBy.append(MediaStore.Images.ImageColumns._ID);
            orderBy.append(" DESC LIMIT 1");

            cursor = mContentResolver.query(baseUri, new String[] {
                    MediaStore.Images.ImageColumns._ID
            }, null, null, orderBy.toString());

            if (cursor == null) {
                return null;
            }
            long id;
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            if (cursor.moveToFirst()) {
                id = cursor.getLong(columnIndex);
                return ContentUris.withAppendedId(baseUri, id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Re-queries the single-item URI from getLatestPhotoUri for its DATE_TAKEN. Every row returned
     * is tested against the ten-minute cutoff, and each row that passes produces one listener
     * call.
     */
    private void createPhotoMediaContent() {
        Uri uri = getLatestPhotoUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (uri != null) {
            PhotoContent mediaContent;
            String[] projection = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATE_TAKEN
            };

            Cursor query = null;
            try {
                query = mContentResolver.query(uri, projection, null, null,
                        MediaStore.Images.ImageColumns._ID + " ASC");

                if (query != null) {
                    int index = query.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                    while (query.moveToNext()) {
                        long dateTaken = query.getLong(index);
                        // The content carries the item URI, not the collection URI.
                        mediaContent = new PhotoContent(dateTaken, uri);
                        // The cutoff is recomputed for each row from the current clock.
                        long currentTime = System.currentTimeMillis();
                        currentTime -= MAX_PAST_TIME;
                        // The comparison is strict, so an item taken exactly at the cutoff is not
                        // reported.
                        if (mediaContent.getDateTaken() > currentTime) {
                            mMediaContentListener.onPhotoContentCreated(mediaContent);
                        }
                    }
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
        }
    }

    /**
     * Video counterpart of createPhotoMediaContent: it reads only the first row and also passes
     * the DURATION column into VideoContent.
     */
    private void createVideoMediaContent() {
        Uri uri = getLatestVideoUri();
        if (uri != null) {
            VideoContent mediaContent;
            String[] projection = {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.VideoColumns.DURATION,
            };

            Cursor query = null;
            try {
                // No sort order is given because the URI already names a single item.
                query = mContentResolver.query(uri, projection, null, null, null);

                if (query != null) {
                    int index = query.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
                    int indexDuration = query.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);

                    // On a fresh cursor, moveToNext positions on the first row and returns false
                    // when the result is empty.
                    if (query.moveToNext()) {
                        long dateTaken = query.getLong(index);
                        long duration = query.getLong(indexDuration);
                        mediaContent = new VideoContent(dateTaken, uri, duration);

                        long currentTime = System.currentTimeMillis();
                        currentTime -= MAX_PAST_TIME;
                        if (mediaContent.getDateTaken() > currentTime) {
                            mMediaContentListener.onVideoContentCreated(mediaContent);
                        }
                    }
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
        }
    }

    /**
     * The PhotoLogObserver is responsible for observing the external content and notify when
     * a photo is added.
     */
    private class PhotoLogObserver extends ContentObserver {

        public PhotoLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The selfChange flag and the changed URI are ignored; every notification re-reads
            // whichever photo currently has the highest _ID.
            createPhotoMediaContent();
        }
    }

    /**
     * The VideoLogObserver is responsible for observing the external content and notify when
     * a video is added.
     */
    private class VideoLogObserver extends ContentObserver {

        public VideoLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // As with photos, every notification re-reads the video with the highest _ID
            // regardless of which URI changed.
            createVideoMediaContent();
        }
    }
}
