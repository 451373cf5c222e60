/*
 * Draws one day's sleep sessions as horizontal bars on a time axis, and shows a balloon with the
 * duration of one selected bar. setCurrentDay sets a window that runs twelve hours earlier than
 * the calendar day. setSleepSessions must come after it: it narrows that window to the data, turns
 * every session time into an offset from the window start, and sorts the sessions. onSizeChanged
 * turns those offsets into pixel rectangles, rebuilds the renderers and selects the longest
 * session after a delay. dispatchDraw paints the axis and every bar, plus fading start and end
 * indicators for the selected session; touches on a bar select it.
 */
package com.velnenor.lifelog.ui.graph.chart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.graph.SleepSegment;
import com.velnenor.lifelog.ui.graph.SleepSession;
import com.velnenor.lifelog.ui.widget.ArrowBubbleView;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A chart that is designed for sleep data.
 */
public class SleepDayChart extends FrameLayout {

    private static final boolean DEBUG = false;

    /**
     * Delay in milliseconds before the longest session is selected automatically after a size
     * change.
     */
    private static final long ENTER_DELAY = 300;
    /**
     * Length in milliseconds of one show or hide animation; switching between sessions plays both
     * in sequence, so 400 ms in total.
     */
    private static final long VISIBILITY_DURATION = 200;
    private static final int INDICATOR_EXTRA_SPACING_DP = 3;
    /**
     * Full opacities for the indicator circle, icon and text, and for the dashed line. Both are
     * scaled by mIndicatorAlpha: at 0.5 they become round(127.5)=128 and 69.
     */
    private static final int INDICATOR_FINAL_ALPHA = 255;
    private static final int INDICATOR_LINE_FINAL_ALPHA = 138;
    /**
     * Moves both window bounds twelve hours earlier, which matches the axis labels starting at 12
     * in setSleepSessions.
     */
    private static final long SLEEP_WINDOW_OFFSET = TimeUnit.HOURS.toMillis(12);
    /**
     * Key under which CalendarCache hands out the Calendar used for hour rounding.
     */
    private static final String CALENDAR_TAG = SleepDayChart.class.getSimpleName();

    /*
     * Minimum chart height in DIP, excluding the axis.
     */
    private static final int CHART_MIN_HEIGHT_DP = 140;

    /**
     * The height of a session bar in DIP.
     */
    private static final int SESSION_HEIGHT_DP = 45;

    /**
     * The default size of axis & indicator text size
     */
    private static final int DEFAULT_TEXT_SIZE_DP = 12;

    private static final int AXIS_VERTICAL_PADDING_DP = 16;
    private static final int AXIS_HORIZONTAL_PADDING_DP = 16;

    private static final int INDICATOR_CIRCLE_RADIUS_DP = 9;
    private static final float INDICATOR_CIRCLE_PADDING_DP = 1.5f;
    private static final float INDICATOR_STROKE_WIDTH_DP = 0.75f;

    /**
     * Corner radius of a bar as a fraction of its height: 45 dp * 0.4 = 18 dp.
     */
    private static final float RADIUS_MULTIPLIER = 0.4f;

    private final Paint mAxisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisBackgroundPaint = new Paint();
    private final Paint mIndicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Used for indicator circles and lines
     */
    private final Paint mIndicatorBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Padded drawing area passed to the renderers. A start or end indicator is drawn only when the
     * bar edge lies strictly inside its left or right side.
     */
    private final RectF mWindowBounds = new RectF();

    /**
     * Sessions as offsets in ms from mSleepWindowStart, sorted by start; these offsets are the
     * source from which mSessionMap is rebuilt.
     */
    private final List<NormalizedSleepSession> mSessionList = new ArrayList<>();
    /**
     * Pixel rectangle of each session, rebuilt on every onSizeChanged. The same rectangles serve
     * drawing and touch hit-testing.
     */
    private final ArrayMap<NormalizedSleepSession, RectF> mSessionMap = new ArrayMap<>();

    private SleepDataRenderer mDefaultRenderer;
    private SleepDataRenderer mSmartBandRenderer;

    /**
     * Height of the measured sample "12"; it goes into the axis strip height and the vertical
     * centring of the labels.
     */
    private int mAxisFontHeight;
    private float mIndicatorFontHeight;
    private int mAxisLineColor;
    private int mAxisBackgroundColor;

    private float mIndicatorCircleRadius;
    private float mIndicatorCirclePadding;
    private float mIndicatorExtraSpacing;
    /**
     * Indicator opacity in the range 0..1, written by the show and hide animators and read by
     * dispatchDraw.
     */
    private float mIndicatorAlpha = 0;

    private float mDensity;

    private int mChartHeight;
    private float mSessionHeight;
    /**
     * Horizontal scale: available width divided by the window duration.
     */
    private float mPxPerMillis;
    /**
     * Session whose indicators are drawn. A first show sets it at once, a switch sets it only when
     * the hide animation ends, and hideMarker clears it at once.
     */
    private NormalizedSleepSession mSelectedSession;
    private Animator mMarkerAnimator;
    private Marker mMarker;
    private long mSleepWindowStart; // Start time of the slot, shown on X-Axis (left)
    private long mSleepWindowDuration;  // Duration of Sleep Slot for which chart is drawn
    /**
     * Not narrowed by setSleepSessions; axis positions are offsets from this value, so ticks stay
     * on whole hours of the day window.
     */
    private long mSleepWindowDayStart; // Start of the day (left)
    private long mSleepWindowEnd; // End time of the slot, shown on X-Axis (right)

    /**
     * Label for each hourly axis position; both arrays are rebuilt on every setSleepSessions call.
     */
    private String[] mAxisLabels;
    private long[] mAxisPositions;

    private Drawable mFallAsleepDrawable;
    private Drawable mWakeUpDrawable;

    public SleepDayChart(Context context) {
            super(context);
            init();
    }

    public SleepDayChart(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
    }

    public SleepDayChart(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
    }

    /**
     * Shared by all three constructors. It sizes and colours everything from the display density,
     * then measures the sample text heights that later feed the layout.
     */
    private void init() {
        Context context = getContext();
        mFallAsleepDrawable = ContextCompat.getDrawable(context, R.drawable.ic_fall_asleep);
        mWakeUpDrawable = ContextCompat.getDrawable(context, R.drawable.ic_wake_up);

        // The balloon starts invisible at scale 0 and is only revealed by the show animation.
        mMarker = new Marker(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        mMarker.setLayoutParams(lp);
        mMarker.setAlpha(0);
        mMarker.setScaleX(0);
        mMarker.setScaleY(0);
        addView(mMarker);

        // Once the marker is measured, its pivot moves to the bottom centre, so scaling grows it
        // out of the point it sits on.
        ViewUtils.waitForMeasure(mMarker, new ViewUtils.OnMeasuredCallback() {
                @Override
                public void onMeasured(View view, int width, int height) {
                    view.setPivotX(view.getMeasuredWidth() / 2);
                    view.setPivotY(view.getMeasuredHeight());
                }
        });

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);

        Resources resources = getResources();
        mDensity = resources.getDisplayMetrics().density;

        mIndicatorCircleRadius = dpToPx(INDICATOR_CIRCLE_RADIUS_DP);
        mIndicatorCirclePadding = dpToPx(INDICATOR_CIRCLE_PADDING_DP);
        mIndicatorExtraSpacing = dpToPx(INDICATOR_EXTRA_SPACING_DP);

        mSessionHeight = dpToPx(SESSION_HEIGHT_DP);

        // Sets only horizontal padding, replacing any padding given in XML. Bars, axis ticks and
        // indicators are all offset from this start padding.
        setPadding(dpToPx(AXIS_HORIZONTAL_PADDING_DP), 0, dpToPx(AXIS_HORIZONTAL_PADDING_DP), 0);

        int axisTextColor = ContextCompat.getColor(context, R.color.black_alpha_54);
        mAxisBackgroundColor = ContextCompat.getColor(context,
                R.color.sleep_chart_axis_background_color);
        mAxisLineColor = ContextCompat.getColor(context,
                R.color.sleep_chart_axis_line_color);

        mAxisTextPaint.setColor(axisTextColor);
        mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        mAxisTextPaint.setTextSize(dpToPx(DEFAULT_TEXT_SIZE_DP));
        mAxisBackgroundPaint.setColor(mAxisBackgroundColor);

        int indicatorColor = ContextCompat.getColor(context, R.color.sleep_accent_color);
        mIndicatorTextPaint.setColor(indicatorColor);
        mIndicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        mIndicatorTextPaint.setTextSize(dpToPx(DEFAULT_TEXT_SIZE_DP));
        mIndicatorBackgroundPaint.setColor(indicatorColor);
        mIndicatorBackgroundPaint.setStrokeWidth(dpToPx(INDICATOR_STROKE_WIDTH_DP));
        mIndicatorBackgroundPaint.setStyle(Paint.Style.FILL);
        // Dashes are 4 px on and 4 px off. The same paint fills the indicator circles, and the
        // dashes show on the vertical lines.
        mIndicatorBackgroundPaint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));

        Rect textBounds = new Rect();
        String text = "12"; // any sample text, used only to measure the text height
        mAxisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        mAxisFontHeight = textBounds.height();

        // Indicator text height, added below the end circle because drawText positions text by its
        // baseline.
        text = "00:00";
        mIndicatorTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        mIndicatorFontHeight = textBounds.height();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures the marker child; the chart then replaces its own size with the
        // computed one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = getSuggestedMinimumWidth() + getPaddingStart() + getPaddingEnd();
        // Desired height is the 140 dp chart area plus the axis strip, plus vertical padding (0
        // unless changed).
        int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(measureDimension(desiredWidth, widthMeasureSpec),
                measureDimension(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        Context context = getContext();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingEnd();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingStart();

        // The axis strip takes 2 * 16 dp + font height at the bottom, and the chart gets what is
        // left. Example: h=600, density 3, font height 26 gives a strip of 96 + 26 = 122 px and a
        // chart height of 478.
        int availableHeight = getDesiredAxisHeight() + paddingBottom;
        mChartHeight = h - availableHeight - paddingTop;
        mWindowBounds.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);

        int availableWidth = getAvailableWidth(w);
        // Session bounds are computed only here. setSleepSessions and onAttachedToWindow call this
        // again at the current size. Float division: a zero duration gives infinity instead of
        // throwing.
        mPxPerMillis = (float) availableWidth / (float) mSleepWindowDuration;
        // Both renderers are rebuilt here because the smart band one takes the current scale and
        // view size. The old ones are recycled first.
        recycleRenderers();
        float barRadius = mSessionHeight * RADIUS_MULTIPLIER;
        mDefaultRenderer = new SimpleSleepDataRenderer(context, barRadius);
        mSmartBandRenderer = new SmartBandSleepDataRenderer(context, mPxPerMillis, w, h, barRadius);

        float barLeft = getPaddingStart();
        // The bar is centred vertically in the chart area, half its 45 dp height above and below
        // the middle.
        float barTop = paddingTop + mChartHeight / 2f - mSessionHeight / 2f;
        float barBottom = paddingTop + mChartHeight / 2f + mSessionHeight / 2f;

        // Cleared so rectangles from the previous size or data never remain.
        mSessionMap.clear();

        // The comparison is strict, so among sessions of equal length the earliest-starting one
        // (list is sorted) becomes the auto-selected one.
        long maxTime = -1;
        NormalizedSleepSession finalLongestSession = null;
        RectF longestBounds = null;
        for (NormalizedSleepSession session : mSessionList) {
            RectF bounds = new RectF();
            // Offsets map linearly to pixels. Example: a 12 h window (43,200,000 ms) over 1000 px
            // gives about 2.31e-5 px/ms, so a session starting 2 h in begins about 166.7 px right
            // of the start padding.
            float barStart = barLeft + session.start * mPxPerMillis;
            float barEnd = barLeft + session.end * mPxPerMillis;
            bounds.set(barStart, barTop, barEnd, barBottom);
            mSessionMap.put(session, bounds);

            if (session.end - session.start > maxTime) {
                maxTime = session.end - session.start;
                finalLongestSession = session;
                longestBounds = bounds;
            }
        }

        if (finalLongestSession != null) {
            final float barCenterX = longestBounds.centerX();
            final float markerY = longestBounds.top;
            final NormalizedSleepSession longestSession = finalLongestSession;

            // Waits for measurement, then selects the longest session after ENTER_DELAY. The
            // balloon is centred above that bar's top edge.
            ViewUtils.waitForMeasure(this, new ViewUtils.OnMeasuredCallback() {
                @Override
                public void onMeasured(View view, int width, int height) {
                    final float markerX = barCenterX;
                    setMarker(longestSession, markerX, markerY, ENTER_DELAY);
                }
            });

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        switch (event.getAction()) {
            // Down and move are consumed so that the later up event is delivered here.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            // Cancel is handled like up. The first rectangle that contains the point is selected;
            // a tap outside every bar hides the marker.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float touchX = event.getX();
                float touchY = event.getY();

                Set<Map.Entry<NormalizedSleepSession, RectF>> sessions = mSessionMap.entrySet();
                for (Map.Entry<NormalizedSleepSession, RectF> entry : sessions) {
                    RectF bounds = entry.getValue();
                    if (bounds.contains(touchX, touchY)) {
                        NormalizedSleepSession session = entry.getKey();
                        setMarker(session, bounds.centerX(), bounds.top);
                        return consumed;
                    }
                }

                hideMarker();

                break;
            }
            default:
                // Any other action goes to the default FrameLayout handling.
                consumed = super.onTouchEvent(event);
                break;
        }
        return consumed;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Renderers are recycled on detach, so a re-attached view that already has a size rebuilds
        // them here.
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ending the animator also runs its end listeners, so a pending switch of selection
        // completes before the view is gone.
        recycleRenderers();
        cancelAnimator();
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
     * Sets the current day.
     *
     * @param timestamp The time in ms.
     */
    public void setCurrentDay(long timestamp) {
        // Resets both window bounds to the whole day window, shifted back twelve hours.
        // setSleepSessions only narrows these bounds, so this must be called again before new data
        // for a different or wider range.
        mSleepWindowDayStart = TimeUtils.getStartOfDay(timestamp) - SLEEP_WINDOW_OFFSET;
        mSleepWindowStart = mSleepWindowDayStart;
        mSleepWindowEnd = TimeUtils.getEndOfDay(timestamp) - SLEEP_WINDOW_OFFSET;
    }

    /**
     * Updates data for the chart.
     *
     * @param sessionList The sleep sessions that are to be displayed in the graph.
     */
    public void setSleepSessions(List<SleepSession> sessionList) {

        mSessionList.clear();
        // Axis positions, one per hour
        mAxisPositions = new long[24];
        int i;
        for (i = 0; i < mAxisPositions.length; i++) {
            mAxisPositions[i] = TimeUnit.HOURS.toMillis(i);
        }

        mAxisLabels = new String[24];
        for (i = 0; i < mAxisLabels.length; i++) {
            mAxisLabels[i] = TimeUtils.getZeroPaddedInt((i + 12) % 24);
        }

        // An empty list returns after clearing the sessions. The window and the pixel map keep
        // their old values, and dispatchDraw then draws nothing.
        if (sessionList.isEmpty()) {
            return;
        }

        long dataStart, dataEnd;

        // Update start & end of the timed segment to chart window
        dataStart = Long.MAX_VALUE;
        dataEnd = Long.MIN_VALUE;

        for (SleepSession sleepSession : sessionList) {

            // Earliest start and latest end over all sessions; these bound the narrowed window.
            dataStart = Math.min(sleepSession.mStartTime, dataStart);
            dataEnd = Math.max(sleepSession.mEndTime, dataEnd);
        }

        Calendar cal = CalendarCache.getCalendar(CALENDAR_TAG);

        // Round down to an earlier even hour before the first session
        cal.setTimeInMillis(dataStart);
        // Goes back one hour from an odd hour and two from an even hour, then truncates to the
        // hour. Examples: 22:35 gives 20:00, 23:10 gives 22:00.
        cal.add(Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY)) % 2 == 0 ? -2 : -1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Narrow the window to the data range
        dataStart = cal.getTimeInMillis();
        // Only moves the start later, never earlier than the day window.
        if (dataStart > mSleepWindowStart) {
            mSleepWindowStart = dataStart;
        }

        // Round up to a later even hour after the last session
        cal.setTimeInMillis(dataEnd);
        // Goes forward one or two hours, then truncates. Examples: 06:50 gives 08:00, 07:20 gives
        // 08:00.
        cal.add(Calendar.HOUR_OF_DAY, (cal.get(Calendar.HOUR_OF_DAY)) % 2 == 0 ? 2 : 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        dataEnd = cal.getTimeInMillis();

        if (dataEnd < mSleepWindowEnd) {
            mSleepWindowEnd = dataEnd;
        }

        // Update the duration
        mSleepWindowDuration = mSleepWindowEnd - mSleepWindowStart;

        Context context = getContext();
        for (SleepSession sleepSession : sessionList) {
            NormalizedSleepSession.Builder builder = new NormalizedSleepSession.Builder();
            // The time labels use the real, unclamped times, so a bar cut at the window edge still
            // shows its actual start or end.
            builder.setFormattedStart(DateUtils.formatDateTime(context,
                    sleepSession.mStartTime, DateUtils.FORMAT_SHOW_TIME));
            builder.setFormattedEnd(DateUtils.formatDateTime(context,
                    sleepSession.mEndTime, DateUtils.FORMAT_SHOW_TIME));

            // Start and end are clamped to the window, then made relative to its start. A session
            // lying wholly before the window gets a negative end, and isWithinChart drops it.
            long start = sleepSession.mStartTime < mSleepWindowStart ? mSleepWindowStart :
                    sleepSession.mStartTime;
            start -= mSleepWindowStart;
            builder.setStart(start);

            long end = sleepSession.mEndTime > mSleepWindowEnd ? mSleepWindowEnd :
                    sleepSession.mEndTime;
            end -= mSleepWindowStart;
            builder.setEnd(end);

            List<SleepSegment> typeList = sleepSession.mSleepSegmentList;
            int count = typeList.size();
            SleepSegment[] list = new SleepSegment[count];
            for (i = 0; i < count; i++) {
                SleepSegment sleepSegment = typeList.get(i);
                // Segment times are shifted by the same origin but not clamped, so renderers can
                // receive offsets outside the window.
                list[i] = new SleepSegment(sleepSegment.mType, sleepSegment.mStartTime -
                        mSleepWindowStart, sleepSegment.mEndTime - mSleepWindowStart);
            }

            builder.setSegments(list);
            builder.hasSmartBandData(sleepSession.mHasSmartBandData);
            mSessionList.add(builder.build());
        }

        // Sorted by start offset, which decides tie-breaking for the longest session.
        Collections.sort(mSessionList, new Comparator<NormalizedSleepSession>() {
            @Override
            public int compare(NormalizedSleepSession lhs, NormalizedSleepSession rhs) {
                return Long.compare(lhs.start, rhs.start);
            }
        });

        // When the view already has a size, pixel bounds are rebuilt now; otherwise the first
        // layout computes them.
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // This early return also skips super.dispatchDraw, so the marker child is not drawn
        // either.
        if (mSessionList.isEmpty()) {
            // do not draw canvas
            return;
        }

        drawAxis(canvas, mChartHeight);
        // Half the stroke width. Indicators are pushed a quarter stroke width outside the bar
        // edges.
        float circleDiameter = mIndicatorBackgroundPaint.getStrokeWidth() / 2;

        Set<Map.Entry<NormalizedSleepSession, RectF>> sessions = mSessionMap.entrySet();
        for (Map.Entry<NormalizedSleepSession, RectF> entry : sessions) {
            NormalizedSleepSession session = entry.getKey();
            RectF bounds = entry.getValue();

            // Skips sessions that lie entirely outside the window.
            if (!isWithinChart(session.start, session.end)) {
                continue;
            }

            // Bars with smart band data use the renderer built with the pixel scale and view size;
            // all others use the simple renderer.
            if (session.hasSmartBandData) {
                mSmartBandRenderer.render(canvas, mWindowBounds, session, bounds);
            } else {
                mDefaultRenderer.render(canvas, mWindowBounds, session, bounds);
            }

            if (session == mSelectedSession) {
                float barTop = bounds.top;
                float barBottom = bounds.bottom;
                float textY;
                float circleX;
                float circleY;
                float imageSize;
                int startAlpha = Math.round(INDICATOR_FINAL_ALPHA * mIndicatorAlpha);
                int lineAlpha = Math.round(INDICATOR_LINE_FINAL_ALPHA * mIndicatorAlpha);

                // A start indicator appears only when the bar does not begin at the window's left
                // edge, meaning the start was not clamped.
                if (Math.round(bounds.left) > mWindowBounds.left) {
                    float lineEnd = barTop - mIndicatorExtraSpacing;
                    float lineStart = barTop + (barBottom - barTop) / 2;
                    circleX = bounds.left - circleDiameter / 2;
                    // The circle sits above the bar. A dashed line runs from the bar's vertical
                    // middle up to just below the circle, and the start time goes above the
                    // circle.
                    circleY = barTop - mIndicatorCircleRadius - mIndicatorExtraSpacing;
                    imageSize = mIndicatorCircleRadius - mIndicatorCirclePadding;

                    // circle, line, image, text
                    mIndicatorBackgroundPaint.setAlpha(startAlpha);
                    canvas.drawCircle(circleX, circleY, mIndicatorCircleRadius,
                            mIndicatorBackgroundPaint);
                    mIndicatorBackgroundPaint.setAlpha(lineAlpha);
                    canvas.drawLine(circleX, lineEnd, circleX, lineStart,
                            mIndicatorBackgroundPaint);

                    setBounds(mFallAsleepDrawable, circleX, circleY, imageSize);
                    mFallAsleepDrawable.setAlpha(startAlpha);
                    mFallAsleepDrawable.draw(canvas);

                    mIndicatorTextPaint.setAlpha(startAlpha);
                    // Text baseline is one circle diameter plus spacing above the line's top end.
                    textY = lineEnd - mIndicatorExtraSpacing - 2 * mIndicatorCircleRadius;
                    canvas.drawText(session.formattedStart, circleX, textY, mIndicatorTextPaint);
                }

                // The end indicator mirrors the start one below the bar. It is drawn only when the
                // bar stops short of the window's right edge.
                if (Math.round(bounds.right) < mWindowBounds.right) {
                    circleX = bounds.right + circleDiameter / 2;
                    float lineStart = barTop + (barBottom - barTop) / 2;
                    float lineEnd = barBottom + mIndicatorExtraSpacing;
                    circleY = barBottom + mIndicatorCircleRadius + mIndicatorExtraSpacing;
                    imageSize = mIndicatorCircleRadius - mIndicatorCirclePadding;

                    mIndicatorBackgroundPaint.setAlpha(startAlpha);
                    canvas.drawCircle(circleX, circleY, mIndicatorCircleRadius,
                            mIndicatorBackgroundPaint);
                    mIndicatorBackgroundPaint.setAlpha(lineAlpha);
                    canvas.drawLine(circleX, lineStart, circleX, lineEnd,
                            mIndicatorBackgroundPaint);

                    setBounds(mWakeUpDrawable, circleX, circleY, imageSize);
                    mWakeUpDrawable.setAlpha(startAlpha);
                    mWakeUpDrawable.draw(canvas);

                    mIndicatorTextPaint.setAlpha(startAlpha);
                    // Because drawText uses the baseline, the font height is added so the end-time
                    // text sits fully below the circle.
                    textY = lineEnd + mIndicatorExtraSpacing + 2 * mIndicatorCircleRadius
                            + mIndicatorFontHeight;
                    canvas.drawText(session.formattedEnd, circleX, textY, mIndicatorTextPaint);
                }
            }
        }

        // Children, meaning the balloon, are drawn after the bars so it appears on top.
        super.dispatchDraw(canvas);
    }

    /**
     * Sets a square of side 2 * halfWidth centred on (cx, cy). Callers pass radius minus padding,
     * which insets the icon 1.5 dp inside its circle.
     */
    private static void setBounds(Drawable d, float cx, float cy, float halfWidth) {
        d.setBounds(Math.round(cx - halfWidth), Math.round(cy - halfWidth),
                Math.round(cx + halfWidth), Math.round(cy + halfWidth));
    }

    private void drawAxis(Canvas canvas, int chartHeight) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();
        int paddingLeft = getPaddingStart();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int startY = paddingTop + chartHeight;
        int stopY = canvasHeight - paddingBottom;
        mAxisBackgroundPaint.setColor(mAxisBackgroundColor);
        // The axis background covers the full view width, padding included, from the chart bottom
        // to the bottom padding.
        canvas.drawRect(0, startY, canvasWidth, stopY, mAxisBackgroundPaint);

        final long startDayWindow = mSleepWindowDayStart;
        // Offset of the narrowed window start from the day window start. Tick x positions are
        // measured from it.
        final long startTime = mSleepWindowStart - startDayWindow;

        // Centres the label text vertically inside the axis strip.
        float axisTextY = canvasHeight - paddingBottom - getDesiredAxisHeight() / 2
                + mAxisFontHeight / 2;
        float x;

        // The same paint draws the grid lines, now in the line colour.
        mAxisBackgroundPaint.setColor(mAxisLineColor);

        for (int i = 0; i < mAxisPositions.length; i++) {
            long time = mAxisPositions[i];

            // Skip axis before sleep window
            if (time < startTime) {
                // Ticks earlier than the narrowed window start are skipped.
                continue;
            }

            // For sleep window greater than 14 hrs, provide 4 hour intervals
            if ((mSleepWindowDuration > TimeUnit.HOURS.toMillis(14)) && (i % 4 != 0)) {
                continue;
            }

            // For sleep window greater than 6 hrs, provide 2 hour intervals
            if ((mSleepWindowDuration > TimeUnit.HOURS.toMillis(6)) && (i % 2 != 0)) {
                continue;
            }

            // Example: window start 2 h after day start, tick index 4 (4 h). That gives 2 h *
            // 2.31e-5 px/ms, about 166 px right of the start padding.
            x = paddingLeft + (time - startTime) * mPxPerMillis;
            // The grid line runs from the top of the view down to the chart bottom, behind the
            // bars.
            canvas.drawLine(x, 0, x, paddingTop + chartHeight, mAxisBackgroundPaint);
            canvas.drawText(mAxisLabels[i], x, axisTextY, mAxisTextPaint);
        }
    }

    /**
     * Shows a balloon above the bar, for the corresponding session, after a delay.
     */
    private void setMarker(final NormalizedSleepSession session, final float x, final float y,
            long delayed) {
        // Posted on the view's message queue, so the selection happens after the delay even if
        // more calls come in meanwhile.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setMarker(session, x, y);
            }
        }, delayed);
    }

    private void setMarker(final NormalizedSleepSession session, final float x, final float y) {
        // Selecting the already selected session does nothing, so repeated taps do not restart the
        // animation.
        if (mSelectedSession == session) {
            return;
        }

        // The running animation is ended first, which applies its final values and runs its end
        // listeners before the new one starts.
        cancelAnimator();
        Animator animator;
        if (mSelectedSession == null) {
            // First selection: the balloon is positioned at once, and the indicators fade in from
            // 0 along with it.
            prepareMarker(session, x, y);
            animator = createShowHintAnimator();
            mIndicatorAlpha = 0;
            mSelectedSession = session;
        } else {
            // Switching: the old balloon and indicators fade out first. At the end of the hide,
            // the selection and position swap to the new session, then the show runs.
            Animator hide = createHideHintAnimator();
            hide.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mSelectedSession = session;
                    prepareMarker(session, x, y);
                }
            });
            Animator show = createShowHintAnimator();
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(hide, show);
            animator = set;
        }
        animator.start();
        mMarkerAnimator = animator;
    }

    /**
     * Does nothing when nothing is selected.
     */
    private void hideMarker() {
        if (mSelectedSession == null) {
            return;
        }

        cancelAnimator();
        Animator animator = createHideHintAnimator();
        animator.start();
        mMarkerAnimator = animator;
        // Cleared before the animation finishes, so the indicators vanish at once while the
        // balloon fades and shrinks.
        mSelectedSession = null;
    }

    /**
     * Drives balloon alpha, both scales and mIndicatorAlpha together from 0 to 1.
     */
    private Animator createShowHintAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(VISIBILITY_DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mMarker.setAlpha(value);
                mMarker.setScaleX(value);
                mMarker.setScaleY(value);

                mIndicatorAlpha = value;
            }
        });
        return animator;
    }

    /**
     * The reverse of the show animator: all four values go from 1 to 0.
     */
    private Animator createHideHintAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(VISIBILITY_DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mMarker.setAlpha(value);
                mMarker.setScaleX(value);
                mMarker.setScaleY(value);

                mIndicatorAlpha = value;
            }
        });
        return animator;
    }

    private void prepareMarker(NormalizedSleepSession session, float x, float y) {
        // Text is set before measuring so the measured size fits the new duration.
        mMarker.setDuration(session.end - session.start);

        // The balloon is measured without limits so it takes its natural size.
        int size = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measureChild(mMarker, size, size);
        mMarker.setPivotX(mMarker.getMeasuredWidth() / 2f);
        mMarker.setPivotY(mMarker.getMeasuredHeight());
        // The marker sits at the START|TOP corner, which is offset by the start padding. Example:
        // x=500, padding 48, width 120 gives a translation of 392, so the left edge is at 440 and
        // the centre at 500.
        mMarker.setTranslationX(x - getPaddingStart() - mMarker.getMeasuredWidth() / 2);
        // Lifts the balloon so its bottom, where the pivot is, touches the bar top.
        mMarker.setTranslationY(y - mMarker.getMeasuredHeight());
    }

    private void cancelAnimator() {
        if (mMarkerAnimator != null) {
            // end() rather than cancel() jumps to final values and runs end listeners. Removing
            // listeners afterwards keeps a reused animator from firing them again.
            mMarkerAnimator.end();
            mMarkerAnimator.removeAllListeners();
            mMarkerAnimator = null;
        }
    }


    /**
     * @param start - Start Time of session
     * @param end - End Time of session
     */
    private boolean isWithinChart(long start, long end) {
        // Arguments are offsets from the window start. A session is outside when it ends before 0
        // or starts after the window length.
        boolean isNoTimeInChart = ((end < 0) || (start > (mSleepWindowEnd - mSleepWindowStart)));
        return !isNoTimeInChart;
    }

    private static int measureDimension(int desiredSize, int measureSpec) {
        int result;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY takes the given size, AT_MOST caps the desired size, and UNSPECIFIED uses the
        // desired size.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(desiredSize, specSize);
        } else {
            result = desiredSize;
        }

        return result;
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel. Example: density 2.75 * 0.75 dp = 2.0625, which becomes 2.
        return Math.round(mDensity * dp);
    }

    /**
     * The chart height plus the axis height.
     */
    private int getDesiredHeight() {
        // The chart height
        return dpToPx(CHART_MIN_HEIGHT_DP) + getDesiredAxisHeight();
    }

    private int getAvailableWidth(int width) {
        // Width left for the time scale once the horizontal padding is removed.
        int paddingRight = getPaddingEnd();
        int paddingLeft = getPaddingStart();
        return width - paddingLeft - paddingRight;
    }

    private int getDesiredAxisHeight() {
        // 16 dp above and below the axis label text.
        return dpToPx(AXIS_VERTICAL_PADDING_DP) * 2 + mAxisFontHeight;
    }

    /**
     * Balloon showing the duration of the selected session.
     */
    private static class Marker extends FrameLayout {

        /**
         * Number and unit views filled by setDuration.
         */
        private TextView mTextValue;
        private TextView mTextUnit;

        Marker(Context context) {
            super(context);
            init();
        }

        private void init() {
            // Do not consume click events, needed for the graph
            setFocusable(false);
            setFocusableInTouchMode(false);
            // The layout is inflated into this view, so the ids below are found among its
            // children.
            LayoutInflater.from(getContext()).inflate(R.layout.marker_bar_chart_layout, this);
            final int color = ContextCompat.getColor(getContext(),
                    R.color.graph_marker_dark_background_color);
            ArrowBubbleView container = (ArrowBubbleView) findViewById(R.id.container);
            container.setColor(color);
            mTextValue = (TextView) findViewById(R.id.value);
            mTextUnit = (TextView) findViewById(R.id.unit);
        }

        void setDuration(long duration) {
            // Rounds to the nearest minute: whole minutes plus the rounded remainder. Example:
            // 90,500 ms is 1 min with 30,500 ms left, and 0.508 rounds up to 2 min. 29,999 ms
            // gives 0.
            long roundedMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            long minMillis = TimeUnit.MINUTES.toMillis(1);
            long remainder = duration - TimeUnit.MINUTES.toMillis(roundedMinutes);
            roundedMinutes += Math.round((float) remainder / (float) minMillis);
            mTextValue.setText(TimeUtils.getTimeFormattedString(roundedMinutes));
            mTextUnit.setText(TimeUtils.getTimeUnit(getContext(), roundedMinutes));
        }

    }
}
