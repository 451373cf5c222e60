/*
 * Draws one week of sleep as seven horizontal rows, each a 24 hour window that starts 12 hours
 * before the corresponding week day begins. setCurrentWeek fixes the window starts and row labels,
 * and setSleepSessions cuts each session into per-row pieces whose times are relative to their
 * row's start, totals the sleep per row and sorts the pieces. onSizeChanged derives the
 * pixels-per-millisecond scale and creates the two renderers, and onDraw uses both. Both setters
 * must run before drawing, because onDraw reads the labels, durations and session list they fill.
 * Pieces flagged with smart band data go to the band renderer and the rest go to the simple one.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.graph.SleepSegment;
import com.velnenor.lifelog.ui.graph.SleepSession;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows a 24 hour period for a whole week.
 * Sessions which cross the day boundary are split and drawn separately for each day.
 */
public class SleepWeekChart extends View {

    /**
     * When true, drawSessions clips every renderer to the session window, so pieces that reach
     * past an edge are cut off there.
     */
    private static final boolean CLIP_VIEW_PORT = true;

    private static final int DAYS_IN_WEEK = 7;
    private static final int WEEKDAY_LEN = 3;
    private static final int MIDNIGHT_INDICATOR_SIZE_DP = 24;
    private static final int PADDING_HORIZONTAL_DP = 16;
    private static final int PADDING_TOP_DP = 24;
    private static final int PADDING_BOTTOM_DP = 16;
    private static final int SESSION_HEIGHT_DP = 16;
    private static final int SESSION_SPACING_DP = 16;
    private static final int AXIS_TEXT_SIZE_DP = 12;
    /**
     * Horizontal inset of the session window on each side, which leaves room for the weekday label
     * on the left and the duration on the right.
     */
    private static final int AXIS_HORIZONTAL_PADDING_DP = 64 + 8;
    private static final int AXIS_VERTICAL_PADDING_DP = 16;

    /**
     * Shifts every row start 12 hours before the week day it belongs to, so the middle of a row
     * falls 12 hours after the row start.
     */
    private static final long SLEEP_WINDOW_OFFSET =
            TimeUnit.HOURS.toMillis(12);
    private static final long SLEEP_WINDOW_DURATION = TimeUnit.HOURS.toMillis(24);
    /**
     * Offsets from the row start where axis labels are drawn, paired by index with AXIS_LABELS, so
     * that array needs at least five entries.
     */
    private static final long[] AXIS_POSITIONS = {

            TimeUnit.HOURS.toMillis(0),
            TimeUnit.HOURS.toMillis(6),
            TimeUnit.HOURS.toMillis(12),
            TimeUnit.HOURS.toMillis(18),
            TimeUnit.HOURS.toMillis(24),
    };
    private static final String[] AXIS_LABELS = TimeUtils.getNoonToNoonHourLabels();

    /**
     * Per-row weekday labels and formatted sleep totals, filled by setCurrentWeek and
     * setSleepSessions and read on every draw.
     */
    private final String[] mWeekDays = new String[DAYS_IN_WEEK];
    private final String[] mDurations = new String[DAYS_IN_WEEK];
    /** Start of each day, in milliseconds since the epoch. */
    private final long[] mStartOfDays = new long[DAYS_IN_WEEK];
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisBackgroundPaint = new Paint();
    private final Paint mSessionBackgroundPaint = new Paint();
    private final RectF mSessionBounds = new RectF();
    private final RectF mWindowBounds = new RectF();
    /**
     * Per-row session pieces with times relative to their row start, sorted by row and then by
     * start.
     */
    private final List<NormalizedSleepSession> mSessionList =
            new ArrayList<NormalizedSleepSession>();

    private Drawable mMidnightDrawable;
    private int mAxisBackgroundColor;
    private SleepDataRenderer mDefaultRenderer;
    private SleepDataRenderer mSmartBandRenderer;
    private float mDensity;
    private float mSessionHeight;
    private int mChartHeight;
    private int mAxisFontHeight;
    /**
     * Horizontal scale of the session window, for example 648 px over 86,400,000 ms gives 27 px
     * per hour.
     */
    private float mPxPerMillis;
    /**
     * Start of the first row: the start of the week minus SLEEP_WINDOW_OFFSET.
     */
    private long mWeekStart;

    public SleepWeekChart(Context context) {
        super(context);
        init();
    }

    public SleepWeekChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SleepWeekChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; it must run before the first measure because
     * getDesiredAxisHeight reads mAxisFontHeight and dpToPx reads mDensity.
     */
    private void init() {
        final Context context = getContext();

        mMidnightDrawable = ContextCompat.getDrawable(context, R.drawable.ic_midnight);
        mMidnightDrawable.setColorFilter(
                new PorterDuffColorFilter(
                        0b10001010_00000000_00000000_00000000,
                        PorterDuff.Mode.SRC_IN));

        /* Draw in a software layer. */
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // mDensity is needed before any dpToPx call, including the session height just below.
        final Resources resources = getResources();
        mDensity = resources.getDisplayMetrics().density;
        mSessionHeight = dpToPx(SESSION_HEIGHT_DP);

        final int axisTextColor = ContextCompat.getColor(context, R.color.black_alpha_54);
        mAxisBackgroundColor = ContextCompat.getColor(context, R.color.sleep_chart_axis_background_color);
        mTextPaint.setColor(axisTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(dpToPx(AXIS_TEXT_SIZE_DP));
        mAxisBackgroundPaint.setColor(mAxisBackgroundColor);

        final int sessionBackgroundColor =
                ContextCompat.getColor(context, R.color.sleep_primary_color);
        mSessionBackgroundPaint.setColor(sessionBackgroundColor & 0xdffffff);

        // The height of the first axis label is taken as the font height for vertically centering
        // all labels and for sizing the axis strip.
        Rect textBounds = new Rect();
        final String label = AXIS_LABELS[0];
        mTextPaint.getTextBounds(label, 0, label.length(), textBounds);
        mAxisFontHeight = textBounds.height();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width asks only for the minimum width plus padding, so the view stretches to whatever
        // its parent allows, while height asks for all seven rows plus the axis.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                measureDimension(desiredWidth, widthMeasureSpec),
                measureDimension(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Context context = getContext();
        int paddingTop = getPaddingTop();
        int paddingStart = getPaddingStart();
        int paddingEnd = getPaddingEnd();
        int paddingBottom = getPaddingBottom();

        // Everything above the axis strip and below the top padding becomes the chart height that
        // drawSessions clips to.
        int axisHeight = paddingBottom + getDesiredAxisHeight();
        mChartHeight = h - axisHeight - paddingTop;
        mWindowBounds.set(paddingStart, paddingTop, w - paddingEnd, h - paddingBottom);
        // Both the scale and the renderers depend on the width, so they are rebuilt on every size
        // change.
        int availableWidth = getSessionBackgroundWidth(w);
        mPxPerMillis = (float) availableWidth / SLEEP_WINDOW_DURATION;

        // The old renderers are released first, because the band renderer holds a bitmap the size
        // of the view.
        recycleRenderers();
        float radius = mSessionHeight / 2.f;
        mDefaultRenderer = new SimpleSleepDataRenderer(context, radius);
        mSmartBandRenderer = new SmartBandSleepDataRenderer(context, mPxPerMillis, w, h, radius);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching released the renderers, and onSizeChanged is not called again if the size
        // stays the same, so they are rebuilt here when the view already has a size.
        if (mDefaultRenderer == null && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleRenderers();
    }

    private void recycleRenderers() {
        if (mDefaultRenderer != null) {
            mDefaultRenderer.recycle();
            mDefaultRenderer = null;
        }
        if (mSmartBandRenderer != null) {
            mSmartBandRenderer.recycle();
            mSmartBandRenderer = null;
        }
    }

    /**
     * Must run before setSleepSessions, which measures day indexes from mWeekStart.
     */
    public void setCurrentWeek(long timestamp) {
        mWeekStart = TimeUtils.getStartOfWeek(timestamp) - SLEEP_WINDOW_OFFSET;

        final Context ctx = getContext();
        final Locale locale = Locale.getDefault();
        final long oneDayInMillis = TimeUnit.DAYS.toMillis(1);

        for (int i = 0; i < mStartOfDays.length; i++) {
            // The label comes from the instant 24 hours after the row start, which is 12 hours
            // after week day i begins.
            mStartOfDays[i] = mWeekStart + i * oneDayInMillis;
            long weekDay = mStartOfDays[i] + oneDayInMillis;
            mWeekDays[i] = DateUtils.formatDateTime(ctx, weekDay, DateUtils.FORMAT_SHOW_WEEKDAY)
                    .toUpperCase(locale);
        }
    }

    /**
     * Builds the row pieces, the sleep totals and the sort order, then requests a redraw; a
     * session whose start falls in row 7 or later adds nothing.
     */
    public void setSleepSessions(List<SleepSession> sessionList) {

        mSessionList.clear();
        long[] durations = new long[DAYS_IN_WEEK];

        for (SleepSession session : sessionList) {

            /* Day index within the week. */
            long sessionStartTime = session.mStartTime;
            // Day indexes count whole days from mWeekStart, for example a start 1 day 10 hours
            // after it gives row 1.
            int startDay =
                    (int) TimeUnit.MILLISECONDS.toDays(sessionStartTime - mWeekStart);
            long sessionEndTime = session.mEndTime;
            int endDay = (int) TimeUnit.MILLISECONDS.toDays(sessionEndTime - mWeekStart);
            List<SleepSegment> typeList = session.mSleepSegmentList;
            int size = typeList.size();

            if (startDay < DAYS_IN_WEEK) {

                // The whole session fits in one row: for a start 1 d 10 h and an end 1 d 18 h
                // after mWeekStart, the piece runs from 10 h to 18 h in row 1, and 8 hours go to
                // that row's total.
                if (startDay == endDay) {

                    long startOfSessionDay = mStartOfDays[startDay];
                    SleepSegment[] segments = new SleepSegment[size];

                    for (int i = 0; i < size; i++) {
                        SleepSegment sleepSegment = typeList.get(i);
                        segments[i] = new SleepSegment(
                                        sleepSegment.mType,
                                        sleepSegment.mStartTime - startOfSessionDay,
                                        sleepSegment.mEndTime - startOfSessionDay);
                    }

                    long relativeSessionStart = sessionStartTime - startOfSessionDay;
                    long relativeSessionEnd = sessionEndTime - startOfSessionDay;
                    mSessionList.add(new NormalizedSleepSession.Builder()
                            .setDate(mStartOfDays[startDay])
                            .setStart(relativeSessionStart)
                            .setEnd(relativeSessionEnd)
                            .setSegments(segments)
                            .hasSmartBandData(session.mHasSmartBandData)
                            .build());
                    // Totals use the real session length; each row is summed separately.
                    durations[startDay] += sessionEndTime - sessionStartTime;

                } else if (endDay >= DAYS_IN_WEEK) {

                    /* Clip sessions ending after this week. */

                    long startOfSessionDay = mStartOfDays[startDay];
                    // The session ends after the last row, so the piece is cut off at the end of
                    // its starting row.
                    long endOfSessionDay = startOfSessionDay + TimeUnit.DAYS.toMillis(1);
                    List<SleepSegment> sessionSegments = new ArrayList<SleepSegment>();

                    for (SleepSegment segment : typeList) {

                        long segmentEnd = segment.mEndTime;

                        // Segments that end inside the row keep their times, and any other segment
                        // is clamped to end at the row end.
                        if (segmentEnd < endOfSessionDay) {
                            sessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            segment.mStartTime - startOfSessionDay,
                                            segment.mEndTime - startOfSessionDay));
                        } else {
                            sessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            segment.mStartTime - startOfSessionDay,
                                            endOfSessionDay - startOfSessionDay));
                        }
                    }

                    mSessionList.add(new NormalizedSleepSession.Builder()
                            .setDate(mStartOfDays[startDay])
                            .setStart(sessionStartTime - startOfSessionDay)
                            .setEnd(endOfSessionDay - startOfSessionDay)
                            .setSegments(sessionSegments)
                            .hasSmartBandData(session.mHasSmartBandData)
                            .build());
                    // Only the part up to the row end counts toward the total.
                    durations[startDay] += endOfSessionDay - sessionStartTime;

                } else {

                    /* Crossing into the next day, we add two new sessions */
                    long startOfFirstSessionDay = mStartOfDays[startDay];
                    // The session crosses into the next row, so it becomes two pieces split at the
                    // start of the end row: for a start 1 d 20 h and an end 2 d 3 h, row 1 gets 20
                    // h to 24 h and row 2 gets 0 h to 3 h.
                    long startOfSecondSessionDay = mStartOfDays[endDay];
                    long firstSessionStart = sessionStartTime;
                    long firstSessionEnd = startOfSecondSessionDay;
                    long secondSessionStart = startOfSecondSessionDay;
                    long secondSessionEnd = sessionEndTime;
                    final List<SleepSegment> firstSessionSegments =
                            new ArrayList<SleepSegment>();
                    final List<SleepSegment> secondSessionSegments =
                            new ArrayList<SleepSegment>();

                    for (SleepSegment segment : typeList) {

                        long segmentStart = segment.mStartTime;
                        long segmentEnd = segment.mEndTime;

                        // Segments ending before the split go to the first piece, those starting
                        // at or after it go to the second, and a segment spanning the split is cut
                        // in two.
                        if (segmentEnd < firstSessionEnd) {
                            /* Only first */
                            firstSessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            segment.mStartTime - startOfFirstSessionDay,
                                            segment.mEndTime - startOfFirstSessionDay));
                        } else if (segmentStart >= firstSessionEnd) {
                            /* Only second */
                            secondSessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            segment.mStartTime - startOfSecondSessionDay,
                                            segment.mEndTime - startOfSecondSessionDay));
                        } else {
                            /* Crosses from the first to the second session */
                            firstSessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            segment.mStartTime - startOfFirstSessionDay,
                                            firstSessionEnd - startOfFirstSessionDay));
                            secondSessionSegments.add(new SleepSegment(
                                            segment.mType,
                                            firstSessionEnd - startOfSecondSessionDay,
                                            segment.mEndTime - startOfSecondSessionDay));
                        }
                    }

                    mSessionList.add(new NormalizedSleepSession.Builder()
                            .setDate(mStartOfDays[startDay])
                            .setStart(firstSessionStart - startOfFirstSessionDay)
                            .setEnd(firstSessionEnd - startOfFirstSessionDay)
                            .setSegments(firstSessionSegments)
                            .hasSmartBandData(session.mHasSmartBandData)
                            .build());
                    // The totals are divided the same way: 4 hours go to row 1 and 3 hours to row
                    // 2 in the example above.
                    durations[startDay] += firstSessionEnd - firstSessionStart;

                    mSessionList.add(new NormalizedSleepSession.Builder()
                            .setDate(mStartOfDays[endDay])
                            .setStart(secondSessionStart - startOfSecondSessionDay)
                            .setEnd(secondSessionEnd - startOfSecondSessionDay)
                            .setSegments(secondSessionSegments)
                            .hasSmartBandData(session.mHasSmartBandData)
                            .build());
                    durations[endDay] += secondSessionEnd - secondSessionStart;
                }
            }
        }

        Context context = getContext();

        // Every row gets a formatted total, including rows with zero sleep.
        for (int i = 0; i < durations.length; i++) {
            mDurations[i] =
                    TimeUtils.getMillisecondsFormattedStringWithShortHour(
                            context, durations[i]);
        }

        // Sorting by row start and then by start within the row fixes the drawing order.
        Collections.sort(mSessionList, new Comparator<NormalizedSleepSession>() {
            @Override
            public int compare(NormalizedSleepSession o1, NormalizedSleepSession o2) {
                int compareDate = Long.compare(o1.date, o2.date);
                if (compareDate == 0) {
                    compareDate = Long.compare(o1.start, o2.start);
                }
                return compareDate;
            }
        });

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no pieces nothing is drawn, not even the row backgrounds or labels.
        if (!mSessionList.isEmpty()) {
            int width = getWidth();
            int height = getHeight();

            // The order sets the stacking: row backgrounds and labels, then the clipped sessions,
            // then the axis strip, and last the centre band with its icon on top of everything.
            drawStaticItems(canvas, width);
            drawSessions(canvas, width, mChartHeight);
            drawAxis(canvas, width, height, mChartHeight);
            drawMidnightIndicator(canvas, width, height);
        }
    }

    /**
     * Draws the background bar for each row with the weekday label on its left and the sleep total
     * on its right.
     */
    private void drawStaticItems(Canvas canvas, int width) {
        final int midX = width / 2;
        final float sessionBackgroundWidth = getSessionBackgroundWidth(width);
        final int sessionHeight = dpToPx(SESSION_HEIGHT_DP);
        final int sessionSpacing = dpToPx(SESSION_SPACING_DP);
        // Row centers start half a row below the top padding; at density 2 this is 48 + 16 = 64
        // px, and each later row sits 64 px lower.
        final float topOffset = dpToPx(PADDING_TOP_DP) + sessionHeight / 2.0f;
        final float paddingHorizontal = dpToPx(PADDING_HORIZONTAL_DP);

        for (int i = 0; i < DAYS_IN_WEEK; i++) {

            final float y = topOffset + (sessionHeight + sessionSpacing) * i;
            // Moving the baseline down by half the font height centers the text on the row.
            final float textTop = y + mAxisFontHeight / 2.f;

            canvas.drawRect(
                    midX - sessionBackgroundWidth / 2.f,
                    y - sessionHeight / 2.f,
                    midX + sessionBackgroundWidth / 2.f,
                    y + sessionHeight / 2.f,
                    mSessionBackgroundPaint);

            mTextPaint.setTextAlign(Paint.Align.LEFT);
            // Only the first WEEKDAY_LEN characters are drawn, so each weekday label needs at
            // least three characters.
            canvas.drawText(mWeekDays[i], 0, WEEKDAY_LEN, paddingHorizontal, textTop, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDurations[i], width - paddingHorizontal, textTop, mTextPaint);
        }
    }

    /**
     * Positions each piece in its row and hands it to the renderer that matches its data, inside a
     * clip of the session window.
     */
    private void drawSessions(Canvas canvas, int width, int chartHeight) {

        final int midX = width / 2;
        final float sessionBackgroundWidth = getSessionBackgroundWidth(width);
        final int sessionSpacing = dpToPx(SESSION_SPACING_DP);
        final int sessionHeight = dpToPx(SESSION_HEIGHT_DP);
        final float topOffset = dpToPx(PADDING_TOP_DP) + sessionHeight / 2.0f;

        final float windowLeft = midX - sessionBackgroundWidth / 2.f;
        final float windowRight = midX + sessionBackgroundWidth / 2.f;
        // The window bounds are reset here to the session window horizontally and to the chart
        // area vertically; renderers use these bounds both for clipping and as the x origin.
        mWindowBounds.set(
                windowLeft,
                dpToPx(PADDING_TOP_DP),
                windowRight,
                dpToPx(PADDING_TOP_DP) + chartHeight);

        /* Prepare for clipping */
        final int saved = canvas.save();
        // The save taken above is restored to after all pieces are drawn.
        if (CLIP_VIEW_PORT) {
            canvas.clipRect(mWindowBounds);
        }

        for (NormalizedSleepSession session : mSessionList) {

            // A piece's date is exactly mStartOfDays[row], so this division gives back the row
            // index.
            int day = (int) TimeUnit.MILLISECONDS.toDays(session.date - mWeekStart);

            final float y = topOffset + (sessionHeight + sessionSpacing) * day;
            // Relative times map straight to x, for example 10 h at 27 px per hour lands 270 px
            // right of the window's left edge.
            final float sessionLeft = windowLeft + mPxPerMillis * session.start;
            final float sessionTop = y - sessionHeight / 2;
            final float sessionRight = windowLeft + mPxPerMillis * session.end;
            final float sessionBottom = y + sessionHeight / 2;

            mSessionBounds.set(sessionLeft, sessionTop, sessionRight, sessionBottom);

            // Both renderers exist only after onSizeChanged, so drawing needs a laid-out view.
            if (session.hasSmartBandData) {
                mSmartBandRenderer.render(canvas, mWindowBounds, session, mSessionBounds);
            } else {
                mDefaultRenderer.render(canvas, mWindowBounds, session, mSessionBounds);
            }
        }

        if (CLIP_VIEW_PORT) {
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Fills the axis strip below the chart and centers each hour label over its offset in the
     * session window.
     */
    private void drawAxis(Canvas canvas, int width, int height, int chartHeight) {
        final int axisTop = getPaddingTop() + chartHeight;
        final int axisBottom = height - getPaddingBottom();
        mAxisBackgroundPaint.setColor(mAxisBackgroundColor);
        canvas.drawRect(0, axisTop, width, axisBottom, mAxisBackgroundPaint);

        final float startOffset =
                width / 2.f - getSessionBackgroundWidth(width) / 2.f;
        // The label baseline sits half the axis height above the bottom padding, pushed down by
        // half the font height so the text centers in the strip.
        final float axisTextY = height - getPaddingBottom() - getDesiredAxisHeight() / 2;
        final float axisY = axisTextY + mAxisFontHeight / 2;

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < AXIS_POSITIONS.length; i++) {
            long axisValueMillis = AXIS_POSITIONS[i];
            // The 12 hour position lands on the horizontal centre, where the centre band is drawn.
            float x = startOffset + axisValueMillis * mPxPerMillis;
            canvas.drawText(AXIS_LABELS[i], x, axisY, mTextPaint);
        }
    }

    /**
     * Covers the full height with a band of axis colour at the horizontal centre and draws the
     * tinted icon at its top.
     */
    private void drawMidnightIndicator(Canvas canvas, int width, int height) {
        final float midX = width / 2.f;
        final int midnightIndSize = dpToPx(MIDNIGHT_INDICATOR_SIZE_DP);
        final float midnightIndStart = midX - midnightIndSize / 2.f;
        final float midnightIndEnd = midX + midnightIndSize / 2.f;

        canvas.drawRect(midnightIndStart, 0, midnightIndEnd, height, mAxisBackgroundPaint);

        // The icon is square, as wide as the band, and sits at the very top of the view.
        mMidnightDrawable.setBounds(
                Math.round(midnightIndStart),
                0,
                Math.round(midnightIndEnd),
                Math.round(midnightIndSize));
        mMidnightDrawable.draw(canvas);
    }

    /**
     * For example a 1080 px width at density 3 leaves 1080 − 2 × 216 = 648 px.
     */
    private int getSessionBackgroundWidth(int width) {
        return width - dpToPx(AXIS_HORIZONTAL_PADDING_DP) * 2;
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the desired size (500 against a limit of 400
     * gives 400) and UNSPECIFIED takes the desired size.
     */
    private static int measureDimension(int desiredSize, int measureSpec) {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(desiredSize, specSize);
        } else {
            result = desiredSize;
        }
        return result;
    }

    /**
     * Rounds to whole pixels; at density 1.5 a 16 dp value gives 24 px.
     */
    private int dpToPx(float dp) {
        return Math.round(mDensity * dp);
    }

    /**
     * Height needed to show all days of the week and the axis.
     */
    private int getDesiredHeight() {
        // Seven rows, six gaps between them, top and bottom padding and the axis; at density 2
        // this is 224 + 192 + 80 + the axis height.
        return DAYS_IN_WEEK * dpToPx(SESSION_HEIGHT_DP) +
                (DAYS_IN_WEEK - 1) * dpToPx(SESSION_SPACING_DP) +
                dpToPx(PADDING_TOP_DP) + dpToPx(PADDING_BOTTOM_DP) +
                getDesiredAxisHeight();
    }

    /**
     * The font height plus vertical padding above and below the labels.
     */
    private int getDesiredAxisHeight() {
        return dpToPx(AXIS_VERTICAL_PADDING_DP) * 2 + mAxisFontHeight;
    }
}
