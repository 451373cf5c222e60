package com.velnenor.lifelog.journeyview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The Day component contains a timeline and several ActivityBar objects.
 * It also contains logic to position and layout the data in a screen time lane and a physical
 * activity lane.
 */
public class Day extends Component {

    private static final String CACHE_END_OF_DAY_LINE = "Day#EndOfDayLine";

    /**
     * Person activities are stacked upward from the bottom edge, and device activities downward
     * from the top.
     */
    private static final int CATEGORY_PERSON = 0;
    private static final int CATEGORY_DEVICE = 1;
    private static final int DATE_CHANGE_TEXT_COLOR = 0xAFFFFFFF;
    private static final int DATE_CHANGE_LINE_COLOR = 0x7FFFFFFF;
    /**
     * 300000 ms is five minutes. The stretch formula subtracts this before converting the duration
     * to pixels.
     */
    private static final long STRETCH_MIN_TIME = 300000;
    /**
     * Upper bound on stretch: the pixel width of eight hours at the base scale. It is doubled for
     * movement types.
     */
    private static final float STRETCH_MAX_PIXELS = 8 * JourneyUtils.PIXELS_PER_HOUR;
    private static final int LANE_PHYSICAL_OFFSET = U.dpi(-120);
    private static final int LANE_SCREEN_TIME_OFFSET = U.dpi(20);
    private static final int LANE_SPACING = U.dpi(100);

    private final ActivityData mActivityData;
    private final ActivitySegmentClickedListener mItemClickedListener;
    private final long mStartOfDayTime;
    private final long mEndOfDayTime;
    private final float mActivityBarMinWidth;

    private int mCacheIndex;
    private Timeline mTimeline;
    private SegmentedLongMap mTimeToPixelMap;

    private static class ActivityBarData {
        private int mLane;
        private final int mActivityDataIndex;
        private final ActivityBar.Type mActivityBarType;
        private final long mPixelsStart;
        private final long mPixelsEnd;

        private ActivityBarData(int lane, int activityDataIndex, ActivityBar.Type activityBarType,
                long pixelsStart, long pixelsEnd) {
            mLane = lane;
            mActivityDataIndex = activityDataIndex;
            mActivityBarType = activityBarType;
            mPixelsStart = pixelsStart;
            mPixelsEnd = pixelsEnd;
        }
    }

    /**
     * Constructs a Day component
     * @param scene The scene which will be attached to this component
     * @param activityData The ActivityData list which will be used to create this component
     * @param itemClickedListener Listener for interacting with clickable items
     */
    public Day(Scene scene, ActivityData activityData,
            ActivitySegmentClickedListener itemClickedListener) {
        super(scene);
        mActivityData = activityData;
        mStartOfDayTime = activityData.getStartOfDay();
        // Adding one calendar date rather than 24 hours keeps a day with a daylight-saving change
        // at its real length of 23 or 25 hours.
        Calendar calendar = JourneyUtils.obtainCalendar();
        calendar.setTimeInMillis(mStartOfDayTime);
        calendar.add(Calendar.DATE, 1);
        mEndOfDayTime = calendar.getTimeInMillis();
        JourneyUtils.recycleCalendar(calendar);
        setPivotPoint(0, 0.5f);
        // Every stretched activity gets at least the width of the FULL bar bitmap.
        mActivityBarMinWidth = ActivityBar.getActivityBarBitmap(scene, ActivityBar.Type.FULL).getWidth();
        mItemClickedListener = itemClickedListener;
    }

    /**
     * Returns the ActivityData that is represented by this Day component
     * @return the ActivityData in this Day component
     */
    public ActivityData getActivityData() {
        return mActivityData;
    }

    /**
     * Returns the time corresponding to the start of day in milliseconds UTC
     * @return the query bounds (UTC)
     */
    public long getStartOfDayTime() {
        return mStartOfDayTime;
    }

    /**
     * Returns the time corresponding to the end of day in milliseconds UTC
     * @return the query bounds (UTC)
     */
    public long getEndOfDayTime() {
        return mEndOfDayTime;
    }

    /**
     * Return the time at the given position
     * @param x the x-coordinate
     * @return the time at the position
     */
    public long getTimeAtPosition(float x) {
        // Inverse of getPositionAtTime. The result is milliseconds since the start of this day,
        // and x is rounded to a whole pixel first.
        return mTimeToPixelMap.getX(Math.round(x));
    }

    /**
     * Returns the X coordinate of the left side of this Day
     * @return the X coordinate of the day start
     */
    public float getStartOfDayPosition() {
        return getX() + getPointX(0);
    }

    /**
     * Returns the X coordinate of the right side of the day
     * @return the X coordinate of the day end
     */
    public float getEndOfDayPosition() {
        return getX() + getPointX(1);
    }

    /**
     * Calculates and returns the x-pos at a specific time.
     * @param time the time in milliseconds since the start of this day
     * @return the position in the view corresponding to the time
     */
    public int getPositionAtTime(long time) {
        return (int)mTimeToPixelMap.getY(time);
    }

    /**
     * Returns the activity density between 0 and 1 at a time
     *
     * @param time the time
     * @return the density between 0 and 1.
     */
    public float getActivityDensityAt(long time) {
        // Uses the nearest mapping points on each side of the time. With points 1 h before and 3 h
        // after, the fraction is 0.25 and the weighted distance is 1*0.75 + 3*0.25 = 1.5 h. On a
        // 24 h day that gives a density of 1 - 3/24 = 0.875; closer points give a density nearer
        // 1.
        long prevTime = mTimeToPixelMap.getPrevMappingX(time);
        long nextTime = mTimeToPixelMap.getNextMappingX(time);
        // The distance between prevTime and time
        long distPrev = -(prevTime - time);
        // The distance between time and nextTime
        long distNext = nextTime - time;
        // Calculate the fraction describing where between prev and next the current time is
        float currentTimeFraction = distPrev / (float)(distPrev + distNext);
        // Calculate the weighted average distance from current time
        float averageDistMilliSec =
                distPrev * (1f - currentTimeFraction) + distNext * currentTimeFraction;
        // return a value describing the density
        return 1f - (2 * averageDistMilliSec / (mEndOfDayTime - mStartOfDayTime));
    }

    /**
     * Sets the index used for caching this Day component
     * @param index the index reference used by the cache
     */
    public void setCacheIndex(int index) {
        mCacheIndex = index;
    }

    /**
     * Returns the index of this Day component in the caching mechanisms
     * @return the cache index
     */
    public int getCacheIndex() {
        return mCacheIndex;
    }

    @Override
    protected void onLayout(float width, float height) {
        setHeight(height);
    }
    /**
     * Creates the activities for this Day component.
     */
    public void createActivities() {
        // Order matters: the bars and the timeline read positions from the time-to-pixel map, so
        // the map is built first.
        createTimeToPixelMap();
        layoutActivityBars(generateActivityBarDataList());
        createTimeline();
        long millisecondsInDay = mEndOfDayTime - mStartOfDayTime;
        // Width of this Day is set to the pixel-position that corresponds to the length of the day
        // being laid out.
        setWidth(getPositionAtTime(millisecondsInDay));
        Layouter.place(mTimeline, 0, 1, this, 0, 1);
        mTimeline.moveY(-U.grid(0.3f));
    }

    private void createTimeToPixelMap() {
        long minX = 0;
        long maxX = mEndOfDayTime - mStartOfDayTime;
        int nbrActivities = mActivityData.getItemCount();
        // Capacity covers two entries for the whole-day segment plus two per activity.
        mTimeToPixelMap = new SegmentedLongMap(2 + 2 * nbrActivities);
        // The base segment maps the whole day linearly. Activities then widen parts of it.
        mTimeToPixelMap.insertSegment(minX, maxX, (long) JourneyUtils.timeToPixels(minX),
                (long) JourneyUtils.timeToPixels(maxX));
        for (int i = 0; i < nbrActivities; ++i) {
            ActivitySegment item = mActivityData.getItem(i);
            ActivityType activity = item.getActivityType();
            if (activity != ActivityType.IDLE) {
                long startTime = item.getFromTime() - mStartOfDayTime;
                long endTime = item.getToTime() - mStartOfDayTime;
                // A zero-length activity is given 1 ms so it still maps to a non-empty interval
                // and can be stretched.
                if (endTime == startTime) {
                    endTime = startTime + 1;
                }

                //Make sure it doesn't start before start of day
                if (startTime < minX) {
                    startTime = minX;
                }
                //Make sure it doesn't end after end of day. Split if it does
                if (endTime > maxX) {
                    addActivityInterval(startTime, maxX, activity, false);
                    addActivityInterval(maxX, endTime, activity, true);
                } else {
                    addActivityInterval(startTime, endTime, activity, false);
                }
            }
        }
    }

    /**
     * Only ever widens the map. An interval is remapped only when its physical length exceeds its
     * current pixel span, or when forced.
     */
    private void addActivityInterval(long startTime, long endTime, ActivityType activityType,
            boolean forceStretch) {
        long startPixel = mTimeToPixelMap.getY(startTime);
        long endPixel = mTimeToPixelMap.getY(endTime);
        long pixelDiff = endPixel - startPixel;
        int physicalLength = getPhysicalActivityLengthPixels(endTime - startTime, activityType);
        if (forceStretch || physicalLength > pixelDiff) {
            pixelDiff = physicalLength;
            endPixel = startPixel + pixelDiff;
            mTimeToPixelMap.insertSegment(startTime, endTime, startPixel, endPixel);
        }
    }

    /**
     * The stretch is clamped to 0..STRETCH_MAX_PIXELS, then doubled for walking, running, bicycle
     * and transportation. A bar is therefore at most its minimum width plus sixteen hours' worth
     * of pixels.
     */
    private int getPhysicalActivityLengthPixels(long timeMillis, ActivityType activityType) {
        float pixels = JourneyUtils.timeToPixels(timeMillis - STRETCH_MIN_TIME);
        pixels = Utils.decelerate(pixels / STRETCH_MAX_PIXELS, 2);
        pixels = STRETCH_MAX_PIXELS * Utils.clamp(pixels, 0, 1);

        switch (activityType) {
            case WALKING:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
                pixels *= 2;
                break;
            default:
                break;
        }
        return Math.round(mActivityBarMinWidth + pixels);
    }

    /**
     * SLEEP counts as a person activity for lane placement. Unlike the movement types, it gets no
     * doubled stretch.
     */
    private int getActivityCategory(ActivityType activityType) {
        switch (activityType) {
            case WALKING:
            case RUNNING:
            case BICYCLE:
            case TRANSPORTATION:
            case SLEEP:
                return CATEGORY_PERSON;
            default:
                break;
        }
        return CATEGORY_DEVICE;
    }

    private void createTimeline() {
        mTimeline = new Timeline(getScene());
        addChild(mTimeline);
        Calendar startOfDayCalendar = JourneyUtils.obtainCalendar();
        Calendar hourCalendar = JourneyUtils.obtainCalendar();
        startOfDayCalendar.setTimeInMillis(mStartOfDayTime);
        hourCalendar.setTimeInMillis(mStartOfDayTime);
        // Steps one hour at a time until the calendar day changes, so a daylight-saving day gets
        // 23 or 25 ticks.
        while (TimeUtils.isSameDay(hourCalendar, startOfDayCalendar)) {
            mTimeline.addTime(hourCalendar.getTimeInMillis(),
                    getPositionAtTime(hourCalendar.getTimeInMillis() - mStartOfDayTime));
            hourCalendar.add(Calendar.HOUR, 1);
        }
        JourneyUtils.recycleCalendar(hourCalendar);
        JourneyUtils.recycleCalendar(startOfDayCalendar);

        Label dateLabel =
                new Label(getScene(), TimeUtils.getDisplayDate(mStartOfDayTime, 2),
                        TextAppearance.CAPTION);
        dateLabel.setTextColor(DATE_CHANGE_TEXT_COLOR);
        mTimeline.addChild(dateLabel);
        Layouter.place(dateLabel, 0.5f, 1, mTimeline, 0, 0);

        // Created once per scene and reused. Its height is the scene height at the time it was
        // created.
        Bitmap lineBitmap = getScene().getBitmapCache().get(CACHE_END_OF_DAY_LINE);
        if (lineBitmap == null) {
            int width = 2;
            // The bitmap is twice the stroke width wide so the line, drawn at x = width, fits
            // centred. ALPHA_8 stores only alpha, so the colour comes from the image paint.
            lineBitmap = Bitmap.createBitmap(2 * width, (int) getScene().getHeight(),
                    Bitmap.Config.ALPHA_8);
            Paint linePaint = new Paint();
            linePaint.setColor(DATE_CHANGE_LINE_COLOR);
            linePaint.setStrokeWidth(width);
            float[] dashPattern =
                    new float[]{U.dpi(10), U.dpi(10)};
            linePaint.setPathEffect(new DashPathEffect(dashPattern, 0));
            Canvas canvas = new Canvas(lineBitmap);
            canvas.drawLine(width, 0, width, lineBitmap.getHeight(), linePaint);
            getScene().getBitmapCache().put(CACHE_END_OF_DAY_LINE, lineBitmap);
        }
        Image line = new Image(getScene(), lineBitmap);
        line.getPaint().setColor(0xFFFFFFFF);
        mTimeline.addChild(line);
        Layouter.place(line, 0.5f, 1, dateLabel, 0.5f, 0);
    }

    private void layoutActivityBars(List<ActivityBarData> activityBarDataList) {
        for (ActivityBarData activityBarData : activityBarDataList) {
            int lane = activityBarData.mLane;
            // Lane -1 means every lane of the category was taken; such a bar is not drawn.
            if (lane != -1) {
                final ActivitySegment item =
                        mActivityData.getItem(activityBarData.mActivityDataIndex);
                ActivityType activityType = item.getActivityType();
                int category = getActivityCategory(activityType);
                ActivityBar activityBar = new ActivityBar(getScene(), item.getActivityType(),
                        activityBarData.mActivityBarType);

                RippleButton button = activityBar.getButton();
                button.setEnabled(true);
                button.addButtonListener(new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        if (mItemClickedListener != null) {
                            mItemClickedListener.onItemClicked(item);
                        }
                    }
                });

                addChild(activityBar);
                ColorFilter colorFilter = activityType.getColorFilter();
                activityBar.getPaint().setColorFilter(colorFilter);
                // Person bars rise from the bottom by LANE_SPACING per lane. Device bars descend
                // from the top by the same step.
                if (category == CATEGORY_PERSON) {
                    Layouter.placeY(activityBar, 1, this, 1);
                    activityBar.moveY(LANE_PHYSICAL_OFFSET - LANE_SPACING * lane);
                } else {
                    Layouter.placeY(activityBar, 0, this, 0);
                    activityBar.moveY(LANE_SCREEN_TIME_OFFSET + LANE_SPACING * lane);
                }

                long endPos = activityBarData.mPixelsEnd;
                activityBar.setX(endPos);
                activityBar.setWidth(endPos - activityBarData.mPixelsStart);

                // Snap component and all children to screen pixels.
                Layouter.snapToPixel(activityBar);
                Layouter.snapDescendantsToPixel(activityBar);
            }
        }
    }

    /**
     * Greedy lane assignment with three lanes per category. Each slot holds the end pixel of the
     * last bar placed in it, and a bar takes the lowest lane whose end is at or before its start.
     * For example, full bars at 0..100, 50..150 and 120..200 get lanes 0, 1 and 0.
     */
    private List<ActivityBarData> generateActivityBarDataList() {
        //Figure out what lane they should be on. Start at the bottom
        long[] concurrentScreenActivities = new long[3];
        Arrays.fill(concurrentScreenActivities, Long.MIN_VALUE);
        long[] concurrentPhysicalActivities = new long[3];
        Arrays.fill(concurrentPhysicalActivities, Long.MIN_VALUE);
        long minX = 0;
        long maxX = mEndOfDayTime - mStartOfDayTime;
        List<ActivityBarData> activityBarDataList = new ArrayList<>();
        ActivityBarData recentBottomActivityBarData = null;
        for (int i = 0; i < mActivityData.getItemCount(); ++i) {
            ActivitySegment item = mActivityData.getItem(i);
            ActivityType activityType = item.getActivityType();
            if (activityType != ActivityType.IDLE) {
                long startTime = item.getFromTime() - mStartOfDayTime;
                long endTime = item.getToTime() - mStartOfDayTime;
                // Items that end exactly at the start of the day are skipped.
                if (endTime != 0) {
                    if (endTime == startTime) {
                        endTime = startTime + 1;
                    }
                    long startPos = mTimeToPixelMap.getY(startTime);
                    long endPos = mTimeToPixelMap.getY(endTime);
                    ActivityBar.Type type;
                    // Bars cut by a day boundary are clipped to it. They are typed MIDDLE, END or
                    // START depending on which boundary they cross.
                    if ((startTime < minX) && (endTime > maxX)) { //Starts earlier and ends later
                        //It's the whole day
                        startPos = mTimeToPixelMap.getY(minX);
                        endPos = mTimeToPixelMap.getY(maxX);
                        type = ActivityBar.Type.MIDDLE;
                    } else if ((startTime >= minX) && (endTime <= maxX)) { 
                        // falls neatly within the start/end times Day query
                        // It should fit
                        type = ActivityBar.Type.FULL;
                    } else if (startTime < minX) { // Started before the day
                        startPos = mTimeToPixelMap.getY(minX);
                        type = ActivityBar.Type.END;
                    } else  { //Started but didn't end
                        endPos = mTimeToPixelMap.getY(maxX);
                        type = ActivityBar.Type.START;
                    }

                    int lane = -1;
                    long[] concurrentPixels = concurrentScreenActivities;
                    if (getActivityCategory(activityType) == CATEGORY_PERSON) {
                        concurrentPixels = concurrentPhysicalActivities;
                    }
                    for (int j = 0; j < concurrentPixels.length; ++j) {
                        if (startPos >= concurrentPixels[j]) {
                            lane = j;
                            concurrentPixels[j] = endPos;
                            break;
                        }
                    }
                    ActivityBarData activityBarData = new ActivityBarData(lane, i, type, startPos,
                            endPos);
                    activityBarDataList.add(activityBarData);
                    // A non-FULL bar found above lane 0 is moved into lane 0, and the remembered
                    // bottom bar takes the found lane instead. If no bar is remembered yet, the
                    // bar itself becomes the remembered one. The occupancy arrays still record the
                    // lanes as first assigned, and one remembered bar is shared by both
                    // categories. A found lane of -1 leaves the remembered bar undrawn.
                    if (type == ActivityBar.Type.FULL && lane == 0) {
                        // Remember the most recent full bar in the bottom lane
                        recentBottomActivityBarData = activityBarData;
                    } else if (type != ActivityBar.Type.FULL && lane != 0) {
                        if (recentBottomActivityBarData == null) {
                            recentBottomActivityBarData = activityBarData;
                        }
                        // Bars crossing the day boundary take the bottom lane; the recent
                        // bottom bar moves to the lane that was found
                        recentBottomActivityBarData.mLane = lane;
                        activityBarData.mLane = 0;
                    }
                }
            }
        }
        return activityBarDataList;
    }
}
