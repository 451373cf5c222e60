package com.velnenor.lifelog.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.lifelog.R;

/**
 * Provides a ListView where you can drag and drop elements to rearrange them.
 *
 */
public class DragAndDropListView extends ListView {

    /**
     * Id representing an invalid item.
     */
    private static final long INVALID_ID = -1;

    /**
     * Duration of the swap and drop animations.
     */
    private static final long ANIMATION_DURATION = 100;

    /**
     * Number of dp to scroll when an item reaches the edge during an item drag.
     */
    private static final float SCROLL_AMOUNT_DP = 10f;

    /**
     * ID of the item above the currently dragged item.
     */
    private long mAboveItemId = INVALID_ID;

    /**
     * ID of the item currently dragged.
     */
    private long mItemId = INVALID_ID;

    /**
     * ID of the item below the currently dragged item.
     */
    private long mBelowItemId = INVALID_ID;

    /**
     * Bounds of the drawable used as a shadow for the dragged item.
     */
    private Rect mShadowOriginalBounds;

    /**
     * Updated bounds of the drawable used as a shadow for the dragged item.
     */
    private Rect mShadowCurrentBounds;

    /**
     * Drawable of the shadow.
     */
    private BitmapDrawable mShadow;

    /**
     * Whether the user is currently dragging an item.
     */
    private boolean mIsDragging = false;

    /**
     * Whether the list is currently scrolling due to a drag action.
     */
    private boolean mIsScrolling = false;

    /**
     * Scroll offset used to initiate scroll when the item is dragged to
     * the edge of the list, in px.
     */
    private int mSmoothScrollAmount = 0;

    /**
     * The starting Y-position of the drag.
     */
    private int mStartEventY;

    /**
     * The last processed Y-position during the current drag.
     */
    private int mLastEventY;

    /**
     * Total amount of offset that has occurred during the current drag.
     */
    private int mTotalOffset;

    /**
     * OnScrollListener for scrolling the list while dragging the item.
     */
    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        // The previous first and last visible positions let onScroll tell a real scroll apart from
        // a repeated callback at the same position.
        private int mPreviousFirstVisibleItem;
        private int mPreviousLastVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When a drag-started smooth scroll settles, the edge check runs again, so the list
            // keeps scrolling while the shadow is held at an edge.
            if (scrollState == SCROLL_STATE_IDLE && mIsDragging && mIsScrolling) {
                handleScrolling();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Check if the list has scrolled.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            // Scrolling moves rows under a shadow that is not moving, so the neighbours and the
            // swap check must be refreshed without a touch event.
            if ((firstVisibleItem != mPreviousFirstVisibleItem || lastVisibleItem != mPreviousLastVisibleItem)
                    && mIsDragging && mItemId != INVALID_ID) {

                // View has scrolled, update ids and swap.
                updateNeighborIDs(mItemId);
                swapViews();
            }

            mPreviousFirstVisibleItem = firstVisibleItem;
            // This matches lastVisibleItem above, which is one past the last visible position.
            mPreviousLastVisibleItem = firstVisibleItem + visibleItemCount;

        }
    };

    public DragAndDropListView(Context context) {
        super(context);
        init();
    }

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragAndDropListView(Context context, AttributeSet attrs,
                                              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cancelling makes the hidden row visible again and drops the shadow, instead of keeping
        // bounds measured before the configuration change.
        if (mIsDragging) {
           cancelDrag();
        }
    }


    /**
     * Initialize required variables.
     */
    private void init() {
        setOnScrollListener(mOnScrollListener);

        // Converts 10 dp to whole pixels, truncating; at density 2.0 this is 20 px per scroll
        // step.
        mSmoothScrollAmount = (int)TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                SCROLL_AMOUNT_DP,
                                                getResources().getDisplayMetrics());
    }

    /**
     * Starts the drag action of the item specified by the given position.
     * @param position position of item to be dragged.
     * @param selectedView view to be dragged.
     * @param itemId ID of view to be dragged.
     */
    public void startDrag(final int position, final View selectedView, long itemId) {
        // Reset bounds when starting a new drag.
        mTotalOffset = 0;

        // mItemId must be set before updateNeighborIDs, and getShadowView must run before
        // mStartEventY, because it sets mShadowOriginalBounds. selectedView must already be laid
        // out, since a zero width or height makes Bitmap.createBitmap throw.
        mItemId = itemId;
        mShadow = getShadowView(selectedView);
        mIsDragging = true;
        updateNeighborIDs(mItemId);

        // The row stays in place but hidden, so only the shadow shows where the item is.
        selectedView.setVisibility(INVISIBLE);

        //compute center of shadow view
        mStartEventY = (mShadowOriginalBounds.top + mShadowOriginalBounds.bottom) / 2;
    }

    /**
     * Updates the IDs [above, below] that surround a specific item.
     * @param itemID
     */
    private void updateNeighborIDs(long itemID) {
        // If the item is not visible this gives -1, so ids are read for positions -2 and 0. At
        // either end of the list the adapter must return INVALID_ID for the out-of-range position,
        // as StableSwappingAdapter does.
        int position = getPositionForID(itemID);
        ListAdapter adapter = getAdapter();
        mAboveItemId = adapter.getItemId(position - 1);
        mBelowItemId = adapter.getItemId(position + 1);
    }

    /**
     * Retrieves the position in the list corresponding to itemID.
     *
     * @param itemID The id of the item at the position you want.
     * @return The position of the item in the list currently visible on
     *         the screen, or -1 if itemID isn't visible.
     */
    public int getPositionForID(long itemID) {
        View v = getViewForID(itemID);
        return v != null ? getPositionForView(v) : -1;
    }

    /**
     * Retrieves the view in the list corresponding to itemID.
     *
     * @param itemID The id of the item you want.
     * @return The view in the list corresponding to itemID, or null
     *         if itemID isn't visible.
     */
    public View getViewForID(long itemID) {
        View result = null;
        int firstVisiblePosition = getFirstVisiblePosition();
        ListAdapter adapter = getAdapter();
        // Only attached children are searched, with child i taken as adapter position
        // firstVisiblePosition + i. An item that is scrolled off screen gives null.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemID) {
                result = v;
                break;
            }
        }
        return result;
    }

    /**
     * Creates a bitmap from a view.
     *
     * @param view the view to create a shadow from.
     * @return A drawable of the view with a modified color filter.
     */
    private BitmapDrawable getShadowView(View view) {
        // The bitmap is a snapshot of the row as it is drawn now. Its bounds use the row's left
        // and top inside this list, so the shadow starts exactly over the row.
        int w = view.getWidth();
        int h = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.dragged_item_shadow_color),
                PorterDuff.Mode.OVERLAY);


        mShadowOriginalBounds = new Rect(left, top, left + w, top + h);
        // A copy is kept so mShadowOriginalBounds stays the fixed reference that every move is
        // offset from.
        mShadowCurrentBounds = new Rect(mShadowOriginalBounds);
        drawable.setBounds(mShadowCurrentBounds);

        return drawable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children, so it floats above every row.
        super.dispatchDraw(canvas);
        if (mShadow != null) {
            mShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                /**
                 * Adjust the shadow view bounds. Check for current position, swap if necessary
                 */
                if (mIsDragging) {
                    mLastEventY = (int) event.getY();
                    int deltaY = mLastEventY - mStartEventY;
                    // Shadow top = original top + finger travel since the last swap + offset from
                    // earlier swaps. For example, 100 + 15 + 80 puts the top at 195.
                    mShadowCurrentBounds.offsetTo(mShadowOriginalBounds.left,
                            mShadowOriginalBounds.top + deltaY + mTotalOffset);
                    mShadow.setBounds(mShadowCurrentBounds);
                    invalidate();
                    swapViews();
                    handleScrolling();
                    // super is skipped while dragging, so the list does not scroll with the
                    // finger; it scrolls only through handleScrolling.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    cancelDrag();
                }
                break;
            // Lifting any pointer ends the drag.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    endDrag();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Check whether the list should be scrolled when the dragged view reaches the top or bottom of the list.
     *
     */
    private void handleScrolling() {
        int offset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        int hoverViewTop = mShadowCurrentBounds.top;
        int hoverHeight = mShadowCurrentBounds.height();

        // The list scrolls up only when the shadow top reaches the list top and content lies
        // above. It scrolls down only when the shadow bottom reaches the list height and content
        // lies below. mIsScrolling lets the idle callback repeat the check.
        if (hoverViewTop <= 0 && offset > 0) {
            //scroll top
            smoothScrollBy(-mSmoothScrollAmount, 0);
            mIsScrolling = true;

        } else if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            //scroll down
            smoothScrollBy(mSmoothScrollAmount, 0);
            mIsScrolling = true;
        } else {
            mIsScrolling = false;
        }
    }

    /**
     * Finalizes the drag. Animates the shadow back to the position, and makes the view visible
     * instead of transparent.
     */
    private void endDrag() {
        final View originalView = getViewForID(mItemId);
        // The flags are cleared at once, so move events and onScroll stop swapping while the drop
        // animates.
        mIsDragging = false;
        mIsScrolling = false;

        // The drop target keeps the original left and uses the row's current top, which may have
        // changed after swaps.
        mShadowCurrentBounds.offsetTo(mShadowOriginalBounds.left, originalView.getTop());
        // With one value, ObjectAnimator starts from the drawable's current bounds and moves each
        // edge to the target through setBounds.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(mShadow,
                "bounds",
                new RectEvaluator(),
                mShadowCurrentBounds);
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The list is disabled while the drop animates, so no new touch starts during it.
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAboveItemId = INVALID_ID;
                mItemId = INVALID_ID;
                mBelowItemId = INVALID_ID;
                originalView.setVisibility(View.VISIBLE);
                mShadow = null;
                setEnabled(true);

                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel resets exactly as end does, so the row is never left invisible and the
                // shadow is never left drawn.
                mAboveItemId = INVALID_ID;
                mItemId = INVALID_ID;
                mBelowItemId = INVALID_ID;
                originalView.setVisibility(View.VISIBLE);
                mShadow = null;
                setEnabled(true);

                invalidate();
            }
        });
        objectAnimator.start();
    }

    /**
     * Cancels the dragging and resets the view.
     */
    private void cancelDrag() {
        // Unlike endDrag, this resets at once with no animation.
        final View originalView = getViewForID(mItemId);
        mAboveItemId = INVALID_ID;
        mItemId = INVALID_ID;
        mBelowItemId = INVALID_ID;
        originalView.setVisibility(View.VISIBLE);
        mShadow = null;
        invalidate();
        mIsDragging = false;
        mIsScrolling = false;
    }

    /**
     * Checks if the user is hovering a new position during a drag action. Swaps it with the new position.
     */
    private void swapViews() {

        final int deltaY = mLastEventY - mStartEventY;
        // deltaYTotal is the shadow's current top. A swap happens once it passes a neighbour's
        // top; for example, a shadow top of 201 passes a below row at 200.
        int deltaYTotal = mShadowOriginalBounds.top + mTotalOffset + deltaY;

        View belowView = getViewForID(mBelowItemId);
        View mobileView = getViewForID(mItemId);
        View aboveView = getViewForID(mAboveItemId);
        boolean isBelow = (belowView != null) && (deltaYTotal > belowView.getTop());
        boolean isAbove = (aboveView != null) && (deltaYTotal < aboveView.getTop());

        if (isBelow || isAbove) {

            final long switchItemID = isBelow ? mBelowItemId : mAboveItemId;
            View switchView = isBelow ? belowView : aboveView;
            int from = getPositionForView(mobileView);
            ListAdapter adapter = getAdapter();

            // Only a StableSwappingAdapter is reordered here. That class extends BaseAdapter, so
            // the cast for notifyDataSetChanged holds.
            if (adapter instanceof StableSwappingAdapter) {
                ((StableSwappingAdapter) adapter).swapItem(from, getPositionForView(switchView));

                //we change the datamodel so we notify the adapter.
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }

            // Travel restarts from zero here. The travel so far, deltaY, is added to mTotalOffset
            // in the pre-draw callback, so the shadow does not jump.
            mStartEventY = mLastEventY;


            // Animation
            final int switchViewStartTop = switchView.getTop();
            // On API 19 and below, the visible and hidden rows are swapped here by hand; newer
            // versions leave visibility as it is.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                /**
                 * Swap which view is visible.
                 */
                mobileView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);
            }

            // The neighbours are read from the new order, so the next swap compares against the
            // rows now beside the item.
            updateNeighborIDs(mItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            // Pre-draw runs after the relayout from notifyDataSetChanged, so the new tops are
            // known. The listener removes itself so it runs once, and it returns true so the frame
            // is still drawn.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    View switchView = getViewForID(switchItemID);

                    mTotalOffset += deltaY;
                    int switchViewNewTop = switchView.getTop();
                    // The switched row is moved back to its old top and slides to its new one. Old
                    // top 200 and new top 100 give a translation of 100, animated to 0.
                    int delta = switchViewStartTop - switchViewNewTop;
                    switchView.setTranslationY(delta);

                    ObjectAnimator animator = ObjectAnimator.ofFloat(switchView,
                            View.TRANSLATION_Y, 0);
                    animator.setDuration(ANIMATION_DURATION);
                    animator.start();

                    return true;
                }
            });
        }
    }
}
