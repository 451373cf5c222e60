package com.velnenor.lifelog.ui.recyclerview.delegate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;

/**
 * A base implementation for {@link AdapterDelegate AdapterDelegate}.
 */
public abstract class BaseAdapterDelegate implements AdapterDelegate {
    /**
     * The view type this delegate handles.
     */
    
    protected final int mViewType;

    /**
     * Create a new instance of BaseAdapterDelegate.
     *
     * @param viewType the view type
     */
    public BaseAdapterDelegate(int viewType) {
        mViewType = viewType;
    }

    @Override
    public abstract AdapterViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public abstract void onBindViewHolder(AdapterContent items, int position,
                                          AdapterViewHolder holder);

    @Override
    public final int getItemViewType() {
        return mViewType;
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        // By default the delegate claims no position, so a subclass must override this before it
        // can be chosen for any item.
        return false;
    }

    @Override
    public abstract int getColumnSpan(int position);

    /**
     * Utility function for inflating a view.
     *
     * @param parent the parent view of the view to inflate
     * @param id the id of the view
     *
     * @return the inflated View
     */
    protected static View inflate(ViewGroup parent, int id) {
        // attachToRoot is false so the parent supplies layout params, while RecyclerView adds the
        // view itself.
        return LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
    }

    /**
     * Get a context from the specified holder's view.
     *
     * @param holder the holder
     *
     * @return the context
     */
    protected static Context getContext(RecyclerView.ViewHolder holder) {
        // The item view's context, so resources resolve with the theme the holder was inflated
        // with.
        return holder.itemView.getContext();
    }
}
