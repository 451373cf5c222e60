/*
 * RecyclerView adapter that sends each position to one delegate from a fixed set. getItemViewType
 * asks the delegates in list order and takes the first that claims the position;
 * onCreateViewHolder and onBindViewHolder find that delegate again by its view type. Items come
 * from an AdapterContent that swapContent can replace. On internal builds running Android M or
 * later, a debug mode draws each row's position and bind time as a foreground overlay and turns
 * range changes into full refreshes.
 */
package com.velnenor.lifelog.ui.recyclerview.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velnenor.lifelog.activityengine.analytics.google.ReleaseType;
import com.velnenor.lifelog.activityengine.model.Config;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.debug.DebugDrawable;
import com.velnenor.lifelog.ui.recyclerview.delegate.AdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdapter extends RecyclerView.Adapter<AdapterViewHolder> {

    private final List<AdapterDelegate> mDelegateList = new ArrayList<>();
    /**
     * Keyed by view type; if two delegates share a type, the later one replaces the earlier one
     * here while both stay in the list.
     */
    private final SparseArray<AdapterDelegate> mDelegateMap = new SparseArray<>();

    private AdapterContent mContent;
    private boolean mDebugState = false;

    /**
     * @param content  AdapterContent
     * @param delegates List of adapter delegates
     */
    public BaseAdapter(final AdapterContent content, final List<AdapterDelegate> delegates) {
        mContent = content;
        mDelegateList.addAll(delegates);
        for (final AdapterDelegate delegate : delegates) {
            mDelegateMap.put(delegate.getItemViewType(), delegate);
        }
    }

    @Override
    public final long getItemId(final int position) {
        // The ID is the item's int hashCode widened to long, so items with equal hash codes get
        // the same ID.
        return mContent.getItem(position).hashCode();
    }

    @Override
    public final int getItemCount() {
        return mContent.getItemCount();
    }

    @Override
    public final int getItemViewType(final int position) {
        // The first delegate that matches wins, so list order sets priority; if none matches, the
        // method throws.
        for (final AdapterDelegate delegate : mDelegateList) {
            if (delegate.isForViewType(mContent, position)) {
                return delegate.getItemViewType();
            }
        }
        throw new IllegalStateException(
                "No matching delegate for the item on position:" + position + ": " + mContent.getItem(position));
    }

    @Override
    public final AdapterViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final AdapterDelegate delegate = mDelegateMap.get(viewType);
        if (delegate == null) {
            throw new IllegalStateException("No matching delegate for the item of view type:" + viewType);
        }

        return delegate.onCreateViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(final AdapterViewHolder vh, final int position) {
        final int viewType = vh.getItemViewType();
        final AdapterDelegate delegate = mDelegateMap.get(viewType);
        if (delegate == null) {
            throw new IllegalStateException("No matching delegate for the item of view type:" + viewType);
        }

        // Only the delegate's bind call is timed; the result is converted to milliseconds for the
        // debug overlay.
        final long binTimeStart = System.nanoTime();
        delegate.onBindViewHolder(mContent, position, vh);
        final long binTimeEnd = System.nanoTime();

        addDebugOverlayIfNeeded(vh, position, TimeUnit.NANOSECONDS.toMillis(binTimeEnd - binTimeStart));
    }

    @Override
    public final void onViewDetachedFromWindow(final AdapterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetach();
    }

    @Override
    public final void onViewRecycled(final AdapterViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onRecycled();
        AnimUtils.reset(holder.itemView);
        // Re-enables the item view so a reused holder does not stay disabled from an earlier bind.
        holder.itemView.setEnabled(true);
        removeDebugOverlayIfNeeded(holder);
    }

    /**
     * Updates the AdapterContent
     *
     * @param newContent New AdapterContent
     */
    public final void swapContent(final AdapterContent newContent) {
        mContent = newContent;
        // A full refresh, since old and new content are not compared.
        notifyDataSetChanged();
    }

    /**
     * Returns AdapterItem at the a specific position
     *
     * @param position position
     * @return AdapterItem
     */
    public final AdapterItem getItem(final int position) {
        return mContent.getItem(position);
    }

    /**
     * Returns the Delegate for the specified position.
     *
     * @param position The position.
     * @return The Delegate.
     */
    public final AdapterDelegate getDelegate(final int position) {
        return mDelegateMap.get(getItemViewType(position));
    }

    /**
     * Set the debug mode of the adapter
     *
     * @param state flag if the debug mode should be enabled or not
     */
    public final void setDebugModeEnabled(final boolean state) {
        // Changes mode only on M or later internal builds and only when the state actually
        // changes, so repeating the same value does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Config.RELEASE_TYPE == ReleaseType.INTERNAL && state != mDebugState) {
            mDebugState = state;

            if (mDebugState) {
                registerAdapterDataObserver(mDebugObserver);
            } else {
                unregisterAdapterDataObserver(mDebugObserver);
            }

            // Rebinds every row so overlays are added or left off to match the new state.
            notifyDataSetChanged();
        }
    }

    @SuppressLint("NewApi")
    private void addDebugOverlayIfNeeded(final AdapterViewHolder vh, int pos, long duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Config.RELEASE_TYPE == ReleaseType.INTERNAL
                && mDebugState) {
            // View.setForeground needs API 23, hence the M check and the lint suppression.
            vh.itemView.setForeground(new DebugDrawable(pos, duration));
        }
    }

    @SuppressLint("NewApi")
    private void removeDebugOverlayIfNeeded(final AdapterViewHolder holder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Config.RELEASE_TYPE == ReleaseType.INTERNAL
                && mDebugState) {
            // Removes the overlay before the holder is reused while debug mode is on.
            holder.itemView.setForeground(null);
        }
    }

    /**
     * Range inserts, removes and moves become full refreshes, so every row is rebound and its
     * overlay rebuilt with its current position.
     */
    private final RecyclerView.AdapterDataObserver mDebugObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Detaching turns debug mode off and unregisters the observer, so a reattached adapter
        // starts with debug mode off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Config.RELEASE_TYPE == ReleaseType.INTERNAL
                && mDebugState) {
            unregisterAdapterDataObserver(mDebugObserver);
            mDebugState = false;
        }
    }
}
