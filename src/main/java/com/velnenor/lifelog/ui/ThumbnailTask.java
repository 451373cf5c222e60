/*
 * Loads the thumbnails taken between a start and an end time off the main thread, then puts them
 * in a photo grid where tapping one opens it in an external viewer. The constructor shows the
 * progress bar and reads the per-session photo limit. doInBackground queries the sync data handler
 * and fills a new adapter with the result. onPostExecute hides the bar and, only when at least one
 * thumbnail came back, sets the click listener and the adapter and shows the grid. Both the query
 * and the UI update are skipped while the activity is finishing.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.Thumbnail;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.SyncDataHandler;

import java.util.List;

/**
 * AsyncTask for populating the photo grid with thumbnails.
 *
 */
public class ThumbnailTask extends AsyncTask<Void, Void, ThumbnailImageAdapter> {

    private final long mStartTime;
    private final long mEndTime;
    private final Activity mActivity;
    private final GridView mPhotoGrid;
    private final ProgressBar mProgressBar;
    /**
     * Upper bound on the number of thumbnails fetched, read from an integer resource and passed to
     * the query.
     */
    private final int mMaxPhotosPerSession;

    /**
     * @param activity the parent activity
     * @param startTime the time to start searching for images
     * @param endTime the time to finish searching for images.
     * @param photoGrid the grid to place images in.
     * @param progressBar to be shown while running the task.
     */
    public ThumbnailTask(Activity activity,
            long startTime, long endTime, GridView photoGrid,
            ProgressBar progressBar) {

        mStartTime = startTime;
        mEndTime = endTime;
        mPhotoGrid = photoGrid;
        mActivity = activity;
        mProgressBar = progressBar;
        // The bar becomes visible as soon as the task is constructed, before execute is called.
        mProgressBar.setVisibility(View.VISIBLE);
        mMaxPhotosPerSession = activity.getResources()
                .getInteger(R.integer.photos_per_session);
    }

    @Override
    protected ThumbnailImageAdapter doInBackground(Void... params) {
        ThumbnailImageAdapter thumbnailAdapter = new ThumbnailImageAdapter(mActivity);
        // An empty adapter is still returned when the activity is finishing, so onPostExecute gets
        // a non-null result, which it then ignores because of the same finishing check.
        if (mActivity != null && !mActivity.isFinishing()) {
            SyncDataHandler dataHandler = ContentHandlerFactory.getSyncDataHandler(mActivity);
            List<Thumbnail> thumbnailList = dataHandler.getThumbnailList(mStartTime, mEndTime,
                    mMaxPhotosPerSession);
            thumbnailAdapter.addThumbnails(thumbnailList);
        }

        return thumbnailAdapter;
    }

    @Override
    protected void onPostExecute(ThumbnailImageAdapter result) {
        if (result != null && mActivity != null && !mActivity.isFinishing()) {
            mProgressBar.setVisibility(View.GONE);
            // With no thumbnails the bar is hidden, but the grid keeps its previous visibility,
            // adapter and listener.
            if (result.getCount() != 0) {
                mPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View v, int position,
                            long id) {
                        // The tapped cell is disabled so that taps within the next 500 ms cannot
                        // launch the viewer again. The delayed runnable below re-enables it
                        // whether or not the launch succeeded.
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            Thumbnail tn = (Thumbnail) mPhotoGrid.getAdapter().getItem(position);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            Uri uri = null;
                            // The thumbnail id is appended as a path segment to the video or image
                            // media store URI. For example, an image with id 42 becomes the
                            // external images content URI followed by /42.
                            if (tn.isVideo) {
                                uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        Integer.toString(tn.mId));
                            } else {
                                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        Integer.toString(tn.mId));
                            }
                            intent.setData(uri);
                            // If no app can handle the view intent, the exception is swallowed and
                            // no analytics event is sent, because the report comes after
                            // startActivity.
                            try {
                                mActivity.startActivity(intent);
                                Event event = EventFactory.createEvent(EventCategory.PHOTO_AND_VIDEO,
                                        EventAction.EXTERNAL_LAUNCH);
                                Analytics.createBuilder(AnalyticService.GOOGLE)
                                        .setAccountType(AccountType.CLIENT)
                                        .addUserEvent(event).reportEvents();
                            } catch (ActivityNotFoundException ex) {
                                //do nothing.
                            }
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            }, 500);
                        }
                    }
                });
                mPhotoGrid.setAdapter(result);
                mPhotoGrid.setVisibility(View.VISIBLE);
                mPhotoGrid.setFocusable(false);
            }
        }
    }
}
