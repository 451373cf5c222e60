/*
 * Builds and displays the challenge list from the loaded challenges. Available challenges go to
 * one list, and in-progress, completed or failed ones go to another. Each list is sorted and the
 * two are wrapped in an OngoingContent. An identifier-to-item map survives each rebuild so an
 * item's clickable flag carries over. Clicking an item disables it and records its position and
 * identifier; completed challenges also start an action task whose failure re-enables the item,
 * and onReturnToFragment re-enables it otherwise. A custom item decoration spaces the cards of the
 * available grid into columns.
 */
package com.velnenor.lifelog.ui.challenges;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Player;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.ui.challenges.actions.ActionCallback;
import com.velnenor.lifelog.ui.challenges.actions.DefaultChallengeActionTask;
import com.velnenor.lifelog.ui.challenges.content.OngoingContent;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngageListFragment extends AbstractChallengeListFragment {

    /**
     * Maps "challengeId#state" to the item built for it; it is replaced wholesale at the end of
     * each createContent and read by onReturnToFragment to find the clicked item.
     */
    private Map<String, ChallengeItem> mMap = new HashMap<>();
    private OngoingContent mContent;
    /**
     * Set together with mClickedIdentifier when an item is tapped, and reset to -1 once
     * onReturnToFragment has re-enabled that item.
     */
    private int mClickedIndex;
    private String mClickedIdentifier;

    public static EngageListFragment newInstance() {
        return new EngageListFragment();
    }

    @Override
    public void onReturnToFragment(int indexOfMenu) {
        // Only the menu index 4000 with a tap still pending re-enables the item; any other index
        // leaves it disabled.
        if (indexOfMenu == 4000 && mClickedIdentifier != null){
            ChallengeItem item = mMap.get(mClickedIdentifier);
            if(item != null){
                item.setClickable(true);
                // Redraws the row so the re-enabled state shows; the stored index is the adapter
                // position captured at tap time.
                mRecyclerView.getAdapter().notifyItemChanged(mClickedIndex);
                mClickedIdentifier = null;
                mClickedIndex = -1;
            }
        }
    }

    @Override
    protected OngoingContent createContent(Context context, ContentHandler handler, List<Challenge> challenges) {

        Map<String, ChallengeItem> map = new HashMap<>();

        Player player = handler.getPlayer();

        List<ChallengeItem> ongoing = new ArrayList<>();
        List<ChallengeItem> available = new ArrayList<>();

        for (Challenge challenge : challenges) {

            ChallengeItem item = null;
            // The key includes the state, so the same challenge gives a different key per state,
            // e.g. "c7#available" versus "c7#completed".
            String identifier = challenge.getChallengeId() + "#" + challenge.getState();

            // Challenges in any other state get no item and are left out of both lists and the
            // map.
            switch (challenge.getState()) {
                case "available":
                    challenge.prepareComponents();
                    item = createChallengeItem(challenge, identifier);
                    available.add(item);
                    break;
                case "inprogress":
                case "completed":
                case "failed":
                    challenge.prepareComponents();
                    item = createChallengeItem(challenge, identifier);
                    ongoing.add(item);
                    break;
                default:
                    break;
            }

            if (item != null) {
                // Keep if action is in progress or not when changing state to/from Completed.
                ChallengeItem i = mMap.get(identifier);
                if (i != null) {
                    item.setClickable(i.isClickable());
                }
                map.put(identifier, item);
            }
        }

        // Orders by state as completed, then inprogress, then failed, and by title ignoring case
        // within a state. For example, inprogress against completed returns 1 (inprogress sorts
        // later), and inprogress against failed returns -1.
        Collections.sort(ongoing, new Comparator<ChallengeItem>() {
            @Override
            public int compare(ChallengeItem lhs, ChallengeItem rhs) {
                Challenge lhsChallenge = lhs.getModel();
                Challenge rhsChallenge = rhs.getModel();
                if (!TextUtils.equals(lhsChallenge.getState(), rhsChallenge.getState())) {
                    switch (lhsChallenge.getState()) {
                        case "completed":
                            return -1;
                        case "inprogress":
                            return rhsChallenge.getState().equals("completed") ? 1 : -1;
                        case "failed":
                            return 1;
                        default:
                            return 0;
                    }
                }

                return lhsChallenge.getTitle().compareToIgnoreCase(rhsChallenge.getTitle());
            }
        });

        // Available items are ordered only by title, ignoring case.
        Collections.sort(available, new Comparator<ChallengeItem>() {
            @Override
            public int compare(ChallengeItem lhs, ChallengeItem rhs) {
                Challenge lhsChallenge = lhs.getModel();
                Challenge rhsChallenge = rhs.getModel();
                return lhsChallenge.getTitle().compareToIgnoreCase(rhsChallenge.getTitle());
            }
        });

        // Kept in a field because the item decoration reads grid positions and counts from this
        // content.
        mContent = new OngoingContent(player, ongoing, available);
        // Swapped only now, since the loop above needed the old map to copy clickable flags.
        mMap = map;

        return mContent;
    }

    private ChallengeItem createChallengeItem(Challenge challenge, final String identifier) {
        final ChallengeItem ci;
        // Each item captures its own identifier so a click can record which map entry to re-enable
        // later.
        ci = new ChallengeItem(challenge){
            @Override
            public void onClick(AdapterViewHolder vh) {
                super.onClick(vh);
                Challenge model = getModel();

                // Disabling and redrawing before any work keeps a second tap from acting again
                // until the item is re-enabled by onFail or onReturnToFragment.
                setClickable(false);
                final int index = vh.getAdapterPosition();
                EngageListFragment.this.mRecyclerView.getAdapter().notifyItemChanged(index);
                EngageListFragment.this.mClickedIndex = index;
                EngageListFragment.this.mClickedIdentifier = identifier;

                // Only completed challenges start the action task; items in other states stay
                // disabled until onReturnToFragment re-enables them.
                if (model.getState().equals("completed")) {
                    // The application context outlives the fragment, so the toast in the callback
                    // still works after the fragment is detached.
                    final Context context = EngageListFragment.this.getContext().getApplicationContext();
                    DefaultChallengeActionTask task = new DefaultChallengeActionTask(
                            context, new ActionCallback() {

                        @Override
                        public void onSuccess() {
                            // Intentionally left empty.
                        }

                        @Override
                        public void onFail(int operationId) {
                            Toast.makeText(context,
                                    R.string.error_sync_not_available_due_to_server,
                                    Toast.LENGTH_LONG).show();
                            setClickable(true);
                            // The callback can arrive after the fragment has been removed, so the
                            // row is only redrawn while it is still added.
                            if (EngageListFragment.this.isAdded()) {
                                EngageListFragment.this.mRecyclerView.getAdapter().notifyItemChanged(index);
                            }
                        }

                        @Override
                        public void onConflict(ActionComponent ac, String challengeId) {
                            // This list resolves no conflicts; the item stays disabled as above.
                        }
                    }, model.getActionComponent(), R.string.error_sync_not_available_due_to_server,
                            false);
                    // Runs on the fragment's executor rather than the default AsyncTask executor.
                    task.executeOnExecutor(EngageListFragment.this.getExecutor());
                }
            }
        };
        return ci;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration(Context context) {
        final int spacing = context.getResources()
                .getDimensionPixelOffset(R.dimen.card_app_compat_spacing);
        return new SimpleSpacingItemDecoration(spacing) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                boolean isCardView = view instanceof CardView;
                RecyclerView.LayoutManager lm = parent.getLayoutManager();
                boolean isGridManager = lm instanceof GridLayoutManager;

                // Views that are not cards, or are laid out without a grid manager, keep whatever
                // offsets outRect already holds.
                if (isCardView && isGridManager) {
                    GridLayoutManager layoutManager = (GridLayoutManager) lm;
                    int position = parent.getChildAdapterPosition(view);
                    int spanSize = layoutManager.getSpanSizeLookup().getSpanSize(position);
                    final int spanCount = layoutManager.getSpanCount(); // Assumed 2
                    // Items filling the whole row are not part of the grid and get the base class
                    // offsets.
                    if (spanSize == spanCount) {
                        // Not a grid item using default offsets
                        super.getItemOffsets(outRect, view, parent, state);
                    } else {
                        AdapterItem item = mContent.getItem(position);
                        int gridPosition = mContent.getAvailableGridPosition(item);
                        int gridItemCount = mContent.getAvailableItemCount();
                        // Compares the row of this item with the row of the last one. With 5
                        // available items and 2 spans, the last row is (5-1)/2 = 2, so grid
                        // position 4 (row 2) is in the last row and position 3 (row 1) is not.
                        boolean isLastRow = ((gridItemCount - 1) / spanCount) == (gridPosition / spanCount) ;
                        // Even grid positions sit in the left column, e.g. 0, 2 and 4.
                        boolean isLeft = gridPosition % 2 == 0;

                        // Outer edges get mSpacing and inner edges mHalfSpacing, so two
                        // neighbouring cards each contribute a half to the gap between them, and
                        // only the last row gets full spacing below.
                        outRect.top = mHalfSpacing;
                        outRect.bottom = isLastRow ? mSpacing : mHalfSpacing;
                        outRect.left = isLeft ? mSpacing : mHalfSpacing;
                        outRect.right = isLeft ? mHalfSpacing : mSpacing;
                    }
                }
            }
        };
    }
}
