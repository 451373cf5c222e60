/*
 * Draws a time-based chart of heart rate, stress or weight samples for a day, week, month or year
 * period, with pinch-zoom and horizontal panning. setGraphViewData copies the blocks, groups their
 * samples into per-period plot lists and recomputes layout, and onDraw then dispatches on the
 * stored activity type to one of three draw routines. Those routines share the block geometry (mX,
 * mBlockWidth, mBlockSpace, mGraphHeight) and two reused float buffers that batch line segments
 * for Canvas.drawLines. Scale and scroll callbacks change mScaleFactor and mX, and move clamps mX
 * before layout is recomputed and the view is invalidated. setPhysicalDataDetails supplies the
 * activity strip drawn under the day view.
 */
package com.velnenor.lifelog.ui.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.model.ActivityData;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Block;
import com.velnenor.lifelog.model.HeartRateData;
import com.velnenor.lifelog.model.StressData;
import com.velnenor.lifelog.model.User;
import com.velnenor.lifelog.model.weight.WeightData;
import com.velnenor.lifelog.model.weight.WeightStorage;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements both gesture listener interfaces so one object can take pinch-zoom and scroll
 * callbacks; only onScale and onScroll change state, the other callbacks do nothing.
 */
public class GraphView extends View implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Alpha out of 255 for the translucent background stripes behind labelled blocks.
     */
    private static final int PLOT_BACKGROUND_ALPHA = 15;
    /**
     * Pixel distance from the graph bottom to the time-label baseline; it is also subtracted when
     * mGraphHeight is computed, so the labels stay inside the view.
     */
    private static final int BLOCK_TIME_TEXT_HEIGHT = 40;
    /**
     * Capacity of mHintPlotPoints in lines; the callers pass at most five hint values, so 16
     * leaves room.
     */
    private static final int MAX_NBR_HINT_LINES = 16;
    private static final int LIGHT_PAINT_ALPHA = 220;
    private static final int DARK_PAINT_ALPHA = 138;
    /**
     * Top padding used for activity types that are not body metrics; body-metric types use the
     * plot radius instead.
     */
    private static final int GRAPH_TOP_PADDING = 60;
    private static final int GRAPH_BOTTOM_MARGIN = 30;
    /**
     * Canvas.drawLines reads each segment as x0, y0, x1, y1, so every line takes four consecutive
     * floats in the point buffers.
     */
    private static final int FLOATS_PER_LINE = 4;
    /**
     * In day view every second block is labelled, and the day background stripe spans this many
     * block strides.
     */
    private static final int DAY_LABEL_INTERVAL = 2;
    /**
     * In month view every third block (and the last one) is labelled, and the month stripe spans
     * three block strides.
     */
    private static final int MONTH_LABEL_INTERVAL = 3;
    private static final int ACTIVITY_BACKGROUND_ALPHA = 9;
    /**
     * Floor for the heart-rate axis maximum, so the y axis reaches at least 150 even when every
     * sample is lower.
     */
    private static final int MAX_HEART_RATE = 150;
    /**
     * Scale factors below this are ignored in onScale.
     */
    private static final float SCALING_THRESHOLD = 0.05f;
    /**
     * Weight hint lines sit this many units inside the axis range, so the labelled lines do not
     * touch its edges.
     */
    private static final int WEIGHT_HINT_OFFSET = 1;
    /**
     * The weight axis extends this many units beyond the lowest and highest values (or the goal)
     * so points are not drawn on the edge.
     */
    private static final int WEIGHT_MIN_MAX_OFFSET = 3;
    /**
     * Zoom is clamped to the range from 1x (whole period fits the view) to 20x by handleScale.
     */
    private static final float sMaxScaleFactor = 20f;
    private static final float sMinScaleFactor = 1.0f;
    /**
     * Stress band thresholds on a 0 to 100 scale; drawStress uses them for the four stripe lines
     * and getStressIntensityIndex uses them to pick bar colours.
     */
    private static final int[] DISPLAY_STRESS_INTENSITY_VALUE_ARRAY = new int[] {
            25,
            50,
            75,
            100 };

    /**
     * Longest span a single stress bar covers when there is no earlier sample closer than this.
     */
    private static final long DAY_VIEW_DEFAULT_TIME_FOR_DRAWING_BARS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Day view connects two consecutive plots only when they are less than 30 minutes apart, so
     * gaps in recording show as breaks in the line.
     */
    private static final long DAY_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Week view connects consecutive plots less than two days apart.
     */
    private static final long WEEK_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS = TimeUnit.DAYS.toMillis(2);
    private static final long MONTH_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS = TimeUnit.DAYS.toMillis(2);
    /**
     * Year view plots are monthly, so plots up to 35 days apart are connected.
     */
    private static final long YEAR_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS = TimeUnit.DAYS.toMillis(35);

    /**
     * Key for the shared Calendar from CalendarCache, so drawing does not allocate a Calendar each
     * frame.
     */
    private static final String CALENDAR_CACHE_TAG = GraphView.class.getSimpleName();

    private static final float DEFAULT_SCALING = 1f;

    private static final int NOT_SET = -1;

    /**
     * Reused for every dot drawn in plotXYListValues to avoid allocating in onDraw; being static
     * it is shared by every GraphView instance.
     */
    public static final RectF DOT_RECT = new RectF();

    /**
     * Activities shown in the strip under the day graph; entries of type OTHER are filtered out
     * when the list is set.
     */
    private final List<ActivityData> mActivities = new ArrayList<>();

    private final Paint mBlockPaint = new Paint();
    private final Paint mExtraBlockpaint = new Paint();
    private final Paint mTextDarkPaint = new Paint();
    private final Paint mTextGrayPaint = new Paint();
    private final Paint mLeftAlignedDarkPaint = new Paint();
    private final Paint mValueLightPaint = new Paint();
    private final Paint mCenteredDarkPaint = new Paint();
    private final Paint mRightAlignedDarkPaint = new Paint();
    private final Paint mCenteredLightPaint = new Paint();
    private final Paint mWeightPlotBackgroundPaint = new Paint();
    private final Paint mHRPlotBackgroundPaint = new Paint();
    private final Paint mPlotPointsPaint = new Paint();
    private final Paint mStressPlotBackgroundPaint = new Paint();
    private final Paint mActivityDetailsBackgroundPaint = new Paint();
    private final Paint mActivityDetailsPaint = new Paint();
    private final Paint mDashLine = new Paint();
    private final Paint mLine = new Paint();

    /**
     * Starts empty and setGraphViewData never leaves it null, so the length checks in the draw
     * methods are enough to guard empty data.
     */
    private Block[] mBlocks = new Block[]{};

    // 0 = day, 1 = week, 2 = month, 3 = year
    private int mGraphType = 0;

    private ActivityType mActivityType;
    private int mColorAverage;
    private int mColorHighest;
    private int mColorLowest;
    /**
     * Day-view dot radii: drawing interpolates from the small to the large radius as zoom grows
     * from 0 toward 10x.
     */
    private int mLargePlotRadius;
    private int mSmallPlotRadius;
    private int mDefaultPlotRadius;
    /**
     * Bar colours for the stress bands, indexed in the same order as mStressHints (recovery, low,
     * medium, high).
     */
    private int[] mStripeColorArray;

    // Stores a temporary Path object to avoid creating a new one every time drawing occur in
    // onDraw.
    private final Path mPath = new Path();
    /**
     * Left inset of the stress band labels; updateConfiguration sets it to the default padding
     * whenever there are blocks and to 0 otherwise.
     */
    private int mStartEndPadding;
    private int mDefaultStartEndPadding;

    /**
     * Top of the heart-rate y axis, as returned by populateHRPlotLists (never below
     * MAX_HEART_RATE).
     */
    private int mMaxHeartRate;
    /**
     * Highest and lowest weight over all samples in display units (pounds when imperial); 0 means
     * no sample has been seen.
     */
    private float mMaxWeight;
    private float mMinWeight;
    private int mColorWeight;
    /**
     * Goal weight in display units, or 0 when no goal is enabled; drawWeight treats any value
     * above 0 as a goal to widen the axis and draw.
     */
    private float mGoalWeight;
    private boolean mIsImperialUnit;
    private int mTextSizePX;
    /**
     * Gap between a hint line and its number below it; only loaded for body-metric types.
     */
    private int mHintNumberPadding;

    private String[] mStressHints;
    /**
     * Segment buffer for plotXYListValues, sized four floats per entry of mPlotList; the max and
     * min lists always have the same length, so one buffer serves all three passes.
     */
    private float[] mPlotPoints;
    private int mGraphPadding;
    private int mTopPadding;
    /**
     * Horizontal pan offset of the zoomed content in pixels; move keeps it between -(scaled width
     * - view width) and 0.
     */
    private float mX;

    /**
     * Per-period average (or single) values as (period start time, value); mMaxPlotList and
     * mMinPlotList hold the period highs and lows at the same times.
     */
    private final List<Pair<Long, Float>> mPlotList = new ArrayList<>();
    private final List<Pair<Long, Float>> mMaxPlotList = new ArrayList<>();
    private final List<Pair<Long, Float>> mMinPlotList = new ArrayList<>();
    /**
     * Stress samples kept for day-view bars, as (sample time, intensity 0 to 100).
     */
    private final List<Pair<Long, Integer>> mStressPlotList = new ArrayList<>();
    /**
     * Width of one block and the gap after it; their sum is the horizontal stride used to place
     * labels, stripes and the end-of-axis label.
     */
    private float mBlockWidth;
    private float mBlockSpace;
    /**
     * Segment buffer for hint and stress stripe lines, filled and drawn in one drawLines call each
     * time.
     */
    private final float[] mHintPlotPoints = new float[MAX_NBR_HINT_LINES * FLOATS_PER_LINE];
    /**
     * Current zoom; 1 means the whole period fits the view width.
     */
    private float mScaleFactor = DEFAULT_SCALING;
    /**
     * Y coordinate of the plot bottom; values are drawn upward from it, and the activity strip and
     * time labels sit below it.
     */
    private float mGraphHeight;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Loads dimensions, colours and strings once and configures every Paint; several paints copy
     * another with set() and then override fields, so a source paint must be fully set up before
     * it is copied.
     */
    private void init() {
        Resources res = getResources();
        mTextSizePX = res.getDimensionPixelSize(R.dimen.graph_view_text_size);

        mTextDarkPaint.setColor(Color.BLACK);
        mTextDarkPaint.setTextAlign(Paint.Align.CENTER);
        // setColor replaces the alpha as well, so the alpha is applied after the colour.
        mTextDarkPaint.setAlpha(DARK_PAINT_ALPHA);
        mTextDarkPaint.setTextSize(mTextSizePX);
        mTextDarkPaint.setAntiAlias(true);

        // Copies size, alignment and antialiasing from the dark paint; the opaque GRAY colour also
        // replaces the copied alpha.
        mTextGrayPaint.set(mTextDarkPaint);
        mTextGrayPaint.setColor(Color.GRAY);

        mValueLightPaint.setColor(Color.WHITE);
        mValueLightPaint.setAlpha(LIGHT_PAINT_ALPHA);
        mValueLightPaint.setTextAlign(Paint.Align.RIGHT);
        mValueLightPaint.setFakeBoldText(true);
        mValueLightPaint.setTextSize(mTextSizePX);
        mValueLightPaint.setAntiAlias(true);

        mLeftAlignedDarkPaint.set(mTextDarkPaint);
        mLeftAlignedDarkPaint.setTextAlign(Paint.Align.LEFT);

        mCenteredLightPaint.set(mValueLightPaint);
        mCenteredLightPaint.setTextAlign(Paint.Align.CENTER);

        mCenteredDarkPaint.set(mLeftAlignedDarkPaint);
        mCenteredDarkPaint.setTextAlign(Paint.Align.CENTER);

        mRightAlignedDarkPaint.set(mLeftAlignedDarkPaint);
        mRightAlignedDarkPaint.setTextAlign(Paint.Align.RIGHT);

        mExtraBlockpaint.setColor(Color.GRAY);

        // Dashed stroke (10 px on, 10 px off) used for the weight goal line.
        mDashLine.setColor(0xdd000000);
        mDashLine.setStyle(Paint.Style.STROKE);
        mDashLine.setPathEffect(new DashPathEffect(new float[]{
                10, 10
        }, 0));

        int lineColor = ContextCompat.getColor(getContext(), R.color.graph_line_color);
        mLine.setColor(lineColor);
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeWidth(getResources().getDimensionPixelSize(
                R.dimen.graph_view_small_line_width));

        mPlotPointsPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.plot_stroke_width));
        mPlotPointsPaint.setAntiAlias(true);
        mPlotPointsPaint.setDither(true);
        mPlotPointsPaint.setStrokeJoin(Paint.Join.ROUND);
        mPlotPointsPaint.setStrokeCap(Paint.Cap.ROUND);

        mHRPlotBackgroundPaint.setColor(ActivityType.HEARTRATE.getPrimaryColor());
        // Alpha set after setColor, because setColor replaced the alpha of the type colour.
        mHRPlotBackgroundPaint.setAlpha(PLOT_BACKGROUND_ALPHA);

        mColorWeight = ActivityType.WEIGHT.getPrimaryColor();
        mWeightPlotBackgroundPaint.setColor(mColorWeight);
        mWeightPlotBackgroundPaint.setAlpha(PLOT_BACKGROUND_ALPHA);

        mActivityDetailsBackgroundPaint.setColor(Color.BLACK);
        mActivityDetailsBackgroundPaint.setAlpha(ACTIVITY_BACKGROUND_ALPHA);
        // The stroke width of the activity paints is also the height of the activity strip, as
        // read by getActivityDetailsHeight.
        mActivityDetailsBackgroundPaint.setStrokeWidth(
                res.getDimensionPixelSize(R.dimen.activity_details_stroke_width));

        mActivityDetailsPaint.setStrokeWidth(
                res.getDimensionPixelSize(R.dimen.activity_details_stroke_width));
        mActivityDetailsPaint.setAntiAlias(true);

        mStressPlotBackgroundPaint.setColor(lineColor);
        mStressPlotBackgroundPaint.setStyle(Paint.Style.STROKE);
        mStressPlotBackgroundPaint.setStrokeWidth(
                res.getDimensionPixelSize(R.dimen.graph_view_small_line_width));

        mGraphPadding = res.getDimensionPixelOffset(R.dimen.default_margin_large);

        mColorAverage = ContextCompat.getColor(getContext(), R.color.average_hr_value_color);
        mColorHighest = ContextCompat.getColor(getContext(), R.color.highest_hr_value_color);
        mColorLowest = ContextCompat.getColor(getContext(), R.color.lowest_hr_value_color);

        // Band names in the same order as DISPLAY_STRESS_INTENSITY_VALUE_ARRAY; drawStress reads
        // them by the same index.
        mStressHints = new String[] {
                res.getString(R.string.bodyeffort_recovery),
                res.getString(R.string.bodyeffort_low),
                res.getString(R.string.bodyeffort_medium),
                res.getString(R.string.bodyeffort_high),
        };

        mLargePlotRadius = res.getDimensionPixelSize(R.dimen.plot_radius_day_large);
        mSmallPlotRadius = res.getDimensionPixelSize(R.dimen.plot_radius_day_small);
        mDefaultPlotRadius = res.getDimensionPixelSize(R.dimen.plot_radius);

        mStripeColorArray = new int[]{
                ContextCompat.getColor(getContext(), R.color.stress_intensity_recovery_color),
                ContextCompat.getColor(getContext(), R.color.stress_intensity_low_color),
                ContextCompat.getColor(getContext(), R.color.stress_intensity_medium_color),
                ContextCompat.getColor(getContext(), R.color.stress_intensity_high_color)
        };

        mDefaultStartEndPadding = res.getDimensionPixelSize(R.dimen.graph_view_start_end_padding);
        // The unit system is read only here, so weight and goal conversions follow the setting in
        // effect when the view was created.
        mIsImperialUnit = User.getUser(getContext()).getUnitSystem()
                == UserProfileContract.UnitSystem.IMPERIAL;
    }

    /**
     * Replaces all data: copies the blocks, rebuilds the plot lists for the given type, picks top
     * padding, recomputes layout and requests a redraw. graphType follows the 0 day, 1 week, 2
     * month, 3 year convention, and the first block's time is taken as the start of the period.
     */
    public void setGraphViewData(Block[] blocks, int graphType, int primaryColor,
            ActivityType activityType) {

        if (blocks != null) {
            // clone copies the array, not the Block objects, so later changes to the caller's
            // array do not affect this view.
            mBlocks = blocks.clone();
        } else {
            mBlocks = new Block[0];
        }

        mActivityType = activityType;
        mBlockPaint.setColor(primaryColor);
        mGraphType = graphType;

        // All lists are cleared on every call so data from a previous period never accumulates;
        // for types other than the three handled below they stay empty.
        mPlotList.clear();
        mMaxPlotList.clear();
        mMinPlotList.clear();
        mStressPlotList.clear();

        if (ActivityType.HEARTRATE.equals(activityType)) {
            mMaxHeartRate = populateHRPlotLists(mPlotList, mMaxPlotList, mMinPlotList);
            // One four-float segment per plot is enough, since a line is added at most once per
            // plot after the first.
            mPlotPoints = new float[mPlotList.size() * FLOATS_PER_LINE];
        } else if (ActivityType.STRESS.equals(activityType)) {
            populateStressPlotLists(mStressPlotList);
        } else if (ActivityType.WEIGHT.equals(activityType)) {
            populateWeightPlotLists(mPlotList, mMaxPlotList, mMinPlotList);
            mPlotPoints = new float[mPlotList.size() * FLOATS_PER_LINE];

            // Also store goal weight
            final Context ctx = getContext();
            // Reset first so a goal from an earlier call does not remain when the goal is now
            // disabled.
            mGoalWeight = 0;
            if (WeightStorage.isUserWeightGoalEnabled(ctx)) {
                mGoalWeight = WeightStorage.getUserWeightGoal(ctx);
                if (mIsImperialUnit) {
                    mGoalWeight = ImperialUnitHelpers.convertFloatKilogramsToPounds(mGoalWeight);
                }
            }
        }

        final Resources res = getResources();
        // Body-metric graphs use the dot radius as top padding, which leaves room above the
        // highest value for a dot of the default radius.
        if (ActivityType.isBodyMetricsType(mActivityType)) {
            // Save padding and text sizes
            mTopPadding = res.getDimensionPixelSize(R.dimen.plot_radius);
            mHintNumberPadding = res.getDimensionPixelOffset(
                    R.dimen.graph_view_hint_number_padding);
        } else {
            mTopPadding = GRAPH_TOP_PADDING;
        }

        // Block width depends on the block count and graph height on the activity type, so both
        // must be recomputed before the redraw.
        updateConfiguration();
        invalidate();
    }

    /**
     * Keeps only activities whose type is not OTHER; no redraw is requested here, so the strip
     * updates on the next draw pass.
     */
    public void setPhysicalDataDetails(List<ActivityData> physicalData) {
        mActivities.clear();
        for (ActivityData data : physicalData) {
            if (!ActivityType.OTHER.equals(ActivityType.getActivityType(data))) {
                mActivities.add(data);
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Activity types other than these three draw nothing.
        if (ActivityType.HEARTRATE.equals(mActivityType)) {
            drawHeartRate(canvas);
        } else if (ActivityType.STRESS.equals(mActivityType)) {
            drawStress(canvas);
        } else if (ActivityType.WEIGHT.equals(mActivityType)) {
            drawWeight(canvas);
        }

    }

    /**
     * Draws the stripes and labels, hint lines scaled to mMaxHeartRate, then either the per-second
     * day line with the activity strip or average, high and low lines for the longer views.
     */
    private void drawHeartRate(Canvas canvas) {
        if (mBlocks.length > 0) {
            //Draw background (and time labels)
            drawPlotBackgroundAndTimeLabels(canvas, mHRPlotBackgroundPaint);

            // Rounds a quarter of the maximum down to a multiple of ten and adds ten; for a max of
            // 150: round(37.5)=38, 38/10*10=30, plus 10 gives 40, so lines at 40, 80, 120 and 150.
            int step = Math.round(mMaxHeartRate / 4f) / 10 * 10 + 10;
            long start = mBlocks[0].getTime();
            long end = getEndOfPeriod(mGraphType, start);

            // Draw the hint lines
            if (mGraphType == 0) {
                // Day view omits the 0 line; drawActivityDetails draws its own line at the graph
                // bottom.
                drawHintLines(canvas, new int[]{
                        step, step * 2, step * 3, mMaxHeartRate
                }, mMaxHeartRate);
            } else {
                drawHintLines(canvas, new int[]{
                        0, step, step * 2, step * 3, mMaxHeartRate
                }, mMaxHeartRate);
            }

            // Check if the graph is for Day view or not.
            if (mGraphType == 0) {
                //Plot values
                plotXYListValues(canvas, mColorHighest, mPlotList, start, end, mMaxHeartRate,
                        false);

                //Draw blocks if activity details has any data.
                drawActivityDetails(canvas, start, end, mActivities);
            } else {
                // Week, month and year views plot the average list plus the highest and lowest
                // lists, each in its own colour, on a 0-based axis.
                plotHighLowAverageValues(canvas, start, end, mMaxHeartRate);
            }
        }
    }

    /**
     * Chooses a weight axis range from the data or, without data, from the user's profile weight,
     * widens it to include any goal, then draws hint lines, the plots and the goal line.
     */
    private void drawWeight(Canvas canvas) {
        if (mBlocks.length > 0) {
            //Draw background (and time labels)
            drawPlotBackgroundAndTimeLabels(canvas, mWeightPlotBackgroundPaint);

            long start = mBlocks[0].getTime();
            long end = getEndOfPeriod(mGraphType, start);

            // Calculate min and max graph value needed
            final boolean haveWeightData = mPlotList != null && mPlotList.size() != 0;
            int minV;
            int maxV;
            if (haveWeightData) {
                // Casting truncates toward zero: with weights from 72.6 to 75.2 the range is 69 to
                // 78.
                minV = (int) mMinWeight - WEIGHT_MIN_MAX_OFFSET;
                maxV = (int) mMaxWeight + WEIGHT_MIN_MAX_OFFSET;
            } else {
                // No weight data, use user weight for some kind of sane estimation
                Context ctx = getContext();
                final float userWeight = User.getUser(ctx).getWeight();
                minV = (int) userWeight - WEIGHT_MIN_MAX_OFFSET;
                maxV = (int) userWeight + WEIGHT_MIN_MAX_OFFSET;
            }

            // Example: data range 69..78 and goal 68 gives max(78, 71)=78 and min(69, 65)=65, so
            // the goal line lies inside the axis.
            if (mGoalWeight > 0) {
                // We have a goal weight set
                if (haveWeightData) {
                    // We have data, adjust with +-offset
                    maxV = (int) Math.max(maxV, mGoalWeight + WEIGHT_MIN_MAX_OFFSET);
                    minV = (int) Math.min(minV, mGoalWeight - WEIGHT_MIN_MAX_OFFSET);
                } else {
                    // No data, center the range around the goal
                    minV = (int) mGoalWeight - WEIGHT_MIN_MAX_OFFSET;
                    maxV = (int) mGoalWeight + WEIGHT_MIN_MAX_OFFSET;
                }
            }

            // Hint values of 0, min+1 and max-1; the 0 hint gets a line but no number.
            drawRelativeHintLines(canvas, new int[]{
                    0, minV + WEIGHT_HINT_OFFSET, maxV - WEIGHT_HINT_OFFSET
            }, maxV, minV);

            // Year view shows monthly average, high and low; other views show the average list
            // only. forceLines connects every consecutive weight point regardless of the time gap.
            if (mGraphType == 3) {
                plotRelativeLowHighAverageValues(canvas, start, end, maxV, minV, true);
            } else {
                plotXYListValues(canvas, mColorWeight, mPlotList, start, end, maxV, minV, true);
            }

            if (mGoalWeight > 0) {
                drawGoalLine(canvas, mGoalWeight, maxV, minV);
            }
        }
    }

    /**
     * Heart-rate axes always start at 0, so this passes 0 as the minimum.
     */
    private void plotHighLowAverageValues(Canvas canvas, long start, long end, int maxV) {
        plotRelativeLowHighAverageValues(canvas, start, end, maxV, 0, false);
    }

    /**
     * The three passes share mPlotPoints; each drawLines call finishes before the next pass
     * overwrites the buffer.
     */
    private void plotRelativeLowHighAverageValues(Canvas canvas, long start, long end, int maxV,
            int minV, boolean forceLines) {
        plotXYListValues(canvas, mColorAverage, mPlotList, start, end, maxV, minV, forceLines);
        plotXYListValues(canvas, mColorHighest, mMaxPlotList, start, end, maxV, minV, forceLines);
        plotXYListValues(canvas, mColorLowest, mMinPlotList, start, end, maxV, minV, forceLines);
    }

    /**
     * Draws the goal value as a number and a dashed full-width line at the goal's height in the
     * given axis range.
     */
    private void drawGoalLine(Canvas canvas, float goalV, int maxV, int minV) {
        float offset = getRelativeZoomedValue(goalV, maxV, minV);
        final float yPos = mGraphHeight - offset;
        // Draw number
        final String sGoalValue =
                mIsImperialUnit ? String.valueOf((int) goalV) : String.valueOf(goalV);
        // Baseline sits one text height plus padding below the line, matching the hint numbers
        // drawn by drawRelativeHintLines.
        final float hintyPos = mTextSizePX + yPos + mHintNumberPadding;
        canvas.drawText(sGoalValue, 1.5f * mGraphPadding, hintyPos, mRightAlignedDarkPaint);

        // Draw line
        mPath.reset();
        mPath.moveTo(0, yPos);
        mPath.lineTo(getWidth(), yPos);
        canvas.drawPath(mPath, mDashLine);
    }

    /**
     * Draws block time labels, a closing label after the last block, day-view intensity bars with
     * the activity strip, and then four fixed band lines with their names over the whole width.
     */
    private void drawStress(Canvas canvas) {

        if (mBlocks.length > 0) {
            Calendar preAllocatedCalendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
            for (int i = 0; i < mBlocks.length; i++) {
                Block block = mBlocks[i];

                String timeLabel = getTimeLabel(preAllocatedCalendar, i, block).first;
                drawStressTimeLabel(canvas, i, timeLabel);
            }

            // x-label text at end of x-axis
            preAllocatedCalendar.clear();
            preAllocatedCalendar.set(Calendar.HOUR_OF_DAY, 24);
            String xText = TimeUtils.getHourWithLeadingZero(preAllocatedCalendar,
                    preAllocatedCalendar.getTimeInMillis());
            // One stride past the last block, where the axis ends.
            float x = mX + mBlocks.length * (mBlockWidth + mBlockSpace) + mGraphPadding;
            canvas.drawText(xText, x, mGraphHeight + BLOCK_TIME_TEXT_HEIGHT
                    + 1.5f * getActivityDetailsHeight(), mTextDarkPaint);

            final long start = mBlocks[0].getTime();
            final long end = getEndOfPeriod(mGraphType, start);

            // Draw varying stress plots for day view
            if (mGraphType == 0) {
                // Draw plots
                plotStressValues(canvas, mStressPlotList, start, end);

                // Draw blocks
                drawActivityDetails(canvas, start, end, mActivities);
            }

            // draw fixed stripes with text
            final float x0 = 0;
            final float x1 = getWidth();
            final int length = DISPLAY_STRESS_INTENSITY_VALUE_ARRAY.length;
            for (int i = 0; i < length; i++) {
                // Height above the bottom for threshold 25, 50, 75 or 100 on a 0 to 100 scale.
                float y = getRelativeValue(DISPLAY_STRESS_INTENSITY_VALUE_ARRAY[i], 100);
                // Draw line
                final int offset = i * FLOATS_PER_LINE;
                mHintPlotPoints[offset] = x0;
                mHintPlotPoints[offset + 1] = mGraphHeight - y;
                mHintPlotPoints[offset + 2] = x1;
                mHintPlotPoints[offset + 3] = mGraphHeight - y;

                // Draw text above
                float textHeight = 35;
                // Lowering y by 35 places the text baseline 35 px below the line on screen, so
                // each name sits in the band under its threshold: recovery under 25, low under 50,
                // medium under 75, high under 100.
                y -= textHeight;
                String text = mStressHints[i];
                canvas.drawText(text, mStartEndPadding, mGraphHeight - y, mLeftAlignedDarkPaint);
            }

            // Draw all lines
            canvas.drawLines(mHintPlotPoints, 0, length * FLOATS_PER_LINE,
                    mStressPlotBackgroundPaint);
        }
    }

    /**
     * Draws a horizontal strip just below the graph: a faint full-width line, then each activity
     * as a coloured segment placed by its share of the start-to-end period and clamped to the plot
     * width, followed by the two lines that frame the strip.
     */
    private void drawActivityDetails(Canvas canvas, long start, long end,
            List<ActivityData> activityDataList) {

        final long totalTime = end - start;
        final float horizontalPosition = getActivityDetailsHeight() / 2f;
        // The strip's centre line is half its height below the graph bottom, so the stroke fills
        // the space between the two framing lines.
        final float y = mGraphHeight + horizontalPosition;
        final float width = getScaledWidth() - mGraphPadding * 2;
        final float xStart = mX + mGraphPadding;
        final float xEnd = xStart + width;

        // Draw line with all activities in the background
        canvas.drawLine(mX, y, getScaledWidth(), y, mActivityDetailsBackgroundPaint);

        // Draw each activity in the list
        for (ActivityData activityData : activityDataList) {
            ActivityType type = ActivityType.getActivityType(activityData);
            if (ActivityType.OTHER.equals(type)) {
                continue;
            }

            final int color = type.getPrimaryColor();
            final long startTime = activityData.getStartTime();
            final long endTime = activityData.getEndTime();

            // The time difference is cast to float before dividing so the fraction is not
            // truncated to 0; for a day view, an activity from 06:00 to 09:00 over a 1000 px width
            // spans 250 to 375 px from xStart.
            final float startPercentage = (float)(startTime - start) / totalTime;
            final float startX = Math.min(xEnd, Math.max(xStart,
                    startPercentage * width + xStart));
            final float endPercentage = (float)(endTime - start) / totalTime;
            final float endX = Math.min(xEnd, Math.max(xStart,
                    endPercentage * width + xStart));

            //if the end time is before the start, or the start time is after the end,
            // the activity is out of bounds
            if (endX < 0 || startX > mGraphPadding + width) {
                continue;
            }

            mActivityDetailsPaint.setColor(color);
            canvas.drawLine(startX, y, endX, y, mActivityDetailsPaint);
        }

        //Draw graph bottom lines
        canvas.drawLine(0, mGraphHeight, getWidth(), mGraphHeight, mLine);
        canvas.drawLine(0, mGraphHeight + getActivityDetailsHeight(), getWidth(),
                mGraphHeight + getActivityDetailsHeight(), mLine);
    }

    /**
     * Returns the end of the day, week, month or year that contains start; any other graph type
     * gives 0.
     */
    private long getEndOfPeriod(int graphType, long start) {
        long end = 0;
        switch (graphType) {
            case 0: // day
                end = TimeUtils.getEndOfDay(start);
                break;
            case 2: // month
                end = TimeUtils.getEndOfMonth(start);
                break;
            case 1: // week
                end = TimeUtils.getEndOfWeek(start);
                break;
            case 3: // year
                end = TimeUtils.getEndOfYear(start);
                break;
            default:
                break;
        }
        return end;
    }

    /**
     * Merges the heart-rate samples of all blocks in block order and buckets them by plot period
     * (one second for day, one day for week and month, one month otherwise). Each non-empty bucket
     * adds its start time with the integer average, highest and lowest values to the three lists.
     * Returns the largest sample value, but never less than MAX_HEART_RATE.
     */
    private int populateHRPlotLists(List<Pair<Long, Float>> plotList,
            List<Pair<Long, Float>> maxPlotList, List<Pair<Long, Float>> minPlotList) {
        if (mBlocks.length == 0) {
            return MAX_HEART_RATE;
        }

        int nbrValues = 0;
        int sumValues = 0;
        int maxHRBPM = MAX_HEART_RATE;
        int highestBPM = 0;
        int lowestBPM = 0;
        final long startTime = mBlocks[0].getTime();

        final List<HeartRateData> listValues = new ArrayList<>();

        // Merge all lists into one to calculate values correctly between blocks
        for (Block block : mBlocks) {
            listValues.addAll(block.getHeartRateData());
        }

        long time = startTime;
        long startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
        for (HeartRateData val : listValues) {
            final long currentTime = val.getTimeStampLong();
            int heartRate = val.getHeartRateBPM();
            // When a sample passes the current bucket, the bucket is flushed and the period is
            // advanced; the inner loop skips empty periods. Day view from 0 with samples at 0 ms
            // and 2500 ms: the first bucket [0, 1000) is flushed, time moves to 1000 then 2000,
            // and the second sample is counted in the bucket starting at 2000.
            if (currentTime >= startOfNextPlotPeriod) {
                // Have border to next period
                if (nbrValues != 0 && sumValues != 0) {
                    // sumValues / nbrValues is integer division, so 70 and 71 average to 70.
                    plotList.add(new Pair<>(time, (float) (sumValues / nbrValues)));
                    maxPlotList.add(new Pair<>(time, (float) highestBPM));
                    minPlotList.add(new Pair<>(time, (float) lowestBPM));
                    sumValues = 0;
                    nbrValues = 0;
                    highestBPM = 0;
                    lowestBPM = 0;
                }
                // Move time item and calculate next period time
                time = startOfNextPlotPeriod;
                startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
                // Progress time one period at the time until
                // the values are withing the requested period
                while (currentTime >= startOfNextPlotPeriod) {
                    // Haven't popped over that long periods yet
                    time = startOfNextPlotPeriod;
                    startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
                }
            }
            sumValues = sumValues + heartRate;
            nbrValues++;
            highestBPM = Math.max(highestBPM, heartRate);
            // A lowest value of 0 means the bucket has no samples yet, so the first sample seeds
            // it.
            if (lowestBPM == 0) {
                lowestBPM = heartRate;
            } else {
                lowestBPM = Math.min(lowestBPM, heartRate);
            }
            maxHRBPM = Math.max(maxHRBPM, heartRate);
        }
        // Flushes the final bucket, which the loop never reaches a boundary for.
        if (nbrValues != 0 && sumValues != 0) {
            plotList.add(new Pair<>(time, (float) (sumValues / nbrValues)));
            maxPlotList.add(new Pair<>(time, (float) highestBPM));
            minPlotList.add(new Pair<>(time, (float) lowestBPM));
        }

        return maxHRBPM;
    }

    /**
     * Same bucketing as the heart-rate version, but values are floats converted to pounds when
     * imperial before aggregation, averages keep their fraction, and timestamps are parsed from
     * strings. It also tracks overall min and max in mMinWeight and mMaxWeight, which drawWeight
     * uses for its axis; both stay 0 when there are no samples.
     */
    private void populateWeightPlotLists(List<Pair<Long, Float>> plotList,
            List<Pair<Long, Float>> maxPlotList, List<Pair<Long, Float>> minPlotList) {
        mMaxWeight = 0;
        mMinWeight = 0;

        if (mBlocks.length == 0) {
            return;
        }

        int nbrValues = 0;
        float sumValues = 0;
        float highestKG = 0;
        float lowestKG = 0;
        final long startTime = mBlocks[0].getTime();

        final List<WeightData> listValues = new ArrayList<>();

        // Merge all lists into one to calculate values correctly between blocks
        for (Block block : mBlocks) {
            listValues.addAll(block.getWeighData());
        }

        long time = startTime;
        long startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
        for (WeightData wD : listValues) {
            final long currentTime = TimeUtils.parseTimestring(wD.getTimestamp());
            float weight = wD.getWeight();
            if (mIsImperialUnit) {
                weight = ImperialUnitHelpers.convertFloatKilogramsToPounds(weight);
            }
            if (currentTime >= startOfNextPlotPeriod) {
                // Have border to next period
                if (nbrValues != 0 && sumValues != 0) {
                    plotList.add(new Pair<>(time, sumValues / (float) nbrValues));
                    maxPlotList.add(new Pair<>(time, highestKG));
                    minPlotList.add(new Pair<>(time, lowestKG));
                    sumValues = 0;
                    nbrValues = 0;
                    highestKG = 0;
                    lowestKG = 0;
                }
                // Move time item and calculate next period time
                time = startOfNextPlotPeriod;
                startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
                // Progress time one period at the time until
                // the values are withing the requested period
                while (currentTime >= startOfNextPlotPeriod) {
                    // Haven't popped over that long periods yet
                    time = startOfNextPlotPeriod;
                    startOfNextPlotPeriod = getStartOfNextPlotPeriod(mGraphType, time);
                }
            }
            sumValues = sumValues + weight;
            nbrValues++;
            highestKG = Math.max(highestKG, weight);
            if (lowestKG == 0) {
                lowestKG = weight;
            } else {
                lowestKG = Math.min(lowestKG, weight);
            }
            mMaxWeight = Math.max(mMaxWeight, weight);
            // A minimum of 0 means unset, so the first weight seeds it.
            mMinWeight = mMinWeight == 0 ? weight : Math.min(mMinWeight, weight);
        }
        if (nbrValues != 0 && sumValues != 0) {
            plotList.add(new Pair<>(time, sumValues / (float) nbrValues));
            maxPlotList.add(new Pair<>(time, highestKG));
            minPlotList.add(new Pair<>(time, lowestKG));
        }
    }

    /**
     * Returns the start of the bucket after the one starting at time: 1000 ms later for day view,
     * the next day for week and month, and the next month for any other type.
     */
    private static long getStartOfNextPlotPeriod(int graphType, long time) {
        long next;

        switch (graphType) {
            case 0: // Plot every second
                next = time + 1000;
                break;
            case 1:
            case 2: // Plot every day
                next = TimeUtils.getStartOfNextDay(time);
                break;
            default: // year, plot every month
                next = TimeUtils.getStartOfNextMonth(time);
                break;
        }
        return next;
    }

    /**
     * Keeps stress samples that fall more than one second after the running mark, advancing the
     * mark in one-second steps; kept entries use the sample's own time. From a start of 0 with
     * samples at 500, 1500, 1800 and 3200 ms: 500 is dropped, 1500 is kept with the mark at 1000,
     * 1800 is dropped, and 3200 is kept with the mark at 3000.
     */
    private void populateStressPlotLists(List<Pair<Long, Integer>> plotList) {
        if (mBlocks.length == 0) {
            return;
        }

        final long firstStartTime = mBlocks[0].getTime();
        final long maxTimeBetweenPlotValues = 1000; // Only 1 stress value per second

        long lastPlotTime = firstStartTime;

        // Merge all lists into one to calculate values correctly between blocks
        final List<StressData> listValues = new ArrayList<>();
        for (Block block : mBlocks) {
            listValues.addAll(block.getStressData());
        }

        for (StressData data : listValues) {
            long currentTime = data.getTimeStampLong();
            int intensity = data.getValue();

            if (currentTime > lastPlotTime + maxTimeBetweenPlotValues) {
                // Haven't popped over that long periods yet
                while (currentTime > lastPlotTime + maxTimeBetweenPlotValues) {
                    lastPlotTime += maxTimeBetweenPlotValues;
                }
                plotList.add(new Pair<>(currentTime, intensity));
            }
        }
    }

    /**
     * Returns the label for block i (null when the block is unlabelled) and a flag that is true
     * when the label only appears because of zoom. Day view labels even blocks and, above 2x zoom,
     * odd blocks too; month view labels every third and the last block and, above 3x, all blocks;
     * week and year label every block.
     */
    private Pair<String, Boolean> getTimeLabel(Calendar preAllocatedCalendar, int i, Block block) {
        String label = null;
        boolean isSmallBlockText = false;

        switch (mGraphType) {
            case 0: // day
                if (i % DAY_LABEL_INTERVAL == 0) {
                    label = TimeUtils.getHourWithLeadingZero(preAllocatedCalendar, block.getTime());
                } else if (mScaleFactor > 2 && i % 2 != 0) {
                    label = TimeUtils.getHourWithLeadingZero(preAllocatedCalendar, block.getTime());
                    isSmallBlockText = true;
                }
                break;
            case 1: // week
                label = TimeUtils.getDateOfMonthWithLeadingZero(preAllocatedCalendar,
                        block.getTime());
                break;
            case 2: // month
                if (i % MONTH_LABEL_INTERVAL == 0 || i == mBlocks.length -1) {
                    label = TimeUtils.getDateOfMonth(preAllocatedCalendar, block.getTime());
                } else if (mScaleFactor > 3) {
                    label = TimeUtils.getDateOfMonth(preAllocatedCalendar, block.getTime());
                    isSmallBlockText = true;
                }
                break;
            case 3: // year
                label = TimeUtils.getMonth(getResources(), preAllocatedCalendar, block.getTime());
                break;
        }

        return new Pair<>(label, isSmallBlockText);
    }

    /**
     * Used for drawing the hint lines with different values relative the max value
     * @param canvas the canvas to draw upon
     * @param hints hints to draw an appropriate line for
     * @param maxV the max value to calculate value from to value in pixels.
     */
    private void drawHintLines(Canvas canvas, int[] hints, final int maxV) {
        drawRelativeHintLines(canvas, hints, maxV, 0);
    }

    /**
     * Used for drawing hint lines for relative values in the graph.
     * @param canvas the canvas to draw upon
     * @param hints the hint values to draw
     * @param maxV the max value given for this graph
     * @param minV the min value given for this graph.
     */
    private void drawRelativeHintLines(Canvas canvas, int[] hints, final int maxV, final int minV) {
        // Each hint becomes a full-width line at its mapped height with its number right-aligned
        // below it; 0 hints get a line but no number, and all lines go to Canvas in one call.
        int ptCounter = 0; // Counter of plotPoints indexes
        final float x0 = 0;
        final float x1 = getWidth();
        for (int hint: hints) {
            // Draw line
            final float hintyPos = getRelativeZoomedValue(hint, maxV, minV);
            final float graphHeightSubHintYPos = mGraphHeight - hintyPos;
            final int offset = ptCounter * FLOATS_PER_LINE;
            mHintPlotPoints[offset] = x0;
            mHintPlotPoints[offset + 1] = graphHeightSubHintYPos;
            mHintPlotPoints[offset + 2] = x1;
            mHintPlotPoints[offset + 3] = graphHeightSubHintYPos;
            ptCounter++;

            // Draw number
            if (hint != 0) {
                final String sHint = String.valueOf(hint);
                final float y = mTextSizePX + graphHeightSubHintYPos + mHintNumberPadding;
                canvas.drawText(sHint, 1.5f * mGraphPadding, y, mRightAlignedDarkPaint);
            }
        }
        canvas.drawLines(mHintPlotPoints, 0, ptCounter * FLOATS_PER_LINE, mLine);
    }

    /**
     * Width and height are only final after layout, so block geometry and graph height are
     * recomputed here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateConfiguration();
    }

    /**
     * This does all the layouting work so that everything look good and nice
     */
    private void updateConfiguration() {
        mStartEndPadding = 0;
        // Layout specific configuration to fit everything correctly
        if (mBlocks.length != 0) {
            // Integer division: a 1080 px view with 24 blocks gives 45 px per block, below 50, so
            // the gap is 5.
            if (getWidth() / mBlocks.length < 50) {
                mBlockSpace = 5;
                mStartEndPadding = mDefaultStartEndPadding;
            } else {
                mBlockSpace = 10;
                mStartEndPadding = mDefaultStartEndPadding;
            }

            // Day view divides the usable scaled width by the block count; with 1016 px usable and
            // 24 blocks the stride is about 42.3 px and the width about 37.3 px.
            if (mGraphType == 0) {
                // We have 24 hours to show, all day
                mBlockWidth = ((getScaledWidth() - mGraphPadding * 2) / mBlocks.length)
                        - mBlockSpace;
            } else {
                // Days, weeks, month and year view
                mBlockWidth = ((getScaledWidth() - mGraphPadding * 2) / (mBlocks.length - 1))
                        - mBlockSpace;
            }
        }

        // Calculate the graph height
        if (ActivityType.isBodyMetricsType(mActivityType)) {
            // Body-metric graphs reserve two strip heights and the label height below the plot;
            // other types use a fixed bottom margin.
            mGraphHeight = getHeight() - getActivityDetailsHeight() * 2 - BLOCK_TIME_TEXT_HEIGHT;
        } else {
            mGraphHeight = getHeight() - GRAPH_BOTTOM_MARGIN - BLOCK_TIME_TEXT_HEIGHT;
        }
    }

    /**
     * The strip height is defined by the stroke width of the activity paint.
     */
    private float getActivityDetailsHeight() {
        return mActivityDetailsPaint.getStrokeWidth();
    }

    /**
     * Stress labels use the same x as block i and sit one and a half strip heights below the usual
     * label baseline; empty or null labels are skipped.
     */
    private void drawStressTimeLabel(Canvas canvas, int i, String label) {
        float x = (mX + i * (mBlockWidth + mBlockSpace) + mGraphPadding);
        if (!TextUtils.isEmpty(label)) {
            canvas.drawText(label, x, mGraphHeight + BLOCK_TIME_TEXT_HEIGHT
                    + (1.5f * getActivityDetailsHeight()), mTextDarkPaint);
        }
    }

    /**
     * Handles both the time labels and adds the background at the blocks with correct color to the
     * given paint.
     * @param canvas Canvas to draw on.
     * @param paint Paint with color.
     */
    private void drawPlotBackgroundAndTimeLabels(Canvas canvas, Paint paint) {
        // Labels each block at its stride position and, among labelled blocks whose flag is false,
        // draws a stripe on every second one, beginning with the second, as a rect centred on the
        // label from mTopPadding to the graph bottom. In day view the stripes fall at blocks 2, 6,
        // 10 and onward.
        Calendar preAllocatedCalendar = CalendarCache.getCalendar(CALENDAR_CACHE_TAG);
        boolean drawRect = false;
        // yOffset holds half of the stripe width and is applied horizontally around the label x.
        float yOffset = getStripeWidth() / 2;
        // If graph is for day view, then we need to shift labels to the desired places.
        float xOffsetForDay = (mGraphType == 0) ?
                mActivityDetailsPaint.getStrokeWidth() : 0.0f;

        for (int i = 0; i < mBlocks.length; i++) {
            Block block = mBlocks[i];
            Pair<String, Boolean> timeLabel = getTimeLabel(preAllocatedCalendar, i, block);
            float x = (mX + i * (mBlockWidth + mBlockSpace) + mGraphPadding);

            if (!TextUtils.isEmpty(timeLabel.first)) {
                canvas.drawText(timeLabel.first, x, mGraphHeight + BLOCK_TIME_TEXT_HEIGHT
                        + xOffsetForDay, mTextDarkPaint);
                if (!timeLabel.second) {
                    if (drawRect) {
                        canvas.drawRect(x - yOffset, mTopPadding, x + yOffset,
                                mGraphHeight, paint);
                    }

                    // Create the background with given Paint object,
                    // placed at every other labelled block.
                    drawRect = !drawRect;
                }
            }
        }

        // Draw last hour at end of graph (by using 24:00)
        if (mGraphType == 0) {
            preAllocatedCalendar.clear();
            preAllocatedCalendar.set(Calendar.HOUR_OF_DAY, 24);
            String xText = TimeUtils.getHourWithLeadingZero(preAllocatedCalendar,
                    preAllocatedCalendar.getTimeInMillis());
            float x = mX + mBlocks.length * (mBlockWidth + mBlockSpace) + mGraphPadding;
            canvas.drawText(xText, x, mGraphHeight + BLOCK_TIME_TEXT_HEIGHT + xOffsetForDay,
                    mTextDarkPaint);
        }

    }

    /**
     * Stripe width in pixels: two strides in day view, three in month view and one in week and
     * year views; any other type gives 0.
     */
    private float getStripeWidth() {
        float stripeWidth = 0.0f;
        switch (mGraphType) {
            case 0: // day
                stripeWidth = (mBlockWidth + mBlockSpace) * DAY_LABEL_INTERVAL;
                break;
            case 1: // week
                stripeWidth = mBlockWidth + mBlockSpace;
                break;
            case 2: // month
                stripeWidth = (mBlockWidth + mBlockSpace) * MONTH_LABEL_INTERVAL;
                break;
            case 3: // year
                stripeWidth = mBlockWidth + mBlockSpace;
                break;
        }
        return stripeWidth;
    }

    /**
     * Overload for axes that start at 0.
     */
    private void plotXYListValues(Canvas canvas, int color, List<Pair<Long, Float>> plotXYList,
            long start, long end, int maxV, boolean forceToUseAllPlots) {
        plotXYListValues(canvas, color, plotXYList, start, end, maxV, 0, forceToUseAllPlots);
    }

    /**
     * Maps each (time, value) pair to screen coordinates, draws a dot per plot and batches a line
     * from the previous plot when the two are close enough in time. The dot radius depends on zoom
     * in day view, and the time span used for x mapping is shortened by one day (week, month) or
     * 31 days (year) so the last period's point, stamped at its start, lands on the right edge.
     */
    private void plotXYListValues(Canvas canvas, int color, List<Pair<Long, Float>> plotXYList,
            long start, long end, int maxV, int minV,
            boolean forceToUseAllPlots) {

        float plotRadius;

        mPlotPointsPaint.setColor(color);
        int ptCounter = 0; // Counter of plotPoints indexes
        long timeBetweenPlotsForConnectionThreshold;
        long borderToLineThreshold = 0;

        if (mGraphType == 0) {
            // In Day view. The plot radius increase when the user zooms, from small to large radius
            if (mScaleFactor >= 10f) {
                plotRadius = mLargePlotRadius;
            } else {
                // Linear blend by zoom: at 1x the radius is 0.9 of the small radius plus 0.1 of
                // the large one; at 10x and above it is the large radius.
                plotRadius = interpolate(mSmallPlotRadius, mLargePlotRadius,
                        mScaleFactor / 10f);
            }
        } else {
            plotRadius = mDefaultPlotRadius;
        }

        switch (mGraphType) {
            case 0: // day, no padding
                // With forceToUseAllPlots every consecutive pair is connected, since no gap can
                // reach Long.MAX_VALUE.
                if (forceToUseAllPlots) {
                    timeBetweenPlotsForConnectionThreshold = Long.MAX_VALUE;
                } else {
                    timeBetweenPlotsForConnectionThreshold =
                            DAY_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS;
                }
                break;
            case 1: // week, progress one day of padding and interpolate between
                // data
                borderToLineThreshold = TimeUnit.DAYS.toMillis(1);
                if (forceToUseAllPlots) {
                    timeBetweenPlotsForConnectionThreshold = Long.MAX_VALUE;
                } else {
                    timeBetweenPlotsForConnectionThreshold =
                            WEEK_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS;
                }
                break;
            case 2:  // month, progress one day of padding and interpolate
                // between data
                borderToLineThreshold = TimeUnit.DAYS.toMillis(1);
                if (forceToUseAllPlots) {
                    timeBetweenPlotsForConnectionThreshold = Long.MAX_VALUE;
                } else {
                    timeBetweenPlotsForConnectionThreshold =
                            MONTH_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS;
                }
                break;
            default:    // progress one month of padding and interpolate between data
                if (forceToUseAllPlots) {
                    timeBetweenPlotsForConnectionThreshold = Long.MAX_VALUE;
                } else {
                    timeBetweenPlotsForConnectionThreshold =
                            YEAR_VIEW_MAX_TIME_FOR_CONNECTING_PLOTS;
                }
                borderToLineThreshold =  TimeUnit.DAYS.toMillis(31);
                break;
        }

        // Example week: 7 days minus 1 leaves 6 days, so a point stamped at the start of the
        // seventh day maps to 100 % of the width.
        final long borderTime = end - start - borderToLineThreshold;

        long lastData = 0;
        float drawX = -1; // Out of bound
        float drawY = -1; // Out of bound
        float x;
        float y;

        final float width = getScaledWidth() - mGraphPadding * 2;

        //Draw plots with lines
        for (Pair<Long, Float> plotXY : plotXYList) {
            // Fraction of the shortened span, then scaled to the zoomed width and shifted by the
            // pan offset and left padding.
            float percentage = (float)(plotXY.first - start) / borderTime;
            x = mX + percentage * width + mGraphPadding;

            float value = getRelativeZoomedValue(plotXY.second, maxV, minV);

            y = mGraphHeight - value;

            // Skip plots that are out of bounds
            if (x < 0 || drawX > mGraphPadding + width) {
                drawX = x;
                drawY = y;
                lastData = plotXY.first;
                continue;
            }

            // only draw the dots if we are not zooming out of the day view, or if a threshold of
            // zoom has been reached.
            if (mScaleFactor >= (DAY_LABEL_INTERVAL * 2) || mGraphType != 0) {
                DOT_RECT.set(x - plotRadius, y - plotRadius, x + plotRadius, y + plotRadius);
                canvas.drawOval(DOT_RECT, mPlotPointsPaint);
            }

            // connect to the previous plot only if the plot spacing is below the threshold.
            if (lastData != 0 && plotXY.first - lastData < timeBetweenPlotsForConnectionThreshold) {
                final int offset = ptCounter * FLOATS_PER_LINE;
                mPlotPoints[offset] = drawX;
                mPlotPoints[offset + 1] = drawY;
                mPlotPoints[offset + 2] = x;
                mPlotPoints[offset + 3] = y;
                ptCounter++;
            }
            drawX = x;
            drawY = y;
            lastData = plotXY.first;

        }
        // Draws every collected segment at once; ptCounter is at most the list size, which fits in
        // mPlotPoints.
        canvas.drawLines(mPlotPoints, 0, ptCounter * FLOATS_PER_LINE, mPlotPointsPaint);

    }

    /**
     * Linear interpolation: distance 0 returns first, 1 returns second.
     */
    private float interpolate(float first, float second, float distance) {
        return (first * (1.0f - distance)) + (second * distance);
    }

    /**
     * Draws each stress sample as a bar ending at its own time and starting at the later of the
     * previous sample's time and 10 minutes earlier; the first bar is also clamped to the period
     * start. Samples at 08:00 and 08:30 give a second bar from 08:20 to 08:30.
     */
    private void plotStressValues(Canvas canvas, List<Pair<Long, Integer>> plotXYList, long start,
            long end) {
        final long totalTime = end - start;
        final float graphHeight = mGraphHeight;
        final float width = getScaledWidth() - mGraphPadding * 2;

        final int plotListSize = plotXYList.size();
        long minTime = start;
        long maxTime = start;

        float drawX;
        final float x0 = mX + mGraphPadding;
        // Pixels per millisecond across the usable zoomed width.
        final float timeFactor = width / totalTime;

        //Draw plots with bars
        for (int i = 0; i < plotListSize; i++) {
            // Calculate start time
            final Pair<Long, Integer> plot = plotXYList.get(i);
            maxTime = plot.first;

            if (i > 0) {
                // Have previous plot
                minTime = plotXYList.get(i - 1).first;

                minTime = Math.max(minTime,
                        maxTime - DAY_VIEW_DEFAULT_TIME_FOR_DRAWING_BARS);
            } else {
                // This is the first plot
                minTime = maxTime - DAY_VIEW_DEFAULT_TIME_FOR_DRAWING_BARS;
                minTime = Math.max(minTime, start);
            }

            float x0Percent = (float) (minTime - start);
            float x1Percent = (float) (maxTime - start);

            drawX = x0 + (x0Percent * timeFactor);
            float drawXEnd = x0 + (x1Percent * timeFactor);

            //if the end time is before the start, or the start time is after the end,
            // the plot is out of bounds
            if (drawXEnd < 0 || drawX > mGraphPadding + width) {
                continue;
            }

            // Intensity is on a 0 to 100 scale, so it maps to a share of the usable height.
            float y = getRelativeValue(plot.second, 100);
            float drawY = graphHeight - y;

            // graphHeight - drawY is the bar height; the band index can be 4 at full intensity, so
            // it is clamped into the colour array.
            int colorIndex = getStressIntensityIndex(graphHeight - drawY);
            if (colorIndex >= mStripeColorArray.length) {
                colorIndex = mStripeColorArray.length - 1;
            } else if (colorIndex < 0) {
                colorIndex = 0;
            }
            mBlockPaint.setColor(mStripeColorArray[colorIndex]);
            // Ending one pixel early leaves a gap between adjacent bars.
            canvas.drawRect(drawX, drawY, drawXEnd - 1, graphHeight, mBlockPaint);
        }
    }

    /**
     * Maps a value from 0..max to a height above the graph bottom; with a graph height of 500 and
     * top padding 60 (440 px usable), 50 out of 100 gives 220 px.
     */
    private float getRelativeValue(int hrBPM, int maxHRBPM) {
        return (hrBPM * (mGraphHeight - mTopPadding)) / maxHRBPM;
    }
    
    /**
     * Maps value from minHRBPM..maxHRBPM to 0..usable height; the denominator of at least 1 avoids
     * dividing by zero when both bounds are equal. With 440 px usable, 75 in 69..78 gives 440 * 6
     * / 9, about 293 px.
     */
    private float getRelativeZoomedValue(float value, int maxHRBPM, int minHRBPM) {
        float numerator = (mGraphHeight - mTopPadding) * (value - minHRBPM);
        float denominator = Math.max(1, (maxHRBPM - minHRBPM));

        return numerator / denominator;
    }

    /**
     * Scans thresholds from highest to lowest and returns one more than the index of the first
     * threshold at or below height y: 0 below 25 %, 1 from 25 %, 2 from 50 %, 3 from 75 %, 4 at
     * 100 %. A value of 60 returns 2, the medium band.
     */
    private int getStressIntensityIndex(float y) {
        for (int i = DISPLAY_STRESS_INTENSITY_VALUE_ARRAY.length - 1; i >= 0; i--) {
            final int stressIntensity = DISPLAY_STRESS_INTENSITY_VALUE_ARRAY[i];
            float y1 = getRelativeValue(stressIntensity, 100);
            if (y >= y1) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Width of the whole zoomed content; a 1080 px view at 2.5x gives 2700 px.
     */
    private float getScaledWidth() {
        return getWidth() * mScaleFactor;
    }

    public boolean isScaled() {
        return mScaleFactor != DEFAULT_SCALING;
    }

    /**
     * Posted to the view's message queue, so the reset takes effect after the current event;
     * move(0) then clamps mX into the unzoomed range [0, 0], returning it to 0.
     */
    public void restoreDefaultScale() {
        post(new Runnable() {
            @Override
            public void run() {
                mScaleFactor = DEFAULT_SCALING;
                move(0); // Clamp the position to the default scale
                updateConfiguration();
                invalidate();
            }
        });
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // Returning false leaves the detector's previous span unchanged, so later events keep
        // accumulating the factor.
        if (scale < SCALING_THRESHOLD) {
            // Ignore degenerate scale factors
            return false;
        }

        // Squaring speeds up zoom: a detector factor of 1.1 becomes 1.21 and 0.9 becomes 0.81.
        float scaleFactor = scale * scale;
        handleScale(scaleFactor, detector.getFocusX());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Panning is only possible while zoomed; distanceX is the previous position minus the
        // current one, so it is negated to make the content follow the finger.
        if (Float.compare(mScaleFactor, DEFAULT_SCALING) != 0) {
            move(-distanceX);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Clamps the new zoom to 1..20 and, when it changes, shifts mX so the content point under the
     * focus stays put. With mX 0, focus 500 and scale 1.21, deltaX is 500 * -0.21 = -105; the
     * point at 500 moves to 605 and the shift brings it back to 500.
     */
    private void handleScale(float scale, float fx) {
        final float newScaleFactor = Math.max(sMinScaleFactor,
                Math.min(mScaleFactor * scale, sMaxScaleFactor));

        if (Float.compare(mScaleFactor, newScaleFactor) != 0) {
            mScaleFactor = newScaleFactor;

            // Fix x position to still be centered around fixed point
            float x0 = (fx - mX);
            float deltaX = x0 * (1 - scale);
            move(deltaX);

            updateConfiguration();

            invalidate();
        }
    }

    /**
     * Applies a horizontal shift while keeping mX between -(scaled width - view width) and 0; at
     * 2x in a 1080 px view the range is -1080..0. It recomputes layout and invalidates itself, so
     * callers need no redraw of their own.
     */
    private void move(float scrollBy) {

        if (mX + scrollBy > 0) {
            mX = 0;
        } else if (mX + scrollBy < -(getScaledWidth() - getWidth())) {
            mX = -(getScaledWidth() - getWidth());
        } else {
            mX += scrollBy;
        }
        updateConfiguration();
        invalidate();
    }
}
