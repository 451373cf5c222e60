/*
 * Shows the dashboard's tiles in a grid where the user can drag them into a new order and tap them
 * to move them between the visible and hidden groups. The tiles are split into two start lists,
 * which feed a ManageDashboardContent that the adapter draws and the drag callback and tap
 * handlers change. On back or up, the final layout is stored, compared with the start lists to
 * decide whether anything changed, reported to analytics, and returned to the caller as a boolean
 * extra before the activity finishes. A hint screen opens on first use and again from the help
 * menu item.
 */
package com.velnenor.lifelog.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;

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
import com.velnenor.lifelog.model.Dashboard;
import com.velnenor.lifelog.model.Tile;
import com.velnenor.lifelog.ui.dashboard.adapter.ManageDashboardAdapter;
import com.velnenor.lifelog.ui.dashboard.content.ManageDashboardContent;
import com.velnenor.lifelog.ui.dashboard.delegate.TileItem;
import com.velnenor.lifelog.ui.hint.SimpleHintActivity;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleGridSpacingItemDecoration;
import com.velnenor.lifelog.utils.DashboardLayoutHelper;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ManageDashboardActivity extends AppCompatActivity {

    /**
     * Key of the boolean extra in the result intent; it is true when the saved layout differs from
     * the one the screen opened with.
     */
    public static final String INTENT_DATA_KEY_CHANGED = "key_changed";
    private static final String GA_DATA_WITH_CHANGES = "WITH CHANGES";
    private static final String GA_DATA_WITHOUT_CHANGES = "WITHOUT CHANGES";
    /**
     * Lets onActivityResult tell the hint screen's result apart from any other result.
     */
    private static final int HINT_REQUEST_CODE = 41601;
    /**
     * Start lists, filled once by divideTilesAndAddClickHandling; calculateDiff later compares
     * them with the content's final lists.
     */
    private final List<TileItem> mVisibleTiles = Collections.synchronizedList(new ArrayList<TileItem>());
    private final List<TileItem> mHiddenTiles = Collections.synchronizedList(new ArrayList<TileItem>());
    private ManageDashboardAdapter mAdapter;
    private ManageDashboardContent mContent;
    private ItemTouchHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_dashboard_layout);

        Toolbar toolBar = (Toolbar) findViewById(R.id.manage_dashboard_toolbar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.manage_dashboard_recycler_view);
        setupDashboard(recyclerView);

        // The hint keeps opening on each start until the hint screen returns RESULT_OK once.
        if (!SharedPreferencesHelper.isManageDashboardHintDismissed(this)) {
            showHint();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the hint, leaves the flag unset, so
        // the hint opens again next time.
        if (requestCode == HINT_REQUEST_CODE && resultCode == RESULT_OK) {
            SharedPreferencesHelper.setManageDashboardHintDismissed(this, true);
        }
    }

    private void setupDashboard(RecyclerView recyclerView) {
        Dashboard dashboard = Dashboard.getDefaultDashboard(this);
        List<Tile> tiles = dashboard.getAllDashboardTiles();
        DashboardLayoutHelper.applyManageDashboardLayout(this, tiles);
        // This must run before the content is built, because the content is created from the two
        // lists this call fills.
        divideTilesAndAddClickHandling(recyclerView, tiles);
        mContent = new ManageDashboardContent(mVisibleTiles, mHiddenTiles);
        mAdapter = new ManageDashboardAdapter(mContent);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        itemAnimator.setMoveDuration(160);
        itemAnimator.setChangeDuration(160);
        itemAnimator.setAddDuration(100);
        itemAnimator.setRemoveDuration(100);

        final int columns = getResources().getInteger(R.integer.dashboard_grid_columns);
        Context applicationContext = getApplicationContext();
        GridLayoutManager layoutManager = new GridLayoutManager(applicationContext, columns);
        // The span of each cell comes from the item's delegate, so one item can cover several of
        // the grid's columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getDelegate(position).getColumnSpan(columns);
            }
        });

        // The helper is stored in a field because each tile's long click starts a drag through it.
        mHelper = new ItemTouchHelper(getDragAndDropCallback(mContent, mAdapter));
        mHelper.attachToRecyclerView(recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleGridSpacingItemDecoration(columns, 6, false));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
    }

    /**
     * Builds a callback that allows dragging in all four directions and no swipe directions, so
     * items can be reordered but never swiped away.
     */
    private ItemTouchHelper.SimpleCallback getDragAndDropCallback(final ManageDashboardContent content,
                                                                  final ManageDashboardAdapter adapter) {
        final int movingZTranslation = getResources()
                .getDimensionPixelOffset(R.dimen.manage_dashboard_dragged_tile_z_translation);
        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.START | ItemTouchHelper.END, 0) {

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                // A drop is refused when the content reports that the target position can't move,
                // so fixed items keep their place even when other items pass over them.
                return content.canItemMove(target.getAdapterPosition()) && super.canDropOver(recyclerView, current, target);
            }

            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 drag directions stops a drag from starting on an item the content
                // marks as fixed.
                return content.canItemMove(viewHolder.getAdapterPosition()) ? super.getDragDirs(recyclerView, viewHolder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Items of different view types never swap, so a drag can't carry a tile onto an
                // item of another type.
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }
                // The content updates its lists and is given the adapter, which it uses to notify
                // the grid of the move.
                content.move(adapter, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh,
                                    float dX, float dY, int actionState, boolean active) {
                super.onChildDraw(c, rv, vh, dX, dY, actionState, active);
                // The tile is raised only while the user is actively dragging it; any other state
                // resets its Z translation to 0, so a dropped or reused view does not stay raised.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && active) {
                    ViewCompat.setTranslationZ(vh.itemView, movingZTranslation);
                } else {
                    ViewCompat.setTranslationZ(vh.itemView, 0);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Not used
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // Every drag animation, including the settle after a drop, lasts a fixed 250 ms
                // whatever the distance.
                return 250;
            }

        };
    }

    /**
     * Sets the visible or hidden state of tiles and enables click handling to be able to
     * change state by tap.
     *
     * @param recyclerView recycler view instance holding ManageDashboardAdapter.
     * @param tiles        list of tiles
     */
    private void divideTilesAndAddClickHandling(RecyclerView recyclerView, List<Tile> tiles) {

        // Each tile is wrapped in a TileItem whose handlers close over this activity's fields,
        // then goes into the start list that matches its stored visible flag.
        for (Tile tile : tiles) {
            final RecyclerView finalRecyclerView = recyclerView;
            TileItem tileItem = new TileItem(tile) {
                @Override
                public void onClick(final AdapterViewHolder holder) {
                    RecyclerView.ItemAnimator itemAnimator = finalRecyclerView.getItemAnimator();
                    // Running animations are ended first, and the toggle waits for the animator to
                    // report it has finished. The adapter position is read only at that point, so
                    // the index reflects any move that was still animating.
                    itemAnimator.endAnimations();
                    itemAnimator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                        @Override
                        public void onAnimationsFinished() {
                            int index = holder.getAdapterPosition();
                            mContent.toggleState(mAdapter, index);
                        }
                    });
                }

                @Override
                public boolean onLongClick(AdapterViewHolder holder) {
                    // A long press starts the drag by hand through the helper. Returning true
                    // consumes the event.
                    mHelper.startDrag(holder);
                    return true;
                }
            };
            if (tile.isVisible()) {
                mVisibleTiles.add(tileItem);
            } else {
                mHiddenTiles.add(tileItem);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.MANAGE_DASHBOARD)
                .reportEvents();
    }

    @Override
    public void onBackPressed() {
        // Saves and finishes with a result before the default back handling runs.
        handleSave();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_dashboard_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            // The up arrow saves in the same way as the back button.
            case android.R.id.home:
                handleSave();
                break;
            case R.id.action_help:
                showHint();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * The layout is stored first, and then the diff decides both the analytics data string and the
     * changed flag that is returned to the caller.
     */
    private void handleSave() {
        saveChanges();
        boolean hasChanged = calculateDiff(true);
        sendAnalyticsEvent(EventCategory.TILES,
                EventAction.CLICK,
                EventLabel.SAVE_BUTTON,
                hasChanged ? GA_DATA_WITH_CHANGES : GA_DATA_WITHOUT_CHANGES);

        Intent data = new Intent();
        data.putExtra(INTENT_DATA_KEY_CHANGED, hasChanged);
        finishWithResult(RESULT_OK, data);
    }

    private void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * The stored list holds the visible tiles in their final order followed by the hidden ones.
     * Each model's visible flag is set to match its group.
     */
    private void saveChanges() {
        List<TileItem> finalVisibleList = mContent.getVisibleList();
        List<TileItem> finalHiddenList = mContent.getHiddenList();
        List<Tile> tiles = new ArrayList<>(finalVisibleList.size() + finalHiddenList.size());
        for (TileItem tileItem : finalVisibleList) {
            Tile tile = tileItem.getModel();
            tile.setVisible(true);
            tiles.add(tile);
        }
        for (TileItem tileItem : finalHiddenList) {
            Tile tile = tileItem.getModel();
            tile.setVisible(false);
            tiles.add(tile);
        }
        DashboardLayoutHelper.storeDashboardLayout(this, tiles);
    }

    /**
     * Returns true at the first change it finds, so at most one shown or hidden event is sent per
     * save. Group membership is checked through the sets, but order is checked by comparing
     * references at the same index of the combined start and final lists. For example, start
     * visible [A, B] and hidden [C], and final visible [B, A] and hidden [C]: at i = 0, B has not
     * changed group, but B is visible at the end and the start list holds A at that index, so the
     * method returns true.
     */
    private boolean calculateDiff(boolean notifyGA) {
        List<TileItem> finalVisibleList = mContent.getVisibleList();
        List<TileItem> finalHiddenList = mContent.getHiddenList();

        Set<TileItem> visibleStartSet = new HashSet<>(mVisibleTiles);
        Set<TileItem> hiddenStartSet = new HashSet<>(mHiddenTiles);
        Set<TileItem> visibleEndSet = new HashSet<>(finalVisibleList);
        Set<TileItem> hiddenEndSet = new HashSet<>(finalHiddenList);

        List<TileItem> allItemsStartList = new ArrayList<>(mVisibleTiles.size() + mHiddenTiles.size());
        allItemsStartList.addAll(mVisibleTiles);
        allItemsStartList.addAll(mHiddenTiles);

        List<TileItem> allItemsFinalList = new ArrayList<>(finalVisibleList.size() + finalHiddenList.size());
        allItemsFinalList.addAll(finalVisibleList);
        allItemsFinalList.addAll(finalHiddenList);

        for (int i = 0; i < allItemsFinalList.size(); i ++) {
            TileItem tileItem = allItemsFinalList.get(i);
            String tileId = tileItem.getModel().getId();
            // This tile moved from hidden to visible.
            if (hiddenStartSet.contains(tileItem) && visibleEndSet.contains(tileItem)) {
                if (notifyGA) {
                    sendAnalyticsEvent(EventCategory.TILES, EventAction.SHOWN, tileId);
                }
                return true;
            } else if (visibleStartSet.contains(tileItem) && hiddenEndSet.contains(tileItem)) {
                if (notifyGA) {
                    sendAnalyticsEvent(EventCategory.TILES, EventAction.HIDDEN, tileId);
                }
                return true;
            } else if (visibleEndSet.contains(tileItem) && tileItem != allItemsStartList.get(i)) {
                return true;
            }
        }

        return false;
    }

    private void sendAnalyticsEvent(EventCategory category, EventAction action, String tileId) {
        // Upper-casing with Locale.US keeps the label the same on any device language, for example
        // one where "i" would otherwise become a dotted capital.
        Event event = EventFactory.createEvent(category, action, tileId.toUpperCase(Locale.US));
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    private void sendAnalyticsEvent(EventCategory category, EventAction action, EventLabel label, String data) {
        Event event = EventFactory.createEvent(category, action, label, data);
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();
    }

    private void showHint() {
        // Opened for a result so that confirming the hint can be recorded in onActivityResult.
        Intent intent = SimpleHintActivity.createIntent(this, R.layout.manage_dashboard_hint_layout, 0);
        startActivityForResult(intent, HINT_REQUEST_CODE);
    }
}
