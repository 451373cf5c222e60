/*
 * Shows the user's stored cards in a one-column list and lets the user swipe a card away, with a
 * ten-second undo. onCreate builds the toolbar and RecyclerView, then setupAdapter loads cards on
 * the shared single-thread executor and attaches the adapter and swipe helper once the load
 * finishes. A swipe calls onItemDismiss, which takes the card out of the adapter at once but holds
 * back the database deletion. That deletion runnable is kept in mRunnableList and delayed on
 * mHandler. Undo cancels it, and onStop flushes every pending one so it runs right away.
 */
package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.Notification;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.service.notification.NotificationServiceHelper;
import com.velnenor.lifelog.ui.LifelogApplication;
import com.velnenor.lifelog.ui.card.helper.ItemTouchListener;
import com.velnenor.lifelog.ui.card.helper.SimpleItemTouchHelperCallback;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity displaying all cards sorted by latest first.
 */
public class CardListActivity extends AppCompatActivity implements ItemTouchListener {
    /**
     * Milliseconds, used both as the snackbar duration and as the deletion delay, so the undo
     * offer and the pending deletion end together.
     */
    private static final int UNDO_TIMEOUT = 10000;
    /**
     * Static and single-threaded, so the card query and every DismissCardTask, from any instance
     * of this activity, run one at a time in the order they were submitted.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final int CARD_MAX_CACHE_SIZE = 20;
    /**
     * Deletions scheduled but not yet run. Each runnable removes itself when it runs, and undo
     * removes it too, so membership tells whether a card's deletion is still pending.
     */
    private final List<Runnable> mRunnableList = Collections.synchronizedList(new ArrayList<Runnable>());
    private final Handler mHandler = new Handler();

    private CardListAdapter mCardListAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ItemTouchHelper mItemTouchHelper;

    private View mProgress;

    private int mDefaultPadding;

    /**
     * The application context, handed to the adapter and the background query so that they do not
     * hold on to this activity.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cards_layout);
        mContext = getApplicationContext();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.cards_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.cards_activity_title));
            actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        }

        mDefaultPadding = getResources().getDimensionPixelOffset(R.dimen.card_app_compat_spacing);

        // A GridLayoutManager with a span count of 1, which lays cards out as a single column.
        mLayoutManager = new GridLayoutManager(this, 1);

        mRecyclerView = (RecyclerView) findViewById(R.id.cards_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SimpleSpacingItemDecoration(mDefaultPadding));

        mProgress = findViewById(R.id.cards_progress_bar);

        // Created before the load so that setupAdapter can read its earliest timestamp, which is
        // still NOT_SET on this first load.
        mCardListAdapter = new CardListAdapter(mContext);
        setupAdapter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics
                .createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.CARD_LIST_VIEW)
                .reportEvents();
        // Runs on every start, so card notifications are marked read each time the list becomes
        // visible.
        NotificationServiceHelper.markAsRead(mContext, Notification.DataType.CARD, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each pending deletion is taken off its delay and posted to run at once, so leaving the
        // screen commits dismissed cards instead of leaving them to the timeout.
        for (final Runnable runnable : mRunnableList) {
            mHandler.removeCallbacks(runnable);
            mHandler.post(runnable);
        }
    }

    private void setupAdapter() {
        // Queries the card store off the main thread with the adapter's earliest timestamp. The
        // results are then handed to the adapter on the main thread.
        new AsyncTask<Void, Void, List<CardItem>>() {
            @Override
            protected void onPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<CardItem> doInBackground(Void... params) {
                return ContentHandlerFactory.getCardsHandler(mContext)
                        .getCards(mCardListAdapter.getEarliestCardTimestamp(), -1);
            }

            @Override
            protected void onPostExecute(List<CardItem> cards) {
                // Results are dropped if the activity is already finishing, because its views are
                // being torn down.
                if (!isFinishing()) {
                    mCardListAdapter.addCards(cards);

                    final View emptyMsg = findViewById(R.id.cards_empty_list_message);

                    mRecyclerView.setItemViewCacheSize(CARD_MAX_CACHE_SIZE);
                    // The adapter is attached only after the data has arrived, so the first layout
                    // and its layout animation show the loaded cards.
                    mRecyclerView.setAdapter(mCardListAdapter);
                    mRecyclerView.scheduleLayoutAnimation();

                    // The swipe helper is also attached only here, so no swipe can reach
                    // onItemDismiss before the cards are loaded.
                    final ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(CardListActivity.this);
                    mItemTouchHelper = new ItemTouchHelper(callback);
                    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                    mProgress.setVisibility(View.GONE);

                    // The empty message depends on the adapter's count after filtering, so a load
                    // that returns only unsupported card types still shows it.
                    if (mCardListAdapter.getItemCount() > 0) {
                        emptyMsg.setVisibility(View.GONE);
                    } else {
                        emptyMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.executeOnExecutor(sExecutor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean consumed;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the activity.
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public void onItemDismiss(final ViewGroup parent, final int position) {
        // The card leaves the list at once. removeCard returns null for a position at or past the
        // end, and in that case no deletion, snackbar or analytics event follows.
        final CardItem card = mCardListAdapter.removeCard(position);
        if (card != null) {
            final Runnable removeCardRunnable = new Runnable() {
                @Override
                public void run() {
                    // Removing itself first means a later undo finds no pending entry and will not
                    // restore a card whose deletion has already been queued.
                    mRunnableList.remove(this);
                    new DismissCardTask(card.getId()).executeOnExecutor(sExecutor);
                }
            };

            final Snackbar snackbar = Snackbar.make(parent, R.string.snackbar_message_dismiss, UNDO_TIMEOUT);
            snackbar.setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.setAction("", null);
                    snackbar.dismiss();

                    // Cancels the delayed deletion and the pending entry, so neither the timeout
                    // nor onStop removes the restored card. A deletion that already ran is not undone.
                    if (mRunnableList.remove(removeCardRunnable)) {
                        mHandler.removeCallbacks(removeCardRunnable);
                        restoreAndShowCard(card);
                        sendAnalyticsEvent(EventCategory.CARD, EventAction.CLICK, EventLabel.CARD_UNDO_DISMISS);
                    }
                }
            });
            snackbar.show();

            // The same runnable sits both in the pending list and in the handler queue. Whichever
            // comes first, the timeout, onStop or undo, decides the outcome.
            mRunnableList.add(removeCardRunnable);
            mHandler.postDelayed(removeCardRunnable, UNDO_TIMEOUT);

            sendAnalyticsEvent(EventCategory.CARD, EventAction.SWIPE, EventLabel.CARD_DISMISSED);
        }
    }

    private void restoreAndShowCard(CardItem card) {
        // The card goes back at its timestamp position rather than at its old index, and the list
        // scrolls there, inset by the card spacing.
        final int position = mCardListAdapter.restoreCard(card);
        mLayoutManager.scrollToPositionWithOffset(position, mDefaultPadding);
    }

    private void sendAnalyticsEvent(final EventCategory category, final EventAction action, final EventLabel label) {
        final Event event = EventFactory.createEvent(category, action, label);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    /**
     * Static, so it holds no reference to the activity. It takes the application context from
     * LifelogApplication, so the deletion can finish after the activity is gone.
     */
    private static class DismissCardTask extends AsyncTask<Void, Void, Void> {
        private final String mId;

        DismissCardTask(final String id) {
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final Context applicationContext = LifelogApplication.getContext();
            ContentHandlerFactory.getCardsHandler(applicationContext).removeCard(mId);

            return null;
        }
    }
}
