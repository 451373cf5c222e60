/*
 * Draws a horizontal day strip where time maps to x at a fixed pixel width per hour, counted from
 * a start time. It paints a sky background that fades through night, sunrise, day and sunset, then
 * adds tiled weather icons, cloud bands and scaled background bitmaps, while subclasses draw the
 * usage items through drawItems. Callers pass data in with setData, which also fixes the start
 * time that getXCoordinate measures from. setSunsetSunrise turns sun times into the x positions
 * that the gradient pass reads. Bitmaps come from a ResourceBitmapHandler that must be set before
 * weather or trees are drawn, and each lookup passes mInvalidator so the view redraws when that
 * runnable runs with a bitmap.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.VideoGameBackgroundItem;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.model.VideoGameWeatherItem;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * This view is used for displaying application usage bars.
 * It also displays the weather and background icons.
 */
public abstract class VideoGameViewParent extends View {

    /**
     * Sky colors in ARGB with full alpha; drawBackgroundColor fades between them in the order
     * night, sunrise 1, sunrise 2, day, sunset 1, sunset 2, night.
     */
    private static final int COLOR_DAY = 0xffffe98c;
    private static final int COLOR_NIGHT = 0xff5062a6;
    private static final int COLOR_SUNRISE_1 = 0xff3386bd;
    private static final int COLOR_SUNRISE_2 = 0xff43c2e8;
    private static final int COLOR_SUNSET_1 = 0xffe09f57;
    private static final int COLOR_SUNSET_2 = 0xffb36679;

    /**
     * Usage items are ordered by ApplicationDurationComparator, not by time; because that
     * comparator never returns 0, no two items count as duplicates and all of them are kept.
     */
    protected final TreeSet<VideoGameItem> mItems = new TreeSet<VideoGameItem>(
            new ApplicationDurationComparator());
    protected final List<VideoGameWeatherItem> mWeather = new ArrayList<VideoGameWeatherItem>();
    protected final List<VideoGameBackgroundItem> mTrees = new ArrayList<VideoGameBackgroundItem>();

    /**
     * Epoch milliseconds at x = 0; set by setData and used by getXCoordinate for every horizontal
     * position.
     */
    protected long mStartTime;

    protected int mHeight;
    protected int mWidth;
    /**
     * Pixels per hour, read from a dimension resource in setUp.
     */
    protected int mUnitWidth;
    /**
     * Hours the view spans; mWidth is computed from it once in setUp, so changing it later does
     * not change the measured width.
     */
    protected int mNumberOfUnits = 24;

    /**
     * Reused by drawTrees as the destination rectangle for each scaled bitmap instead of
     * allocating one per tree.
     */
    private Rect mTreeRect = new Rect();

    protected long mCurrentTime;

    protected ResourceBitmapHandler mResourceBitmapHandler;

    /**
     * Passed as the callback to every bitmap lookup; when it runs with a non-null bmp it calls
     * invalidate, so the view is drawn again and the next lookup can return the bitmap.
     */
    protected final ResourceBitmapHandler.ResultRunnable mInvalidator =
            new ResourceBitmapHandler.ResultRunnable() {
        @Override
        public void run() {
            if (bmp != null) {
                invalidate();
            }
        }
    };

    /**
     * Shared by all instances; setUp sets its color and fill style again in every constructor.
     */
    private static final Paint NIGHT_PAINT = new Paint();

    private static final Paint DAY_PAINT = new Paint();

    /**
     * Per-instance paint whose shader drawGradient replaces before each rectangle.
     */
    private final Paint mGradientPaint = new Paint();

    private final SunriseSunsetCoordinates mSunCoords = new SunriseSunsetCoordinates();
    /**
     * -1 marks "no sunrise" or "no sunset" and is also the value before setSunsetSunrise first
     * runs; drawBackgroundColor branches on these two fields.
     */
    private long mSunriseTime = -1;
    private long mSunsetTime = -1;

    /**
     * Constructor.
     * @param context Context of the application.
     */
    public VideoGameViewParent(Context context) {
        super(context);
        setUp();
    }

    /**
     * Constructor.
     * @param context Context of the application.
     * @param attrs Attributes.
     */
    public VideoGameViewParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    /**
     * Shared by both constructors; mHeight, mUnitWidth and mWidth are zero until it runs, and
     * measuring and drawing depend on them.
     */
    private void setUp() {
        mHeight = getResources().getDimensionPixelSize(R.dimen.videogame_item_height);
        mUnitWidth = getResources().getDimensionPixelSize(R.dimen.videogame_unit_width);
        // With the default 24 units the width is exactly one day, the same span the drawing code
        // calls pixelDay.
        mWidth = mUnitWidth * mNumberOfUnits;

        NIGHT_PAINT.setColor(COLOR_NIGHT);
        NIGHT_PAINT.setStyle(Paint.Style.FILL);

        DAY_PAINT.setColor(COLOR_DAY);
        DAY_PAINT.setStyle(Paint.Style.FILL);
    }

    /**
     * Set the coordinates for sunset and sunrise.
     *
     * Will use the given startDate to get the time for start of day.
     *
     * @param startDate the calendar where we know which time the display starts and ends.
     * @param location If non-null, this is used for calculating right sunrise and sunset time for
     *  that specific position.
     */
    protected void setSunsetSunrise(final Calendar startDate, final Location location) {

        // Without a location the day is fixed at 6:00 to 18:00; the caller's Calendar is changed
        // in place, and its seconds and milliseconds keep their old values.
        if (location == null) {
            // Start 6AM
            startDate.set(Calendar.HOUR_OF_DAY, 6);
            startDate.set(Calendar.MINUTE, 0);
            mSunriseTime = startDate.getTimeInMillis();
            // End 6PM
            startDate.set(Calendar.HOUR_OF_DAY, 18);
            mSunsetTime = startDate.getTimeInMillis();
        } else {

            // The helper returns fractional hours of day, or -1 for an event that does not happen;
            // the results are written into startDate's hour and minute fields.
            Pair<Double, Double> sunTimes = TimeUtils.getSunriseSunsetTimes(
                    startDate.getTimeInMillis(),
                    location.getLongitude(),
                    location.getLatitude());
            double sunriseT = sunTimes.first;
            double sunsetT = sunTimes.second;

            // -1 means the sun does not rise or set that day
            if (sunriseT != -1.0) {
                int sRiseHour = (int) sunriseT;
                // Minutes are truncated: a sunrise of 6.75 hours gives hour 6 and minutes (int)(60
                // * 0.75) = 45, so 6:45.
                int sRiseMinutes = (int) (60.0 * (sunriseT - sRiseHour));
                startDate.set(Calendar.HOUR_OF_DAY, sRiseHour);
                startDate.set(Calendar.MINUTE, sRiseMinutes);
                mSunriseTime = startDate.getTimeInMillis();
            } else {
                mSunriseTime = -1;
            }

            if (sunsetT != -1.0) {
                int sSetHour = (int) sunsetT;
                int sSetMinutes = (int) (60.0 * (sunsetT - sSetHour));
                startDate.set(Calendar.HOUR_OF_DAY, sSetHour);
                startDate.set(Calendar.MINUTE, sSetMinutes);
                mSunsetTime = startDate.getTimeInMillis();
            } else {
                mSunsetTime = -1;
            }

        }

        // Returning here leaves mSunCoords as the previous call left them; drawBackgroundColor
        // checks the same -1 markers first, so it does not read them in this case.
        if ((mSunsetTime == -1) || (mSunriseTime == -1)) {
            // No sunrise or no sunset, e.g. above the polar circle
            return;
        }

        int pixelDay = mUnitWidth * 24;

        // These x values are relative to mStartTime, so setData should have set the start time
        // before this runs for the sky to line up with the items.
        mSunCoords.mSunrise = getXCoordinate(mSunriseTime);
        mSunCoords.mSunset = getXCoordinate(mSunsetTime);

        // Each transition band is one twelfth of the night or day length, placed around sunrise
        // and sunset. Example with mUnitWidth 10 (a 240 px day) and the start at midnight: sunrise
        // 6:00 gives 60 and sunset 18:00 gives 180. The night is 240 - 180 + 60 = 120 px, so
        // sunrise1 = 50, sunrise2 = 70, noon = 120, midnight = 0, sunset1 = 170 and sunset2 = 190.
        mSunCoords.mSunrise1 = mSunCoords.mSunrise
                - (pixelDay - mSunCoords.mSunset + mSunCoords.mSunrise) / 12;
        mSunCoords.mSunrise2 = mSunCoords.mSunrise
                + (mSunCoords.mSunset - mSunCoords.mSunrise) / 12;
        mSunCoords.mNoon = mSunCoords.mSunrise + (mSunCoords.mSunset - mSunCoords.mSunrise) / 2;
        // Midnight is placed half a day before solar noon, so it is negative when noon falls
        // before x = 12 hours; drawGradient handles that by wrapping.
        mSunCoords.mMidnight = mSunCoords.mNoon - mUnitWidth * 12;
        mSunCoords.mSunset1 = mSunCoords.mSunset - (mSunCoords.mSunset - mSunCoords.mSunrise) / 12;
        mSunCoords.mSunset2 = mSunCoords.mSunset
                + (pixelDay - mSunCoords.mSunset + mSunCoords.mSunrise) / 12;
    }

    /**
     * Structure for keeping coordinates in the view for sunrise and sunset
     */
    private static class SunriseSunsetCoordinates {
        /**
         * Fields hold x positions in pixels relative to mStartTime. drawBackgroundColor uses
         * midnight, sunrise1, sunrise2, noon, sunset1 and sunset2 as gradient boundaries.
         */
        private int mSunrise1;

        private int mSunrise;

        private int mSunrise2;

        private int mNoon;

        private int mSunset1;

        private int mSunset;

        private int mSunset2;

        private int mMidnight;
    }

    /**
     * Sets the ResourceHandler.
     * @param resourceBitmapHandler The object.
     */
    public void setResourceBitmapHandler(ResourceBitmapHandler resourceBitmapHandler) {
        // drawWeather and drawTrees use the handler without a null check, so it must be set before
        // either runs.
        mResourceBitmapHandler = resourceBitmapHandler;
    }

    /**
     * Sets the data.
     * @param viewData The object.
     */
    public void setData(VideoGameViewData viewData) {
        // Replaces the contents of the three lists and the start time; no redraw is requested, and
        // the sun coordinates are not recomputed.
        mItems.clear();
        mItems.addAll(viewData.getItems());

        mWeather.clear();
        mWeather.addAll(viewData.getWeatherItems());

        mTrees.clear();
        mTrees.addAll(viewData.getTreeItems());

        mStartTime = viewData.getStartTime();
    }

    /**
     * Clear the data in the view.
     */
    public void clearData() {
        // Only the lists are emptied; mStartTime and the sun times keep their values.
        mItems.clear();
        mWeather.clear();
        mTrees.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base class draws only the sky; items, weather and trees appear only where drawItems,
        // drawWeather and drawTrees are called.
        drawBackgroundColor(canvas, 0);
    }

    protected void drawBackgroundColor(Canvas canvas, int offset) {
        int pixelDay = mUnitWidth * 24;
        final int gradientHeight = mHeight;

        // No sunset means polar day and no sunrise means polar night, each drawn as a flat fill;
        // when both are -1 this first test wins and the day color is used. Otherwise seven
        // gradients run from midnight through each stop to sunrise1 a day later, and the last one
        // repeats the first shifted by pixelDay so the span after the next midnight is filled too.
        if (mSunsetTime == -1) {
            // polar day
            canvas.drawRect(offset, 0, offset + pixelDay, gradientHeight, DAY_PAINT);

        } else if (mSunriseTime == -1) {
            // polar night
            canvas.drawRect(offset, 0, offset + pixelDay, gradientHeight, NIGHT_PAINT);

        } else {
            // Midnight -> Sunrise1
            drawGradient(canvas, mSunCoords.mMidnight + offset, mSunCoords.mSunrise1 + offset,
                    COLOR_NIGHT, COLOR_SUNRISE_1);
            // Sunrise1 -> Sunrise2
            drawGradient(canvas, mSunCoords.mSunrise1 + offset, mSunCoords.mSunrise2 + offset,
                    COLOR_SUNRISE_1, COLOR_SUNRISE_2);
            // Sunrise2 -> Noon
            drawGradient(canvas, mSunCoords.mSunrise2 + offset, mSunCoords.mNoon + offset,
                    COLOR_SUNRISE_2, COLOR_DAY);
            // Noon -> Sunset1
            drawGradient(canvas, mSunCoords.mNoon + offset, mSunCoords.mSunset1 + offset,
                    COLOR_DAY, COLOR_SUNSET_1);
            // Sunset1 -> Sunset2
            drawGradient(canvas, mSunCoords.mSunset1 + offset, mSunCoords.mSunset2 + offset,
                    COLOR_SUNSET_1, COLOR_SUNSET_2);
            // Sunset2 -> Midnight+24h
            drawGradient(canvas, mSunCoords.mSunset2 + offset,
                    mSunCoords.mMidnight + offset + pixelDay,
                    COLOR_SUNSET_2, COLOR_NIGHT);
            // Midnight+24h -> Sunrise1+24h
            drawGradient(canvas, mSunCoords.mMidnight + offset + pixelDay,
                    mSunCoords.mSunrise1 + offset + pixelDay,
                    COLOR_NIGHT, COLOR_SUNRISE_1);
        }
    }

    /**
     * Draws one gradient band from offsetFrom to offsetTo on a day of pixelDay pixels. A band
     * inside [0, pixelDay) is drawn once. A band that starts before 0 or reaches pixelDay is drawn
     * where it is and again shifted one day the other way, so the part outside the day reappears
     * at the opposite end. The bounds are tested against 0 and pixelDay, not against the offset
     * drawBackgroundColor adds.
     */
    private void drawGradient(
            final Canvas canvas,
            final float offsetFrom,
            final float offsetTo,
            final int colorFrom,
            final int colorTo) {
        final int gradientHeight = mHeight;
        final int pixelDay = mUnitWidth * 24;

        if (offsetFrom >= 0 && offsetTo < pixelDay) {
            // The gradient endpoints match the rectangle's left and right edges, so the full color
            // change spans the band.
            mGradientPaint.setShader(
                    new LinearGradient(
                            offsetFrom, 0,
                            offsetTo, 0,
                            colorFrom, colorTo,
                            Shader.TileMode.CLAMP));

            canvas.drawRect(
                    offsetFrom,
                    0,
                    offsetTo,
                    gradientHeight,
                    mGradientPaint);

        } else if (offsetFrom < 0) {
            // Crossing the beginning
            mGradientPaint.setShader(
                    new LinearGradient(
                            offsetFrom, 0,
                            offsetTo, 0,
                            colorFrom, colorTo,
                            Shader.TileMode.CLAMP));

            canvas.drawRect(
                    offsetFrom,
                    0,
                    offsetTo,
                    gradientHeight,
                    mGradientPaint);

            // Example with pixelDay 240: a band from -20 to 30 is drawn there and again at 220 to
            // 270, filling the right end with the same colors.
            final float newOffsetFrom = offsetFrom + pixelDay;
            final float newOffsetTo = offsetTo + pixelDay;

            mGradientPaint.setShader(
                    new LinearGradient(
                            newOffsetFrom, 0,
                            newOffsetTo, 0,
                            colorFrom, colorTo,
                            Shader.TileMode.CLAMP));

            canvas.drawRect(
                    newOffsetFrom,
                    0,
                    newOffsetTo,
                    gradientHeight,
                    mGradientPaint);

        } else if (offsetFrom >= pixelDay || offsetTo >= pixelDay) {
            // Crossing the end
            mGradientPaint.setShader(
                    new LinearGradient(
                            offsetFrom, 0,
                            offsetTo, 0,
                            colorFrom, colorTo,
                            Shader.TileMode.CLAMP));

            canvas.drawRect(
                    offsetFrom,
                    0,
                    offsetTo,
                    gradientHeight,
                    mGradientPaint);

            // Reached when the band ends at or past pixelDay; a band from 230 to 260 is also drawn
            // at -10 to 20.
            final float newOffsetFrom = offsetFrom - pixelDay;
            final float newOffsetTo = offsetTo - pixelDay;

            mGradientPaint.setShader(
                    new LinearGradient(
                            newOffsetFrom, 0,
                            newOffsetTo, 0,
                            colorFrom, colorTo,
                            Shader.TileMode.CLAMP));

            canvas.drawRect(
                    newOffsetFrom,
                    0,
                    newOffsetTo,
                    gradientHeight,
                    mGradientPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the fixed size from setUp.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Draws the applications.
     * @param canvas The canvas to draw on.
     * @param items The application items.
     */
    protected abstract void drawItems(Canvas canvas, TreeSet<VideoGameItem> items);

    /**
     * Draws the weather.
     * @param canvas The canvas to draw on.
     * @param weather The weather items.
     * @param animationTick Tick of the animation.
     * @param offsetLeft Left offset.
     */
    protected void drawWeather(
            Canvas canvas,
            List<VideoGameWeatherItem> weather,
            int animationTick,
            int offsetLeft) {

        Bitmap bmp;

        // Each weather item spans getFromTime to getToTime in x and may draw a tiled, scrolling
        // icon and a cloud band.
        for (VideoGameWeatherItem item : weather) {
            int startX = getXCoordinate(item.getFromTime());
            int endX = getXCoordinate(item.getToTime());

            int icon = item.getIcon();
            // An icon of 0 means this item has no icon.
            if (icon != 0) {
                bmp = mResourceBitmapHandler.get(getResources(), icon, mInvalidator);
                if (bmp != null) {
                    int height = canvas.getHeight();
                    // The tile grid moves down by getPixelsPerStep each tick and repeats after one
                    // bitmap height. Example: a height of 40 and 4 pixels per step give 10 steps,
                    // so tick 23 yields (23 % 10) * 4 = 12. getPixelsPerStep must be positive and
                    // no larger than the bitmap height, or the modulo divides by zero.
                    int startY = (animationTick % (bmp.getHeight() / item.getPixelsPerStep()))
                            * item.getPixelsPerStep();
                    // Starting one row above the top (y = -1) with two extra rows covers the
                    // canvas even after the shift. With a canvas 100 high, 40-pixel tiles and
                    // startY 12, rows = 4 and the tiles cover -28 to 132.
                    int rows = height / bmp.getHeight() + 2;
                    for (int y = -1; y < rows - 1; y++) {
                        int w = bmp.getWidth();
                        // Only whole tiles are drawn, and the loop stops once x reaches endX - w.
                        // From 0 to 100 with 30-pixel tiles they start at 0, 30 and 60, leaving 90
                        // to 100 empty.
                        for (int x = startX; x < endX - w; x += w) {
                            canvas.drawBitmap(
                                    bmp,
                                    offsetLeft + x,
                                    startY + bmp.getHeight() * y,
                                    null);
                        }
                    }
                }
            }

            Bitmap srcStart = null;
            Bitmap srcMid = null;
            Bitmap srcEnd = null;

            // Cloud level 1 uses the light three-piece set and 2 the heavy set; any other level
            // leaves all three null and draws no cloud.
            if (item.getCloudLevel() == 1) {
                srcStart = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_slightly_cloudy_01,
                        mInvalidator);
                srcMid = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_slightly_cloudy_02,
                        mInvalidator);
                srcEnd = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_slightly_cloudy_03,
                        mInvalidator);

            } else if (item.getCloudLevel() == 2) {
                srcStart = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_cloudy_left,
                        mInvalidator);
                srcMid = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_cloudy_mid,
                        mInvalidator);
                srcEnd = mResourceBitmapHandler.get(getResources(),
                        R.drawable.weather_cloudy_right,
                        mInvalidator);
            }

            // The cloud is drawn as a start image, a number of middle images and an end image.
            if (srcStart != null && srcEnd != null && srcMid != null) {
                // Middle pieces fill the span between the end pieces, rounded to the nearest count
                // and never below zero. Example: a span of 100, end pieces 40 wide together and a
                // 25-pixel middle give (int)(0.5 + 60 / 25) = 2 middles, for a cloud 90 wide.
                int widthMid = srcMid.getWidth();
                int widthStartEnd = srcStart.getWidth() + srcEnd.getWidth();

                // Number of middle images that best fills the area
                int ntimes = Math.max((int) (0.5 + (double) (endX - startX - widthStartEnd)
                        / widthMid), 0);

                // The cloud bitmap is widthStartEnd + <ntimes> * widthMid wide
                int width = widthStartEnd + ntimes * widthMid;

                // Half the gap between span and cloud width, 5 in that example; it is negative
                // when the cloud is wider than the span. Every piece's x subtracts it.
                int offsetFromCenter = (endX - startX - width) / 2;

                canvas.drawBitmap(srcStart, offsetLeft + startX - offsetFromCenter, 0, null);

                for (int j = 1; j <= ntimes; j++) {
                    // The j-th middle piece sits right after the start piece and the j - 1 middles
                    // before it.
                    int offset = widthMid * (j - 1) + srcStart.getWidth() - offsetFromCenter;
                    canvas.drawBitmap(
                            srcMid,
                            offsetLeft + startX + offset,
                            0,
                            null);

                }
                // The end piece follows the last middle piece; all cloud pieces are drawn at the
                // top edge, y = 0.
                int offset = srcStart.getWidth() + ntimes * widthMid - offsetFromCenter;

                canvas.drawBitmap(
                        srcEnd,
                        offsetLeft + startX + offset,
                        0,
                        null);
            }
        }
    }

    /**
     * Each background bitmap is scaled by getSize and drawn with its left edge at its start time
     * and its bottom on the view's bottom edge; bitmaps the handler does not return yet are
     * skipped on this pass.
     */
    protected void drawTrees(Canvas canvas, List<VideoGameBackgroundItem> trees) {
        for (VideoGameBackgroundItem tree : trees) {
            int icon = tree.getIcon();
            double scale = tree.getSize();

            Bitmap bmp = mResourceBitmapHandler.get(getResources(), icon, mInvalidator);
            if (bmp != null) {
                int x = getXCoordinate(tree.getFromTime());
                // Example: a 20 by 40 bitmap at scale 1.5 gets a 30 by 60 rectangle from mHeight -
                // 60 down to mHeight.
                int y = (int) (mHeight - (bmp.getHeight() * scale));
                mTreeRect.set(
                        x,
                        y,
                        (int) (x + (bmp.getWidth() * scale)),
                        mHeight);
                canvas.drawBitmap(bmp, null, mTreeRect, null);
            }
        }
    }

    /**
     * Converts epoch milliseconds to pixels as hours since mStartTime times pixels per hour,
     * truncated toward zero. With mUnitWidth 10, a time 90 minutes after the start gives 1.5 hours
     * and x = 15; times before the start give negative x.
     */
    private int getXCoordinate(long time) {
        float hours = (float) (time - mStartTime) / (float) (60 * 60 * 1000);
        return (int) (hours * mUnitWidth);
    }

    /**
     * Sets the current time.
     * @param time The time in milliseconds.
     */
    public void setCurrentTime(long time) {
        // Only stored; no redraw is requested.
        mCurrentTime = time;
    }

    /**
     * Comparator for application durations.
     */
    protected static class ApplicationDurationComparator implements Comparator<VideoGameItem>,
            Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(VideoGameItem lhs, VideoGameItem rhs) {
            // Durations are taken as from minus to, so among items that end after they start, the
            // longer one has the more negative value and sorts first.
            long durationL = lhs.getFromTime() - lhs.getToTime();
            long durationR = rhs.getFromTime() - rhs.getToTime();

            // Equal values return 1, never 0, so the TreeSet keeps items with equal spans instead
            // of dropping them as duplicates.
            return durationL < durationR ? -1 : 1;
        }
    }

}
