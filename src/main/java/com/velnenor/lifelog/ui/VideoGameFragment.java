/*
 * Shows a day-by-day timeline list and an avatar view, sized from the oldest stored value.
 * Creating the view sets a start time and launches InitAdapterTask on a shared single-thread
 * executor; the task reads the oldest timestamp off the main thread, and onPostExecute updates the
 * adapter count, the activity's first-day start and the list's start time. onResume relaunches the
 * task when the start of day has moved, and onDataChanged batches change notifications into one
 * delayed reload. The controller may arrive before or after the views exist, so both
 * setVideoGameController and onViewCreated wire it to the list and the avatar.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.DataListener;
import com.velnenor.lifelog.controller.VideoGameController;
import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.logger.debug.Config;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoGameFragment extends Fragment implements DataListener, GoToNow {
    /**
     * Static and single-threaded, so the load tasks of every instance run one at a time, in the
     * order they were submitted.
     */
    private static final ExecutorService sThreadPoolExecutor = Executors.newSingleThreadExecutor();
    /**
     * Milliseconds onDataChanged waits before reloading; further notifications during the wait
     * fold into that one reload.
     */
    private static final long ON_CHANGE_DELAY = 500;
    /**
     * True from the moment a delayed reload is posted until it runs.
     */
    private final AtomicBoolean mQueued = new AtomicBoolean(false);
    private final Handler mHandler = new Handler();
    private VideoGameList mVideoGameList;
    private VideoGameController mController;
    private VideoGameAvatarView mAvatarView;
    private VideoGameAdapter mAdapter;
    /**
     * Start of the day holding the oldest stored value once a task has finished, and start of
     * today before that; it is the base time given to the list.
     */
    private long mAbsStartTime;
    /**
     * Start time last applied by a finished task; onPostExecute compares it with mStartTime to
     * skip updates that would change nothing.
     */
    private long mOldStartTime;
    private long mCurrentTime;
    private long mStartTime;
    private AsyncTask<Void, Void, Void> mInitAdapterTask;

    public void setVideoGameController(VideoGameController controller) {
        // Keeps this instance, with its controller and time fields, when the activity is
        // recreated.
        setRetainInstance(true);
        mController = controller;
        if (mVideoGameList != null) {
            mVideoGameList.setVideoGameController(mController);
        }
        mController.addVideoGameListener(mAvatarView);
    }

    /**
     * Set the current time to use when displaying videogame
     *
     * @param currentTime
     */
    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new VideoGameAdapter((TimelineActivity) getActivity());
        // With the instance retained, this value survives recreation, so it is set only on the
        // first view creation while the adapter is rebuilt every time.
        if (mAbsStartTime == 0){
            mAbsStartTime = TimeUtils.getStartOfDay(System.currentTimeMillis());
        }
        return inflater.inflate(R.layout.videogame_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVideoGameList = (VideoGameList) view.findViewById(R.id.video_game_list);
        mVideoGameList.setVideoGameController(mController);
        mVideoGameList.setAdapter(mAdapter);

        mAvatarView = (VideoGameAvatarView) view.findViewById(R.id.video_game_avatar);
        mAvatarView.setGotoNowListener(this);
        if(mController != null)
            mController.addVideoGameListener(mAvatarView);

        // Must follow the list lookup above, since setNewStartTime calls into mVideoGameList.
        setNewStartTime(TimeUtils.getStartOfDay(System.currentTimeMillis()));
        initAdapter();
    }

    @Override
    public void onDestroyView() {
        if (mVideoGameList != null) {
            mVideoGameList.removeAdapter();
            mVideoGameList.stopViewAnimation();
        }
        if (mAvatarView != null) {
            mAvatarView.stopAvatarAnimation();
            if (mController != null) {
                // Unregisters the avatar so the controller keeps no reference to a destroyed view.
                mController.removeVideoGameListener(mAvatarView);
            }
            mAvatarView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Config.IS_DEBUG_FLAVOR) {
            boolean shouldDisplayMeminfo = DebugUtils.shouldDisplayMemInfo(getActivity());
            TextView textview = (TextView) getActivity().findViewById(R.id.meminfo_textview);
            textview.setVisibility(shouldDisplayMeminfo ? View.VISIBLE : View.GONE);
            textview.setText(DebugUtils.getCurrentMemoryInfo(getActivity()));
        }
        long startTime =  TimeUtils.getStartOfDay(System.currentTimeMillis());
        // The start of day only moves after midnight, so a gap above one second means the date
        // changed while paused; pausing at 23:50 and resuming at 00:10 gives a gap of 86,400,000
        // ms and a reload.
        if (Math.abs(mStartTime - startTime) > 1000) {
            setNewStartTime(startTime);
            initAdapter();
        }
    }

    private void initAdapter() {
        // A cancelled AsyncTask never reaches onPostExecute, so a superseded load cannot overwrite
        // the newer one.
        if(mInitAdapterTask != null) {
            mInitAdapterTask.cancel(true);
        }
        mInitAdapterTask = new InitAdapterTask();
        mInitAdapterTask.executeOnExecutor(sThreadPoolExecutor);
    }

    private class InitAdapterTask extends AsyncTask<Void, Void, Void> {
        private long mOldestValue;
        private int mDays;
        private ContentHandler mContentHandler;
        private InitAdapterTask() {
            Activity activity = getActivity();
            // Without a live activity no ContentHandler is made, doInBackground does nothing and
            // mDays stays 0.
            if (activity != null && !activity.isFinishing()) {
                mContentHandler = new ContentHandler(getActivity().getApplicationContext());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mContentHandler != null) {
                mOldestValue = TimeUtils.getStartOfDay(mContentHandler.
                        getTimeForOldestValue());
                // Whole days from the oldest day start to now, plus 2; with the oldest value three
                // days ago and the time now 10:00, the division gives 3 and mDays is 5.
                mDays = (int) ((System.currentTimeMillis() - mOldestValue) / DateUtils.DAY_IN_MILLIS + 2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Activity activity = getActivity();
            // Applies results only when the start day changed since the last apply or the adapter
            // count differs.
            if (activity != null && !activity.isFinishing() &&
                    (mStartTime != mOldStartTime || mAdapter.getCount() != mDays)) {
                mOldStartTime = mStartTime;
                mAbsStartTime = mOldestValue;
                ((TimelineActivity)activity).setStartOfFirstDay(mAbsStartTime);
                mAdapter.setCount(mDays);
                mAdapter.setOldestValue(mOldestValue);
                // Runs after mAbsStartTime has been replaced, so the list gets the oldest day as
                // its base.
                setNewStartTime(TimeUtils.getStartOfDay(System.currentTimeMillis()));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    // New start time is set when the date has changed (past midnight)
    private void setNewStartTime(long startTime) {
        mStartTime = startTime;
        // An unset time of 0 or one before the timeline base falls back to now.
        if (mCurrentTime < mAbsStartTime) {
            //Error case. Time is not correctly set for current time.
            mCurrentTime = System.currentTimeMillis();
        }
        mVideoGameList.setStartTime(mAbsStartTime, mCurrentTime);
    }

    @Override
    public void onDataChanged() {
        // The first notification posts a reload; later ones while it is pending only refresh the
        // views below.
        if (!mQueued.get()) {
            mQueued.set(true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQueued.set(false);
                    // A new task is submitted without cancelling the previous one; the serial
                    // executor runs them in order.
                    mInitAdapterTask = new InitAdapterTask();
                    mInitAdapterTask.executeOnExecutor(sThreadPoolExecutor);
                }
            }, ON_CHANGE_DELAY);
        }
        if (mAvatarView != null) {
            mAvatarView.onDataChanged();
        }
        // Refreshes at once with the current count; the count itself changes only when the delayed
        // task finishes.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Start animations.
     */
    public void play() {
        mVideoGameList.play();
    }

    /**
     * Stop animations.
     */
    public void stopPlaying() {
        mVideoGameList.stopPlaying();
    }

    /**
     * Scroll list to display the given date.
     *
     * @param year        The year
     * @param monthOfYear The month
     * @param dayOfMonth  The day of month
     */
    public void moveTo(int year, int monthOfYear, int dayOfMonth) {
        mVideoGameList.moveTo(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onGoToNow() {
        // Animations are stopped before the list jumps to the current time.
        stopPlaying();
        mVideoGameList.moveToCurrentTime();
    }

    @Override
    public void onTrimMemory(int level) {
        // Release adapter caches once the UI is hidden
        if(level >= TRIM_MEMORY_UI_HIDDEN && mAdapter != null) {
            // The adapter frees its caches from TRIM_MEMORY_UI_HIDDEN upward; lower levels leave
            // them in place.
            mAdapter.onMemoryTrim();
        }
        super.onTrimMemory(level);
    }
}
