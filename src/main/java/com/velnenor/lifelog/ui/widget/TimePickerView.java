/*
 * Draws a 24-hour circular dial with two draggable handles marking a start and an end time, and
 * reports the picked span as absolute timestamps. Callers set the span with setStartValues, and
 * handleSpanChanged turns each timestamp's hour and minute into a canvas angle and places a thumb
 * there. Touch drags place thumbs the same way from pointer coordinates, and both paths go through
 * updateThumbPosition, which snaps the angle, stores the thumb's offset and rotation, and runs
 * notifyTimeSpanChanged. That method maps both angles back to times of day, anchors them on
 * calendar days taken from the stored timestamps, and then calls the listener. Drawing needs
 * onSizeChanged to have set the radius, the center and an offscreen bitmap, where the thumbs are
 * drawn and their inner part cleared before compositing.
 */
package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.velnenor.lifelog.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * A clock-like TimePickerView for picking the range of a sleep session.
 */
public class TimePickerView extends SquareFrameLayout {

    /**
     * Defaults for the active track and thumb backgrounds, the inactive ring and the hint text;
     * setColors and the hint setters replace them.
     */
    private static final int DEFAULT_PRIMARY_COLOR = 0xde000000;
    private static final int DEFAULT_SECONDARY_COLOR = 0xffe8e8e8;
    private static final int DEFAULT_HINT_TEXT_COLOR = 0x42000000;
    private static final int DEFAULT_HINT_TEXT_SIZE_DP = 12;

    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so adding -90 puts time 0 (midnight) at
     * the top; getDegreesFromTime adds it and notifyTimeSpanChanged subtracts it.
     */
    private static final float ANGLE_OFFSET = -90;
    /**
     * Added to a thumb's snapped angle to get the drawable's rotation, so at the top position
     * (270) the drawable is rotated by 360.
     */
    private static final float DRAWABLE_ANGLE_OFFSET = 90;

    /**
     * Scale of a pressed thumb; initResources also uses it to size the padding so the enlarged
     * thumb still fits.
     */
    private static final float THUMB_SCALE_FACTOR = 1.25f;
    private static final int DEFAULT_STROKE_WIDTH_DP = 8;
    private static final int VELOCITY_UNIT_PX_PER_S = 1000;

    private static final float MAX_DEGREES = 360f;
    private static final long ONE_DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * 86,400,000 ms over 360 degrees gives 240,000 ms, four minutes, per degree.
     */
    private static final float VALUE_PER_DEGREE = ONE_DAY_IN_MILLIS / MAX_DEGREES;
    /**
     * 360 over 1440 minutes is 0.25 degrees per minute, so SNAP_5_MIN is 1.25 degrees.
     */
    private static final float DEGREES_PER_MINUTE = MAX_DEGREES / TimeUnit.DAYS.toMinutes(1);
    private static final float SNAP_5_MIN = DEGREES_PER_MINUTE * 5;

    /**
     * All TimePickerView handles
     */
    public enum Handle {
        START,
        END
    }

    /**
     * A callback that notifies clients when the time data changed
     */
    public interface OnStateChangedListener {

        /**
         * Notify listener about a handle moved
         *
         * @param startTime in milliseconds
         * @param endTime   in milliseconds
         */
        void onHandleMoved(long startTime, long endTime, float velocity);

        void onHandlePressed(Handle handle);

        void onHandleReleased(Handle handle);
    }


    private final Paint mPrimaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHintTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDebugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mArcRect = new RectF();
    /**
     * Shared by handleSpanChanged, notifyTimeSpanChanged and getStartOfDay, which all set its time
     * before reading it, so it carries no state between calls.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Timestamps given by setStartValues; they decide which calendar days dragged times are
     * anchored to, and dragging does not change them.
     */
    private long mStartTime;
    private long mEndTime;

    /**
     * Center of the view, set in onSizeChanged; thumb positions and touch angles are measured from
     * it.
     */
    private float mTranslateX;
    private float mTranslateY;

    private String mHintText;
    private int mViewPadding;

    private float mRadius;
    /**
     * Touches closer to the center than this (half the ring radius) are ignored.
     */
    private float mIgnoreRadius;
    /**
     * Snap step in degrees, not minutes.
     */
    private float mSnapStep;
    private float mDefaultStrokeWidth;

    private OnStateChangedListener mListener;

    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;

    private VelocityTracker mVelocityTracker;

    private Thumb mStart;
    private Thumb mEnd;

    private boolean mHasPressedThumb;

    /**
     * Thumb being dragged, set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private Thumb mPressedThumb;
    /**
     * Order decides ties in getThumbFromTouch: START wins when both thumbs are equally near.
     */
    private Thumb[] mThumbs;

    /**
     * Equals the full width of the thumb drawable, since its bounds run from minus half to plus
     * half of its intrinsic width.
     */
    private float mThumbTouchRadius;

    /**
     * Last span passed to onHandleMoved; both start at 0, and the same span is not reported twice
     * in a row.
     */
    private long mLastPickedEndTime;
    private long mLastPickedStartTime;


    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Resources come first because initPaints reads the stroke width and prepareDraw the
        // padding computed there.
        initResources(context);
        initPaints();
        prepareDraw();
    }

    /**
     * Touch radius and padding are derived from the start thumb's drawable only.
     */
    private void initResources(Context context) {
        float density = getResources().getDisplayMetrics().density;

        mDefaultStrokeWidth = DEFAULT_STROKE_WIDTH_DP * density;
        mHintText = "";
        mSnapStep = SNAP_5_MIN;

        mStart = new Thumb(context, Handle.START, R.drawable.ic_picker_sleep_start,
                DEFAULT_PRIMARY_COLOR);

        mEnd = new Thumb(context, Handle.END, R.drawable.ic_picker_sleep_end,
                DEFAULT_PRIMARY_COLOR);

        mThumbs = new Thumb[] {mStart, mEnd};

        mThumbTouchRadius = mStart.mDrawable.getBounds().width();
        // With a 48 px thumb and a 16 px stroke, the padding becomes (int)(48 * 1.25 - 16) = 44 px
        // per side.
        int thumbHeight = mStart.mDrawable.getIntrinsicHeight();

        // Pad the view so that the enlarged thumbs fit inside it
        mViewPadding = (int) (thumbHeight * THUMB_SCALE_FACTOR - mDefaultStrokeWidth);
    }

    private void initPaints() {
        // Set paints
        mPrimaryPaint.setStrokeWidth(mDefaultStrokeWidth);
        mPrimaryPaint.setColor(DEFAULT_PRIMARY_COLOR);
        mPrimaryPaint.setStyle(Paint.Style.STROKE);

        mSecondaryPaint.setStrokeWidth(mDefaultStrokeWidth);
        mSecondaryPaint.setColor(DEFAULT_SECONDARY_COLOR);
        mSecondaryPaint.setStyle(Paint.Style.STROKE);

        // Create the text paint
        float density = getResources().getDisplayMetrics().density;
        mHintTextPaint.setTextSize(DEFAULT_HINT_TEXT_SIZE_DP * density);
        mHintTextPaint.setColor(DEFAULT_HINT_TEXT_COLOR);
        mHintTextPaint.setTextAlign(Paint.Align.CENTER);

        // Mask paint is used to hide the gray area of the thumbs
        mMaskPaint.setDither(true);
        // CLEAR erases whatever the mask circle covers in the offscreen bitmap.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Paint used to visualize debug objects
        mDebugPaint.setStrokeWidth(mDefaultStrokeWidth);
        mDebugPaint.setColor(0xff00ff);
        mDebugPaint.setAlpha(66);
        mDebugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void prepareDraw() {
        // Lets this ViewGroup draw itself and lets drawing reach into the padding band where the
        // thumbs sit.
        setWillNotDraw(false);
        setClipToPadding(false);

        // Cut around the thumbs
        setPadding(mViewPadding, mViewPadding, mViewPadding, mViewPadding);
    }

    /**
     * Sets the callback that is notified on state changes
     */
    public void setListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * Set the initial start and end values of the time span handles
     *
     * @param startTimeInMillis start time in millis
     * @param endTimeInMillis   end time in millis
     */
    public void setStartValues(long startTimeInMillis, long endTimeInMillis) {
        mStartTime = startTimeInMillis;
        mEndTime = endTimeInMillis;

        // Thumbs are placed only when both values are positive; before layout mRadius is still 0,
        // and onSizeChanged repeats the placement once sizes are known.
        handleSpanChanged();
    }

    /**
     * Set snapping for each minute
     *
     * @param minuteSnap snaps the value to a minute step
     */
    public void setMinuteSnap(int minuteSnap) {
        // For example, 15 gives 3.75 degrees; the thumbs are then re-placed from the timestamps
        // stored by setStartValues, replacing any dragged position.
        mSnapStep = DEGREES_PER_MINUTE * minuteSnap;

        handleSpanChanged();
    }

    /**
     * Sets the text underneath the circle, used to describe the time interval
     */
    public void setHintText(String text) {
        // Null becomes an empty string, so dispatchDraw never gets a null text.
        mHintText = TextUtils.isEmpty(text) ? "" : text;

        invalidate();
    }

    public void setHintTextSize(float textSizePx) {
        mHintTextPaint.setTextSize(textSizePx);

        invalidate();
    }

    public void setHintTextColor(int hintTextColor) {
        mHintTextPaint.setColor(hintTextColor);

        invalidate();
    }

    /**
     * Set the paint colors of different views of the {@link TimePickerView}
     *
     * @param primaryColor   Primary color is used for drawing the active track as well as the
     *                       start and end handles in {@link TimePickerView}
     * @param secondaryColor Secondary color is used for drawing the disabled track.
     */
    public void setColors(int primaryColor, int secondaryColor) {
        mPrimaryPaint.setColor(primaryColor);
        mSecondaryPaint.setColor(secondaryColor);

        // Thumb backgrounds follow the primary color through a color filter.
        for (Thumb thumb : mThumbs) {
            thumb.setBackgroundColor(primaryColor);
        }

        invalidate();
    }

    /**
     * Fragment or activity must call this when it is completely destroyed
     */
    public void onDestroy() {
        // After this, dispatchDraw returns early until a new size change allocates a bitmap.
        recycleBitmapResources();

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Only the hour and minute of each timestamp decide the angle: 07:30 gives 27,000,000 ms,
     * which is 112.5 degrees, minus 90 gives 22.5. The start thumb is placed first, so the
     * notification it triggers still sees the end thumb's previous angle.
     */
    private void handleSpanChanged() {
        if (mStartTime > 0 && mEndTime > 0) {
            mCalendar.setTimeInMillis(mStartTime);
            long clockStartTime = getTimeInMillis(mCalendar);
            updateThumbPosition(mStart, getDegreesFromTime(clockStartTime), 0);

            mCalendar.setTimeInMillis(mEndTime);
            long clockEndTime = getTimeInMillis(mCalendar);
            updateThumbPosition(mEnd, getDegreesFromTime(clockEndTime), 0);

            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The arc rect is inset by the padding, so the drawn ring matches mRadius.
        mArcRect.set(mViewPadding, mViewPadding, w - mViewPadding, h - mViewPadding);
        mTranslateX = w / 2f;
        mTranslateY = h / 2f;
        // Integer arithmetic: w = 301 with padding 44 gives (301 - 88) / 2 = 106.
        mRadius = (w - mViewPadding * 2) / 2;
        mIgnoreRadius = mRadius / 2;

        // The old bitmap is released before one matching the new size is allocated.
        recycleBitmapResources();
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmapCanvas = new Canvas(mBitmap);

        // Thumb positions depend on mRadius, so they are recomputed here.
        handleSpanChanged();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Nothing, not even the children, is drawn before the first onSizeChanged.
        if (mBitmap == null || mBitmapCanvas == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        float width2 = width / 2f;
        float height2 = height / 2f;

        // Draw the children
        super.dispatchDraw(canvas);

        // The sweep runs clockwise from start to end; with start at 300 and end at 30, -270
        // normalizes to 90.
        float activeDegrees = mEnd.mAngle - mStart.mAngle;
        activeDegrees = normalize(activeDegrees);

        // Draw full circle arc
        canvas.drawCircle(width2, height2, mRadius, mSecondaryPaint);

        // Draw active clock span
        canvas.drawArc(mArcRect, mStart.mAngle, activeDegrees, false, mPrimaryPaint);

        // Draw text below circle
        float hintTextOffset = (mHintTextPaint.descent() + mHintTextPaint.ascent()) / 2;
        // hintTextOffset is half of ascent plus descent, so the text is vertically centered on a
        // line half the padding above the bottom edge.
        float textY = height - hintTextOffset - mViewPadding / 2;
        canvas.drawText(mHintText, width2, textY, mHintTextPaint);

        // Draw into temp canvas
        mBitmap.eraseColor(Color.TRANSPARENT);

        // Draw thumbs into bitmap canvas
        drawThumb(mBitmapCanvas, mStart);
        drawThumb(mBitmapCanvas, mEnd);

        // Draw mask into bitmap canvas
        width2 = mBitmapCanvas.getWidth() / 2f;
        height2 = mBitmapCanvas.getHeight() / 2f;

        // This is the radius of the mask (which hides the gray area of the thumb)
        float maskRadius = mRadius - mDefaultStrokeWidth / 2;
        // Clearing up to the inner edge of the stroke removes the thumb pixels inside the ring and
        // keeps the part on and outside it.
        mBitmapCanvas.drawCircle(width2, height2, maskRadius, mMaskPaint);

        // Draw temp canvas into passed canvas
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * The drawable bounds are centered on the origin, so after the translate it is drawn centered
     * on the thumb position, and the rotation and scale pivot around that center; mX and mY hold
     * negated offsets, hence the subtraction.
     */
    private void drawThumb(Canvas canvas, Thumb thumb) {
        // Save the canvas to be able to restore it when done
        canvas.save();

        // Move the origin to the thumb position
        canvas.translate(mTranslateX - thumb.mX, mTranslateY - thumb.mY);

        // Rotate canvas to draw triangle
        canvas.rotate(thumb.mDrawableRotation);

        if (thumb.mIsPressed) {
            // Scale canvas to enlarge pressed to indicate it is pressed
            canvas.scale(THUMB_SCALE_FACTOR, THUMB_SCALE_FACTOR);
        }

        thumb.mDrawable.draw(canvas);

        // Restore canvas for the next thumb to draw
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returns true for every event so the view keeps getting the gesture; any other action
        // value is ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts only outside the dead zone and within touch range of a thumb, and
                // the thumb then jumps to the exact touch angle.
                if (!isTouchInDeadZone(x, y)) {
                    Thumb pressedThumb = getThumbFromTouch(event);
                    if (pressedThumb != null) {
                        mHasPressedThumb = true;
                        mPressedThumb = pressedThumb;
                        mPressedThumb.mIsPressed = true;

                        float angle = getAngleFromCoords(x, y);
                        updateThumbPosition(mPressedThumb, angle, 0);
                        notifyHandlePressed(mPressedThumb.mHandle);

                        // One tracker is reused while a thumb is pressed and released when the
                        // press ends.
                        if (mVelocityTracker == null) {
                            mVelocityTracker = VelocityTracker.obtain();
                        } else {
                            mVelocityTracker.clear();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs even when no thumb was pressed; the redraw restores the thumb's normal
                // size.
                mHasPressedThumb = false;

                if (mPressedThumb != null) {
                    mPressedThumb.mIsPressed = false;
                    notifyHandleReleased(mPressedThumb.mHandle);

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }

                mPressedThumb = null;

                // Re-render thumbs
                invalidate();

                break;

            case MotionEvent.ACTION_MOVE:
                // Moves inside the dead zone are skipped, but the press stays active.
                if (mHasPressedThumb && !isTouchInDeadZone(x, y)) {
                    mVelocityTracker.addMovement(event);
                    // Velocity is in pixels per second; its magnitude is the length of the x and y
                    // parts, so 300 and 400 give 500.
                    mVelocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PX_PER_S);

                    final int pointerId = event.getPointerId(event.getActionIndex());
                    float vX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                    float vY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
                    float velocity = (float) Math.sqrt(vX * vX + vY * vY);

                    float angle = getAngleFromCoords(x, y);
                    updateThumbPosition(mPressedThumb, angle, velocity);
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Every path that moves a thumb goes through here: snap, place on a circle just outside the
     * ring, notify, redraw.
     */
    private void updateThumbPosition(Thumb thumb, float degrees, float velocity) {
        float thumbAngle = snapAngle(degrees, mSnapStep);

        // Approximate triangle top by halve the drawable height
        float triangleTopOffset = thumb.mDrawable.getIntrinsicHeight() / 2f - mDefaultStrokeWidth;

        // Radius + offset for triangle tip
        float rx = mRadius + triangleTopOffset;
        // The tip offset is half the drawable height minus the stroke; mX and mY store the
        // position negated relative to the center, which drawThumb and distanceTo both account
        // for.
        thumb.mX = -(float) (rx * Math.cos(Math.toRadians(thumbAngle)));
        thumb.mY = -(float) (rx * Math.sin(Math.toRadians(thumbAngle)));

        thumb.mAngle = thumbAngle;
        // For example, angle 0 (3 o'clock) gives a drawable rotation of 90.
        thumb.mDrawableRotation = DRAWABLE_ANGLE_OFFSET + thumbAngle;

        notifyTimeSpanChanged(velocity);

        invalidate();
    }

    /**
     * Converts each thumb angle back to a time of day and adds a day start taken from the stored
     * timestamps. Throws if a listener is set but setStartValues has not given positive values,
     * which a touch before that call can cause.
     */
    private void notifyTimeSpanChanged(float velocity) {
        if (mListener != null) {
            if (mStartTime <= 0 || mEndTime <= 0) {
                throw new IllegalStateException(
                        "Need to set start values using setStartValues(...)");
            }

            float startDegrees = mStart.mAngle;
            startDegrees = snapAngle(startDegrees, mSnapStep);
            // Subtracting the offset undoes getDegreesFromTime: angle 270 at the top gives 360,
            // normalized to 0 ms; angle 0 gives 90 degrees, 21,600,000 ms (06:00).
            startDegrees = normalize(startDegrees - ANGLE_OFFSET);
            long startMillisBase = Math.round(VALUE_PER_DEGREE * startDegrees);

            float endDegrees = mEnd.mAngle;
            endDegrees = snapAngle(endDegrees, mSnapStep);
            endDegrees = normalize(endDegrees - ANGLE_OFFSET);
            long endMillisBase = Math.round(VALUE_PER_DEGREE * endDegrees);

            // getStartOfDay overwrites mCalendar, which is set again below before it is read.
            long startOfStartDay = getStartOfDay(mCalendar, mStartTime);
            long startOfEndDay = getStartOfDay(mCalendar, mEndTime);

            /*
             * If start and end fall on the same day, a start before noon moves the start day
             * one day back, otherwise the end day is moved one day forward.
             */
            if (startOfStartDay == startOfEndDay) {
                // Example: both stamps on day D with the start at 14:00 moves the end day to D+1,
                // while a start at 03:00 moves the start day to D-1.
                mCalendar.setTimeInMillis(mStartTime);
                if (mCalendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    mCalendar.setTimeInMillis(startOfStartDay);
                    mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    startOfStartDay = mCalendar.getTimeInMillis();
                } else {
                    mCalendar.setTimeInMillis(startOfStartDay);
                    mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    startOfEndDay = mCalendar.getTimeInMillis();
                }
            }

            long oneHalfDay = ONE_DAY_IN_MILLIS / 2;
            long startTime;
            long endTime;

            // A start later on the dial than the end means the span wraps past midnight, so 23:00
            // goes on the start day and 07:00 on the end day.
            if (startMillisBase > endMillisBase) {
                // The span crosses midnight
                startTime = startOfStartDay + startMillisBase;
                endTime = startOfEndDay + endMillisBase;
            } else {
                // Without wrapping, a start after noon puts both times on the start day, and a
                // start at or before noon puts both on the end day. Example: stamps 14:00 and
                // 16:00 on D make the end day D+1, and since 50,400,000 is above 43,200,000 the
                // span stays 14:00 to 16:00 on D.
                if (startMillisBase > oneHalfDay) {
                    startTime = startOfStartDay + startMillisBase;
                    endTime = startOfStartDay + endMillisBase;

                } else { // startMillisBase <= oneHalfDay
                    startTime = startOfEndDay + startMillisBase;
                    endTime = startOfEndDay + endMillisBase;
                }
            }

            // Notify client about new start and end time changes
            if (mLastPickedStartTime != startTime || mLastPickedEndTime != endTime) {
                mListener.onHandleMoved(startTime, endTime, velocity);
            }

            mLastPickedStartTime = startTime;
            mLastPickedEndTime = endTime;
        }
    }

    private void notifyHandlePressed(Handle handle) {
        if (mListener != null) {
            mListener.onHandlePressed(handle);
        }
    }

    private void notifyHandleReleased(Handle handle) {
        if (mListener != null) {
            mListener.onHandleReleased(handle);
        }
    }

    /**
     * atan2 of center minus touch points from the touch to the center, and adding pi turns it back
     * toward the touch, in canvas degrees from 0 to 360: a touch right of center gives 360, one
     * below it gives 90.
     */
    private float getAngleFromCoords(float x, float y) {
        float x2 = mTranslateX - x;
        float y2 = mTranslateY - y;

        return (float) Math.toDegrees(Math.atan2(y2, x2) + Math.PI);
    }

    /**
     * The dead zone is a disk of mIgnoreRadius around the center; with radius 106, touches within
     * 53 px are ignored.
     */
    private boolean isTouchInDeadZone(float x, float y) {
        float x2 = mTranslateX - x;
        float y2 = mTranslateY - y;

        float touchRadius = (float) Math.sqrt(x2 * x2 + y2 * y2);

        if (touchRadius < mIgnoreRadius) {
            return true;
        }

        return false;
    }

    /**
     * Returns the nearest thumb closer than mThumbTouchRadius, or null; distances are taken in the
     * same negated frame as mX and mY.
     */
    private Thumb getThumbFromTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float least = Float.MAX_VALUE;
        Thumb thumb = null;

        for (Thumb t : mThumbs) {
            float distance = t.distanceTo(mTranslateX - x, mTranslateY - y);
            if (distance < least && distance < mThumbTouchRadius) {
                least = distance;
                thumb = t;
            }
        }

        return thumb;
    }

    /**
     * Rounds to the nearest multiple: 100.6 with a 1.25 step is 80.48 steps, rounded to 80, giving
     * 100.0.
     */
    private static float snapAngle(float value, float steps) {
        return Math.round(value / steps) * steps;
    }

    /**
     * Normalizes the given degrees into the range [0, 360[
     */
    private static float normalize(float degrees) {
        // Negative values are shifted by one turn only; -90 gives 270 and 360 gives 0.
        if (degrees < 0) {
            degrees += MAX_DEGREES;
        } else if (degrees >= MAX_DEGREES) {
            degrees %= MAX_DEGREES;
        }

        return degrees;
    }

    /**
     * Drops seconds and milliseconds: 07:30:45 gives 27,000,000.
     */
    private static long getTimeInMillis(Calendar cal) {
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * 06:00 (21,600,000 ms) gives 90 - 90 = 0, the 3 o'clock position; midnight gives 270, the
     * top.
     */
    private static float getDegreesFromTime(long timeInMillis) {
        return normalize(timeInMillis * MAX_DEGREES / ONE_DAY_IN_MILLIS + ANGLE_OFFSET);
    }

    /**
     * Sets the given calendar to the start of the day and returns the value of the calendar
     */
    private static long getStartOfDay(Calendar calendar, long timestamp) {
        // Uses the calendar's own time zone for the day boundary and leaves the calendar at that
        // midnight.
        calendar.setTimeInMillis(timestamp);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    private void recycleBitmapResources() {
        // The canvas is detached before the bitmap is recycled, and both are nulled so
        // dispatchDraw skips drawing.
        if (mBitmapCanvas != null) {
            mBitmapCanvas.setBitmap(null);
            mBitmapCanvas = null;
        }

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Per-handle state: the layered drawable, snapped angle, negated offset from the center,
     * rotation and pressed flag, all written by the outer view.
     */
    private static class Thumb {

        static final int THUMB_BACKGROUND_ID = R.id.thumb_background;
        static final int THUMB_ICON_ID = R.id.thumb_icon;
        static final int THUMB_DRAWABLE_ID = R.drawable.picker_thumb_handle;

        final Handle mHandle;
        /**
         * Bounds are centered on the origin, as set in createDrawable.
         */
        final LayerDrawable mDrawable;

        float mAngle;
        float mX;
        float mY;
        float mDrawableRotation;
        boolean mIsPressed;

        Thumb(Context context, Handle handle, int iconResId, int backgroundColor) {
            mHandle = handle;
            mDrawable = createDrawable(context, iconResId);

            setBackgroundColor(backgroundColor);
        }

        /**
         * Puts the given icon into the icon layer of the handle drawable and centers its bounds on
         * the origin, so a 48 x 48 drawable gets bounds -24, -24, 24, 24.
         */
        private LayerDrawable createDrawable(Context ctx, int iconResId) {
            LayerDrawable layerDrawable = (LayerDrawable)
                    ContextCompat.getDrawable(ctx, THUMB_DRAWABLE_ID);

            Drawable iconDrawable = ContextCompat.getDrawable(ctx, iconResId);

            layerDrawable.setDrawableByLayerId(THUMB_ICON_ID, iconDrawable);

            // Set bounds of layerDrawable
            int w = layerDrawable.getIntrinsicWidth() / 2;
            int h = layerDrawable.getIntrinsicHeight() / 2;
            layerDrawable.setBounds(-w, -h, w, h);

            return layerDrawable;
        }

        /**
         * The matrix ignores the source color and outputs constant red, green and blue derived
         * from the color's channels while keeping the source alpha, so the layer keeps its shape
         * and only its color changes; the alpha byte of color is not used.
         */
        void setBackgroundColor(int color) {
            Drawable themeableDrawable = mDrawable.findDrawableByLayerId(THUMB_BACKGROUND_ID);

            int cR = (0xff0000 & color) / 0xffff;
            int cG = (0x00ff00 & color) / 0xff;
            int cB = (0x0000ff & color);
            float[] cMatrix = {0, 0, 0, 0, cR,
                               0, 0, 0, 0, cG,
                               0, 0, 0, 0, cB,
                               0, 0, 0, 1, 0};

            ColorFilter colorFilter = new ColorMatrixColorFilter(cMatrix);
            themeableDrawable.setColorFilter(colorFilter);
        }

        /**
         * The arguments are center minus touch, matching the negated mX and mY, so this is the
         * distance from the touch to the thumb.
         */
        float distanceTo(float xDiff, float yDiff) {
            return (float) Math.hypot(mX - xDiff, mY - yDiff);
        }

        @Override
        public String toString() {
            return mHandle + "(x:" + mX + " y:" + mY + " degrees:" + mAngle + ")";
        }
    }
}
