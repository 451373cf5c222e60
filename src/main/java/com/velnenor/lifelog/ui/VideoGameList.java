/*
 * Draws a horizontally scrolling timeline in which each adapter item is a VideoGameView placed by
 * its start time, at mUnitWidth pixels per hour from mStartTime. mInternalX is the scroll offset
 * of the left edge, and getTime turns it into the time under the screen's centre. Every route that
 * moves that offset (drag, fling, play, moveTo) ends in setInternalX followed by
 * updateVisibleContent. setInternalX reports the move to the controller. updateVisibleContent
 * keeps at most three children bound, recycling views through mPool, and positions them. A
 * background thread posts a tick to every child about every 60 ms while the view is visible.
 */
package com.velnenor.lifelog.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.VideoGameController;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Usage;
import com.velnenor.lifelog.activityengine.analytics.UsageEvent;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that controls the "journey view", which displays the same graphics as a
 * video game to display the routes LifeLog has logged.
 */
public class VideoGameList extends AdapterView<ListAdapter> {

    /**
     * Time in ms for playing through one whole item; when the centred time is today, play() scales
     * this by the fraction of the day already elapsed.
     */
    private static final int ANIMATION_DURATION_SCROLL = 25000;

    private static final String TAG = VideoGameList.class.getName();

    /**
     * How many items that will be visible.
     */
    private static final int NUMBER_OF_VISIBLE_ITEMS = 3;

    /**
     * Duration for the animation that moves the scrollbar to the starting
     * point.
     */
    private static final int ANIMATION_DURATION_TO_START = 200;

    /**
     * Pause between ticks of the animation thread, giving roughly sixteen ticks per second.
     */
    private static final long VIEW_ANIMATION_SLEEP_TIME = 60L;

    /**
     * Time in ms that is needed to pass before another click "counts".
     */
    private static final long BLOCK_CLICK_TIME = 1000;

    /**
     * Created on the UI thread in the constructor, so runnables posted by the animation thread run
     * on the UI thread and may touch the children.
     */
    private final Handler mMainThreadHandler = new Handler();

    /**
     * Class that animates the {@link VideoGameView} by calling
     * {@link VideoGameView#tick} repeatedly.
     */
    private class ViewAnimationThread extends Thread {

        /**
         * Volatile so that the animation thread sees a stop request made from the UI thread; the
         * loop exits after its current sleep.
         */
        private volatile boolean mStop;

        /**
         * Frame counter passed to every child's tick; the posted runnable reads it when it runs,
         * not when it was posted.
         */
        private AtomicInteger mAtomicIncrementor = new AtomicInteger();

        public synchronized void stopAnimation() {
            mStop = true;
        }

        @Override
        public void run() {
            while (!mStop) {
                mAtomicIncrementor.incrementAndGet();
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For each child, startX..endX is the screen's window in the child's own
                        // coordinates. Example: mInternalX 1000, child starting at x 900, width
                        // 1080 gives the range 100..1180.
                        for (int i = 0; i < mChildren.size(); i++) {
                            VideoGameView v = mChildren.valueAt(i);
                            int startX = mInternalX - getXCoordinate(v.mStartTime);
                            int endX = startX + mScreenWidth;
                            v.tick(mAtomicIncrementor.get(), startX, endX);
                        }
                    }
                });

                try {
                    sleep(VIEW_ANIMATION_SLEEP_TIME);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "AnimationThread interrupted : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Internal scrolling logic.
     */
    private class Flinger implements Runnable {
        private final Scroller scroller;

        private int lastX;

        Flinger(Context context) {
            scroller = new Scroller(context);
        }

        /**
         * Starts the Scroller at the current offset with effectively unbounded limits; the real
         * bounds 0..mStopX are enforced in run().
         */
        private void fling(int initialVelocity) {
            int initialX = mInternalX;
            int maxX = Integer.MAX_VALUE;
            scroller.fling(initialX, 0, initialVelocity, 0, -maxX, maxX, 0, 0);

            lastX = initialX;

            post(this);
        }

        /**
         * Runs on the UI thread via post and reposts itself until the Scroller finishes or the
         * offset hits a bound.
         */
        public void run() {
            if (scroller.isFinished()) {
                return;
            }

            boolean more = scroller.computeScrollOffset();
            int x = scroller.getCurrX();

            // The sign is inverted: a rightward fling raises the Scroller's x, which lowers
            // mInternalX and brings earlier times into view.
            int diff = lastX - x;
            int internalX = mInternalX;
            if (diff != 0) {
                internalX += diff;

                // Hitting either end clamps the offset and ends the fling at once, instead of
                // running out the remaining velocity.
                if (internalX < 0) {
                    internalX = 0;
                    more = false;
                } else if (internalX > mStopX) {
                    internalX = mStopX;
                    more = false;
                }
                setInternalX(internalX, false);
                updateVisibleContent(false);
                lastX = x;
            }

            if (more) {
                post(this);
            }
        }

        /**
         * Forces currently running inertia scroll to stop.
         */
        private void forceFinished() {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }
    }

    private Context mContext;

    /**
     * The current internal X coordinate of the view.
     */
    private int mInternalX;

    /**
     * The time in ms that the view is initially centered on.
     */
    private long mCurrentTime;

    private int mScreenWidth;

    private VideoGameAdapter mAdapter;

    /**
     * Bound children keyed by adapter position, so only the items in the current window are
     * present.
     */
    private SparseArray<VideoGameView> mChildren = new SparseArray<VideoGameView>();

    /**
     * Recycled item views, handed back to the adapter as convertView when a new position comes
     * into range.
     */
    private final Stack<View> mPool = new Stack<View>();

    private ViewAnimationThread mViewAnimationThread;

    private int mItemHeight;

    /**
     * Width in pixels of one hour on the timeline.
     */
    private int mUnitWidth;

    /**
     * Set once the initial scroll position has been applied, so later layouts and adapter changes
     * keep the user's position.
     */
    private boolean mLayouted;

    /**
     * Start time of the timeline, in ms. Corresponds to x coordinate 0.
     */
    private long mStartTime;

    /**
     * Adapter position of the first bound child; -1 means none yet, so the first update always
     * rebinds.
     */
    private int mStartItem = -1;

    /**
     * Any data change drops every child into the pool and rebinds the window from scratch.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
            updateVisibleContent(true);
        }
    };

    /**
     * Touch handler.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

        private long mLastSingleTap;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            mFlinger.fling((int) velocityX);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            boolean isConsumed = false;
            // Taps within BLOCK_CLICK_TIME of the last accepted tap are ignored and not consumed.
            if (System.currentTimeMillis() - mLastSingleTap > BLOCK_CLICK_TIME
                    && mAdapter != null) {

                // Subtracting half the screen width cancels the half width that getTime adds, so
                // the time computed is the one under the finger.
                int xInListView = mInternalX + Math.round(event.getX()) - mScreenWidth / 2;
                long time = getTime(xInListView);

                int i = mAdapter.getItemAt(time);
                // Falls back to the first item when the adapter finds no item for the time.
                i = Math.max(i, 0);

                // Yields the tap's x inside the item: mInternalX + eventX - itemX. Example: offset
                // 1000, tap at 300, item starting at 900 gives 400.
                int actualX = xInListView - getXCoordinate(mAdapter.getStartTime(i))
                                                         + mScreenWidth / 2;
                VideoGameView view = mChildren.get(i);
                if (view != null) {
                    view.callOnClick(actualX, event.getY());
                }
                // The tap counts as accepted and restarts the block window even when the item has
                // no bound view.
                mLastSingleTap = System.currentTimeMillis();
                isConsumed = true;
            }
            return isConsumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag stops any fling and any play or scroll-to-start animation so that the finger
            // alone controls the offset.
            mFlinger.forceFinished();
            // A zero-duration scroll whose final x is the dragged offset; computeScroll applies it
            // on the redraw that invalidate() requests.
            mScroller.startScroll(mInternalX, 0, (int) distanceX, 0, 0);
            if (mPlayScroll != null) {
                mPlayScroll.cancel();
            }
            if (mScrollToStart != null) {
                mScrollToStart.cancel();
            }
            invalidate();
            UsageEvent ue = EventFactory.createUsageEvent(Usage.JOURNEYVIEW, EventAction.FLING);
            GoogleAnalyticsFactory.getManager(mContext,
                    AnalyticsAccountType.CLIENT).reportUsageEvent(ue);
            return true;
        }
    };

    private Scroller mScroller;

    /**
     * Gesture detector.
     */
    private GestureDetector mGestureDetector;

    private Flinger mFlinger;

    /**
     * @param context the context
     * @param attrs the attribute set
     */
    public VideoGameList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mScroller = new Scroller(getContext());
        mFlinger = new Flinger(getContext());
        // Both sizes come from dimension resources; every child gets the same height.
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.videogame_item_height);
        mUnitWidth = getResources().getDimensionPixelSize(R.dimen.videogame_unit_width);
    }

    private VideoGameController mController;

    /**
     * Set the {@link VideoGameController} for this view.
     * @param controller the controller to set
     */
    public void setVideoGameController(VideoGameController controller) {
        mController = controller;
    }

    /**
     * Sets the timeline origin and the time to centre, then clamps the offset so that the centre
     * lands there. Example: 10 hours after origin at 60 px per hour with width 1080 gives 600 -
     * 540 = 60.
     */
    public void setStartTime(long startTime, long currentTime) {
        mStartTime = startTime;
        mCurrentTime = currentTime;
        if (mAdapter != null && mAdapter.getCount() > 0) {
            // Uses the start time of the position one past the last item as the end of the
            // timeline, so the right edge of the screen can reach that end but no further.
            mStopX = getXCoordinate(mAdapter.getStartTime(mAdapter.getCount())) - mScreenWidth;
            int xPos =
                    (int) ((mCurrentTime - mStartTime) / 3600000f * mUnitWidth) - mScreenWidth / 2;
            setInternalX(Math.min(Math.max(xPos, 0), mStopX), false);
        }
        updateVisibleContent(true);
    }


    /**
     * Largest allowed value of mInternalX; it is recomputed on each adapter set, start-time set
     * and layout.
     */
    private int mStopX;

    /**
     * Absolute x for a time. Example: 90 minutes after mStartTime at 60 px per hour gives 90.
     */
    private int getXCoordinate(long time) {
        int x = (int) (((time - mStartTime) / 3600000f) * mUnitWidth);
        return x;
    }

    /**
     * Width for a duration, not a position. Example: 2 hours at 60 px per hour gives 120 + 1 =
     * 121; the extra pixel covers the case where truncation would leave an item one pixel short of
     * the next item's start.
     */
    private int translateTimeToPixel(long time) {
        int x = (int) ((time) * mUnitWidth / 3600000f);
        x++;
        return x;
    }

    /**
     * Inverse of getXCoordinate plus half the parent width, so an offset maps to the time at the
     * screen's centre. Example: offset 0, parent width 1080, 60 px per hour gives 9 hours after
     * mStartTime.
     */
    private long getTime(int xCoord) {
        long time =
                ((3600000L * (((View) getParent()).getWidth() / 2 + xCoord)) / mUnitWidth)
                        + mStartTime;
        return time;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            removeAdapter();
        }

        // The cast means only a VideoGameAdapter is accepted; any other ListAdapter throws
        // ClassCastException here.
        mAdapter = (VideoGameAdapter) adapter;
        mAdapter.registerDataSetObserver(mObserver);
        // mScreenWidth may still be zero before the first layout; onLayout recomputes this bound
        // once the parent has a width.
        mStopX = getXCoordinate(mAdapter.getStartTime(mAdapter.getCount())) - mScreenWidth;
        getLayoutParams().height = mItemHeight;
        // Set initial position
        if (!mLayouted && mAdapter.getCount() > 0) {
            int xPos =
                    (int) ((mCurrentTime - mStartTime) / 3600000f * mUnitWidth) - mScreenWidth / 2;
            setInternalX(Math.min(Math.max(xPos, 0), mStopX), false);
            mLayouted = true;
        }

        updateVisibleContent(true);
    }

    /**
     * Removes the active {@link VideoGameAdapter} and unregisters the list.
     */
    public void removeAdapter() {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = null;

        // Flushes or stores pending analytics through the client analytics manager whenever the
        // adapter is detached.
        GoogleAnalyticsFactory.getManager(mContext, AnalyticsAccountType.CLIENT).reportOrPersist();
    }


    /**
     * Resets the view.
     */
    private void reset() {
        for (int i = 0; i < mChildren.size(); i++) {
            VideoGameView v = mChildren.valueAt(i);
            if (v == null) { // This should not happen
                continue;
            }
            // Children go back to the pool so the rebind after a data change can reuse them.
            mPool.add(v); // Save all views here for later use
        }
        mChildren.clear();
        // Removes the children without requesting a new layout pass.
        removeAllViewsInLayout();
    }

    @Override
    public void computeScroll() {
        int internalX = mInternalX;
        boolean more = true;
        // Drives offsets from mScroller, clamping to 0..mStopX and leaving the loop at a bound;
        // with onScroll's zero-duration scroll it runs once with the final x.
        while (mScroller.computeScrollOffset() && more) {
            internalX = mScroller.getCurrX();
            if (internalX < 0) {
                internalX = 0;
                more = false;
            } else if (internalX > mStopX) {
                internalX = mStopX;
                more = false;
            }
            setInternalX(internalX, false);
            updateVisibleContent(false);
        }

    }

    /**
     * Updates the view.
     * @param requestLayout whether the visible children should be refreshed
     *            even if the first visible item has not changed
     */
    private void updateVisibleContent(boolean requestLayout) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        // The window starts one item before the item at the centred time, clamped to 0. Example:
        // centred in item 5 of 10 gives items 4, 5 and 6.
        int startItem = Math.max(mAdapter.getItemAt(getTime(mInternalX)) - 1, 0);
        // Near the end the window shrinks. Example: 5 items, centred in item 4, gives startItem 3
        // and two items.
        int numberOfItems = Math.min(mAdapter.getCount() - startItem, NUMBER_OF_VISIBLE_ITEMS);
        // Children are rebound only when the window moves or a full refresh is requested; the
        // layout loop below runs on every call.
        if (startItem != mStartItem || requestLayout) {
            mStartItem = startItem;
            // Remove the children that are not visible currently
            List<Integer> removeList = new ArrayList<Integer>();
            for (int i = 0; i < mChildren.size(); i++) {
                int key = mChildren.keyAt(i);
                if (key < startItem || key >= startItem + numberOfItems) {
                    removeList.add(key);
                }
            }

            // Keys are gathered first because deleting from the SparseArray while iterating by
            // index would skip entries.
            for (Integer key : removeList) {
                VideoGameView v = mChildren.get(key);
                mPool.add(v); // Save the views for later use
                removeViewInLayout(v);
                mChildren.delete(key);
            }

            for (int position = startItem; position < startItem + numberOfItems; ++position) {
                if (mChildren.get(position) != null) {
                    continue;
                }

                View convertView = null;
                if (!mPool.isEmpty()) {
                    convertView = mPool.pop();
                }

                VideoGameView v = (VideoGameView) mAdapter.getView(position, convertView, this);
                // A newly bound view gets the current centre time so that it matches children
                // already updated by setInternalX.
                v.setCurrentTime(getTime(mInternalX));
                mChildren.put(position, v);

                int itemWidth = translateTimeToPixel(mAdapter.getStartTime(position + 1)
                        - mAdapter.getStartTime(position));

                // Each child is as wide as its item's duration on the timeline and as tall as the
                // list.
                v.measure(itemWidth, mItemHeight);
                addViewInLayout(v, -1, v.getLayoutParams());
            }
        }

        for (int position = startItem; position < startItem + numberOfItems; ++position) {
            View v = mChildren.get(position);
            if (v == null) {
                continue;
            }

            // Positions are relative to the scroll offset, so scrolling only relays out children
            // and needs no rebinding.
            int xPosition = getXCoordinate(mAdapter.getStartTime(position)) - mInternalX;
            int itemWidth = translateTimeToPixel(mAdapter.getStartTime(position + 1)
                    - mAdapter.getStartTime(position));
            v.layout(xPosition, 0, xPosition + itemWidth, mItemHeight);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The tick thread runs only while the view is visible, and a new thread replaces any
        // earlier one.
        if (visibility == VISIBLE) {
            startViewAnimation();
        } else {
            stopViewAnimation();
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        getLayoutParams().height = mItemHeight;

        // Screen width is taken from the parent, which is also what getTime uses for the centre.
        mScreenWidth = ((View) getParent()).getWidth();

        mStopX = getXCoordinate(mAdapter.getStartTime(mAdapter.getCount())) - mScreenWidth;

        // The initial position is applied once; later layouts keep the current offset.
        if (!mLayouted && mAdapter.getCount() > 0) {
            int xPos =
                    (int) ((mCurrentTime - mStartTime) / 3600000f * mUnitWidth) - mScreenWidth / 2;
            setInternalX(Math.min(Math.max(xPos, 0), mStopX), false);
            mLayouted = true;
        }
        updateVisibleContent(true);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets the internal x coordinate.
     *
     * @param internalX the new internal x coordinate
     * @param force passed on to the controller when reporting the move
     */
    private void setInternalX(int internalX, boolean force) {
        // The times before and after are both centre times, so the controller gets the span of
        // time the centre moved across.
        long fromTime = getTime(mInternalX);
        mInternalX = internalX;
        long toTime = getTime(mInternalX);
        if (mController != null) {
            mController.moved(fromTime, toTime, force);
        }
        // Every bound child learns the new centre time on each offset change.
        for (int i = 0; i < mChildren.size(); i++) {
            VideoGameView v = mChildren.valueAt(i);
            v.setCurrentTime(toTime);
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // All touches are claimed so that the detector sees the whole gesture.
        return true;
    }

    /**
     * Offset captured when a scroll animation starts; animated values are added to it.
     */
    private int mInternalStartValue;

    // We need a member variable for this so that we can cancel it later
    // from the stopPlaying function or when the front end stops the animation.

    /**
     * Animation that plays through the timeline.
     */
    private ValueAnimator mPlayScroll = null;

    /**
     * Short animation that brings the current item's start to the centre and then starts
     * mPlayScroll.
     */
    private ValueAnimator mScrollToStart = null;

    /**
     * Tells if a scroll animation is currently running.
     */
    private boolean animationOngoing;

    /**
     * Tells whether a scroll animation started by moveTo() is still running.
     */
    private boolean mIsAnimating = false;

    /**
     * Starts the "play" command, ie, starting at current time and going forward.
     */
    public void play() {
        // Play needs an adapter to find the item under the centre.
        if (mAdapter == null) {
            return;
        }

        Class<VideoGameList> c = VideoGameList.class;
        long currentTime = getTime(mInternalX);
        Calendar currentTimeCal = CalendarCache.getCalendar(c, currentTime);
        boolean isToday = TimeUtils.isToday(currentTimeCal);

        int startItem = mAdapter.getItemAt(getTime(mInternalX));
        startItem = Math.max(startItem, 0);
        // Position to scroll to, to get from the current view to start.
        int xPosition =
                getXCoordinate(mAdapter.getStartTime(startItem)) - ((View) getParent()).getWidth()
                        / 2 - mInternalX;

        /**
         * Play position is either the end of the current view, or if we are on
         * the same date as the time we want to play to, the relative time spent
         * over the day.
         */
        int toPosition;
        /** The duration for our animation, in ms. */
        int playDuration;
        // Any earlier play animation is cancelled and stripped of listeners before a new one
        // replaces it.
        if (mPlayScroll != null) {
            mPlayScroll.cancel();
            mPlayScroll.removeAllListeners();
            mPlayScroll.removeAllUpdateListeners();
        }

        if (isToday) {
            long currentSystemTime = System.currentTimeMillis();
            long beginningOfDay = TimeUtils.getStartOfDay(currentSystemTime);
            // Whole minutes since the start of today, from the system clock.
            final int minutes = (int) ((currentSystemTime - beginningOfDay) / (60 * 1000));

            // Today's play covers the elapsed part of the day at the speed of a full-day play.
            // Example: at noon, 720 minutes at 60 px per hour gives 720 px over 12500 ms.
            toPosition = minutes * mUnitWidth / 60;
            playDuration = minutes * ANIMATION_DURATION_SCROLL / (60 * 24);
        } else {
            // On other days play covers the current item's full width over the whole scroll
            // duration.
            toPosition =
                    getXCoordinate(mAdapter.getStartTime(startItem + 1))
                            - getXCoordinate(mAdapter.getStartTime(startItem));
            playDuration = ANIMATION_DURATION_SCROLL;
        }

        // Scroll animation
        mPlayScroll = createScrollAnimation(0, toPosition, playDuration, null);
        // Scroll to beginning animation
        if (mScrollToStart != null) {
            mScrollToStart.cancel();
            mScrollToStart.removeAllListeners();
            mScrollToStart.removeAllUpdateListeners();
        }

        // Chained: when this animation ends, its listener starts mPlayScroll, which then captures
        // the offset it has reached.
        mScrollToStart = createScrollAnimation(0, xPosition, ANIMATION_DURATION_TO_START, mPlayScroll);
        mScrollToStart.start();
    }

    /**
     * Cancels both play animations and detaches their listeners so they stop moving the offset.
     */
    public void stopPlaying() {
        if (mScrollToStart != null) {
            mScrollToStart.cancel();
            mScrollToStart.removeAllListeners();
            mScrollToStart.removeAllUpdateListeners();
        }
        if (mPlayScroll != null) {
            mPlayScroll.cancel();
            mPlayScroll.removeAllListeners();
            mPlayScroll.removeAllUpdateListeners();
        }
    }

    /**
     * Creates an animation for moving the scroll bar.
     *
     * @param from the initial value of the animation
     * @param to the final value of the animation
     * @param duration the duration of the animation
     * @param endAnimation the animation to start when this animation ends
     * @return the ValueAnimator
     */
    private ValueAnimator createScrollAnimation(int from, int to, int duration,
            final ValueAnimator endAnimation) {
        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.setDuration(duration);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The base is captured at start, not at creation, so a chained animation continues
                // from wherever the previous one stopped.
                mInternalStartValue = mInternalX;
                animationOngoing = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationOngoing = false;
                if (endAnimation != null) {
                    endAnimation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates apply only between start and end; the flag is shared by every scroll
                // animation this method creates.
                if (animationOngoing) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    // The animated value is a delta on the base, clamped to 0..mStopX.
                    int internalX = mInternalStartValue + value;
                    if (internalX < 0) {
                        internalX = 0;
                    } else if (internalX > mStopX) {
                        internalX = mStopX;
                    }

                    setInternalX(internalX, false);
                    updateVisibleContent(false);
                    invalidate();
                }
            }
        });
        return va;
    }

    private void startViewAnimation() {
        // The old thread is asked to stop before a new one starts, so ticks come from one thread
        // at a time.
        if (mViewAnimationThread != null) {
            mViewAnimationThread.stopAnimation();
        }

        mViewAnimationThread = new ViewAnimationThread();
        mViewAnimationThread.start();
    }

    public void stopViewAnimation() {
        if (mViewAnimationThread != null) {
            mViewAnimationThread.stopAnimation();
        }
    }

    public void moveTo(int year, int monthOfYear, int dayOfMonth) {
        // Builds local midnight of the given date with a calendar from CalendarCache; the month is
        // passed straight to Calendar.set.
        Calendar targetTime = CalendarCache.getCalendar(VideoGameList.class);
        targetTime.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        targetTime.set(Calendar.MILLISECOND, 0);

        long targetTimeStamp = targetTime.getTimeInMillis();
        boolean isToday = TimeUtils.isToday(targetTime);

        moveTo(targetTimeStamp, isToday);
    }

    public void moveToCurrentTime() {
        long targetTimeStamp = System.currentTimeMillis();
        boolean isToday = true;

        moveTo(targetTimeStamp, isToday);
    }

    private void moveTo(long targetTimeStamp, boolean isToday) {
        if (mAdapter == null) {
            return;
        }

        int xPosition;
        // For today the target is the current moment; for other days it is the item at that
        // midnight.
        if (isToday) {
            // If today, we will move to NOW..
            xPosition =
                    getXCoordinate(System.currentTimeMillis()) - ((View) getParent()).getWidth() / 2
                    - mInternalX;
        } else {
            // Falls back to the first item when none is found for the target time.
            int endItem = mAdapter.getItemAt(targetTimeStamp);
            endItem = Math.max(endItem, 0);

            // Land slightly past the start of the item
            xPosition =
                getXCoordinate(mAdapter.getStartTime(endItem)) - ((View) getParent()).getWidth() / 2
                    - mInternalX + 5;
        }
        startScrollAnimation(xPosition);
    }

    /**
     * Scrolls the view by the given offset, unless such a scroll animation is
     * already running.
     *
     * @param xPosition
     *            offset to scroll by, in pixels
     */
    private void startScrollAnimation(int xPosition) {
        // Nothing will happen until the animation ends
        if (!mIsAnimating) {
            // Later requests are dropped until this animation ends and clears the flag.
            mIsAnimating = true;
            ValueAnimator va = createScrollAnimation(0, xPosition, ANIMATION_DURATION_TO_START, null);
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsAnimating = false;
                    // Re-applies the final offset with force set to true so that the controller is
                    // told where the move ended.
                    setInternalX(mInternalX, true);
                    updateVisibleContent(false);
                    invalidate();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            va.start();
        }
    }
}
