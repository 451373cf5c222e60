package com.velnenor.lifelog.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.animation.Animation;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.ui.card.CardListActivity;
import com.velnenor.lifelog.ui.dashboard.adapter.DashboardAdapter;
import com.velnenor.lifelog.ui.dashboard.content.DashboardContent;
import com.velnenor.lifelog.ui.dashboard.delegate.SummaryCardItem;
import com.velnenor.lifelog.ui.dashboard.delegate.TileItem;
import com.velnenor.lifelog.ui.dashboard.itemdecoration.DashboardItemDecoration;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.SystemUiUtils;
import com.velnenor.lifelog.utils.ViewHolderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sets up the dashboard grid, tile swiping and the add animation. Tile progress updates are held
 * back while a layout animation is pending or running, and applied once it ends.
 */
public class DashboardHandler {

    private static final long LAYOUT_ANIMATION_DELAY = 250L;

    private static final long ADD_DURATION = 300L;

    private static final int ANIMATION_STATE_RUNNING = 0;

    private static final int ANIMATION_STATE_PENDING = 1;

    private static final int ANIMATION_STATE_IDLE = 2;

    private final List<Tile.Update> mPendingUpdates = new ArrayList<>();

    private final DashboardContent mContent;

    /**
     * Updates are applied straight away only in the idle state. The constructor moves this to
     * pending right away, so updates wait for the first layout animation to finish.
     */
    private final AtomicInteger mAnimationState = new AtomicInteger(ANIMATION_STATE_IDLE);

    private final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);

    private final Handler mHandler = new Handler();

    private RecyclerView mRecyclerView;

    private AppBarLayout mAppBarLayout;

    private DashboardAdapter mAdapter;

    private ItemTouchHelper mSwipeHelper;

    private String mCurrentCardId;

    public DashboardHandler(RecyclerView recyclerView,
                            AppBarLayout appbarLayout,
                            List<TileItem> dashboardItems) {
        mRecyclerView = recyclerView;
        mAppBarLayout = appbarLayout;

        Context context = recyclerView.getContext();
        Resources resources = context.getResources();

        // Figure out how many columns we should use.
        int columns = resources.getInteger(R.integer.dashboard_grid_columns);

        // Create the content for the dashboard.
        mContent = new DashboardContent(dashboardItems);

        // Use the content and create the adapter.
        mAdapter = new DashboardAdapter(mContent);

        // Lay out our content using grid layout.
        GridLayoutManager layoutManager = new GridLayoutManager(context, columns);
        // Each position's delegate chooses its span from the total column count, so an item can
        // fill the whole row or one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Custom grid layout manager for the dashboard.
                // Asks the delegate is it wants to span all columns or just one.
                return mAdapter.getDelegate(position).getColumnSpan(columns);
            }
        });

        // Half the padding between tiles.
        int spacing = resources.getDimensionPixelOffset(R.dimen.card_app_compat_half_spacing);

        // Add navigation bar padding to the dashboard content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemUiUtils.addNavigationBarPadding(context.getApplicationContext(), mRecyclerView);
        }

        // Use the paging touch slop for scrolling.
        mRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);

        // Enable performance improvement.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Add spacing between the tiles in the dashboard.
        mRecyclerView.addItemDecoration(new DashboardItemDecoration(spacing));

        // Pending on layout animation state since we have not applied any layout animation yet.
        // Once the dashboard content has been layouted with animation set the state to running.
        // Once the animation is finished set the state back to idle.
        mAnimationState.set(ANIMATION_STATE_PENDING);
        mRecyclerView.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimationState.set(ANIMATION_STATE_RUNNING);
                Logger.d("[DASHBOARD_ANIMATION_STATE] Running");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationState.set(ANIMATION_STATE_IDLE);
                Logger.d("[DASHBOARD_ANIMATION_STATE] Idle");

                // Applies updates queued while the animation was pending or running. Without this
                // they would wait until the next scheduleProgressUpdate call.
                runPendingUpdates();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Make it possible to swipe away items in the dashboard.
        setupInteractionCallbacks(mRecyclerView, mAdapter);
    }

    public void onResume() {
        // Posted runnables are not removed in onDestroy, so makeJourneyViewFullyVisible checks the
        // destroyed flag itself.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                makeJourneyViewFullyVisible();
            }
        }, LAYOUT_ANIMATION_DELAY);
    }

    /**
     * Called when the back button is pressed.
     *
     * @return True if not fully visible, see {@link #makeJourneyViewFullyVisible()}.
     */
    public boolean onBackPressed() {
        // Returning true means the back press was used to expand and scroll to the top.
        return makeJourneyViewFullyVisible();
    }

    /**
     * The flag is set first so posted runnables, the layout animation listener and scheduled
     * updates return early instead of touching fields nulled below. The interaction callbacks need
     * mRecyclerView, so they are removed before it is cleared.
     */
    public void onDestroy() {
        mIsDestroyed.set(true);

        destroyInteractionCallbacks(mRecyclerView);

        mRecyclerView.setAdapter(null);
        mAdapter = null;

        mRecyclerView.setLayoutManager(null);
        mRecyclerView.setLayoutAnimationListener(null);
        mRecyclerView = null;

        mAppBarLayout = null;
    }

    public boolean isDestroyed() {
        return mIsDestroyed.get();
    }

    /**
     * Moving to pending makes progress updates that arrive during the swap queue up. They are
     * flushed when the layout animation started below reaches its end.
     */
    public void swapContent(List<TileItem> tiles) {
        if (isDestroyed()) {
            return;
        }

        mAnimationState.set(ANIMATION_STATE_PENDING);

        // Hide the recycler view while we swap the content.
        // Then restart the layout animation.
        mRecyclerView.setVisibility(View.INVISIBLE);

        Logger.d("[DASHBOARD_ANIMATION_STATE] Pending");

        // Swap the dashboard content for the new tiles.
        mContent.swapTileList(mAdapter, tiles);

        // End any running item animations before the new layout animation.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        itemAnimator.endAnimations();

        // After the same 250 ms delay the list is shown again and its layout animation replays.
        // That animation's listener moves the state to running and then to idle.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without this guard, a destroy during the delay would leave mRecyclerView null
                // here.
                if (!isDestroyed()) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.scheduleLayoutAnimation();
                }
            }
        }, LAYOUT_ANIMATION_DELAY);
    }

    /**
     * Scroll up to show the entire journey view -- app bar layout + recycler view.
     *
     * @return True if the recycler view wasn't fully visible, false otherwise.
     */
    private boolean makeJourneyViewFullyVisible() {
        if (isDestroyed()) {
            return false;
        }

        // To resume with a completely visible journey view,
        // make sure the app bar layout is expanded.
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        // A null behavior, or an offset of 0, counts as fully expanded, so nothing is scrolled and
        // false is returned.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null && behavior.getTopAndBottomOffset() != 0) {
            // The app bar layout isn't completely expanded, so expand it and
            // animate the view to top if possible.
            mAppBarLayout.setExpanded(true, true);

            // Scroll to the top of the list right away.
            mRecyclerView.scrollToPosition(0);

            return true;
        } else {
            return false;
        }
    }

    private void setupInteractionCallbacks(final RecyclerView recyclerView,
                                           final DashboardAdapter adapter) {
        // Make it possible to swipe items that are swipable.
        mSwipeHelper = makeCardsSwipable(recyclerView, adapter);

        // Add custom animation for when adding a card to the dashboard.
        setupAddCardHandling(mRecyclerView, adapter);
    }

    private void destroyInteractionCallbacks(RecyclerView recyclerView) {
        recyclerView.setItemAnimator(null);
        // Detaches the swipe handling so it no longer holds the recycler view.
        mSwipeHelper.attachToRecyclerView(null);
    }

    /**
     * Schedule a progress update to the dashboard content.
     * If an update is already running, it will be queued up, with only one "pending update".
     * Any ongoing update will naturally be finished gracefully.
     *
     * @param tileProgressUpdateList A list of sparse {@link Tile.Update}s to be applied to the tiles.
     */
    public void scheduleProgressUpdate(List<Tile.Update> tileProgressUpdateList) {
        // Only the most recent list is kept. If two lists arrive while the animation is running,
        // the first is dropped and only the second is applied when it ends.
        if (isDestroyed()) {
            return;
        }

        if (tileProgressUpdateList == null || tileProgressUpdateList.size() == 0) {
            // No progress to be updated, ignore call.
            return;
        }

        synchronized (mPendingUpdates) {
            mPendingUpdates.clear();
            mPendingUpdates.addAll(tileProgressUpdateList);

            // The state is read and the update applied while holding the lock, so this cannot
            // interleave with the flush started from onAnimationEnd.
            if (mAnimationState.get() == ANIMATION_STATE_IDLE) {
                Logger.d("Dashboard animation is idle, performing update");
                runPendingUpdates();
            } else {
                Logger.d("Dashboard animation is running or pending, added update to queue");
            }
        }
    }

    /**
     * Runs on the listener's and the caller's thread and takes the same lock as
     * scheduleProgressUpdate.
     */
    private void runPendingUpdates() {
        if (isDestroyed()) {
            return;
        }

        synchronized (mPendingUpdates) {
            if (mPendingUpdates.size() != 0) {
                mContent.updateTiles(mAdapter, mPendingUpdates);
                // Clearing after applying keeps a later flush from applying the same updates
                // twice.
                mPendingUpdates.clear();
            }
        }
    }

    /**
     * The same card id as the one shown is ignored. A null current id accepts any card, so after a
     * dismiss the same card can be shown again.
     */
    public void setMiniCard(final CardItem summary) {
        // Check if we should show a new mini card in the dashboard.
        if (isDestroyed() || summary == null || !shouldSwitchCardTo(summary.getId(), mCurrentCardId)) {
            return;
        }
        mCurrentCardId = summary.getId();

        // Wrap the card in a summary dashboard card.
        SummaryCardItem summaryCardItem = new SummaryCardItem(summary) {
            @Override
            public void onClick(AdapterViewHolder vh) {
                CardItem item = getModel();

                Context context = ViewHolderUtils.getApplicationContext(vh);

                handleMiniCardDismiss(context, item);
                handleSummaryCardClick(context, CardListActivity.class);

                sendAnalyticsEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                        EventLabel.CARD, summary.getClass());
            }

            @Override
            public void onSwipe(AdapterViewHolder vh) {
                CardItem item = getModel();

                Context context = ViewHolderUtils.getApplicationContext(vh);

                handleMiniCardDismiss(context, item);

                sendAnalyticsEvent(EventCategory.CARD, EventAction.SWIPE,
                        EventLabel.CARD_DISMISSED, summary.getClass());
            }
        };

        // Show the mini card in the dashboard.
        mContent.setMiniCard(mAdapter, summaryCardItem);
    }

    public void clearMiniCard() {
        mCurrentCardId = null;
        mContent.clearMiniCard(mAdapter);
    }

    private static void handleSummaryCardClick(Context context, Class startActivity) {
        Intent intent = new Intent(context, startActivity);
        // The context here is the application context, and starting an activity from a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    private void handleMiniCardDismiss(Context context, CardItem card) {
        // Records when the mini card was last dismissed.
        SharedPreferencesHelper.setLastCardTimestamp(context, System.currentTimeMillis());

        // Clear the mini card.
        mCurrentCardId = null;
        mContent.setMiniCard(mAdapter, null);
    }

    private static boolean shouldSwitchCardTo(String cardToSwitchTo, String currentCard) {
        // A null current card always gives true. The target id must not be null, or equals throws.
        return !cardToSwitchTo.equals(currentCard);
    }

    private static ItemTouchHelper makeCardsSwipable(RecyclerView recyclerView, DashboardAdapter adapter) {
        SwipeCallback callback = new SwipeCallback(recyclerView, adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return itemTouchHelper;
    }

    private static void setupAddCardHandling(final RecyclerView recyclerView,
                                             final DashboardAdapter adapter) {
        // Setup add card handling.
        // Smooth scroll and run the default add animation on the added item.
        // This method will be called after the item has been added to the content.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {

            @Override
            public boolean animateAdd(RecyclerView.ViewHolder holder) {
                AdapterItem item = adapter.getItem(holder.getAdapterPosition());

                // Only a summary card being added also scrolls the list to the top, so the new
                // card comes into view.
                if (!(item instanceof SummaryCardItem)) {
                    // Other items only get the default add animation.
                    return super.animateAdd(holder);
                }

                // Smoothly scroll up.
                recyclerView.smoothScrollToPosition(0);

                // Run default add animation.
                return super.animateAdd(holder);
            }
        };

        // New items fade in over 300 ms.
        itemAnimator.setAddDuration(ADD_DURATION);

        // No need to animate for tile progress updates.
        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.setItemAnimator(itemAnimator);
    }

    private static void sendAnalyticsEvent(EventCategory eventCategory, EventAction eventAction,
                                           EventLabel eventLabel, Class cardClass) {

        Event event = EventFactory.createEvent(eventCategory, eventAction, eventLabel, cardClass.getSimpleName());

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    private static class SwipeCallback extends ItemTouchHelper.SimpleCallback {

        private final RecyclerView mRecyclerView;

        private final DashboardAdapter mAdapter;

        SwipeCallback(RecyclerView recyclerView, DashboardAdapter adapter) {
            // No drag directions. Swipes are allowed both ways horizontally, with START and END
            // following the layout direction.
            super(0, ItemTouchHelper.START | ItemTouchHelper.END);

            mRecyclerView = recyclerView;
            mAdapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            // Moving items is not supported.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection) {
            // The position is read from the recycler view when the swipe ends, and the item at
            // that position handles its own dismissal.
            int position = mRecyclerView.getChildAdapterPosition(viewHolder.itemView);
            AdapterItem item = mAdapter.getItem(position);
            item.onSwipe((AdapterViewHolder) viewHolder);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            AdapterItem item = mAdapter.getItem(viewHolder.getAdapterPosition());

            // Returning 0 blocks the swipe for missing items and for items that are not swipable.
            if (item == null || !item.isSwipable()) {
                return 0;
            }

            return super.getSwipeDirs(recyclerView, viewHolder);
        }
    }
}
