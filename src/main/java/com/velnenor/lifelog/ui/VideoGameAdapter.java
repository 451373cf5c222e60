/*
 * Supplies one VideoGameView per day, counting forward from the oldest day. setCount sets the
 * number of days and sizes a table of day starts, which setOldestValue fills and which
 * getStartTime and getItemAt read. getView builds the view for a position, computes that day's
 * time window, and queues a VideoGameDataTask on a single-thread executor. Each view's tag holds
 * its position, and a task's result is applied only if the tag still matches. ServerTaskList keeps
 * the newest tasks and cancels older ones.
 */
package com.velnenor.lifelog.ui;

import android.Manifest;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnenor.lifelog.controller.TrimMemoryListener;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.model.VideoGameWeatherItem;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.LocationUtils;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.VideoGameItemHelper;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoGameAdapter extends BaseAdapter implements TrimMemoryListener {

    private int mCount;
    private long mOldestValue;
    /**
     * Holds mCount + 1 day starts, so the last entry is the end of the last day.
     */
    private long[] mStartTimes;
    private TimelineActivity mActivity;
    /**
     * Being single-threaded, this executor runs day loads one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final ResourceBitmapHandler mResourceBitmapHandler;
    private final ServerTaskList mTasks = new ServerTaskList();

    private Location mLocation;

    public VideoGameAdapter(TimelineActivity activity) {
        mActivity = activity;
        mResourceBitmapHandler = new ResourceBitmapHandler(20*1024*1024, 10*1024*1024);
        // The location is read only when both location permissions are granted. Otherwise it stays
        // null and is passed to calculateSunsetSunrise as null.
        if (RuntimePermissionsUtils.isAllPermissionsGranted(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mLocation = LocationUtils.getLocation(mActivity);
        }
        mStartTimes = new long[0];
    }

    /**
     * Sets the oldest day that should be represented by this adapter.
     * Start times are computed for that day and the following days.
     * @param oldest The timestamp for the day
     */
    public void setOldestValue(long oldest) {
        // setCount must run first so the array has the mCount + 1 slots this loop writes. For
        // example, with a count of 3, entries 0 to 3 hold the starts of four consecutive days.
        mOldestValue = oldest;
        Calendar cal = CalendarCache.getCalendar(VideoGameAdapter.class, mOldestValue);
        TimeUtils.setStartOfDay(cal);
        for (int i = 0; i <= mCount; i++) {
            mStartTimes[i] = cal.getTimeInMillis();
            // Adding calendar days keeps each entry at local start of day even when a day is not
            // exactly 24 hours long.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Returns the time for a day stored in this adapter
     * @param position The day to search start time for
     * @return A timestamp of start time for the day, or 0 if cant be found.
     */
    public long getStartTime(int position) {
        // Returns 0 for a negative position or before the table has been sized.
        if (position < 0 || mStartTimes.length == 0) {
            return 0;
        }
        return mStartTimes[position];
    }

    /**
     * Returns the position for the specific time stored in the adapter
     * @param oldStartTime The time to search for
     * @return The position of the day containing the time, or 0 if not found.
     */
    public int getItemAt(long oldStartTime) {
        // Linear scan for the day whose start is at or before the time and whose next start is
        // after it. For example, a time between entries 1 and 2 returns 1, a time at or after the
        // last entry returns the last index, and a time before all entries returns 0.
        for (int i = 0; i < mStartTimes.length; i++) {
            if (oldStartTime >= mStartTimes[i]) {
                if (i >= mStartTimes.length - 1 || oldStartTime < mStartTimes[i+1]) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        VideoGameView videoGameView;
        if (view != null && view instanceof VideoGameView) {
            videoGameView = (VideoGameView) view;
            // A recycled view that showed a different position is cleared before it is reused.
            if (((Integer)videoGameView.getTag()) != position) {
                videoGameView.clearData();
            }
        } else {
            videoGameView = new VideoGameView(mActivity);
        }
        // Builds the day window from the oldest day plus the position, normalized to start of day,
        // and the same time one calendar day later.
        Calendar cal = CalendarCache.getCalendar(VideoGameAdapter.class, mOldestValue);
        cal.add(Calendar.DAY_OF_YEAR, position);
        TimeUtils.setStartOfDay(cal);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        long end = cal.getTimeInMillis();
        // Integer hours in the day, so a day with a daylight-saving shift gives 23 or 25 rather
        // than 24.
        int numberOfHours = (int) ((end - start) / (60 * 60 * 1000));
        videoGameView.setNumberOfHours(start, numberOfHours);
        videoGameView.setResourceBitmapHandler(mResourceBitmapHandler);
        // The tag is set before the task is created, because the task compares it with its own
        // position.
        videoGameView.setTag(position);
        videoGameView.calculateSunsetSunrise(mLocation);

        VideoGameDataTask task = new VideoGameDataTask(mActivity, position, start, end, videoGameView);
        mTasks.add(task);
        task.executeOnExecutor(mExecutor);

        videoGameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return videoGameView;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void onMemoryTrim() {
        mResourceBitmapHandler.trim();
    }

    /**
     * Returns the item with the provided position
     * @param i The position to search for
     * @return Currently always null;
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Loads one day's app, content, weather, bookmark and tree items in the background and hands
     * them to the view.
     */
    private static class VideoGameDataTask extends AsyncTask<Void, Void, VideoGameViewData> {
        private final TimelineActivity mActivity;
        private VideoGameView mView;
        private ContentHandler mContentHandler;
        private int mPosition;
        private long mStartTime;
        private long mEndTime;

        public VideoGameDataTask(TimelineActivity activity, int position, long start, long end, VideoGameView view) {
            mActivity = activity;
            mView = view;
            mContentHandler = new ContentHandler(mActivity.getApplicationContext());
            mPosition = position;
            mStartTime = start;
            mEndTime = end;
        }

        @Override
        protected VideoGameViewData doInBackground(Void... voids) {
            if (((Integer)mView.getTag()) == mPosition || isCancelled()) {
                VideoGameViewData videoGameViewData = new VideoGameViewData(mStartTime, mEndTime);

                videoGameViewData.clearItems();
                // App data and bookmarks are fetched with a 10-minute margin on each side of the
                // day, and weather with a 24-hour margin.
                videoGameViewData.addItems(VideoGameItemHelper.getAppAndContentData(
                        ContentHandlerFactory.getSyncDataHandler(mActivity),
                        mStartTime - 10*60*1000, mEndTime + 10*60*1000, mActivity));
                videoGameViewData.addWeatherItems(VideoGameItemHelper.parseWeather(mContentHandler.getWeatherIn(
                        mStartTime - 24*60*60*1000, mEndTime + 24*60*60*1000)));
                videoGameViewData.addItems(VideoGameItemHelper.parseBookmarks(mContentHandler.getBasicBookmarksIn(
                        mStartTime - 10*60*1000, mEndTime + 10*60*1000), mActivity, 123));
                videoGameViewData.addTreeItems(VideoGameItemHelper.getTrees(videoGameViewData.getStartTime()));
                return videoGameViewData;
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(VideoGameViewData videoGameViewData) {
            // The data is applied only if the view still shows this position and the task was not
            // cancelled.
            if (videoGameViewData != null && ((Integer)mView.getTag()) == mPosition && !isCancelled()) {
                mView.setData(videoGameViewData);
                List<VideoGameWeatherItem> weatherItems = videoGameViewData.getWeatherItems();
                if (!weatherItems.isEmpty()) {
                    // The activity receives the mobile link of the last weather item.
                    mActivity.setWeatherLink(weatherItems.get(weatherItems.size()-1).getMobileLink());
                }
            }
        }
    }

    /**
     * Limits how many day loads are tracked, cancelling the oldest when a new one pushes the list
     * past MAX_SIZE.
     */
    private static class ServerTaskList {

        private final LinkedList<VideoGameDataTask> mTasks = new LinkedList<>();
        private static final int MAX_SIZE = 6;

        private void add(VideoGameDataTask task) {
            mTasks.addFirst(task);
            while (mTasks.size() > MAX_SIZE) {
                // Newest tasks are added at the head, so the tail holds the oldest. For example,
                // the seventh add cancels the first task, interrupting it if it is running.
                mTasks.removeLast().cancel(true);
            }
        }
    }

    public void setCount(int amountOfDays) {
        mCount = amountOfDays;
        // Allocates a fresh, zeroed table, so setOldestValue must be called again to fill it.
        mStartTimes = new long[mCount + 1];
    }
}
