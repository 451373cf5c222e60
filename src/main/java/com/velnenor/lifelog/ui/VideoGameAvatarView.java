/*
 * Draws an animated avatar for whatever activity the timeline is positioned on, over a background
 * picked from activity images or a location's building icon, plus an arrow that jumps back to the
 * present. moveTo picks the current item and building from lists that getAndParseData loads on a
 * single-thread executor, then invalidates. A separate thread advances a shared frame counter
 * every 100 ms, and onDraw uses it to pick bitmaps from ResourceBitmapHandler, whose callbacks
 * trigger redraws when images arrive. Touches are hit-tested against the rectangles recorded by
 * the last draw, so drawing must happen before clicks can register.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.VideoGameListener;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.VideoGameBackgroundItem;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;
import com.velnenor.lifelog.utils.VideoGameIcons;
import com.velnenor.lifelog.utils.VideoGameItemHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Nothing is drawn and the avatar cannot be clicked until the gender loaded in the constructor
 * arrives, because onDraw and eventHitAvatar both require mGender.
 */
public class VideoGameAvatarView extends View implements VideoGameListener {

    private static final String TAG = VideoGameAvatarView.class.getName();

    /**
     * Limit within which the time for stationary activities will be shown even
     * if it falls before or after one of the currently available activities.
     * The unit of the padding time is milliseconds. The chosen time is 10
     * minutes.
     */
    private static final long BUILDING_PADDING_MILLISECONDS = 600000;

    /**
     * If two clicks are received within this time, the second will not be used.
     * The unit of the padding time is milliseconds. The chosen time is 1
     * second.
     */
    private static final long BLOCK_CLICK_TIME = 1000;

    private final ResourceBitmapHandler mResourceBitmapHandler = new ResourceBitmapHandler(
            1024 * 1024 * 20, 1024 * 1024 * 10);

    /** Item holding information about what to show in the game */
    private VideoGameItem mCurrentItem;
    private VideoGameBackgroundItem mCurrentBuilding;
    private UserProfileContract.Gender mGender;
    /**
     * Timeline position in milliseconds; it starts at 0, so the first moveTo sees a different day
     * and triggers a data load.
     */
    private long mCurrentTime;
    private boolean mIsBirthday;

    /** List of available activity items */
    private final List<VideoGameItem> mItemList = new ArrayList<VideoGameItem>();

    /** List of building to show in background */
    private final List<VideoGameBackgroundItem> mLocationTypes = new ArrayList<VideoGameBackgroundItem>();

    /**
     * Frame counter shared with the animation thread; drawing picks frame counter % frame count,
     * so with 4 frames a counter of 10 shows frame 2.
     */
    private final AtomicInteger mAtomicIncrementor = new AtomicInteger();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Posted by the animation thread every tick and passed as the load callback for arrow bitmaps,
     * so each only forces a redraw.
     */
    private final ResourceBitmapHandler.ResultRunnable mInvalidator = new ResourceBitmapHandler.ResultRunnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Keeps the delivered bmp in mBackgroundBitmap so the next onDraw can draw it even if the
     * cache lookup there returns null.
     */
    private final ResourceBitmapHandler.ResultRunnable mBackgrounInvalidator = new ResourceBitmapHandler.ResultRunnable() {

        @Override
        public void run() {
            mBackgroundBitmap = bmp;
            invalidate();
        }
    };

    /**
     * Same as the background callback, but keeps the delivered bitmap as the avatar frame.
     */
    private final ResourceBitmapHandler.ResultRunnable mActivityInvalidator = new ResourceBitmapHandler.ResultRunnable() {

        @Override
        public void run() {
            mActivityBitmap = bmp;
            invalidate();
        }
    };

    private Bitmap mActivityBitmap;
    private Bitmap mBackgroundBitmap;

    private final Handler mMainThreadHandler = new Handler();
    private AvatarViewAnimationThread mAnimationThread;
    private final Paint mPaint = new Paint();
    private final Paint mArrowPaint = new Paint();
    private AsyncTask<Void, Void, VideoGameItemHelper.DataHolder> mReadDataTask;
    private boolean mArrowFutureActive = false;
    private boolean mArrowPastActive = false;
    private final RectF mAvatarTouchArea = new RectF();
    private final ClickListener mClickListener = new ClickListener();
    private GoToNow mGoToNowListener;
    private int mCenterPosition;

    public VideoGameAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArrowPaint.setAntiAlias(true);
        // Vertical centre used to place the now-arrows and their touch areas: the avatar height
        // minus half an item height.
        mCenterPosition = getResources().getDimensionPixelOffset(R.dimen.videogame_avatar_height)
                - getResources().getDimensionPixelOffset(R.dimen.videogame_item_height) / 2;
        initGender(context.getApplicationContext());
        setOnTouchListener(mClickListener);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only one animation thread runs at a time; hiding the view stops it so no invalidates are
        // posted while invisible.
        if (visibility == View.VISIBLE) {
            if (mAnimationThread == null) {
                mAnimationThread = new AvatarViewAnimationThread(mMainThreadHandler,
                        mAtomicIncrementor, mInvalidator);
                mAnimationThread.start();
            }
        } else if (mAnimationThread != null) {
            mAnimationThread.stopAnimation();
            mAnimationThread = null;
        }
    }

    /**
     * Reads list of available activities.
     *
     * @param itemList List of all available activity items
     */
    private void setItemList(List<VideoGameItem> itemList) {
        mItemList.clear();
        mItemList.addAll(itemList);
    }


    /**
     * Sets the gender of the user.
     *
     * @param gender user gender
     */
    private void setGender(UserProfileContract.Gender gender) {
        mGender = gender;
    }

    /**
     * Sets listener to listen to click on "goto now" button
     *
     * @param listener listener with callback to execute
     */
    @SuppressWarnings("unused")
    public void setGotoNowListener(GoToNow listener) {
        mGoToNowListener = listener;
    }

    private void setLocationTypes(List<VideoGameBackgroundItem> locations) {
        mLocationTypes.clear();
        mLocationTypes.addAll(locations);
    }

    /**
     * Starts loading the bitmaps needed to draw the item supplied.
     */
    private void preloadAnimation(VideoGameItem item) {
        // Passing a null callback only warms the cache, so later onDraw lookups are more likely to
        // return the bitmap at once.
        int[] animation = VideoGameIcons.getActivityBackgroundImages(item.getActivityType());
        for(int anAnimation : animation) {
            mResourceBitmapHandler.get(getResources(),anAnimation, null);
        }
        // Avatar frames depend on gender, so they can only be preloaded once the asynchronous
        // gender load has finished.
        if(mGender != null) {
            animation = VideoGameIcons.getActivityAnimation(item.getActivityType(),mGender);
            for(int anAnimation : animation) {
                mResourceBitmapHandler.get(getResources(),anAnimation, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Idle animation is used when no item covers the current time; a background is drawn only
        // if the activity or the current building supplies images.
        if (mGender != null) {
            int[] activity = null;
            int[] background = null;
            long backgroundStart = 0;
            long backgroundEnd = 0;
            int offset = 0;
            // Render icon for current activity
            if (mCurrentItem != null && mCurrentItem.getActivityType() != null) {
                activity = VideoGameIcons.getActivityAnimation(mCurrentItem.getActivityType(), mGender, mIsBirthday);
                backgroundStart = mCurrentItem.getFromTime();
                backgroundEnd = mCurrentItem.getToTime();
                background = VideoGameIcons
                        .getActivityBackgroundImages(mCurrentItem.getActivityType());
                // The horizontal offset applies only to activity backgrounds; a building
                // background keeps offset 0.
                offset = VideoGameIcons.getActivityAnimationOffset(getResources(),
                        mCurrentItem.getActivityType());
            } else {
                // No current activity, show the idle animation
                activity = VideoGameIcons.getActivityAnimation(ActivityType.IDLE, mGender, mIsBirthday);
            }

            // Render icon for building
            if (background == null || background.length == 0) {
                // The building's single icon and its own time range replace the activity
                // background when the activity has none.
                if (mCurrentBuilding != null) {
                    background = new int[] {
                        mCurrentBuilding.getIcon()
                    };
                    backgroundStart = mCurrentBuilding.getFromTime();
                    backgroundEnd = mCurrentBuilding.getToTime();
                }
            }

            if (background != null && background.length > 0) {
                drawBackground(canvas, background, backgroundStart, backgroundEnd, offset);
            }
            // Arrows are drawn before the avatar so the avatar is painted on top of them.
            drawArrows(canvas);
            drawActivity(canvas, activity);
        }
    }

    private void drawBackground(Canvas canvas, final int[] backgroundImageIds, long fromTime,
            long toTime, int xOffset) {
        // When the requested frame is not cached yet, the previously shown bitmap is kept, and
        // mBackgrounInvalidator installs the new one when it loads.
        Bitmap bitmap = mResourceBitmapHandler.get(getResources(),
                backgroundImageIds[(mAtomicIncrementor.get() % backgroundImageIds.length)],
                mBackgrounInvalidator);
        if (bitmap != null) {
            mBackgroundBitmap = bitmap;
        }
        if (mBackgroundBitmap != null) {
            // Alpha grows with the smaller distance to either padded edge, reaching full opacity
            // 15 minutes inside it. Example: range 10:00 to 11:00 at 9:55 gives 300000 ms from the
            // padded start, so alpha = 255 * 300000 / 900000 = 85; at 10:05 it is 900000 ms and
            // alpha is 255.
            long fadeTime = 900000L;
            long distanceToEnd =
                    (toTime + BUILDING_PADDING_MILLISECONDS) - mCurrentTime;
            long distanceToStart =
                    (mCurrentTime - fromTime) + BUILDING_PADDING_MILLISECONDS;
            int alpha = (int)Math.min(255, 255 * (distanceToEnd < distanceToStart ? distanceToEnd : distanceToStart) / fadeTime);
            mPaint.setAlpha(alpha);
            // Centred horizontally, shifted by xOffset, and aligned to the bottom edge of the
            // view.
            canvas.drawBitmap(mBackgroundBitmap, (getWidth() / 2) - (mBackgroundBitmap.getWidth() / 2) + xOffset,
                    getHeight() - mBackgroundBitmap.getHeight(), mPaint);
        }
    }

    private void drawActivity(Canvas canvas, final int[] activityImageIds) {
        // Frame chosen by the shared counter; a missing frame keeps the last drawn one until
        // mActivityInvalidator delivers it.
        Bitmap bitmap = mResourceBitmapHandler.get(getResources(),
                activityImageIds[mAtomicIncrementor.get()
                    % activityImageIds.length], mActivityInvalidator);
        if (bitmap != null) {
            mActivityBitmap = bitmap;
        }
        if (mActivityBitmap != null) {
            float centerX = getWidth() / 2.f;
            float posY = getHeight();
            float width = mActivityBitmap.getWidth();
            float height = mActivityBitmap.getHeight();
            float posX = centerX - (width / 2.F);
            posY -= height;
            canvas.drawBitmap(mActivityBitmap, posX, posY, null);
            // Recorded every draw so eventHitAvatar tests touches against where the avatar was
            // actually painted; without a bitmap the area is emptied and no tap hits it.
            mAvatarTouchArea.set(posX, posY, posX + width, posY + height);
        } else {
            mAvatarTouchArea.setEmpty();
        }
    }

    private void drawArrows(Canvas canvas) {
        // Flags are reset each draw, so eventHitNowArrow only reacts to an arrow drawn in the
        // latest frame.
        mArrowFutureActive = false;
        mArrowPastActive = false;
        long currentTime = System.currentTimeMillis();
        if (mCurrentTime < currentTime) {
            // We are looking at the past, offer to come back to now.
            long diff = currentTime - mCurrentTime;
            // Within 10 minutes of the present no arrow is shown; beyond that, viewing the past
            // shows the right-pointing arrow at the right edge.
            if (diff > BUILDING_PADDING_MILLISECONDS) {
                Bitmap bitmap;
                // Pressed image while a touch that started on the arrow is held; the animation
                // thread's regular redraws make the change visible.
                if (mClickListener.mIsNowArrowDown) {
                    bitmap = mResourceBitmapHandler.get(getResources(), R.drawable.journey_backtonow_right_pressed, mInvalidator);
                } else {
                    bitmap = mResourceBitmapHandler.get(getResources(), R.drawable.journey_backtonow_right, mInvalidator);
                }
                mArrowPastActive = true;
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, getWidth() - bitmap.getWidth(), mCenterPosition - bitmap.getHeight() / 2, mArrowPaint);
                }
            }
        } else {
            // We are looking ahead, offer to jump back to present moment
            long diff = mCurrentTime - currentTime;
            // Viewing more than 10 minutes ahead shows the left-pointing arrow at the left edge
            // instead.
            if (diff > BUILDING_PADDING_MILLISECONDS) {
                Bitmap bitmap;
                if (mClickListener.mIsNowArrowDown) {
                    bitmap = mResourceBitmapHandler.get(getResources(), R.drawable.journey_backtonow_left_pressed, mInvalidator);
                } else {
                    bitmap = mResourceBitmapHandler.get(getResources(), R.drawable.journey_backtonow_left, mInvalidator);
                }
                mArrowFutureActive = true;
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, mCenterPosition - bitmap.getHeight() / 2, mArrowPaint);
                }
            }
        }
    }

    private void initGender(final Context appContext) {
        // Runs on mExecutor, the same single thread as the data loads, so those tasks run one
        // after another in submission order.
        new AsyncTask<Void, Void, UserProfileContract.Gender>() {
            @Override
            protected UserProfileContract.Gender doInBackground(Void... params) {
                return appContext != null ? UserSharedPreferencesHelper.getUserGender(appContext) : null;
            }

            @Override
            protected void onPostExecute(UserProfileContract.Gender gender) {
                // A null result leaves mGender unset, which keeps onDraw from drawing anything.
                if (gender != null) {
                    setGender(gender);
                }
            }
        }.executeOnExecutor(mExecutor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveTo(long time) {
        // The reload is asynchronous, so this call still selects from the old lists; the load's
        // completion calls moveTo again with the same time, which stays on the same day and does
        // not reload again.
        if (TimeUtils.getStartOfDay(time) != TimeUtils.getStartOfDay(mCurrentTime)) {
            // The context must be a TimelineActivity or this cast throws.
            getAndParseData((TimelineActivity)getContext(), time);
        }

        mCurrentTime = time;
        VideoGameItem selectedItem;
        VideoGameBackgroundItem selectedBuilding;

        if (mCurrentItem != null) {
            long startTime = mCurrentItem.getFromTime();
            long endTime = mCurrentItem.getToTime();
            // Items shorter than their minimum width are matched over a widened window. Example:
            // minimum 20 minutes, item 10:00 to 10:05, padding 15 minutes, so it matches from 9:45
            // to 10:20.
            long padding = Math.max(0, mCurrentItem.getMinWidth() - (endTime - startTime));
            if (startTime > (time + padding) || endTime < (time - padding)) {
                mCurrentItem = null;
            }
        }

        // Only one animation is shown at once, pick the item by priority
        selectedItem = null;
        for (VideoGameItem item : mItemList) {
            long startTime = item.getFromTime();
            long endTime = item.getToTime();
            long padding = Math.max(0, item.getMinWidth() - (endTime - startTime));
            if (startTime <= (time + padding) && endTime >= (time - padding)) {
                ActivityType currentActivityType =
                        selectedItem != null ? selectedItem.getActivityType() : null;
                // The first matching item is taken; later matches replace it only when
                // hasHigherPriority on the held item's type returns true for the candidate's type.
                if (currentActivityType == null || currentActivityType
                        .hasHigherPriority(item.getActivityType())) {
                    selectedItem = item;
                }
            }
        }
        mCurrentItem = selectedItem;
        if (mCurrentItem != null) {
            // Cached bitmaps are dropped so a frame of the previous item is not shown while the
            // new one loads; this also runs when the same item is selected again.
            mBackgroundBitmap = mActivityBitmap = null;
            preloadAnimation(mCurrentItem);
        }

        // Show a building covering the current time, otherwise one starting
        // or ending within the padding time
        selectedBuilding = null;
        boolean foundBuilding = false;
        // A building whose range contains the time wins; only the first such building in list
        // order is considered.
        for (VideoGameBackgroundItem b : mLocationTypes) {
            if (b.getFromTime() <= time && b.getToTime() >= time) {
                foundBuilding = true;
                if (b != mCurrentBuilding) {
                    selectedBuilding = b;
                    if (selectedBuilding != null) {
                        mCurrentBuilding = selectedBuilding;
                    }
                }
                break;
            }
        }
        if (!foundBuilding) {
            // Failing that, the first building ending or starting within 10 minutes of the time is
            // kept, e.g. one ending at 14:00 still shows at 14:07.
            topSearch:{
                for (VideoGameBackgroundItem b : mLocationTypes) {
                    long startTime = b.getFromTime();
                    long endTime = b.getToTime();
                    if (endTime - BUILDING_PADDING_MILLISECONDS <= time
                            && endTime + BUILDING_PADDING_MILLISECONDS >= time) {
                        if (b != mCurrentBuilding) {
                            selectedBuilding = b;
                            if (selectedBuilding != null) {
                                mCurrentBuilding = selectedBuilding;
                            }
                        }
                        foundBuilding = true;
                        break topSearch;
                    } else if (startTime - BUILDING_PADDING_MILLISECONDS <= time
                            && startTime + BUILDING_PADDING_MILLISECONDS >= time) {
                        if (b != mCurrentBuilding) {
                            selectedBuilding = b;
                            if (selectedBuilding != null) {
                                mCurrentBuilding = selectedBuilding;
                            }
                        }
                        foundBuilding = true;
                        break topSearch;
                    }
                }
            }
        }
        // With no building in range the background falls back to nothing unless the activity
        // supplies one.
        if (!foundBuilding) {
            mCurrentBuilding = null;
        }
        invalidate();
    }

    public void onDataChanged() {
        // Reloads the data window around the current position and reselects through moveTo once
        // loading completes.
        getAndParseData((TimelineActivity) getContext(), mCurrentTime);
    }

    private void clickNowArrow() {
        if (mGoToNowListener != null) {
            mGoToNowListener.onGoToNow();
        }
    }

    private void clickAvatar() {
        if (mCurrentItem != null) {
            // The item's own action decides what a tap on the avatar does.
            mCurrentItem.getAction().run();
        }
    }

    private boolean eventHitAvatar(MotionEvent ev) {
        // Requires a current item and gender as well as the rectangle, so a stale rectangle from
        // an idle frame never counts as a hit.
        return mCurrentItem != null && mGender != null
                && mAvatarTouchArea.contains(ev.getX(), ev.getY());
    }

    private boolean eventHitNowArrow(MotionEvent ev) {
        float posX = ev.getX();
        float posY = ev.getY();
        int imagePadding = 0;
        int imageHeight = 0;
        // Sizes come from the unpressed arrow image; if it is not cached yet, width and height
        // stay 0 and the touch area is empty.
        if (mArrowPastActive) {
            Bitmap image = mResourceBitmapHandler.get(getResources(),
                    R.drawable.journey_backtonow_right, null);
            if (image != null) {
                imagePadding = image.getWidth();
                imageHeight = image.getHeight();
            }
            // Right arrow: hit when x lies within one image width of the right edge and y within
            // half an image height of mCenterPosition.
            return posX > getWidth() - imagePadding
                    && posY > mCenterPosition - imageHeight / 2
                    && posY < mCenterPosition + imageHeight / 2;
        } else if (mArrowFutureActive) {
            Bitmap image = mResourceBitmapHandler.get(getResources(),
                    R.drawable.journey_backtonow_left, null);
            if (image != null) {
                imagePadding = image.getWidth();
                imageHeight = image.getHeight();
            }
            // Left arrow: same vertical band, with x inside one image width from the left edge.
            return posX < imagePadding && posY > mCenterPosition - imageHeight / 2
                    && posY < mCenterPosition + imageHeight / 2;
        }
        return false;
    }

    /**
     * Stops the avatar animation thread.
     */
    @SuppressWarnings("unused")
    public void stopAvatarAnimation(){
        if(mAnimationThread != null){
            mAnimationThread.stopAnimation();
            mAnimationThread = null;
        }
    }

    /**
     * Drives the frame counter independently of drawing; each tick posts an invalidate to the main
     * thread through the handler.
     */
    private static class AvatarViewAnimationThread extends Thread {

        private static final long VIEW_ANIMATION_SLEEP_TIME = 100;

        private final Handler mMainThreadHandler;
        private final AtomicInteger mAtom;
        private final Runnable mAnimationInvalidator;
        /**
         * Volatile so the flag set from the main thread is seen by the loop; the thread ends after
         * finishing its current sleep.
         */
        private volatile boolean mStop;

        public AvatarViewAnimationThread(Handler mainThreadHandler, AtomicInteger atom, Runnable animationInvalidator) {
            mMainThreadHandler = mainThreadHandler;
            mAtom = atom;
            mAnimationInvalidator = animationInvalidator;
        }

        /**
         * Stops the animation thread.
         */
        public synchronized void stopAnimation(){
            mStop = true;
        }

        @Override
        public void run() {
            while (!mStop) {
                // The counter restarts at 0 when it reaches Integer.MAX_VALUE, keeping the modulo
                // frame index non-negative.
                if (mAtom.incrementAndGet() >= Integer.MAX_VALUE) {
                    mAtom.set(0);
                }
                mMainThreadHandler.post(mAnimationInvalidator);
                try {
                    sleep(VIEW_ANIMATION_SLEEP_TIME);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop continues until stopAnimation sets the
                    // flag.
                    Log.e(TAG,"AnimationThread interrupted : "+e.getMessage());
                }
            }
        }
    }

    private void getAndParseData(final TimelineActivity activity, final long currentTime) {
        // Only the newest load may deliver results; a cancelled task sees isCancelled and returns
        // null, which onPostExecute ignores.
        if (mReadDataTask != null) {
            mReadDataTask.cancel(true);
        }
        mReadDataTask = new AsyncTask<Void, Void, VideoGameItemHelper.DataHolder>() {
            @Override
            protected VideoGameItemHelper.DataHolder doInBackground(Void... params) {
                VideoGameItemHelper.DataHolder data = new VideoGameItemHelper.DataHolder();
                if (activity != null && activity.getApplicationContext() != null && !activity.isFinishing()) {
                    Context context = activity.getApplicationContext();
                    ContentHandler contentHandler = new ContentHandler(context);

                    // From the start of the previous day to the start of the day after next
                    long from = TimeUtils.getStartOfDay(currentTime - 86400000L);
                    long to = TimeUtils.getStartOfDay(currentTime + 172800000L);

                    data.avatarDataList = VideoGameItemHelper.getPhysicalData(
                            ContentHandlerFactory.getSyncDataHandler(context), from, to, activity);
                    // Cancellation is checked between the two queries so a superseded load stops
                    // before the second query.
                    if (isCancelled()) {
                        return null;
                    }

                    data.locationItems = contentHandler.getLocationsIn(from, to);
                    if (isCancelled()) {
                        return null;
                    }

                    data.locationTypes = VideoGameItemHelper.parseLocationTypes(data.locationItems);
                    // The birthday flag is set here for the loaded time and changes which avatar
                    // animation onDraw requests.
                    mIsBirthday = TimeUtils.isBirthday(context, currentTime);
                }
                return data;
            }

            @Override
            protected void onPostExecute(VideoGameItemHelper.DataHolder data) {
                if (data != null) {
                    // Results are applied only if the activity is still alive, since the lists
                    // feed the view's drawing.
                    if (activity != null && activity.getApplicationContext() != null && !activity.isFinishing()) {
                        setItemList(data.avatarDataList);
                        // Location types are replaced only when location items were loaded, so
                        // earlier buildings stay otherwise.
                        if (data.locationItems != null) {
                            setLocationTypes(data.locationTypes);
                        }
                        // Reselects the item and building for the current position from the
                        // freshly loaded lists and redraws.
                        moveTo(mCurrentTime);
                    }
                }
            }
        };
        mReadDataTask.executeOnExecutor(mExecutor);
    }

    /**
     * Turns touch down/up pairs into clicks on either the now-arrow or the avatar, the arrow
     * taking precedence when both areas overlap.
     */
    private class ClickListener implements OnTouchListener {

        private boolean mIsNowArrowDown;
        private boolean mIsAvatarDown;
        /**
         * Time of the last accepted down event, used to drop a second press within one second.
         */
        private long mLastDownEvent;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Remove double clicks
                long now = System.currentTimeMillis();
                // A repeat down within BLOCK_CLICK_TIME is rejected and clears both pressed flags;
                // the now >= check ignores the window if the clock moved backwards.
                if (now - mLastDownEvent <= BLOCK_CLICK_TIME && now >= mLastDownEvent) {
                    mIsNowArrowDown = false;
                    mIsAvatarDown = false;
                    return false;
                } else {
                    // Stored before hit-testing, so even a tap that misses both targets starts a
                    // new one-second block.
                    mLastDownEvent = now;
                    if (eventHitNowArrow(event)) {
                        mIsNowArrowDown = true;
                    } else if (eventHitAvatar(event)) {
                        mIsAvatarDown = true;
                    } else {
                        // Returning false on a down that hits nothing leaves the gesture for other
                        // handlers, and this view receives no further events for it.
                        return false;
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // A click fires only when the release lands on the same target the press started
                // on.
                if (mIsNowArrowDown && eventHitNowArrow(event)) {
                    mIsNowArrowDown = false;
                    clickNowArrow();
                } else if (mIsAvatarDown && eventHitAvatar(event)) {
                    mIsAvatarDown = false;
                    clickAvatar();
                } else {
                    // Releasing elsewhere cancels any pressed state without clicking.
                    mIsAvatarDown = mIsNowArrowDown = false;
                    return false;
                }
            } else {
                // Move and other actions are not consumed; only down and up change state.
                return false;
            }
            return true;
        }
    }
}
