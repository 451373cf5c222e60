/*
 * Watches the media store for new photos and videos and records each one as a log entry through
 * LogHandler. enable() first reads the newest image and video ids as baselines, then starts a
 * handler thread and registers two content observers whose callbacks run on that thread. On each
 * change, the observers query rows with an id above the stored baseline, insert one log per row
 * whose date taken is positive, and then advance the baseline. A receiver for cleared package data
 * posts a reset of both baselines to the same thread when the media provider's data is cleared.
 * disable() undoes every registration and quits the thread, and mRegistered makes repeated enable
 * or disable calls do nothing.
 */
package com.velnenor.lifelog.logger.application.extension;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.support.annotation.RequiresPermission;

import com.velnenor.lifelog.logger.application.media.SemcMediaStoreWrapper;
import com.velnenor.lifelog.logger.provider.LogHandler;
import com.velnenor.lifelog.logger.util.DebugLog;
import com.velnenor.lifelog.logger.util.HandlerThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manager class which observes MediaStore change and stores photo/video taken/recorded as camera
 * log.
 *
 * <p>
 * Extended camera log is supported only by SEMC device, other cases only MediaStore version is
 * available.
 */
public class CameraLogManager {

    private static final String THREAD_NAME = "camera-log-manager";
    /**
     * Serves as both the "no known latest id" baseline and the "no category" value; because every
     * scan selects ids greater than the baseline, a baseline of -1 makes the next scan include
     * every row.
     */
    private static final long NO_CATEGORY = -1;
    private static final String[] VIDEO_PROJECTION = new String[] {
            Media._ID,
            Video.VideoColumns.DURATION,
    };
    /**
     * Must match the position of DURATION in VIDEO_PROJECTION, since getVideoLength reads the
     * column by this fixed index rather than by name.
     */
    private static final int DURATION_INDEX = 1;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;
    private PhotoLogObserver mPhotoLogObserver;
    private VideoLogObserver mVideoLogObserver;
    private ContentResolver mContentResolver;

    /**
     * Baselines of the highest id already handled; new rows are only those with a larger id. They
     * are set in enable() and afterwards changed only by code running on mHandler's thread.
     */
    private long mLatestPhotoId = NO_CATEGORY;
    private long mLatestVideoId = NO_CATEGORY;

    private boolean mRegistered = false;
    /**
     * Selects between the extended images URI, which has the extra category column, and the
     * standard MediaStore images URI; it is read once in the constructor.
     */
    private boolean mHasSemcMediaStore = false;

    /**
     * Because the handler is passed to super, onChange runs on the manager's handler thread, so
     * successive photo scans never overlap.
     */
    private class PhotoLogObserver extends ContentObserver {
        public PhotoLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        public void onChange(boolean selfChange) {
            updatePhotoLog();
        }
    }

    private class VideoLogObserver extends ContentObserver {
        public VideoLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateVideoLog();
        }
    }

    public CameraLogManager(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mHasSemcMediaStore = SemcMediaStoreWrapper.isExtendedImagesAvailable();
    }

    /**
     * Start observing MediaStore change.
     */
    @RequiresPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void enable() {
        if (!mRegistered) {
            Uri uri = SemcMediaStoreWrapper.getImagesContentUri();
            // Baselines are taken before the observers are registered, so media that already
            // exists is not logged when the first change arrives.
            mLatestPhotoId = getLatestPhotoId(uri);
            mLatestVideoId = getLatestVideoId();

            mHandlerThread = HandlerThreadFactory.createHandlerThread(THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            mPhotoLogObserver = new PhotoLogObserver(mHandler);
            mVideoLogObserver = new VideoLogObserver(mHandler);

            // notifyForDescendants is true, so changes reported on individual item URIs under this
            // URI also trigger a scan.
            mContentResolver.registerContentObserver(uri, true, mPhotoLogObserver);
            mContentResolver.registerContentObserver(Media.EXTERNAL_CONTENT_URI, true,
                    mVideoLogObserver);

            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_DATA_CLEARED);
            // Package broadcasts carry a package: data URI, and without this scheme the filter
            // would match none of them.
            packageFilter.addDataScheme("package");
            mContext.registerReceiver(mDataClearReceiver, packageFilter);

            mRegistered = true;
        }
    }

    private BroadcastReceiver mDataClearReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String data = "";
                Uri uri = intent.getData();
                if (uri != null) {
                    data = uri.getSchemeSpecificPart();
                }
                // For a package: URI the scheme-specific part is the package name. Removing the
                // runnable before posting it keeps at most one reset pending.
                if ("com.android.providers.media".equals(data)) {
                    mHandler.removeCallbacks(mClearCacheRunnable);
                    mHandler.post(mClearCacheRunnable);
                }
            }
        }
    };

    private Runnable mClearCacheRunnable = new Runnable() {

        @Override
        public void run() {
            mLatestPhotoId = NO_CATEGORY;
            mLatestVideoId = NO_CATEGORY;

        }
    };

    /**
     * Stop observing MediaStore change.
     */
    @SuppressLint("NewApi")
    public void disable() {
        if (mRegistered) {
            mContentResolver.unregisterContentObserver(mPhotoLogObserver);
            mContentResolver.unregisterContentObserver(mVideoLogObserver);

            mContext.unregisterReceiver(mDataClearReceiver);

            // Drops pending observer callbacks and resets before the looper is quit, so none of
            // them runs after unregistration.
            mHandler.removeCallbacksAndMessages(null);

            mHandler = null;
            mHandlerThread.quitSafely();
            mHandlerThread = null;

            mRegistered = false;
        }
    }

    /**
     * Returns the highest image id, or -1 when the cursor is null or empty; the sort order carries
     * a LIMIT clause so only the top row comes back.
     */
    private long getLatestPhotoId(Uri uri) {
        long latestId = NO_CATEGORY;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    uri,
                    new String[] {
                        Media._ID
                    },
                    null,
                    null,
                    Media._ID + " DESC LIMIT 1");
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(Media._ID);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    latestId = cursor.getLong(idIndex);
                    DebugLog.d("LATEST PHOTO ID=" + latestId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestId;
    }

    private long getLatestVideoId() {
        long latestId = NO_CATEGORY;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        Media._ID
                    },
                    null,
                    null,
                    Media._ID + " DESC LIMIT 1");
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(Media._ID);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    latestId = cursor.getLong(idIndex);
                    DebugLog.d("LATEST VIDEO ID=" + latestId);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return latestId;
    }

    /**
     * Returns rows newer than the baseline id in ascending id order, so the last element has the
     * largest id. For a baseline of 120, it returns ids from 121 upward taken within the last day,
     * excluding category 2 when the extended store is used.
     */
    private List<MediaContent> getPhotoDataList(Uri uri, String category, long id) {
        List<MediaContent> list = new ArrayList<MediaContent>();
        String[] projection = createProjection(category);
        String selection = createSelection(category);
        String[] selectionArgs = createSelectionArg(category, id);
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    Media._ID + " ASC");
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(Media._ID);
                int dateIndex = cursor.getColumnIndex(Images.ImageColumns.DATE_TAKEN);
                // getColumnIndex returns -1 when the column is absent, which happens without the
                // extended store; that index is only read when mHasSemcMediaStore is true.
                int categoryIndex = cursor.getColumnIndex("somccategory");

                while (cursor.moveToNext()) {
                    MediaContent content = new MediaContent();
                    content.setId(cursor.getLong(idIndex));
                    content.setDateTaken(cursor.getLong(dateIndex));
                    if (mHasSemcMediaStore) {
                        content.setSomcCategory(cursor.getLong(categoryIndex));
                    } else {
                        content.setSomcCategory(NO_CATEGORY);
                    }
                    list.add(content);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private List<MediaContent> getVideoDataList(long id) {
        List<MediaContent> list = new ArrayList<MediaContent>();
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            Media._ID,
                            Video.VideoColumns.DATE_TAKEN,
                    },
                    Media._ID + " > ?",
                    new String[] {
                        String.valueOf(id)
                    },
                    Media._ID + " ASC");
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(Media._ID);
                int dateIndex = cursor.getColumnIndex(Video.VideoColumns.DATE_TAKEN);

                while (cursor.moveToNext()) {
                    MediaContent content = new MediaContent();
                    content.setId(cursor.getLong(idIndex));
                    content.setDateTaken(cursor.getLong(dateIndex));
                    list.add(content);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The category column is projected only on the extended store, matching the guarded read in
     * getPhotoDataList.
     */
    private String[] createProjection(String category) {
        if (mHasSemcMediaStore) {
            return new String[] {
                    Media._ID,
                    Images.ImageColumns.DATE_TAKEN,
                    category,
            };
        } else {
            return new String[] {
                    Media._ID,
                    Images.ImageColumns.DATE_TAKEN,
            };
        }
    }

    /**
     * The order of placeholders here must match the order of values from createSelectionArg: id,
     * then date limit, then category.
     */
    private String createSelection(String category) {
        StringBuilder sb = new StringBuilder();
        sb.append(Media._ID).append(" > ?");
        sb.append(" AND ").append(Images.ImageColumns.DATE_TAKEN).append(" > ?");
        if (category != null) {
            sb.append(" AND ").append(category).append(" != ?");
        }

        return sb.toString();
    }

    private String[] createSelectionArg(String category, long id) {
        // Taken at call time as now minus one day (86,400,000 ms); for example, now =
        // 1,000,000,000 gives 913,600,000, so older photos are skipped even if their id is new.
        long dateLimit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        if (category != null) {
            return new String[] {
                    String.valueOf(id),
                    String.valueOf(dateLimit),
                    String.valueOf(2)
            };
        } else {
            return new String[] {
                    String.valueOf(id),
                    String.valueOf(dateLimit)
            };
        }
    }

    /**
     * The extended store is used when present, with its category filter; otherwise the standard
     * external images URI is used with no category condition.
     */
    private void updatePhotoLog() {
        Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
        String category = null;
        if (mHasSemcMediaStore) {
            uri = SemcMediaStoreWrapper.getImagesContentUri();
            category = "somccategory";
        }
        List<MediaContent> mediaList = getPhotoDataList(uri, category, mLatestPhotoId);
        // With no new rows, the baseline changes only when checkSomcType reports that the newest
        // row is of the checked type and differs from the baseline.
        if (mediaList.isEmpty()) {
            if (checkSomcType(uri)) {
                mLatestPhotoId = getLatestPhotoId(uri);
            }
        } else {
            for (MediaContent content : mediaList) {
                Uri photoUri = ContentUris.withAppendedId(uri, content.getId());

                // Rows without a positive date taken are not logged, yet the baseline below still
                // moves past them, so they are never retried.
                if (photoUri != null && content.getDateTaken() > 0) {
                    LogHandler.insertPhotoLog(mContext, photoUri, content);
                }
            }

            MediaContent lastContent = mediaList.get(mediaList.size() - 1);
            // When the last row's category is 3, the baseline is re-read from the provider as its
            // current highest id instead of using the last returned id.
            if (lastContent.getSomcCategory() == 3L) {
                mLatestPhotoId = getLatestPhotoId(uri);
            } else {
                mLatestPhotoId = lastContent.getId();
            }
        }
    }

    /**
     * Returns true only on the extended store, when the newest row's id differs from
     * mLatestPhotoId and its type column equals 129. It returns false on a null or empty cursor.
     */
    private boolean checkSomcType(Uri uri) {
        boolean needToGetLatestId = false;
        if (mHasSemcMediaStore) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(uri,
                        new String[] {
                                Media._ID,
                                "somctype",
                        },
                        null,
                        null,
                        Media._ID + " DESC LIMIT 1");
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex(Media._ID);
                    int typeIndex = cursor.getColumnIndex("somctype");
                    long lastId = cursor.getLong(idIndex);
                    long type = cursor.getLong(typeIndex);
                    if (lastId != mLatestPhotoId && type == 129L) {
                        needToGetLatestId = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return needToGetLatestId;
    }

    /**
     * Unlike photos, videos have no date-limit or category filter. The baseline advances only when
     * rows were found, so an empty scan leaves it unchanged.
     */
    private void updateVideoLog() {
        List<MediaContent> mediaList = getVideoDataList(mLatestVideoId);

        for (MediaContent content : mediaList) {
            Uri videoUri = ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI,
                    content.getId());
            if (videoUri != null && content.getDateTaken() > 0) {
                // Each logged video costs one more provider query to read its duration.
                long duration = getVideoLength(videoUri);
                LogHandler.insertVideoLog(mContext, videoUri, duration, content);
            }
        }

        if (!mediaList.isEmpty()) {
            mLatestVideoId = mediaList.get(mediaList.size() - 1).getId();
        }
    }

    /**
     * The id is taken from the last path segment of the URI built by withAppendedId. The method
     * returns 0 when no matching row is found.
     */
    private long getVideoLength(Uri videoUri) {
        Cursor cursor = null;

        long length = 0;
        try {
            String id = videoUri.getLastPathSegment();
            String selection = Media._ID + "=?";
            String[] selectionArgs = new String[] { id };

            cursor = mContentResolver.query(Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                length = cursor.getLong(DURATION_INDEX);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return length;
    }

}
