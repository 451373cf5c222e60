/*
 * Shows the player's challenges in a two-column grid, split into ongoing ones (in progress,
 * completed or failed) and available ones. A loader delivers data, each delivery is turned into
 * content on a shared single-thread executor, and updateUI then swaps in a new adapter and item
 * decoration on the main thread. Tapping an item locks it and makes it the current challenge, and
 * completed challenges are claimed at once. Return codes from the detail screen arrive through
 * onReturnToFragment, which maps them to start, restart, quit or close actions. A code that
 * arrives before any challenge is current waits in mPendingActionCode until the content build
 * finds the challenge named in the arguments or saved state.
 */
package com.velnenor.lifelog.ui.challenges;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Components.ActionComponent;
import com.velnenor.lifelog.model.challenges.Components.AvailableDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.DoneAndCompletedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.FailedDetailComponent;
import com.velnenor.lifelog.model.challenges.Components.InProgressDetailComponent;
import com.velnenor.lifelog.provider.OngoingChallengeLoader;
import com.velnenor.lifelog.ui.challenges.actions.ActionCallback;
import com.velnenor.lifelog.ui.challenges.actions.DefaultChallengeActionTask;
import com.velnenor.lifelog.ui.challenges.actions.ReplaceChallengeActionTask;
import com.velnenor.lifelog.ui.challenges.actions.StartChallengeActionTask;
import com.velnenor.lifelog.ui.challenges.content.OngoingContent;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.viewpager.ChallengeDataListener;
import com.velnenor.lifelog.utils.SystemUiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Receives detail-screen return codes through ChallengeDataListener.onReturnToFragment and applies
 * them to the challenge chosen by a click or by the content build.
 */
public class OngoingListFragment extends Fragment implements ChallengeDataListener {
    /**
     * The same id is used by initLoader and destroyLoader, so both refer to the one loader owned
     * by this fragment's LoaderManager.
     */
    private static final int LOADER_ID = 230;
    /**
     * These string resources are handed to the action tasks and come back through
     * ActionCallback.onFail, where they are shown in a toast.
     */
    private static final int ERROR_START = R.string.challenges_start_connection_error;
    private static final int ERROR_RESTART = R.string.challenges_restart_connection_error;
    private static final int ERROR_QUIT = R.string.challenges_quit_connection_error;
    private static final int ERROR_CLAIM = R.string.challenges_claim_connection_error;

    /**
     * Passed to each delegate's getColumnSpan, and the returned value is used as that item's span
     * out of these columns.
     */
    private static final int COLUMN_COUNT = 2;

    /**
     * Static, so every instance shares one thread: content builds and action tasks run one at a
     * time in submission order, and a build never overlaps another build or an action.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Application context taken in onAttach; toasts, resources and claim tasks use it, so they do
     * not depend on the activity.
     */
    private Context mContext;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private ChallengesAdapter mAdapter;
    private RecyclerView.ItemDecoration mItemDecoration;
    private GridLayoutManager mLayoutManager;
    /**
     * Id and state of the challenge whose detail screen was opened from the arguments, restored
     * from saved state and cleared by unlockAllItems; the build needs both to pick
     * mDetailsChallenge.
     */
    private String mDetailsChallengeId;
    private String mDetailsChallengeState;
    /**
     * Target of the next return code, set by an item click or by the content build and reset to
     * null at the end of onReturnToFragment.
     */
    private Challenge mCurrentChallenge;
    /**
     * Latest non-null content; unlockAllItems walks it by position, so updateUI must have run with
     * content before any unlock.
     */
    private OngoingContent mContent;
    /**
     * -1 means nothing is pending; any other value is a return code that arrived while
     * mCurrentChallenge was null.
     */
    private int mPendingActionCode = -1;
    /**
     * Maps each challenge model of the shown content to its item; the build copies clickable flags
     * from it and onPostExecute finds the item to lock in it. Reads and writes on both threads
     * lock on the map itself.
     */
    private final Map<Challenge, ChallengeItem> mContentMap = new HashMap<>();

    /**
     * Shared by every action task: success changes nothing here, failure shows a toast and
     * unlocks, and a conflict opens the replace dialog.
     */
    private final ActionCallback mActionCallback = new ActionCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFail(int errorMsgResId) {
            handleActionTaskFail(errorMsgResId);
        }

        @Override
        public void onConflict(ActionComponent actionComponent, String conflictingChallengeId) {
            handleActionTaskConflict(actionComponent, conflictingChallengeId);
        }
    };

    /**
     * A null bundle leaves the arguments unset, so onActivityCreated neither reads detail extras
     * nor opens the detail screen.
     */
    public static OngoingListFragment newInstance(Bundle args) {
        OngoingListFragment fragment = new OngoingListFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_challenges_layout, container, false);

        Context appContext = container.getContext().getApplicationContext();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler_view);
        // Only the bottom padding is set, to the height SystemUiUtils reports, so the last row can
        // scroll clear of it.
        mRecyclerView.setPaddingRelative(
                0,
                0,
                0,
                SystemUiUtils.getNavigationBarHeight(appContext));
        mLayoutManager = new GridLayoutManager(appContext, COLUMN_COUNT);
        // Tells RecyclerView that changes to the adapter content do not change the view's own
        // size, so it can skip a full layout pass for them.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, the notifyItemChanged calls from locking and unlocking
        // rebind rows in place without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(itemAnimator);

        mProgressBar = (ProgressBar) view.findViewById(R.id.challenges_progress_bar);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // Saved state wins over arguments: after a recreation the ids come from the bundle and the
        // detail screen is not launched again; only a first creation with arguments launches it.
        if (savedInstanceState != null) {
            mDetailsChallengeId = savedInstanceState.getString(
                    "EXTRA_DETAILS_CHALLENGE_ID", null);
            mDetailsChallengeState = savedInstanceState.getString(
                    "EXTRA_DETAILS_CHALLENGE_STATE", null);
        } else if (args != null) {
            mDetailsChallengeId = args.getString(
                    "EXTRA_DETAILS_CHALLENGE_ID", null);
            mDetailsChallengeState = args.getString(
                    "EXTRA_DETAILS_CHALLENGE_STATE", null);

            // Opens the detail screen with the same extras, using request code 1004. Because the
            // activity starts it, the result is delivered to the activity rather than to this
            // fragment.
            final Intent intent = new Intent(getActivity(), ChallengeDetailsActivity.class);
            intent.putExtras(args);
            getActivity().startActivityForResult(
                    intent, 1004);
        }
        final LoaderManager.LoaderCallbacks<OngoingChallengeLoader.Data> loaderCallbacks = new
                LoaderManager.LoaderCallbacks<OngoingChallengeLoader.Data>() {
            @Override
            public Loader<OngoingChallengeLoader.Data> onCreateLoader(final int id,
                                                                      final Bundle args) {
                return new OngoingChallengeLoader(getActivity().getApplicationContext());
            }

            @Override
            public void onLoadFinished(final Loader<OngoingChallengeLoader.Data> loader,
                                       final OngoingChallengeLoader.Data data) {
                // Each delivery is built off the main thread on sExecutor, and because that
                // executor has one thread the results are applied in delivery order.
                new CreateContentFromData(data).executeOnExecutor(sExecutor);
            }

            @Override
            public void onLoaderReset(final Loader<OngoingChallengeLoader.Data> loader) {
                // Do nothing
            }
        };

        final LoaderManager loaderManager = getLoaderManager();
        // After a recreation initLoader reuses the existing loader with this id, so its last data
        // is delivered again to the new callbacks.
        loaderManager.initLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_DETAILS_CHALLENGE_ID", mDetailsChallengeId);
        outState.putString("EXTRA_DETAILS_CHALLENGE_STATE", mDetailsChallengeState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final LoaderManager loaderManager = getLoaderManager();
        loaderManager.destroyLoader(LOADER_ID);
    }

    private boolean isFinishing() {
        // True when the fragment has no activity or its activity is finishing; callbacks that
        // arrive after background work check it before touching views.
        return getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void onReturnToFragment(final int returnCode) {
        // A code with no target is stored rather than dropped; onPostExecute replays it once the
        // detail challenge has been found.
        if (mCurrentChallenge == null) {
            // We are queuing the request to do the action until we know which challenge we
            // are asking the action for.
            mPendingActionCode = returnCode;
            return;
        }

        final Context context = getContext().getApplicationContext();
        final ActionComponent actionComponent;
        final String challengeId = mCurrentChallenge.getDefId();
        final String challengeState = mCurrentChallenge.getState();
        // All three values are read before the switch, so a code that ends up doing nothing still
        // needs a non-null challenge with requirements.
        final String challengeType = mCurrentChallenge.getRequirements().getType();
        switch (returnCode) {
            // Close: clears the detail ids and makes every locked item clickable again.
            case 3000:
                // Close
                unlockAllItems();
                break;
            // Start: an available challenge uses its start action, and a completed one uses its
            // next action. A null next action runs nothing, and the items stay locked.
            case 3001:
                // Start
                if (TextUtils.equals(challengeState, "available")) {
                    // The cast assumes getPreparedDetailsComponent returns the component class
                    // that matches the state checked just above; the same holds for the other
                    // casts in this switch.
                    final AvailableDetailComponent availableDetailComponent =
                            (AvailableDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    final ActionComponent availableActionComponent = availableDetailComponent
                            .getStartAction();
                    runStartChallengeActionTask(context,
                            availableActionComponent,
                            ERROR_START,
                            challengeType,
                            challengeId);
                } else if (TextUtils.equals(challengeState, "completed")) {
                    final DoneAndCompletedDetailComponent completedDetailComponent =
                            (DoneAndCompletedDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    final ActionComponent completedActionComponent =
                            completedDetailComponent.getNextAction();
                    if (completedActionComponent != null) {
                        runStartChallengeActionTask(context,
                                completedActionComponent,
                                ERROR_START,
                                challengeType,
                                challengeId);
                    }
                }
                break;
            // Restart an in-progress challenge or retry a failed one. Both go through the start
            // task with the restart error message, so a type conflict still reaches onConflict.
            case 3002:
                // Restart or retry
                if (TextUtils.equals(challengeState, "inprogress")) {
                    final InProgressDetailComponent inProgressDetailsComponent =
                            (InProgressDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    actionComponent = inProgressDetailsComponent.getRestartAction();
                    runStartChallengeActionTask(context,
                            actionComponent,
                            ERROR_RESTART,
                            challengeType,
                            challengeId);
                } else if (TextUtils.equals(challengeState, "failed")) {
                    final FailedDetailComponent failedDetailComponent =
                            (FailedDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    actionComponent = failedDetailComponent.getRetryAction();
                    runStartChallengeActionTask(context,
                            actionComponent,
                            ERROR_RESTART,
                            challengeType,
                            challengeId);
                }
                break;
            // Quit an in-progress challenge or dismiss a failed one, through the default task with
            // refreshPlayer false.
            case 3003:
                // Quit or dismiss
                if (TextUtils.equals(challengeState, "inprogress")) {
                    final InProgressDetailComponent inProgressDetailsComponent =
                            (InProgressDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    actionComponent = inProgressDetailsComponent.getCancelAction();
                    runDefaultChallengeActionTask(context, actionComponent, ERROR_QUIT, false);
                } else if (TextUtils.equals(challengeState, "failed")) {
                    final FailedDetailComponent failedDetailComponent =
                            (FailedDetailComponent) mCurrentChallenge
                                    .getPreparedDetailsComponent();
                    actionComponent = failedDetailComponent.getDismissAction();
                    runDefaultChallengeActionTask(context, actionComponent, ERROR_QUIT, false);
                }
                break;
            // Unknown codes, and known codes whose state matches no branch, run no task and unlock
            // nothing.
            default:
                // Do nothing
        }

        // Reset for every handled code, so a later code with no new click or build is queued in
        // mPendingActionCode instead of reusing this challenge.
        mCurrentChallenge = null;
    }

    /**
     * Rebinds only this row, at the holder's current adapter position, after marking the item not
     * clickable.
     */
    private void lockItem(final ChallengeItem item, final AdapterViewHolder holder) {
        final int position = holder.getAdapterPosition();
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        item.setClickable(false);
        adapter.notifyItemChanged(position);
    }

    /**
     * Without a holder the row position is unknown, so the whole list is rebound.
     */
    private void lockItem(final ChallengeItem item) {
        item.setClickable(false);
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Also forgets the detail ids, so later builds no longer select a detail challenge. Item
     * positions in mContent are used as adapter positions because the adapter is built from the
     * same content; with five items and only position 2 locked, just position 2 is rebound.
     */
    private void unlockAllItems() {
        mDetailsChallengeId = null;
        mDetailsChallengeState = null;
        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        final int count = mContent.getItemCount();
        for (int i = 0; i < count; i++) {
            final AdapterItem item = mContent.getItem(i);
            if (item instanceof ChallengeItem) {
                final ChallengeItem challengeItem = (ChallengeItem) item;
                if (!challengeItem.isClickable()) {
                    challengeItem.setClickable(true);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Queued on sExecutor behind any running content build or earlier action; the result comes
     * back through mActionCallback.
     */
    private void runStartChallengeActionTask(final Context appContext,
                                             final ActionComponent actionComponent,
                                             final int errorMsgResId,
                                             final String challengeType,
                                             final String challengeId) {
        // Run a task to do the given action in the background
        final StartChallengeActionTask task = new StartChallengeActionTask(appContext,
                mActionCallback,
                actionComponent,
                errorMsgResId,
                challengeId,
                challengeType);
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Runs only when the user confirms the conflict dialog, carrying the same action plus the id
     * of the challenge it conflicts with.
     */
    private void runReplaceChallengeActionTask(final Context appContext,
                                               final ActionComponent actionComponent,
                                               final int errorMsgResId,
                                               final String conflictingChallengeId) {
        // Run a task to do the given action in the background
        final ReplaceChallengeActionTask task = new ReplaceChallengeActionTask(appContext,
                mActionCallback,
                actionComponent,
                errorMsgResId,
                conflictingChallengeId);
        task.executeOnExecutor(sExecutor);
    }

    /**
     * refreshPlayer is true for claims, from a click or an automatic claim, and false for quit and
     * dismiss.
     */
    private void runDefaultChallengeActionTask(final Context appContext,
                                               final ActionComponent actionComponent,
                                               final int errorMsgResId,
                                               final boolean refreshPlayer) {
        // Run a task to do the given action in the background
        final DefaultChallengeActionTask task = new DefaultChallengeActionTask(appContext,
                mActionCallback,
                actionComponent,
                errorMsgResId,
                refreshPlayer);
        task.executeOnExecutor(sExecutor);
    }

    /**
     * Does nothing while finishing, so no toast is shown and no views of a gone activity are
     * touched.
     */
    private void handleActionTaskFail(final int errorMsgResId) {
        if (!isFinishing()) {
            Toast.makeText(mContext, errorMsgResId, Toast.LENGTH_LONG).show();
            unlockAllItems();
        }
    }

    /**
     * Confirming runs the replace task with the same action. Cancel and back or outside dismissal
     * both unlock, so every path except confirm releases the locked items.
     */
    private void handleActionTaskConflict(final ActionComponent actionComponent,
                                          final String conflictingChallengeId) {
        if (!isFinishing()) {
            // The dialog is built on the fragment's context for its theme, while the task gets the
            // application context it keeps while running in the background.
            final Context context = getContext();
            final Context appContext = context.getApplicationContext();
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, R.style.AppCompat_Dialog).setTitle(
                            R.string.challenges_dialog_same_type_title).setMessage(
                            R.string.challenges_dialog_same_type_body);
            builder.setPositiveButton(R.string.lifelog_button_start,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            runReplaceChallengeActionTask(appContext,
                                    actionComponent,
                                    ERROR_START,
                                    conflictingChallengeId);
                        }
                    });
            builder.setNegativeButton(R.string.cancel_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            unlockAllItems();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    unlockAllItems();
                }
            });
            builder.show();
        }
    }

    /**
     * Each item locks itself and becomes the current challenge when clicked. A completed one is
     * claimed at once, while other states wait for the detail screen's return code.
     */
    private ChallengeItem createChallengeItem(final Challenge challenge) {
        return new ChallengeItem(challenge) {
            @Override
            public void onClick(final AdapterViewHolder holder) {
                super.onClick(holder);
                final Challenge challenge = getModel();
                lockItem(this, holder);
                mCurrentChallenge = challenge;

                // The state is assumed non-null here, as it is in the string switch of
                // createContent.
                if (challenge.getState().equals("completed")) {
                    final ActionComponent actionComponent = challenge.getActionComponent();
                    runDefaultChallengeActionTask(mContext, actionComponent, ERROR_CLAIM, true);
                }
            }
        };
    }

    /**
     * The progress bar is hidden even for null content, so a failed build still ends the loading
     * state.
     */
    private void updateUI(OngoingContent ongoingContent) {
        mProgressBar.setVisibility(View.GONE);

        // Null content leaves the previous list, mContent and mContentMap untouched.
        if (ongoingContent == null) {
            // Do nothing
            return;
        }

        mContent = ongoingContent;
        // Rebuilt under the map's lock so a build on sExecutor never sees it half filled.
        synchronized (mContentMap) {
            mContentMap.clear();
            for (int i = 0; i < ongoingContent.getItemCount(); i++) {
                final AdapterItem item = ongoingContent.getItem(i);
                if (item instanceof ChallengeItem) {
                    mContentMap.put(((ChallengeItem) item).getModel(), (ChallengeItem) item);
                }
            }
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        // On the first content the span lookup is installed once; it reads the mAdapter field on
        // every call, so it follows every later adapter swap.
        if (mAdapter == null) {
            // Create a new adapter
            mAdapter = new ChallengesAdapter(ongoingContent);

            // Add a span size lookup
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.getDelegate(position).getColumnSpan(COLUMN_COUNT);
                }
            });
            // Lets the lookup cache computed span indices instead of recomputing them on each
            // layout pass.
            mLayoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

            mRecyclerView.setAdapter(mAdapter);
        } else {
            // Just swap the content
            mAdapter = new ChallengesAdapter(ongoingContent);
            // Passing false lets RecyclerView reuse the views it has instead of first removing and
            // recycling them.
            mRecyclerView.swapAdapter(mAdapter, false);
        }

        // The old decoration is removed before the new one is added, so offsets do not pile up
        // across updates.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        int spacing = mContext.getResources().getDimensionPixelOffset(
                R.dimen.card_app_compat_spacing);
        // The new decoration takes the card spacing and the number of available items in this
        // content.
        mItemDecoration =
                new OngoingItemDecoration(spacing,
                        ongoingContent.getAvailableItemCount());
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    /**
     * Runs on the sExecutor thread, not the main thread, and only reads mContentMap there;
     * mContent and mContentMap are replaced on the main thread in updateUI. Only the
     * single-thread executor keeps two builds from overlapping.
     */
    private OngoingContent createContent(final OngoingChallengeLoader.Data data) {
        // Challenges are split by state, and unknown states leave the loop through continue before
        // the map lookup. For example, states inprogress, available and another value give one
        // ongoing item, one available item, and the third challenge is dropped.
        final List<ChallengeItem> ongoing = new ArrayList<>();
        final List<ChallengeItem> available = new ArrayList<>();
        for (Challenge challenge : data.getChallenges()) {
            ChallengeItem challengeItem;
            switch (challenge.getState()) {
                case "inprogress":
                case "completed":
                case "failed":
                    // Parse necessary components
                    challenge.prepareComponents();
                    challengeItem = createChallengeItem(challenge);

                    // Add to ongoing items
                    ongoing.add(challengeItem);
                    break;
                case "available":
                    // Parse necessary components
                    challenge.prepareComponents();
                    challengeItem = createChallengeItem(challenge);

                    // Add to available items
                    available.add(challengeItem);
                    break;
                default:
                    // Ignore all other states
                    continue;
            }
            // Check if we already have the item in the previous map
            final ChallengeItem oldItem;
            // A new challenge finds its old item only if Challenge's equals and hashCode treat the
            // two loads as equal.
            synchronized (mContentMap) {
                oldItem = mContentMap.get(challenge);
            }
            // Carrying the flag over keeps an item that was locked before a reload locked until
            // something unlocks it.
            if (oldItem != null) {
                // We have it, so keep the clickable state of the item
                challengeItem.setClickable(oldItem.isClickable());
            }
        }

        // Each list is sorted on its own, after the flags are copied, and both are then joined
        // with the player into one content.
        ChallengeUtils.sortOngoingChallenges(ongoing);
        ChallengeUtils.sortAvailableChallenges(available);
        return new OngoingContent(data.getPlayer(), ongoing, available);
    }

    /**
     * doInBackground runs on sExecutor, and onPostExecute runs on the main thread after it
     * returns.
     */
    private class CreateContentFromData extends AsyncTask<Void, Void, OngoingContent> {
        private final OngoingChallengeLoader.Data mData;

        // This is set when we have found the challenge we wish to show a summary screen for
        private Challenge mDetailsChallenge;

        CreateContentFromData(final OngoingChallengeLoader.Data data) {
            mData = data;
        }

        @Override
        protected OngoingContent doInBackground(final Void... voids) {
            // Look for the challenge whose details were requested in the arguments
            List<Challenge> challenges = mData.getChallenges();
            // Searches only when both the id and the state are known, matching getChallengeId (not
            // getDefId) and the exact state; the first match wins.
            if (mDetailsChallengeId != null && mDetailsChallengeState != null) {
                for (final Challenge challenge : challenges) {
                    String challengeId = challenge.getChallengeId();
                    String challengeState = challenge.getState();

                    if (mDetailsChallengeId.equals(challengeId)
                            && mDetailsChallengeState.equals(challengeState)) {
                        mDetailsChallenge = challenge;
                        break;
                    }
                }
            }
            return createContent(mData);
        }

        @Override
        protected void onPostExecute(final OngoingContent content) {
            // Skipping the update while finishing also skips the automatic claim and any pending
            // code.
            if (isFinishing()) {
                // This object is considered dead, no point in creating a UI
                return;
            }

            updateUI(content);

            // The state saved for the detail screen decides what follows: completed claims and
            // locks, in progress or failed only locks and replays a pending code. Other states
            // change nothing.
            if (mDetailsChallenge != null && mDetailsChallengeState != null) {
                switch (mDetailsChallengeState) {
                    case "completed":
                        //We want to auto claim this challenge
                        ActionComponent actionComponent = mDetailsChallenge.getActionComponent();
                        runDefaultChallengeActionTask(mContext,
                                actionComponent,
                                ERROR_CLAIM,
                                true);

                        // Set as the current challenge so a later return code for it still has a
                        // target.
                        mCurrentChallenge = mDetailsChallenge;
                        // The lookup needs the matching item in the map that updateUI has just
                        // rebuilt; if there is none, no row is locked.
                        if (mContentMap.containsKey(mDetailsChallenge)) {
                            final ChallengeItem item = mContentMap.get(mDetailsChallenge);
                            lockItem(item);
                        }
                        break;
                    case "inprogress":
                    case "failed":
                        // Either we want to show the detail page for this challenge or we want
                        // to store it so we can trigger a restart/dismiss
                        mCurrentChallenge = mDetailsChallenge;
                        if (mContentMap.containsKey(mCurrentChallenge)) {
                            final ChallengeItem item = mContentMap.get(mCurrentChallenge);
                            lockItem(item);
                        }

                        // If we have already received a pending action do it now
                        if (mPendingActionCode != -1) {
                            onReturnToFragment(mPendingActionCode);
                            mPendingActionCode = -1;
                        }
                        break;
                    default:
                        // Do nothing
                        break;
                }
            }
        }
    }
}
