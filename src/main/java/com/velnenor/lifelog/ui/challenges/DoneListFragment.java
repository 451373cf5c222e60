/*
 * Shows the user's completed challenges as a single-column list, or a four-column medal grid when
 * the release type is BETA or INTERNAL. onCreateView inflates the layout and configures the
 * RecyclerView for the current mode. onActivityCreated then starts a loader. When the loader
 * delivers data, medals are bound at once on the main thread. Challenges instead go to an
 * AsyncTask on a shared single-thread executor, which filters and sorts them and hands the result
 * to updateUI to switch between the progress bar, the empty message and the list. The loader is
 * destroyed in onDestroy.
 */
package com.velnenor.lifelog.ui.challenges;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.model.challenges.Medal;
import com.velnenor.lifelog.provider.DoneChallengeLoader;
import com.velnenor.lifelog.ui.challenges.items.ChallengeItem;
import com.velnenor.lifelog.ui.challenges.items.MedalItem;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.content.SimpleAdapterContent;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleDividerItemDecoration;
import com.velnenor.lifelog.ui.recyclerview.itemdecorations.SimpleGridSpacingItemDecoration;
import com.velnenor.lifelog.ui.viewpager.ChallengeDataListener;
import com.velnenor.lifelog.utils.SystemUiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DoneListFragment extends Fragment implements ChallengeDataListener {


    /**
     * Identifies this fragment's loader, so initLoader and destroyLoader act on the same instance.
     */
    private static final int LOADER_ID = 231;


    /**
     * Static, so every instance of the fragment shares it: content-building tasks run one at a
     * time, in submission order, off the main thread.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    public static final int SPAN_COUNT_MEDALS = 4;
    public static final int SPAN_COUNT_DONE = 1;
    /**
     * Fixed once at class load, this flag selects the medal grid or the challenge list both in
     * setupRecyclerView and in onLoadFinished.
     */
    private static final boolean IS_BETA_OR_DEBUG =
            Config.RELEASE_TYPE == ReleaseType.BETA
                    || Config.RELEASE_TYPE == ReleaseType.INTERNAL;

    /**
     * Null until the first non-empty update; updateUI uses this to choose between setting the
     * adapter for the first time and swapping it.
     */
    private ChallengesAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mEmptyMessage;


    public static DoneListFragment newInstance() {
        return new DoneListFragment();
    }
    private RecyclerView mRecyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_challenges_layout, container, false);
        // The application context comes from the container, so the container must not be null
        // here.
        final Context context = container.getContext().getApplicationContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler_view);
        setupRecyclerView(context);

        // Deactivate the change animations
        final DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);

        // This runs after setupRecyclerView, so it replaces the animator that the medal branch set
        // there.
        mRecyclerView.setItemAnimator(animator);
        mProgressBar = (ProgressBar) view.findViewById(R.id.challenges_progress_bar);
        mEmptyMessage = (TextView) view.findViewById(R.id.challenges_empty_message);

        return view;
    }

    private void setupRecyclerView(final Context context) {
        // Bottom padding equal to the navigation bar height keeps the last rows from sitting
        // underneath that bar.
        mRecyclerView
                .setPaddingRelative(0, 0, 0, SystemUiUtils.getNavigationBarHeight(context));
        if(IS_BETA_OR_DEBUG) {

            // In medal mode, items are spread over SPAN_COUNT_MEDALS columns, with
            // default_margin_large spacing passed to the grid decoration.
            int spacing = getResources()
                    .getDimensionPixelOffset(R.dimen.default_margin_large);
            GridLayoutManager gridLayoutManager =
                    new GridLayoutManager(context, SPAN_COUNT_MEDALS);
            mRecyclerView.setLayoutManager(gridLayoutManager);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.addItemDecoration(new SimpleGridSpacingItemDecoration(SPAN_COUNT_MEDALS, spacing, true));
            mRecyclerView.setHasFixedSize(true);
        }
        else {
            mRecyclerView.setHasFixedSize(true);
            // A grid with one span behaves like a vertical list, one challenge per row.
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT_DONE));
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with the same id, so delivered data is not
        // requested again when the view is rebuilt.
        getLoaderManager()
                .initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<DoneChallengeLoader.Data>() {

                    @Override
                    public Loader<DoneChallengeLoader.Data> onCreateLoader(int id, Bundle args) {
                        return new DoneChallengeLoader(getActivity().getApplicationContext());
                    }

                    @Override
                    public void onLoadFinished(Loader<DoneChallengeLoader.Data> loader,
                                               DoneChallengeLoader.Data data) {
                        // Medal items are wrapped and bound directly here on the main thread, with
                        // no background step.
                        if(IS_BETA_OR_DEBUG) {
                            List<MedalItem> items = new ArrayList<>();
                            for(final Medal medal: data.getMedals()) {
                                items.add(new MedalItem(medal));
                            }
                            mProgressBar.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            MedalAdapter adapter = new MedalAdapter(new SimpleAdapterContent<>(items));
                            mRecyclerView.setAdapter(adapter);
                        }
                        else {
                            // Filtering and preparing challenges can be slow, so that work goes to
                            // the background task instead of the loader callback.
                            new CreateContentFromList(data.getChallenges())
                                    .executeOnExecutor(sExecutor);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<DoneChallengeLoader.Data> loader) {
                        // NOOP
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the loader here stops it from delivering results to a fragment that is going
        // away.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onReturnToFragment(int fragmentId) {
    }


    /**
     * Runs on the executor thread. A challenge is kept only when its state equals "done";
     * TextUtils.equals tolerates a null state. For example, the states done, ongoing and done give
     * two items. Kept challenges are sorted by ChallengeUtils.sortDoneChallenges before being
     * wrapped.
     */
    private SimpleAdapterContent createContent(List<Challenge> challenges) {
        List<ChallengeItem> doneChallenges = new ArrayList<>();

        for (Challenge challenge : challenges) {
            if (!TextUtils.equals(challenge.getState(), "done")) {
                continue;
            }
            // Prepare the components before wrapping the challenge
            challenge.prepareComponents();
            doneChallenges.add(new ChallengeItem(challenge));
        }
        ChallengeUtils.sortDoneChallenges(doneChallenges);

        return new SimpleAdapterContent<>(doneChallenges);
    }

    /**
     * True when the fragment is detached (no activity) or its activity is finishing, in which case
     * async results are dropped.
     */
    private boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    private void updateUI(AdapterContent content) {
        mProgressBar.setVisibility(View.GONE);
        // A null result or zero items shows the empty message and leaves the list hidden.
        if (content == null || content.getItemCount() <= 0) {
            mEmptyMessage.setVisibility(View.VISIBLE);
            mEmptyMessage.setText(R.string.challenges_completed_empty);
            return;
        }
        mRecyclerView.setVisibility(View.VISIBLE);

        final Context context = mRecyclerView.getContext();
        ChallengesAdapter adapter = new ChallengesAdapter(content);

        // The divider decoration is added only with the first adapter; later results use
        // swapAdapter, so decorations never pile up.
        if (mAdapter == null) {
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(context, null));
        } else {
            // Passing false lets RecyclerView keep existing views for reuse instead of removing
            // and recycling them all.
            mRecyclerView.swapAdapter(adapter, false);
        }
        mAdapter = adapter;
        mEmptyMessage.setVisibility(View.GONE);
    }

    /**
     * doInBackground runs createContent on sExecutor, and onPostExecute delivers the result on the
     * main thread.
     */
    private class CreateContentFromList extends AsyncTask<Void, Void, SimpleAdapterContent> {
        private final List<Challenge> mList;

        CreateContentFromList(List<Challenge> challenges) {
            mList = challenges;
        }

        @Override
        protected SimpleAdapterContent doInBackground(Void... params) {
            return createContent(mList);
        }

        @Override
        protected void onPostExecute(SimpleAdapterContent adapterContent) {
            if(!isFinishing()) {
                updateUI(adapterContent);
            }
        }
    }

}
