/*
 * Shows the user's bookmarks grouped under month-and-year headers and returns the tapped
 * bookmark's timestamp to the caller as an activity result. A content observer on the bookmarks
 * URI starts DataTask reloads on a shared single-thread executor. While the screen is paused it
 * only sets a dirty flag, and onResume reloads when that flag is set. If the launching intent asks
 * for it, a create-bookmark dialog opens and the new bookmark's timestamp is remembered. The next
 * observer-triggered reload then scrolls to that row and shakes its icon.
 * BookmarkDividerDecoration keeps dividers off headers and is switched on from the layout
 * animation's end callback.
 */
package com.velnenor.lifelog.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.LifeBookmark;
import com.velnenor.lifelog.provider.ContentHandlerFactory;
import com.velnenor.lifelog.provider.MoveProvider;
import com.velnenor.lifelog.ui.bookmarks.BookmarkAdapter;
import com.velnenor.lifelog.ui.bookmarks.BookmarkItem;
import com.velnenor.lifelog.ui.bookmarks.HeaderItem;
import com.velnenor.lifelog.ui.bookmarks.dialog.BookmarkPopupHelper;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.SimpleAdapterContent;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleDividerItemDecoration;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that lists all bookmarks in a clean UI.
 */
public class BookmarkListActivity extends AppCompatActivity {

    /**
     * Result extra key carrying the chosen bookmark's timestamp as a long.
     */
    public static final String INTENT_DATA_TIMESTAMP = "intent_data_timestamp";

    /**
     * Boolean extra; together with a positive TIME_EXTRA it opens the create-bookmark dialog.
     */
    public static final String CREATE_EXTRA = "create_extra";

    /**
     * Long time for the new bookmark; 0 or absent means no dialog.
     */
    public static final String TIME_EXTRA = "time_extra";

    private TextView mEmptyTextView;

    private ProgressBar mProgressBar;

    private RecyclerView mRecyclerView;

    private BookmarkAdapter mAdapter;

    /**
     * Kept as a field so the end of the layout animation can switch its dividers on.
     */
    private BookmarkDividerDecoration mItemDecoration;

    private LinearLayoutManager mLayoutManager;

    /**
     * Set in onPause and cleared in onResume; tells the observer whether to defer reloads.
     */
    private boolean mIsPaused;

    /**
     * Static and single-threaded, so loads from every instance run one at a time in submission
     * order.
     */
    private final static ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * The Handler binds to the thread constructing the activity, the main thread, so onChange runs
     * there alongside the lifecycle methods that touch the flags.
     */
    private final ContentObserver mTableObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Passing mTimestamp lets a reload caused by a just-created bookmark find and
            // highlight it; a deferred reload in onResume passes none.
            if (mIsPaused) {
                // If we are paused, we marked this as dirty, since onResume will restore data.
                mIsDirty = true;

            } else {
                // Else we update the values directly.
                new DataTask(mTimestamp).executeOnExecutor(sExecutor);
            }
        }
    };

    /**
     * Starts true so the first onResume loads the list; cleared only when a load result is
     * applied.
     */
    private boolean mIsDirty = true;

    /**
     * Timestamp of a bookmark created from this screen, or -1; reset once a non-empty load has
     * used it.
     */
    private long mTimestamp = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_view);

        Toolbar toolbar =
                (Toolbar) findViewById(R.id.bookmarks_list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mEmptyTextView = (TextView) findViewById(R.id.bookmarks_no_items);
        mProgressBar = (ProgressBar) findViewById(R.id.bookmarks_list_progress);
        mRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recyclerview);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mItemDecoration = new BookmarkDividerDecoration(this);
        mRecyclerView.addItemDecoration(mItemDecoration);

        // Register for content changes in the DB.
        getContentResolver().registerContentObserver(MoveProvider.URI_LIFE_BOOKMARKS, true, mTableObserver);

        // Handles the intent that started the screen; onNewIntent repeats this for later ones.
        launchCreateBookmarkDialogIfNeeded(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent matches the one just handled.
        setIntent(intent);
        launchCreateBookmarkDialogIfNeeded(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // If we are dirty, we did not update while paused so we do it directly now.
        if (mIsDirty) {
            // No timestamp here, so a deferred reload never scrolls to or shakes a row.
            new DataTask().executeOnExecutor(sExecutor);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the observer stops receiving changes after
        // destruction.
        getContentResolver().unregisterContentObserver(mTableObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported on every start, including returns from other screens.
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.MULTIPLE_BOOKMARKVIEWS)
                .reportEvents();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void launchCreateBookmarkDialogIfNeeded(final Intent intent) {
        // Both extras must be present: create defaults to false and time to 0, which fails the
        // time > 0 check.
        boolean create = intent.getBooleanExtra(CREATE_EXTRA, false);
        long time = intent.getLongExtra(TIME_EXTRA, 0);
        if (create && time > 0) {
            BookmarkPopupHelper.launchCreateBookmarkDialog(this, time, new BookmarkPopupHelper.CreateResultCallback() {
                @Override
                public void onBookmarkCreated(final long timestamp) {
                    Event event = EventFactory.createEvent(EventCategory.BOOKMARK,
                            EventAction.CREATE, EventFactory.DataSourceType.PHONE.name());
                    Analytics.createBuilder(AnalyticService.GOOGLE)
                            .setAccountType(AccountType.CLIENT)
                            .addUserEvent(event)
                            .reportEvents();
                    // Only records the time; the next reload the observer starts passes it to
                    // DataTask.
                    mTimestamp = timestamp;
                }
            });
        }
    }

    /**
     * Task used to provide the data for the view.
     */
    private class DataTask extends AsyncTask<Void, Void, List<AdapterItem<?>>> {
        /**
         * Milliseconds between the row's layout and the start of its shake.
         */
        public static final int SHAKE_ANIMATION_DELAY = 500;

        private final long mTimeStampToFind;

        /**
         * Adapter position of the bookmark to highlight. It stays -1 with the no-arg constructor
         * and 0 with the timestamp one when nothing matches. Both count as not found, since index
         * 0 always holds a header.
         */
        private int mIndex;

        public DataTask() {
            mIndex = -1;
            mTimeStampToFind = -1;
        }

        public DataTask(long timestamp) {
            mTimeStampToFind = timestamp;
        }

        @Override
        protected List<AdapterItem<?>> doInBackground(final Void... voids) {
            // Runs on the executor thread; bookmarks are taken in the order the handler returns
            // them.
            List<LifeBookmark> bookmarks = ContentHandlerFactory.getSyncDataHandler(
                    BookmarkListActivity.this).getAllBasicBookmarks();
            // A header is added only the first time a month-and-year string is seen, so rows group
            // cleanly only if that order keeps each month together.
            Set<String> headers = new HashSet<>();
            List<AdapterItem<?>> items = new ArrayList<>();
            for (int i = 0; i < bookmarks.size(); i++) {
                LifeBookmark bookmark = bookmarks.get(i);
                String timeString = TimeUtils.getMonthAndYear(bookmark.getTimestampLong());
                if (!headers.contains(timeString)) {
                    headers.add(timeString);
                    items.add(new HeaderItem(timeString));
                }
                // items.size() before the add is the index this row is about to take; e.g., the
                // first bookmark follows its header and gets 1. With several matches, the last one
                // wins.
                if (mTimeStampToFind > 0 && bookmark.getTimestampLong() == mTimeStampToFind) {
                    mIndex = items.size();
                }
                items.add(new BookmarkItem(bookmark) {
                    @Override
                    public void onClick(final AdapterViewHolder vh) {
                        final LifeBookmark model = getModel();
                        final Intent intent = new Intent();
                        intent.putExtra(INTENT_DATA_TIMESTAMP, model.getTimestampLong());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onDelete() {
                        Event event = EventFactory.createEvent(EventCategory.BOOKMARK,
                                EventAction.DELETE, "-");
                        Analytics.createBuilder(AnalyticService.GOOGLE)
                                .setAccountType(AccountType.CLIENT)
                                .addUserEvent(event)
                                .reportEvents();

                        // Progress stays visible until the reload's onPostExecute hides it.
                        mProgressBar.setVisibility(View.VISIBLE);
                        new DataTask().executeOnExecutor(sExecutor);
                    }

                    @Override
                    public void onEdit() {
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Refresh data after edit.
                        new DataTask().executeOnExecutor(sExecutor);
                    }
                });
            }
            return items;
        }

        @Override
        protected void onPostExecute(final List<AdapterItem<?>> result) {
            // Results arriving once the activity is finishing are dropped and leave mIsDirty
            // unchanged.
            if (result != null && !isFinishing()) {
                mIsDirty = false;
                mProgressBar.setVisibility(View.GONE);
                // An empty result shows the empty text instead of the list; mTimestamp is not
                // reset in this branch.
                if (result.size() == 0) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setLayoutAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {

                            // Start drawing the dividers again. We disable it so we do not have
                            // one on each header on all new items.
                            mItemDecoration.setEnabled();
                            // Forces the decorations to be drawn again so the newly enabled
                            // dividers appear without waiting for another layout.
                            mRecyclerView.invalidateItemDecorations();
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });

                    // Added before the content swap and scroll below, so it fires on the layout
                    // they cause.
                    if (mIndex > 0) {
                        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(final View view, final int left,
                                                       final int top, final int right,
                                                       final int bottom, final int oldLeft,
                                                       final int oldTop, final int oldRight,
                                                       final int oldBottom) {
                                // The found row has no holder while it is off screen.
                                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mIndex);
                                // With no holder, the image stays null and no animation is
                                // scheduled.
                                final View view1 = holder != null ? holder.itemView : null;
                                final View image = view1 != null ? view1.findViewById(R.id.item_icon_container) : null;
                                if (image != null) {
                                    final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
                                    // Shake the found bookmark's icon after a short delay.
                                    view1.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            image.startAnimation(animation);
                                        }
                                    }, SHAKE_ANIMATION_DELAY);
                                }
                                // Removed after the first layout whether or not a shake was
                                // scheduled, so later layouts never repeat it.
                                mRecyclerView.removeOnLayoutChangeListener(this);
                            }
                        });
                    }

                    // The adapter is created once; later loads swap its content instead of
                    // attaching a new adapter.
                    if (mAdapter != null) {
                        mAdapter.swapContent(new SimpleAdapterContent<AdapterItem<?>>(result));
                    } else {
                        mAdapter = new BookmarkAdapter(new SimpleAdapterContent<AdapterItem<?>>(result));
                        mRecyclerView.setAdapter(mAdapter);
                    }

                    // Scroll to item if we have an index.
                    if (mIndex > 0) {
                        // Puts the row before the target at the top so it stays in view; e.g.,
                        // mIndex 1 scrolls to position 0, and mIndex 5 to position 4.
                        mLayoutManager.scrollToPositionWithOffset(Math.max(0, mIndex - 1), 0);
                    }

                    // Reset after use.
                    mTimestamp = -1;
                }
            }
        }
    }

    /**
     * Divider decoration that draws no divider on headers or right above them.
     */
    private static class BookmarkDividerDecoration extends SimpleDividerItemDecoration {
        /**
         * False until the layout animation ends; nothing here turns it off again.
         */
        private boolean mIsEnabled;

        public BookmarkDividerDecoration(final Context context) {
            super(context, null);
        }

        public void setEnabled() {
            mIsEnabled = true;
        }

        @Override
        public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
            // Works on attached child views, not adapter positions, so only rows currently laid
            // out are considered.
            if (mIsEnabled) {
                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    // A divider goes under a non-header child that is neither the last attached
                    // child nor followed by a header; e.g., children header, A, B, header, C get
                    // one divider, under A.
                    if (!"header_item_tag".equals(child.getTag())
                            && i != (childCount - 1)
                            && !((i + 1) < childCount && "header_item_tag".equals(parent.getChildAt(i + 1).getTag()))) {
                        drawDivider(c, left, right, child);
                    }
                }
            }
        }
    }
}
