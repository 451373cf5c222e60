/*
 * Shows the ongoing challenges in a two-column grid. The loader delivers challenge data, and each
 * delivery queues a CreateContentTask that calls the subclass's createContent on a background
 * thread. The result is handed to updateUI on the main thread, which installs a new adapter and a
 * new decoration. The loader is started in onActivityCreated and destroyed in onDestroy. The views
 * from onCreateView must exist before content arrives.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.challenges.Challenge;
import com.velnenor.lifelog.provider.ContentHandler;
import com.velnenor.lifelog.provider.OngoingChallengeLoader;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.viewpager.ChallengeDataListener;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of the challenge lists: a two-column grid of the challenges the loader delivers. Each load
 * is turned into adapter content by {@link #createContent} off the main thread, on one executor
 * shared with the subclasses' action tasks, so content and actions run in submission order.
 */
public abstract class AbstractChallengeListFragment extends Fragment
        implements ChallengeDataListener {
    /**
     * One loader per fragment, under this id in its LoaderManager.
     */
    private static final int LOADER_ID = 231;
    private static final int COLUMN_COUNT = 2;

    /**
     * Static and single-threaded, so builds and actions from every instance of every subclass run
     * one at a time, in the order they were submitted.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    protected RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private GridLayoutManager mLayoutManager;
    private ChallengesAdapter mAdapter;
    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Builds the list content; runs off the main thread.
     */
    protected abstract AdapterContent createContent(Context context, ContentHandler handler,
            List<Challenge> challenges);

    /**
     * The decoration of the list, made again for each new content.
     */
    protected abstract RecyclerView.ItemDecoration createItemDecoration(Context context);

    /**
     * Subclasses queue their work here so that it runs in turn with the content builds.
     */
    protected Executor getExecutor() {
        return sExecutor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_challenges_layout, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler_view);
        // The span each item takes is set later by the lookup installed in updateUI.
        mLayoutManager = new GridLayoutManager(inflater.getContext(), COLUMN_COUNT);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Item changes are rebound without a cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(itemAnimator);
        mProgressBar = (ProgressBar) view.findViewById(R.id.challenges_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under this id, for example after a
        // configuration change, and delivers its last data again.
        getLoaderManager().initLoader(LOADER_ID, null,
                new LoaderManager.LoaderCallbacks<OngoingChallengeLoader.Data>() {
                    @Override
                    public Loader<OngoingChallengeLoader.Data> onCreateLoader(int id,
                            Bundle args) {
                        return new OngoingChallengeLoader(
                                getActivity().getApplicationContext());
                    }

                    @Override
                    public void onLoadFinished(Loader<OngoingChallengeLoader.Data> loader,
                            OngoingChallengeLoader.Data data) {
                        // Each load queues its own build. Because the executor is serial, builds
                        // finish in load order and the newest data is shown last.
                        new CreateContentTask(getActivity().getApplicationContext(),
                                data.getChallenges()).executeOnExecutor(sExecutor);
                    }

                    @Override
                    public void onLoaderReset(Loader<OngoingChallengeLoader.Data> loader) {
                        // Do nothing
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    private void updateUI(AdapterContent content) {
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // No adapter yet means this is the first content for this view.
        boolean first = mRecyclerView.getAdapter() == null;
        mAdapter = new ChallengesAdapter(content);
        if (first) {
            // Installed once. It reads the field mAdapter on every call, so it keeps serving each
            // adapter swapped in later.
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.getDelegate(position).getColumnSpan(COLUMN_COUNT);
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // swapAdapter with false keeps the current item views for reuse by the new adapter.
            mRecyclerView.swapAdapter(mAdapter, false);
        }
        // The previous decoration is removed first. Otherwise each new content would add one more
        // decoration and their offsets would pile up.
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        mItemDecoration = createItemDecoration(getActivity());
        mRecyclerView.addItemDecoration(mItemDecoration);
    }

    /**
     * doInBackground runs on the shared executor's thread, and onPostExecute runs on the main
     * thread.
     */
    private class CreateContentTask extends AsyncTask<Void, Void, AdapterContent> {
        private final Context mContext;
        private final List<Challenge> mChallenges;

        CreateContentTask(Context context, List<Challenge> challenges) {
            mContext = context;
            mChallenges = challenges;
        }

        @Override
        protected AdapterContent doInBackground(Void... voids) {
            // Each build gets its own ContentHandler.
            return createContent(mContext, new ContentHandler(mContext), mChallenges);
        }

        @Override
        protected void onPostExecute(AdapterContent content) {
            // The fragment may have left its activity while the content was built.
            if (getActivity() != null && !getActivity().isFinishing() && mRecyclerView != null) {
                updateUI(content);
            }
        }
    }
}
