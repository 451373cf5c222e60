package com.velnenor.lifelog.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.LocationType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.model.VideoGameItem;
import com.velnenor.lifelog.model.VideoGameViewData;
import com.velnenor.lifelog.utils.LocationUtils;
import com.velnenor.lifelog.utils.TextDirectionalityUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.VideoGameIcons;

import java.util.Calendar;
import java.util.TreeSet;

/**
 * Background view of a bookmark list item. Shows the weather and the highest
 * priority activity around the bookmark time, or the building of the bookmark
 * location when the activity has no background image.
 */
public class BookmarkVideoGameView extends VideoGameViewParent {

    private boolean mIsRtl;
    private int mStartPos;

    private int mScreenWidth;
    private boolean mIsBirthday;
    private LocationType mLocationType;
    private Location mLocation;
    private UserProfileContract.Gender mGender = UserProfileContract.Gender.MALE;

    public BookmarkVideoGameView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each unit is one hour (3600000 ms in onLayout), so the view covers 4 hours.
        mHeight = getResources().getDimensionPixelSize(R.dimen.bookmark_item_height);
        // Always show 4 hours
        mNumberOfUnits = 4;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        super.onLayout(changed, l, t, r, b);
        // Uses the parent's width, not this view's. The view may be wider than the visible area.
        mScreenWidth = ((View) getParent()).getWidth();
        // For example, a 1080 px parent gives 270 px per hour.
        mUnitWidth = mScreenWidth / mNumberOfUnits;
        // Starts two hours before the bookmark time so that the bookmark sits in the middle. For
        // example, 4 / 2 * 3600000 = 7200000 ms earlier.
        mStartTime = mCurrentTime - (mNumberOfUnits / 2) * 3600000L;
        mIsRtl = TextDirectionalityUtils.isRTL();
        // In right-to-left layouts, the visible part is the right end of the view.
        mStartPos = mIsRtl ? getWidth() - mScreenWidth : 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartTime);
        setSunsetSunrise(cal, mLocation);
    }

    /**
     * Sets the data to show
     *
     * @param viewData The view data
     * @param time The bookmark time
     * @param loc The current location
     * @param gender The user gender
     */
    public void setData(final VideoGameViewData viewData, final long time, final MoveLocation loc,
            UserProfileContract.Gender gender) {
        super.setData(viewData);
        // Stored here but only turned into mStartTime in onLayout. That is why the adapter calls
        // requestLayout after setData.
        mCurrentTime = time;
        mIsBirthday = TimeUtils.isBirthday(getContext(), time);
        mLocationType = loc != null ? loc.getLocationType() : null;
        mLocation = LocationUtils.getLocationFromMoveLocation(loc);
        mGender = gender;
        invalidate();
    }

    @Override
    public void clearData() {
        super.clearData();
        mLocation = null;
        mLocationType = null;
        mIsBirthday = false;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        drawBackgroundColor(canvas, mStartPos);

        //Draw the weather of the first time slice
        if (mResourceBitmapHandler != null) {
            drawWeather(canvas, mWeather, 0, mStartPos);
            drawItems(canvas, mItems);
        }
    }

    /**
     * Draws the items on the canvas. Only the highest priority activity is drawn. If that
     * activity has a background image, it is drawn too, otherwise the location building is
     * drawn. If nothing could be drawn, the idle icon is shown.
     *
     * @param canvas The canvas to draw on
     * @param list The list of items
     */
    @Override
    protected void drawItems(final Canvas canvas, final TreeSet<VideoGameItem> list) {
        boolean drawn = false;
        // Check the icon priority for the main icon
        ActivityType highestPrio = ActivityType.IDLE;
        for (VideoGameItem item : list) {
            boolean bIsHigher = highestPrio.hasHigherPriority(item.getActivityType());
            if (bIsHigher) {
                highestPrio = item.getActivityType();
            }
        }
        int mainIcon = VideoGameIcons.getActivityIcon(highestPrio, mGender, mIsBirthday);
        int[] bgImages = VideoGameIcons.getActivityBackgroundImages(highestPrio);
        int bgAnimOffset = VideoGameIcons.getActivityAnimationOffset(getResources(), highestPrio);
        // Draw background image of the activity, or the building if there is none
        if (bgImages != null && bgImages.length > 0) {
            Bitmap bmp = mResourceBitmapHandler.get(getResources(), bgImages[0], mInvalidator);
            if (bmp != null) {
                // Centers the bitmap on the visible width and aligns its bottom to the view's
                // bottom. For example, a 1080 px screen and a 200 px bitmap give x = 540 - 100 =
                // 440. In RTL the same is measured from the view's right edge.
                canvas.drawBitmap(bmp, (mIsRtl ? getWidth() - (mScreenWidth / 2) - bmp.getWidth() / 2 : (mScreenWidth / 2) - bmp.getWidth() / 2)
                        + bgAnimOffset, mHeight - bmp.getHeight(), null);
                drawn = true;
            }
        } else {
            drawBuilding(canvas);
        }
        // Draw main icon
        if (mainIcon != 0) {
            Bitmap bmp = mResourceBitmapHandler.get(getResources(), mainIcon, mInvalidator);
            if (bmp != null) {
                canvas.drawBitmap(bmp, (mIsRtl ? getWidth() - (mScreenWidth / 2) - bmp.getWidth() / 2 : (mScreenWidth / 2) - bmp.getWidth() / 2),
                        mHeight - bmp.getHeight(), null);
                drawn = true;
            }
        }
        // The idle icon is drawn when neither a background image nor the main icon was drawn. A
        // drawn building does not count.
        if (!drawn) {
            Bitmap bmp = mResourceBitmapHandler.get(getResources(),
                    VideoGameIcons.getActivityIcon(ActivityType.IDLE, mGender, mIsBirthday), mInvalidator);
            if (bmp != null) {
                canvas.drawBitmap(bmp, (mIsRtl ? getWidth() - (mScreenWidth / 2) - bmp.getWidth() / 2 : (mScreenWidth / 2) - bmp.getWidth() / 2),
                        mHeight - bmp.getHeight(), null);
            }
        }
    }

    /**
     * Draws the building of the current location on the screen
     *
     * @param canvas The canvas to draw on
     */
    private void drawBuilding(final Canvas canvas) {
        if (mLocationType != null) {
            int iBuildingId = mLocationType.getIcon();
            if (iBuildingId != 0) {
                Bitmap bmp = mResourceBitmapHandler.get(getResources(), iBuildingId, mInvalidator);
                if (bmp != null) {
                    canvas.drawBitmap(bmp,
                            mIsRtl ? getWidth() - (mScreenWidth / 2) - bmp.getWidth() / 2 : (mScreenWidth / 2) - bmp.getWidth() / 2,
                            mHeight - bmp.getHeight() - 2, null);
                }
            }
        }
    }
}
