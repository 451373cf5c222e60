/*
 * Draws a grid of goal tiles, one for each visible goal followed by one edit tile, and turns taps
 * on those tiles into navigation. setGraphData filters the goals, works out the grid height that
 * onMeasure reports, and starts an animator for each goal whose shown progress differs from its
 * target. Each animator step writes progress back into the GoalWrapper and invalidates, so onDraw
 * repaints the fill. Icons come from a ResourceBitmapHandler that can return null at first and
 * invalidate later, once the bitmap is available. syncStarted and syncCompleted control whether
 * the edit tile is drawn dimmed and whether it accepts taps.
 */
package com.velnenor.lifelog.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.controller.TrimMemoryListener;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.GoalWrapper;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.ui.graph.GraphActivity;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements TrimMemoryListener so that onMemoryTrim can release cached icon bitmaps.
 */
public class DashboardView extends View implements TrimMemoryListener {

    /**
     * Length of one progress animation, in milliseconds as ValueAnimator.setDuration expects.
     */
    private static final long ANIMATION_DURATION = 200;
    /**
     * ANDed with an activity's primary color to keep its RGB channels and reduce the alpha byte,
     * giving the lighter backdrop behind a partial fill.
     */
    private static final int BACKGROUND_COLOR_MASK = 0x8FFFFFFF;

    /**
     * These paints are static, so every DashboardView instance shares them. drawGoal,
     * drawEditActivity and getPaintForType recolor them during drawing, so a color set for one
     * tile lasts only until the next change.
     */
    private static Paint sGoalBackground = new Paint();
    private static Paint sItemDivider = new Paint();
    private static Paint sSmallTextPaint = new Paint();
    private static Paint sMediumTextPaint = new Paint();
    private static Paint sGoalPaint = new Paint();
    private static Paint sDisabledEditPaint = new Paint();
    /**
     * Holds only the goals that were visible when setGraphData ran. A goal's list index is its
     * grid slot in row-major order, and onTouchEvent relies on that order.
     */
    private final List<GoalWrapper> mGoals = new ArrayList<>();

    private float mBlockWidth;
    private int mBlockHeight;
    private int mIconOffsetY;
    private int mUnitOffsetY;
    private int mProgressOffsetY;
    /**
     * Shown as the value on the BOOKMARK tile in place of that goal's progress.
     */
    private int mBookmarkCount;
    /**
     * Time given to setGraphData. A tap on a non-bookmark tile passes the start of that day to the
     * graph screen.
     */
    private long mCurrentTime;

    /**
     * Height reported by onMeasure. It stays 0 until setGraphData has run.
     */
    private float mGraphHeight;

    private final int mColumns;

    /**
     * Supplies icon bitmaps for the tiles. onMemoryTrim calls its trim method.
     */
    private final ResourceBitmapHandler mResourceBitmapHandler = new ResourceBitmapHandler(2*1024*1024, 1*1024*1024);

    private float mDownX;
    private float mDownY;
    /**
     * Tap tolerance in pixels. On release, the pointer must be less than this distance from the
     * press point on both axes for the touch to count as a tap.
     */
    private int mClickPrecision;

    /**
     * While false, the edit tile is drawn dimmed and taps on it are ignored.
     */
    private boolean mEnableEdit = true;

    private String mValueNotAvailable;

    public DashboardView(Context context) {
        super(context);
        init();
        // mColumns is final, so each constructor has to assign it after init.
        mClickPrecision = getResources().getDimensionPixelSize(R.dimen.click_precision);
        mColumns = getResources().getInteger(R.integer.goal_columns);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        mClickPrecision = getResources().getDimensionPixelSize(R.dimen.click_precision);
        mColumns = getResources().getInteger(R.integer.goal_columns);
    }

    /**
     * Sets up the shared paints and the per-view tile metrics. Because the paints are static, each
     * new instance applies the same values to them again.
     */
    private void init() {
        sGoalBackground.setColor(0x44000000);
        sItemDivider.setColor(0xFF555555);
        sItemDivider.setStyle(Paint.Style.STROKE);
        sItemDivider.setStrokeWidth(getResources().getDimension(R.dimen.goal_graph_stroke_width));
        sSmallTextPaint.setColor(0xFFFFFFFF);
        sSmallTextPaint.setTextAlign(Paint.Align.CENTER);
        sSmallTextPaint.setTextSize(getResources().getDimension(R.dimen.goal_graph_small_text_size));
        sSmallTextPaint.setAntiAlias(true);
        sMediumTextPaint.setColor(0xFFFFFFFF);
        sMediumTextPaint.setTextAlign(Paint.Align.CENTER);
        sMediumTextPaint.setFakeBoldText(true);
        sMediumTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sMediumTextPaint.setTextSize(getResources().getDimension(R.dimen.goal_graph_medium_text_size));
        sMediumTextPaint.setAntiAlias(true);
        // Half alpha, used in drawEditActivity to draw the edit icon dimmed.
        sDisabledEditPaint.setAlpha(127);

        mBlockHeight = getResources().getDimensionPixelSize(R.dimen.goal_graph_block_height);
        mIconOffsetY = getResources().getDimensionPixelSize(R.dimen.goal_graph_icon_offset_y);
        mUnitOffsetY = getResources().getDimensionPixelSize(R.dimen.goal_graph_unit_offset_y);
        mProgressOffsetY = getResources().getDimensionPixelSize(R.dimen.goal_graph_progress_offset_y);
        mValueNotAvailable = getResources().getString(R.string.value_not_available);
    }

    /**
     * Method to set graph data
     * @param graphData goals to draw
     * @param bookmarkCount number of bookmarks to show
     * @param time the time
     */
    public void setGraphData(List<GoalWrapper> graphData, int bookmarkCount, long time) {
        // The list is rebuilt on every call, so goals that are now hidden drop out of the grid and
        // out of tap handling.
        mGoals.clear();

        for (GoalWrapper goalWrapper : graphData) {
            if (goalWrapper.getGoalObj().getIsVisible()) {
                mGoals.add(goalWrapper);
            }
        }
        mBookmarkCount = bookmarkCount;
        // The extra slot is the edit tile. For example, 5 goals in 3 columns make 6 slots, which
        // fill exactly 2 rows; 6 goals make 7 slots, and the remainder adds a third row.
        int numberOfGoalsToShow = mGoals.size() + 1;
        int rows = numberOfGoalsToShow / mColumns;
        if (numberOfGoalsToShow % mColumns > 0) {
            rows++;
        }
        // For example, a block height of 100 and 2 rows give a height of 201.
        mGraphHeight = mBlockHeight * rows + 1; // To show item borders also for the last row
        mCurrentTime = time;

        // The same holder animator is reused per activity type, so a new call re-targets it from
        // the goal's current progress toward the new target.
        for (GoalWrapper goalWrapper: mGoals) {
            if (goalWrapper.getTargetProgress() != goalWrapper.getProgress()) {
                mGoalAnimatorHolder.getGoalAnimator(goalWrapper).start();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed from the current width on every draw. onTouchEvent uses this value to map
        // taps back to grid slots.
        mBlockWidth = (float) getWidth() / mColumns;
        int i = 0;
        for (; i < mGoals.size(); i++) {
            GoalWrapper goal = mGoals.get(i);
            if (goal.getGoalObj().getIsVisible()) {
                drawGoal(canvas, goal, (i / mColumns), (i % mColumns));
            }
        }
        // After the loop, i equals the number of goals, so the edit tile takes the next slot. For
        // example, 4 goals in 3 columns put it at row 1, column 1.
        drawEditActivity(canvas, (i / mColumns), (i % mColumns));
    }

    private void drawGoal(Canvas canvas, GoalWrapper goalWrapped, int row, int column) {
        float blockStartX = column * mBlockWidth;
        float blockStartY = row * mBlockHeight;

        int goal = goalWrapped.getGoalObj().getGoal();
        ActivityType activityType = goalWrapped.getActivityType();
        // The tile is filled solid when the type has no goal, or when progress is above a non-zero
        // goal. Otherwise a fill proportional to progress rises from the bottom over a tinted
        // backdrop.
        if (ActivityType.isNoGoalActivityType(activityType)
                || !((goalWrapped.getProgress() <= goal) || (goal == 0))) {
            Paint paint = getPaintForType(activityType);
            canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth,
                    blockStartY + mBlockHeight, paint);
            canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth,
                    blockStartY + mBlockHeight, sItemDivider);
        } else {
            // For example, a block height of 120 with a goal of 10000 gives 0.012 pixels per
            // point, so a progress of 2500 fills 30 pixels up from the bottom edge.
            float pointsPerPixel = (float)mBlockHeight / goal;
            sGoalBackground.setColor(activityType.getPrimaryColor() & BACKGROUND_COLOR_MASK);
            canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth, blockStartY + mBlockHeight,
                    sGoalBackground);
            canvas.drawRect(blockStartX, blockStartY + mBlockHeight - (goalWrapped.getProgress() * pointsPerPixel),
                    blockStartX + mBlockWidth,
                    blockStartY + mBlockHeight, getPaintForType(activityType));
            // The border is drawn last so it sits on top of both fills.
            canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth, blockStartY + mBlockHeight,
                    sItemDivider);

        }
        String value;
        // Negative BODYEFFORT progress is shown as the not-available string instead of a number.
        if (ActivityType.BODYEFFORT.equals(activityType) && goalWrapped.getProgress() < 0) {
            value = mValueNotAvailable;
        } else {
            if (ActivityType.BOOKMARK.equals(activityType)) {
                value = String.format(Locale.getDefault(), "%d", mBookmarkCount);
            } else if (activityType.getUnit(2) == R.string.hours_count_txt) {
                value = TimeUtils.convertMinutesToMinutesAndHours(
                        Math.round(goalWrapped.getProgress()));
            } else {
                value = PresentationHelper.getValue(goalWrapped.getProgress(), false);
            }
        }
        canvas.drawText(value,
            blockStartX + mBlockWidth / 2, blockStartY + mBlockHeight - mProgressOffsetY, sMediumTextPaint);
        // The unit label is chosen using the rounded progress as the quantity.
        canvas.drawText(getResources().getString(activityType.getUnit(Math.round(goalWrapped.getProgress()))),
                blockStartX + mBlockWidth / 2, blockStartY + mBlockHeight - mUnitOffsetY, sSmallTextPaint);

        // The icon depends on whether the goal is reached. If the handler has no bitmap yet it
        // returns null, and the callback invalidates the view once bmp is set, so the icon appears
        // on a later draw.
        Bitmap bitmap = mResourceBitmapHandler.get(getResources(), activityType.getIconResourceId(goalWrapped.getGoalReached()),
                new ResourceBitmapHandler.ResultRunnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            DashboardView.this.invalidate();
                        }
                    }
                });
        if (bitmap != null) {
            // Centers the icon horizontally in the tile and places it mIconOffsetY below the
            // tile's top.
            canvas.drawBitmap(bitmap,
                    blockStartX + mBlockWidth / 2 - bitmap.getWidth() / 2.0F,
                    blockStartY + mIconOffsetY, null);
        }
    }

    /**
     * Draws the trailing tile that opens the edit dialog, using the same layout as a goal tile.
     */
    private void drawEditActivity(Canvas canvas, int row, int column) {
        float blockStartX = column * mBlockWidth;
        float blockStartY = row * mBlockHeight;
        Paint paint = getPaintForType(ActivityType.EDIT);
        canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth,
                blockStartY + mBlockHeight, paint );
        canvas.drawRect(blockStartX, blockStartY, blockStartX + mBlockWidth,
                blockStartY + mBlockHeight, sItemDivider);
        // A darker label when editing is enabled and a lighter one when it is disabled.
        if (mEnableEdit) {
            sSmallTextPaint.setColor(0x99000000);
        } else {
            sSmallTextPaint.setColor(0x50000000);
        }
        canvas.drawText(getResources().getString(ActivityType.EDIT.getTitleResId()),
            blockStartX + mBlockWidth / 2, blockStartY + mBlockHeight - mUnitOffsetY, sSmallTextPaint);

        // Resets the shared paint to white, because drawGoal uses it for unit labels.
        sSmallTextPaint.setColor(0xFFFFFFFF);
        Bitmap bitmap = mResourceBitmapHandler.get(getResources(), R.drawable.act_edit,
                new ResourceBitmapHandler.ResultRunnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            DashboardView.this.invalidate();
                        }
                    }
                });
        if (bitmap != null) {
            // When editing is disabled, the icon is drawn with the half-alpha paint so it looks
            // dimmed.
            if (mEnableEdit) {
                canvas.drawBitmap(bitmap,
                        blockStartX + mBlockWidth / 2 - bitmap.getWidth() / 2.0F,
                        blockStartY + mIconOffsetY, null);
            } else {
                canvas.drawBitmap(bitmap, blockStartX + mBlockWidth / 2 - bitmap.getWidth() / 2.0F,
                        blockStartY + mIconOffsetY, sDisabledEditPaint);
            }
        }
    }

    /**
     * Returns the single shared paint after recoloring it, so the caller must draw with it before
     * calling this again.
     */
    private Paint getPaintForType(ActivityType category) {
        sGoalPaint.setColor(category.getPrimaryColor());
        return sGoalPaint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from setGraphData and is independent of the height spec.
        setMeasuredDimension(widthMeasureSpec,(int)mGraphHeight);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int eventAction = event.getActionMasked();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // Nothing happens on DOWN except recording the press point. The tile action fires
                // on UP, and only if the pointer stayed within the tolerance.
                if (Math.abs(event.getX() - mDownX) < mClickPrecision
                        && Math.abs(event.getY() - mDownY) < mClickPrecision) {

                    // For example, with a block width of 120, a block height of 100 and 3 columns,
                    // a press at (250, 130) maps to column 2, row 1, which is slot 5.
                    int xPos = (int) (mDownX / mBlockWidth);
                    int yPos = (int) (mDownY / mBlockHeight);
                    int touchedBlock = xPos + mColumns * yPos;
                    // Slots below the goal count open that goal, the slot equal to the count is
                    // the edit tile, and any slot beyond that is ignored.
                    if (touchedBlock < mGoals.size()) {
                        GoalWrapper goal = mGoals.get(touchedBlock);
                        ActivityType activityType = goal.getActivityType();

                        Event returnEvent = EventFactory.createEvent(EventCategory.TILES, EventAction.CLICK,
                                activityType.getType().toUpperCase(Locale.US));
                        GoogleAnalyticsFactory.getManager(getContext(),
                                    AnalyticsAccountType.CLIENT).pushEvent(returnEvent);
                        // Bookmarks open their list. Any other type opens the graph screen with
                        // its type and the start of the day.
                        if (activityType.equals(ActivityType.BOOKMARK)) {
                            Intent intent = new Intent(getContext(), BookmarkListActivity.class);
                            getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(getContext(), GraphActivity.class);
                            intent.putExtra("data_type_extra", activityType.getType());
                            intent.putExtra("timestamp", TimeUtils.getStartOfDay(mCurrentTime));
                            getContext().startActivity(intent);
                        }
                    } else if (touchedBlock == mGoals.size() && mEnableEdit) {
                        // The cast requires this view's context to be an Activity.
                        Activity activity = (Activity) getContext();
                        Event returnEvent = EventFactory.createEvent(EventCategory.TILES, EventAction.CLICK, EventLabel.EDIT_ACTIVITIES_LIST_TILE);
                        GoogleAnalyticsFactory.getManager(getContext(),
                                AnalyticsAccountType.CLIENT).pushEvent(returnEvent);
                        DialogFragment newFragment = EditActivityListDialog.newInstance();
                        newFragment.setRetainInstance(true);
                        newFragment.show(activity.getFragmentManager(), "edit_activities_dialog");
                    }
                }
                break;
        }
        // Returning true for every action keeps the UP event coming to this view after the DOWN.
        return true;
    }

    @Override
    public void onMemoryTrim() {
        mResourceBitmapHandler.trim();
    }

    /**
     * Disable edit possibility when sync is started.
     */
    public void syncStarted() {
        mEnableEdit = false;
        // Redraws so the edit tile appears dimmed at once.
        invalidate();
    }

    /**
     * Enable edit possibility when sync is completed.
     * @param noError true if sync was completed without errors, otherwise false.
     */
    public void syncCompleted(boolean noError) {
        if (noError) {
            mEnableEdit = true;
            invalidate();
        } else {
            // On error, editing is re-enabled only if at least one goal is stored, and that check
            // runs off the main thread.
            final Context appContext = getContext().getApplicationContext();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    ContentHandler ch = new ContentHandler(appContext);
                    return ch.getAllGoals().size() != 0;
                }

                @Override
                protected void onPostExecute(Boolean isGoalsExist) {
                    // Editing state changes only when the background query produced a result.
                    if (isGoalsExist != null) {
                        mEnableEdit = isGoalsExist;
                        invalidate();
                    }
                }
            }.execute();
        }
    }

    /**
     * Animates one goal's progress from its shown value to its target, writing each frame into the
     * wrapper so that onDraw picks it up.
     */
    private class GoalAnimator extends ValueAnimator {
        protected GoalWrapper mGoalWrapper;

        private GoalAnimator() {
            setDuration(ANIMATION_DURATION);
            addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The wrapper is null until setGoalWrapper is called, so updates before then
                    // change nothing.
                    if (mGoalWrapper != null) {
                        mGoalWrapper.setProgress((Float) animation.getAnimatedValue());
                        DashboardView.this.invalidate();
                    }
                }
            });
        }

        public void setGoalWrapper(GoalWrapper goalWrapper) {
            mGoalWrapper = goalWrapper;
            // The animation starts from the progress currently shown, so re-targeting
            // mid-animation continues smoothly instead of jumping.
            setFloatValues(goalWrapper.getProgress(), goalWrapper.getTargetProgress());
        }
    }

    private final GoalAnimatorHolder mGoalAnimatorHolder = new GoalAnimatorHolder();

    /**
     * Keeps one animator per activity type, keyed by the enum ordinal, and creates each one on
     * first request.
     */
    private class GoalAnimatorHolder {
        private final SparseArray<GoalAnimator> mAnimatorArray = new SparseArray<>();

        private GoalAnimator getGoalAnimator(GoalWrapper goalWrapper) {
            int index = goalWrapper.getActivityType().ordinal();
            GoalAnimator goalAnimator = mAnimatorArray.get(index);
            if (goalAnimator == null) {
                goalAnimator = new GoalAnimator();
                mAnimatorArray.put(index, goalAnimator);
            }
            goalAnimator.setGoalWrapper(goalWrapper);
            return goalAnimator;
        }
    }
}
