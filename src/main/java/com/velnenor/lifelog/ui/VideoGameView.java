/*
 * A horizontal timeline view covering a set number of hours from a start time. It draws hour
 * gridlines and labels, asks the parent to draw weather and trees, and draws application items as
 * colored bubbles with icons and bookmarks as icons along the top. Each item's rectangle is cached
 * by server id and shared by drawing and by a coarse click grid that maps taps to items.
 * setNumberOfHours must run before setData and callOnClick, because it allocates the grid they
 * index. An item is drawn only after its rectangle has been computed, and that happens once its
 * icon bitmap is available.
 */
package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.location.Location;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.model.ActivityType.Category;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.utils.CalendarCache;
import com.velnenor.lifelog.utils.ResourceBitmapHandler;
import com.velnenor.lifelog.utils.VideoGameIcons;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class VideoGameView extends VideoGameViewParent {

    /**
     * The paints are static, so every instance shares them, and each constructor call sets them up
     * again.
     */
    private static final Paint TEXT_PAINT = new Paint();

    private static final Paint TIMELINE_PAINT = new Paint();

    private static final Paint APPLICATION_DATA_PAINT = new Paint();

    private static final String HOURFORMAT = "%02d";

    private static final int NUMBER_OF_SEGMENTS = 4;

    /**
     * Keyed by server id, so items with the same id share one rectangle. Entries are added only by
     * getItemRect and removed only by setData.
     */
    private final Map<String, RectF> mPreallocatedRects = new HashMap<String, RectF>();

    private int mAnimationTick;

    private String[] mTimesToDraw;

    private final float mTextYOffset;

    /**
     * Indexed [x][y] in cells of mGranularity pixels. A cell holds the last item whose rectangle
     * covered it.
     */
    private VideoGameItem[][] mClickGrid;

    private int mSegmentHeight;

    private int mSegmentOffset;

    private int mGranularity;

    public VideoGameView(Context context) {
        super(context);
        mHeight = getResources().getDimensionPixelSize(R.dimen.videogame_item_height);
        // Used as the text baseline, so hour labels sit halfway down the view.
        mTextYOffset = mHeight / 2f;
        mUnitWidth = getResources().getDimensionPixelSize(R.dimen.videogame_unit_width);
        mSegmentHeight = getResources().getDimensionPixelSize(
                R.dimen.application_bubble_segment_height);
        mSegmentOffset = getResources()
                .getDimensionPixelSize(R.dimen.application_bubble_segment_offset);
        mGranularity = getResources().getDimensionPixelSize(R.dimen.videogame_click_grid_granularity);

        APPLICATION_DATA_PAINT.setColor(0xF0FFBB33);
        APPLICATION_DATA_PAINT.setStyle(Style.FILL);
        APPLICATION_DATA_PAINT.setAntiAlias(true);

        TEXT_PAINT.setColor(0xc0000000);
        TEXT_PAINT.setTextSize(getResources().getDimension(R.dimen.videogame_text_size));
        TEXT_PAINT.setAntiAlias(true);
        TEXT_PAINT.setFakeBoldText(true);

        TIMELINE_PAINT.setColor(0x20000000);
    }

    public void setNumberOfHours(long startTime, int numberOfHours) {
        mStartTime = startTime;
        setupTimesToDraw(numberOfHours);

        // For example, 6 hours at a unit width of 100 px gives a width of 600 px.
        mWidth = mUnitWidth * numberOfHours;

        // The +1 adds the cell that holds the right and bottom edge pixels. With granularity 10
        // and height 200, the 600 px view gets a 61 x 21 grid.
        int[] gridSizesVideoGame = {
                mWidth / mGranularity + 1, mHeight / mGranularity + 1
        };
        // A new array replaces the old grid, so any earlier hit data is dropped until setData runs
        // again.
        mClickGrid = (VideoGameItem[][])Array.newInstance(VideoGameItem.class, gridSizesVideoGame);
    }

    /**
     * Builds one two-digit hour label per hour, stepping the calendar one hour each time. A start
     * at 22:30 over 3 hours gives "22", "23", "00".
     */
    private void setupTimesToDraw(int numberOfHours) {
        mTimesToDraw = new String[numberOfHours];

        Calendar calendar = CalendarCache.getCalendar(VideoGameView.class, mStartTime);
        for (int i = 0; i < numberOfHours; i++) {
            mTimesToDraw[i] = String.format(Locale.getDefault(), HOURFORMAT,
                    calendar.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
    }

    /**
     * Only application and bookmark items with a known icon get hit areas. The bitmap may come
     * back null before it has loaded, so the callback repeats the calculation once it arrives.
     */
    private void createHitmap(final VideoGameItem item) {

        if (item.getActivityType().getCategory().equals(Category.APPLICATION)
                || item.getActivityType().getCategory().equals(Category.BOOKMARK)) {
            int iconResId = VideoGameIcons.getApplicationIcon(item.getActivityType());
            if (iconResId != 0) {
                Bitmap bitmap = mResourceBitmapHandler.get(getResources(), iconResId,
                        new ResourceBitmapHandler.ResultRunnable() {
                    @Override
                    public void run() {
                        calculateHitmap(item, bmp);
                    }
                });
                calculateHitmap(item, bitmap);
            }
        }
    }

    /**
     * Marks every cell from floor(left/g) through floor(right/g)+1, and likewise for top to
     * bottom, so the area reaches one cell past the rectangle. For example, left 95 and right 130
     * with g = 10 marks columns 9 to 14. Cells outside the grid are skipped. A null bitmap does
     * nothing.
     */
    private void calculateHitmap(final VideoGameItem item, Bitmap bitmap) {
        if (bitmap != null) {
            RectF rect = getItemRect(item, bitmap.getWidth(), bitmap.getHeight());

            int fromX = (int)(rect.left / mGranularity);
            int fromY = (int)(rect.top / mGranularity);
            int toX = (int)((rect.right / mGranularity) + 1);
            int toY = (int)((rect.bottom / mGranularity) + 1);

            for (int x = fromX; x <= toX; x++) {
                for (int y = Math.max(0, fromY); y <= toY; y++) {
                    if (x >= 0 && x < mClickGrid.length && y >= 0 && y < mClickGrid[0].length) {
                        mClickGrid[x][y] = item;
                    }
                }
            }
        }
    }

    @Override
    public void setData(VideoGameViewData data) {
        super.setData(data);
        // Clearing the grid and the rectangle cache comes first, so rectangles from the previous
        // data are not reused for new items with the same server id.
        for (int x = 0; x < mClickGrid.length; x++) {
            for (int y = 0; y < mClickGrid[0].length; y++) {
                mClickGrid[x][y] = null;
            }
        }
        mPreallocatedRects.clear();

        List<VideoGameItem> unsortedItems = data.getItems();
        for (int i = 0; i < unsortedItems.size(); i++) {
            VideoGameItem item = unsortedItems.get(i);
            createHitmap(item);
        }

    }

    public void calculateSunsetSunrise(Location location) {
        Calendar calendar = CalendarCache.getCalendar(VideoGameView.class,
                mStartTime);
        setSunsetSunrise(calendar, location);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Weather, trees and items need the bitmap handler. The time grid is drawn in every case,
        // and last, so it sits on top.
        if (mResourceBitmapHandler != null) {
            drawWeather(canvas, mWeather, mAnimationTick, 0);
            drawTrees(canvas, mTrees);
            drawItems(canvas, mItems);
        }
        drawTime(canvas);
    }

    /**
     * Redraws only the horizontal strip between the two pixel positions.
     */
    public void tick(int animationTick, int fromPixel, int toPixel) {
        mAnimationTick = animationTick;
        invalidate(fromPixel, 0, toPixel, mHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, and the view always takes the size set by
        // setNumberOfHours and the constructor.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void drawItems(Canvas canvas, TreeSet<VideoGameItem> items) {
        for (VideoGameItem item : items) {
            if (item.getActivityType().getCategory().equals(Category.APPLICATION)) {
                drawApplicationItem(canvas, item);
            } else if (item.getActivityType().getCategory().equals(Category.BOOKMARK)) {
                drawBookmark(canvas, item);
            }
        }
    }

    private void drawApplicationItem(Canvas canvas, VideoGameItem item) {
        int iconResId = VideoGameIcons.getApplicationIcon(item.getActivityType());
        if (iconResId != 0) {
            Bitmap bitmap = mResourceBitmapHandler.get(getResources(), iconResId,
                    mInvalidator);
            RectF rect = mPreallocatedRects.get(item.getServerId());
            if (bitmap != null && rect != null) {

                // The shared paint's color is reset for each item, so every bubble gets its own
                // activity color.
                APPLICATION_DATA_PAINT.setColor(item.getActivityType().getPrimaryColor());
                canvas.drawOval(rect, APPLICATION_DATA_PAINT);
                // Centers the icon in the bubble, with the top clamped to 0 so it does not start
                // above the view.
                canvas.drawBitmap(bitmap,
                        rect.left + (rect.right - rect.left) / 2f - bitmap.getWidth() / 2f,
                        Math.max(0,rect.top + (rect.bottom - rect.top) / 2f
                        - bitmap.getHeight() / 2f), null);
            }
        }
    }

    private void drawBookmark(Canvas canvas, VideoGameItem item) {
        int iconResId = VideoGameIcons.getApplicationIcon(item.getActivityType());
        if (iconResId != 0) {
            Bitmap bitmap = mResourceBitmapHandler.get(getResources(), iconResId,
                    mInvalidator);
            RectF rect = mPreallocatedRects.get(item.getServerId());

            if (bitmap != null && rect != null) {

                canvas.drawBitmap(bitmap,
                        rect.left + (rect.right - rect.left) / 2f - bitmap.getWidth() / 2f,
                        rect.top + (rect.bottom - rect.top) / 2f - bitmap.getHeight() / 2f, null);
            }
        }
    }

    /**
     * The result is cached after the first call, so width and height count only on that call, and
     * only for bookmarks. Application bubbles are sized from time alone.
     */
    private RectF getItemRect(VideoGameItem item, int width, int height) {
        RectF rect = mPreallocatedRects.get(item.getServerId());
        if (rect == null) {
            rect = new RectF();

            if (item.getActivityType().getCategory().equals(Category.APPLICATION)) {
                // Center X-coord for the item
                int x = getXCoordinate(item.getFromTime())
                        + (getXCoordinate(item.getToTime()) - getXCoordinate(item.getFromTime()))
                        / 2;

                // Y-coord of the current segment
                int segmentY = getYCoordSegment(item.getIndex());

                // The radius is half the item's pixel width. If the duration exceeds the maximum
                // or falls below the minimum, that limit sets the radius instead. At 100 px per
                // hour, 10:00 to 10:30 with the view starting at 10:00 gives a center of 25 and a
                // radius of 25.
                int bubbleRadius = (int)((getXCoordinate(item.getToTime())
                        - getXCoordinate(item.getFromTime())) / 2.0f);
                if (item.getToTime() - item.getFromTime() > item.getMaxWidth()) {
                    // Make sure that the item only takes max width
                    bubbleRadius = translateTimeToPixel(item.getMaxWidth()) / 2;
                } else if (item.getToTime() - item.getFromTime() < item.getMinWidth()) {
                    // Make sure that the item has the minimum width
                    bubbleRadius = translateTimeToPixel(item.getMinWidth()) / 2;
                }

                // Keep the bottom of the item no lower than the view center plus half the min width
                int startOfItem = Math.min(segmentY + bubbleRadius, mHeight/2
                        + translateTimeToPixel(item.getMinWidth()) / 2);
                // The square runs one diameter upward from startOfItem, so a large bubble can have
                // a negative top.
                rect.set(x - bubbleRadius, startOfItem - (bubbleRadius * 2), x + bubbleRadius,
                        startOfItem);
            } else if (item.getActivityType().getCategory().equals(Category.BOOKMARK)) {
                // A bookmark is centered on its start time and spans from the top of the view down
                // by the icon's height.
                int x = getXCoordinate(item.getFromTime());
                rect.set(x - width / 2, 0, width / 2 + x, height);
            }
            mPreallocatedRects.put(item.getServerId(), rect);
        }
        return rect;
    }

    /**
     * Spreads consecutive items over four heights in the order 4, 2, 3, 1 segment heights plus the
     * offset, then repeats. Index 5 gets 2 heights. A negative index leaves a negative remainder
     * that no case matches, giving 0.
     */
    private int getYCoordSegment(int index) {

        int segment = index % NUMBER_OF_SEGMENTS;
        int yCoord = 0;

        switch (segment) {
            case 0:
                yCoord = (mSegmentHeight * 4) + mSegmentOffset;
                break;
            case 1:
                yCoord = (mSegmentHeight * 2) + mSegmentOffset;
                break;
            case 2:
                yCoord = (mSegmentHeight * 3) + mSegmentOffset;
                break;
            case 3:
                yCoord = (mSegmentHeight) + mSegmentOffset;
                break;
        }

        return yCoord;
    }

    /**
     * Truncates toward zero. For example, 5,400,000 ms is 1.5 hours, which at 100 px per hour
     * gives 150 px.
     */
    private int translateTimeToPixel(long time) {
        // Translate from time to pixels equals time/3600000ms(1 hour) * pixels/hour
        float hours = ((float)time) / (60 * 60 * 1000);
        return (int)(hours * mUnitWidth);
    }

    private int getXCoordinate(long time) {
        // Times before the start give negative coordinates.
        int result = translateTimeToPixel(time - mStartTime);

        return result;
    }

    private void drawTime(Canvas canvas) {
        // Horizontal line
        canvas.drawLine(0, 0, mWidth, 0, TEXT_PAINT);

        // The loop also draws a line at x = mWidth, one more than there are labels, so the index
        // check stops it from reading past the last label. Labels are drawn 20 px right of their
        // line.
        if (mTimesToDraw != null) {
            int index = 0;
            for (int x = 0; x <= mWidth; x += mUnitWidth) {
                // Vertical line
                canvas.drawLine(x, 0, x, mHeight - 1, TIMELINE_PAINT);
                if (index < mTimesToDraw.length) {
                    // Time legend text
                    String time = mTimesToDraw[index++];
                    canvas.drawText(time, x + 20, mTextYOffset, TEXT_PAINT);
                }
            }
        }
    }

    /**
     * Maps the tap to a grid cell with the same granularity used by calculateHitmap. A hit sends a
     * click event with the activity type to analytics, then runs the item's action.
     */
    public void callOnClick(float x, float y) {
        int gridX = (int)(x / mGranularity);
        int gridY = (int)(y / mGranularity);
        // Hard check of boundaries
        if (gridX >= 0 && gridY >= 0
                && gridX < mClickGrid.length && gridY < mClickGrid[0].length) {
            VideoGameItem item = mClickGrid[gridX][gridY];
            if (item != null) {
                // Analytics tracking
                Event event = EventFactory.createScreenEvent(Screen.JOURNEYVIEW, EventAction.CLICK,
                        item.getActivityType().getType());
                GoogleAnalyticsFactory.getManager(getContext(), AnalyticsAccountType.CLIENT)
                        .pushEvent(event);
                item.getAction().run();
            }
        }
    }
}
