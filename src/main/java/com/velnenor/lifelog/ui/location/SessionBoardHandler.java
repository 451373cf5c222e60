/*
 * Drives a horizontal strip of session cards that sits under a fixed center indicator.
 * updateContent turns activity segments into clickable card items, swaps them into the shared
 * SessionBoardContent, reattaches the adapter, and then restores or clears the selection. A global
 * layout listener on the indicator pads the list so a card can sit centered under the indicator,
 * and it installs a CenterLockListener. When a drag or fling comes to rest, that listener reports
 * the card nearest the center to the ItemSelectedListener. Card clicks also go to that listener
 * with the card's adapter position, and setSelected scrolls to a position and marks it in the
 * content.
 */
package com.velnenor.lifelog.ui.location;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class SessionBoardHandler {

    /**
     * Marks both "no selected position" and "card width not measured yet".
     */
    private static final int NOT_SET = -1;

    private final SessionBoardContent mContent;

    private final View mCenterIndicator;
    private final ItemSelectedListener mItemSelectedListener;
    private final Context mContext;
    private RecyclerView mRecyclerView;
    private SessionBoardAdapter mAdapter;

    /**
     * Index of the selected card in the current list, or NOT_SET; because it is an index, it
     * survives a content swap only as a position, not as a segment.
     */
    private int mSelectedPosition;
    /**
     * Set once by onDestroy; updateContent checks it, so a late update after teardown does
     * nothing.
     */
    private final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);
    /**
     * Width of one card, measured once from a laid-out child and then reused on every padding
     * pass.
     */
    private int mSessionBoardWidth = NOT_SET;
    /**
     * The layout listener added by the latest updateContent call, or null.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Sets up a horizontal, non-reversed linear list with change animations disabled, so a
     * selection change rebinds a card in place instead of cross-fading it. The adapter is built
     * here but only attached in updateContent.
     */
    SessionBoardHandler(Context context, ItemSelectedListener itemSelectedListener,
                        View sessionsView) {
        mItemSelectedListener = itemSelectedListener;
        mContext = context;

        mRecyclerView
                = (RecyclerView) sessionsView.findViewById(
                    R.id.locations_activity_sessions_recycler_view);
        mCenterIndicator = sessionsView.findViewById(
                R.id.centerIndicator);
        mContent = new SessionBoardContent(new ArrayList<SessionCardItem>());
        mAdapter = new SessionBoardAdapter(mContent);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(defaultItemAnimator);

        mSelectedPosition = NOT_SET;
    }

    /**
     * Removes the layout listener first, because that listener reads mRecyclerView, which is
     * nulled at the end; then it detaches the adapter and layout manager.
     */
    public void onDestroy() {
        mIsDestroyed.set(true);
        if (mLayoutListener != null) {
            mCenterIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
        mRecyclerView.setAdapter(null);
        mAdapter = null;
        mRecyclerView.setLayoutManager(null);
        mRecyclerView.setLayoutAnimationListener(null);
        mRecyclerView = null;
    }

    boolean isDestroyed() {
        return mIsDestroyed.get();
    }
    /**
     * Replaces all cards with one per segment, in list order. With resetFocus the selection goes
     * to NOT_SET; otherwise the previous index is re-applied to the new list, which may now hold a
     * different segment at that index.
     */
    void updateContent(List<ActivitySegment> itemList, boolean resetFocus) {
        if (!isDestroyed()) {
            List<SessionCardItem> sessionCardItems = createSessionCardItemListFromItems(itemList);
            mContent.swapSessionList(mAdapter, sessionCardItems);
            mRecyclerView.setAdapter(mAdapter);
            // Keeps only one layout listener registered; without this removal each update would
            // add another listener that pads the list and adds scroll listeners.
            if (mLayoutListener != null) {
                mCenterIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
            }
            mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int width = getSessionBoardCardWidth();
                            // The width stays NOT_SET until a card has been laid out, so early
                            // layout passes skip the padding.
                            if (width > 0) {
                                int center = (mCenterIndicator.getLeft()
                                        + mCenterIndicator.getRight()) / 2;
                                // Side padding that lets the first and last card reach the
                                // indicator's center. Example: the indicator spans 500 to 580, so
                                // the center is 540; with cards 200 wide the padding is 540 - 100
                                // = 440 on both sides.
                                int padding = center - (width / 2);
                                mRecyclerView.setPadding(padding, 0, padding, 0);
                                // This runs on every layout pass, so old listeners are cleared to
                                // leave a single CenterLockListener that uses the current center.
                                mRecyclerView.clearOnScrollListeners();
                                mRecyclerView.addOnScrollListener(new CenterLockListener(center));
                            }
                        }
                    };
            mCenterIndicator.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            if (resetFocus) {
                setSelected(true, NOT_SET, false);
            } else {
                // The saved index is cleared and handed back to setSelected, which stores it again
                // when it is a real position; if no card was selected, NOT_SET takes the branch
                // that only updates the content.
                int position = mSelectedPosition;
                mSelectedPosition = NOT_SET;
                setSelected(true, position, false);
            }
        }
    }

    /**
     * Measures lazily and caches the first result found from a non-null child view; until then it
     * returns NOT_SET.
     */
    private int getSessionBoardCardWidth() {
        if (mSessionBoardWidth == NOT_SET) {
            LinearLayoutManager mgr = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int pos = mgr.findFirstCompletelyVisibleItemPosition();
            View view = mgr.getChildAt(pos);
            if (view != null) {
                mSessionBoardWidth = view.getMeasuredWidth();
            }
        }
        return mSessionBoardWidth;
    }

    /**
     * With selected true and a real position, it stores the position, scrolls there (smoothly if
     * useScroll) and marks it in the content; with NOT_SET it only passes NOT_SET to the content.
     * With selected false, it clears the selection only if position is the one currently selected,
     * so deselecting any other index does nothing.
     */
    void setSelected(boolean selected, int position, boolean useScroll) {
        if (selected) {
            if (position != NOT_SET) {
                mSelectedPosition = position;
                if (useScroll) {
                    mRecyclerView.smoothScrollToPosition(position);
                } else {
                    mRecyclerView.scrollToPosition(position);
                }
                mContent.setItemSelected(mAdapter, position);
            } else {
                // not able to scroll
                mContent.setItemSelected(mAdapter, position);
            }
        } else if (position == mSelectedPosition) {
            mSelectedPosition = NOT_SET;
            mContent.setItemSelected(mAdapter, NOT_SET);
        }
    }
    /**
     * Builds one SessionCard per segment, using the context's resources for the unit strings. It
     * then wraps each card in an item whose click reports the holder's current adapter position to
     * the ItemSelectedListener rather than selecting the card here.
     */
    private List<SessionCardItem> createSessionCardItemListFromItems(List<ActivitySegment> items) {
        List<SessionCard> sessionCards = new ArrayList<>();
        Resources resources = mContext.getResources();
        for (ActivitySegment activitySegment : items) {
            sessionCards.add(new SessionCard(activitySegment, resources));
        }
        List<SessionCardItem> sessionCardItems = new ArrayList<>();
        for (SessionCard sessionCard : sessionCards) {
            sessionCardItems.add(new SessionCardItem(sessionCard) {
                @Override
                public void onClick(AdapterViewHolder vh) {
                    mItemSelectedListener.itemSelected(true, vh.getAdapterPosition());
                }
            });
        }
        return sessionCardItems;
    }

    /**
     * Moves the selection to whichever card comes to rest nearest the indicator center after the
     * user scrolls.
     */
    private class CenterLockListener extends RecyclerView.OnScrollListener {

        /**
         * True while no drag or settle has happened since the last snap, so an idle state reached
         * without user scrolling is ignored.
         */
        private boolean mAutoSet = true;
        private int mCenterPivot;

        CenterLockListener(int center) {
            mCenterPivot = center;
        }


        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (mCenterPivot == 0) {
                mCenterPivot = recyclerView.getLeft() + recyclerView.getRight();
            }
            // Acts only on the idle state that ends a drag or settle; mAutoSet goes back to true
            // afterwards, so a repeated idle does not report again.
            if (!mAutoSet && newState == RecyclerView.SCROLL_STATE_IDLE) {
                Pair<View, Integer> viewAndPosition = findCenterView(lm);
                View view = viewAndPosition.first;
                if (view != null) {

                    int viewCenter = (view.getLeft() + view.getRight()) / 2;
                    int scrollNeeded = viewCenter - mCenterPivot;

                    // On a horizontal manager the nearest card is reported as selected; on a
                    // vertical one the list instead scrolls by the offset between that view's
                    // center and the pivot.
                    if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                        mItemSelectedListener.itemSelected(true, viewAndPosition.second);
                    } else {
                        recyclerView.smoothScrollBy(0, scrollNeeded);
                    }
                    mAutoSet = true;
                }
            }

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                    || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                mAutoSet = false;
            }
        }

        /**
         * Walks the visible positions from first to last and keeps the one whose center is closest
         * to the pivot, stopping as soon as the distance grows. The first visible position is
         * always taken as the starting candidate. Example: with pivot 540 and centers 200, 500 and
         * 800, the distances are 340, 40 and 260, so the second position is returned and the walk
         * stops at the third. It returns a null view and NOT_SET when nothing is visible.
         */
        private Pair<View, Integer> findCenterView(LinearLayoutManager lm) {
            int minDistance = 0;
            View returnView = null;
            int returnPos = NOT_SET;
            boolean notFound = true;

            int firstItemPos = lm.findFirstVisibleItemPosition();
            if (firstItemPos != -1) {
                for (int i = firstItemPos;
                     i <= lm.findLastVisibleItemPosition() && notFound;
                     i++) {
                    View view = lm.findViewByPosition(i);
                    int center;
                    if (lm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                        center = (view.getLeft() + view.getRight()) / 2;
                    } else {
                        center = (view.getTop() + view.getBottom()) / 2;
                    }

                    // check diff from screen center
                    int leastDifference = Math.abs(mCenterPivot - center);

                    if (leastDifference > minDistance && i != firstItemPos) {
                        // distance are getting larger, stop
                        notFound = false;
                    } else {
                        minDistance = leastDifference;
                        returnView = view;
                        returnPos = i;
                    }
                }
            }
            return new Pair<>(returnView, returnPos);
        }
    }

}
