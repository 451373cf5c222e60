/*
 * Shows a goal tile: a translucent background in the set color, a solid fill rising from the
 * bottom in proportion to progress over goal, a frame bitmap, a medal icon and the goal value as
 * text. Tapping opens a goal-setting dialog that reports back through onGoalChanged, which stores
 * the new goal, redraws, forwards the value to every registered listener and writes it to storage
 * on a new thread. A touch listener darkens the colors while a finger is down. setActivityType has
 * to be called before the view is drawn or clicked, since both paths read the activity type.
 */
package com.velnenor.lifelog.ui.graph;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.Goal;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.utils.PresentationHelper;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * GoalSettingGraphView is used to show the goal graph
 */
public class GoalSettingGraphView extends View implements GoalChangedListener {
    /**
     * ANDing a color with this mask keeps its RGB and lowers its alpha; an opaque color ends up
     * with alpha 0x8F for the background layer.
     */
    private static final int BACKGROUND_COLOR_MASK = 0x8FFFFFFF;
    private static final String GOAL_DIALOG_TAG = "dialog";
    /**
     * Each RGB channel of the pressed color is this fraction of the base, truncated; e.g. red 200
     * becomes 160, with alpha left as is.
     */
    private static final float PRESSED_DELTA_COLOR = 0.8f;
    private ActivityType mActivityType = null;
    /**
     * Static, so every instance draws with this one Paint; onDraw sets its color before each use.
     */
    private static Paint sGoalBackground = new Paint();
    /**
     * Static as well: a listener added through any instance is told about goal changes from every
     * instance, and stays registered until removed.
     */
    private static final List<GoalChangedListener> mListeners = new ArrayList<>();
    private Activity mActivity;
    private Bitmap mGoalIcon = null;
    private Bitmap mGoalBkFrame;
    private Rect mGoalAreaRect;
    private int mGoal;
    private int mProgress;
    private int mMedalOffsetX;
    private int mGraphColor;
    private int mPressedColor;
    private String mUnits;
    private Paint mPaint;
    private boolean mIsPressed = false;
    private Rect mFontRect;

    public GoalSettingGraphView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setFocusable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    FragmentTransaction ft = mActivity.getFragmentManager().
                            beginTransaction();
                    Fragment f = mActivity.getFragmentManager().
                            findFragmentByTag(GOAL_DIALOG_TAG);
                    // The tag lookup stops a second tap from stacking another dialog while one is
                    // showing, and the analytics event is pushed only when a dialog is actually
                    // opened.
                    if (f == null) {
                        Event click = EventFactory.createEvent(EventCategory.INTERACTABLE,
                                EventAction.CLICK, EventLabel.EDIT_ACTIVITY_GOAL_BUTTON);
                        GoogleAnalyticsFactory.getManager(mActivity.getApplicationContext(),
                                AnalyticsAccountType.CLIENT).pushEvent(click);
                        GoalSettingDialogFragment newFragment
                                = GoalSettingDialogFragment
                                .newInstance(mGoal,
                                        mActivityType.getGoalUnit(),
                                        mActivityType.getType());
                        // The dialog calls back into onGoalChanged on this view when a new goal is
                        // chosen.
                        newFragment.setDataChangeListener(GoalSettingGraphView.this);
                        newFragment.show(ft, GOAL_DIALOG_TAG);
                    }
                }
            }
        });

        mMedalOffsetX = context.getResources().getDimensionPixelSize(
                R.dimen.goal_setting_graph_medal_icon_offset);
        mGoalIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_goal);
        mPaint = new Paint();

        int textColor = Color.WHITE;
        mPaint.setTextSize(context.getResources().getDimensionPixelSize(
               R.dimen.goal_setting_graph_font_text_size));
        mPaint.setColor(textColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setAntiAlias(true);
        mFontRect = new Rect();
        mGoalBkFrame = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.goal_setting_background_frame);

        // The frame bitmap is scaled into this fixed rectangle from dimension resources, not into
        // the view's current size.
        mGoalAreaRect = new Rect(0, 0, getResources().getDimensionPixelSize(
                R.dimen.goal_setting_graph_view_width), getResources()
                .getDimensionPixelSize(R.dimen.goal_setting_graph_view_height));

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsPressed = true;
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIsPressed = false;
                        invalidate();
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // on release.
                return false;
            }
        });
    }

    /**
     * Sets up a new listener for goal changing events.
     *
     * @param listener listener to add.
     */
    public void addGoalChangedListener(GoalChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes an existing listener from the list of goal changing events.
     *
     * @param listener listener to remove.
     */
    public void removeGoalChangedListener(GoalChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Sets up a color whose darker version is drawn every time to indicate that the widget is
     * pressed.
     *
     * @param color used color.
     */
    public void setColor(int color) {
        mGraphColor = color;
        setPressedColor(color);
    }

    private void setPressedColor(int color) {
        mPressedColor = Color.argb(Color.alpha(color),
                (int) (Color.red(color) * PRESSED_DELTA_COLOR),
                (int) (Color.green(color) * PRESSED_DELTA_COLOR),
                (int) (Color.blue(color) * PRESSED_DELTA_COLOR));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = mGraphColor;
        if (mIsPressed) {
            color = mPressedColor;
        }

        // The full-size translucent layer goes first; the same paint is then switched to the solid
        // color for the progress fill drawn over it.
        sGoalBackground.setColor(color & BACKGROUND_COLOR_MASK);

        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), sGoalBackground);

        sGoalBackground.setColor(color);

        /* If mGoal is zero,do not divide by zero. If no goal has been set by the user yet, just
        draw a blank graph. If there is progress, and no goal at the same time, just full up.
         */
        float height = 0;

        if (mGoal != 0) {
            // Top edge of the fill; e.g. view height 200, goal 100 and progress 25 give 200 - 50 =
            // 150, so the bottom 50 px are filled. Progress beyond the goal makes this negative
            // and the whole view is covered.
            height = this.getHeight() - ((float) mProgress * this.getHeight()) / (float) mGoal;
        } else if (mProgress == 0) {
            height = this.getHeight();
        }
        canvas.drawRect(0, height, this.getWidth(), this.getHeight(), sGoalBackground);
        canvas.drawBitmap(mGoalBkFrame, null, mGoalAreaRect, null);
        canvas.drawBitmap(mGoalIcon, mMedalOffsetX,
                (this.getHeight() - mGoalIcon.getHeight()) / 2f, null);
        String strGoal;
        // Goals whose unit resolves to the hours string are shown as minutes turned into hours and
        // minutes; all others go through the generic value formatter.
        if (R.string.hours_count_txt == mActivityType.getUnit(mGoal)) {
            strGoal = TimeUtils.convertMinutesToMinutesAndHours(mGoal);
        } else {
            strGoal = PresentationHelper.getValue(mGoal, false);
        }
        mPaint.getTextBounds(strGoal, 0, strGoal.length(), mFontRect);
        // Centers the text in the space right of the icon, less 10 px; e.g. width 300, offset 20,
        // icon 40 and text 60 give (300 - 20 - 10 - 40 - 60) / 2 + 20 + 40 = 145.
        int textOffsetX = (getWidth() - mMedalOffsetX - 10 -
                mGoalIcon.getWidth() - mFontRect.width()) / 2 +
                mMedalOffsetX + mGoalIcon.getWidth();

        // The baseline sits about half the text bounds height below the vertical middle, shifted
        // up by 2.5 px.
        canvas.drawText(strGoal, textOffsetX,
                (getHeight() + mFontRect.height() - 5) / 2f,
                mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the goal of this graph.
     *
     * @param goal the goal value
     */
    public void setGoal(int goal) {
        // Neither this nor setProgress invalidates, so the new values show only on the next
        // redraw.
        mGoal = goal;
    }

    /**
     * Sets the parent activity in order to show dialogs.
     *
     * @param activity activity to set.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets the progress to be represented by this graph.
     *
     * @param progress progress to use.
     */
    public void setProgress(int progress) {
        mProgress = progress;
    }

    public String getUnits() {
        return mUnits;
    }

    public void setUnits(String units) {
        mUnits = units;
    }

    @Override
    public void onGoalChanged(float newGoal) {
        // Fractional goals are truncated toward zero before being stored and forwarded.
        mGoal = (int) newGoal;

        this.invalidate();
        for (GoalChangedListener listener : mListeners) {
            listener.onGoalChanged(newGoal);
        }

        // The write runs off the UI thread: it updates the stored goal for this activity type and
        // inserts a new Goal only when setGoalByType reports that nothing was updated.
        new Thread() {
            @Override
            public void run() {
                ContentHandler conHandler = new ContentHandler(getContext());
                if (!conHandler.setGoalByType(mActivityType.getType(), mGoal)) {
                    conHandler.addGoal(new Goal(mGoal, mActivityType.getType(), true));
                }
            }
        }.start();
    }

    /**
     * sets up activity type of current graph.
     *
     * @param type type to change.
     */
    public void setActivityType(ActivityType type) {
        mActivityType = type;
    }
}
