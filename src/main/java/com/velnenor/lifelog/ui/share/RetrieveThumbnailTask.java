/*
 * Loads the file paths of the most recently taken images from the media store on a background
 * thread and installs them in the thumbnail grid. doInBackground queries the image path column,
 * newest first and capped at maxThumbnails. Each row becomes a Thumbnail whose position is its row
 * index. onPostExecute runs on the main thread and wraps the list in a new ThumbnailGridAdapter,
 * which reports the first thumbnail to the listener if there is one. Any exception during the
 * query is logged, and the thumbnails gathered before it are returned, possibly none.
 */
package com.velnenor.lifelog.ui.share;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import com.velnenor.lifelog.activityengine.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/** Retrieves recent images from the media store and updates the thumbnail grid */
public class RetrieveThumbnailTask extends AsyncTask<Void, Void, List<ThumbnailGridAdapter.Thumbnail>> {
    private static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] PROJECTION = { MediaStore.Images.Media.DATA };
    /**
     * Ends with " DESC LIMIT " so appending a count turns the sort order into an ordering plus a
     * row limit.
     */
    private static final String SORT_ORDER = MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT ";

    private static final String LOG_TAG = RetrieveThumbnailTask.class.getName();

    private final Activity mActivity;
    private final ThumbnailGridAdapter.ThumbnailGridListener mListener;
    private final GridView mGrid;
    private final String mSortOrder;
    private final ContentResolver mContentResolver;
    private final int mMaxThumbnails;

    public RetrieveThumbnailTask(final Activity activity, final GridView grid,
                                 final int maxThumbnails,
                                 final ThumbnailGridAdapter.ThumbnailGridListener listener) {
        mGrid = grid;
        mActivity = activity;
        mContentResolver = mActivity.getContentResolver();
        // For example, maxThumbnails 20 gives "<date-taken column> DESC LIMIT 20". Only the pre-R
        // query uses this string.
        mSortOrder = SORT_ORDER + maxThumbnails;
        mListener = listener;
        mMaxThumbnails = maxThumbnails;
    }

    @Override
    protected List<ThumbnailGridAdapter.Thumbnail> doInBackground(final Void... voids) {
        final List<ThumbnailGridAdapter.Thumbnail> thumbs = new ArrayList<>();

        // These arguments give the same newest-first order and limit as mSortOrder, in the Bundle
        // form taken by the API 30+ query overload.
        Bundle queryArgs = new Bundle();
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                new String[]{ MediaStore.Images.Media.DATE_TAKEN });
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, mMaxThumbnails);

        try {
            Cursor cursor=null;
            // Android R and later use the Bundle arguments. Older versions depend on the LIMIT
            // clause embedded in the sort order string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cursor = mContentResolver.query(
                        CONTENT_URI, PROJECTION, queryArgs,null);
            }else {
                cursor = mContentResolver.query(
                        CONTENT_URI, PROJECTION, null, null, mSortOrder);
            }
            if (cursor != null) {
                // An empty result makes moveToFirst return false, so an empty list is returned.
                if (cursor.moveToFirst()) {
                    int pos = 0;
                    final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    do {
                        final String path = cursor.getString(columnIndex);
                        final ThumbnailGridAdapter.Thumbnail thumb = new ThumbnailGridAdapter.Thumbnail();
                        thumb.path = path;
                        // Row index 0 is the newest image. The adapter sorts by this value, so the
                        // grid keeps the query's order.
                        thumb.position = pos;
                        thumbs.add(thumb);
                        pos++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception exc) {
            // The list is still returned below, so the grid is set up even when the query fails.
            Logger.e(LOG_TAG, exc.getMessage());
        }
        return thumbs;
    }

    @Override
    protected void onPostExecute(final List<ThumbnailGridAdapter.Thumbnail> thumbs) {
        // Replaces any adapter already on the grid with one built from this result.
        mGrid.setAdapter(new ThumbnailGridAdapter(mActivity, thumbs, mListener));
    }
}
