package com.velnenor.lifelog.ui.recyclerview.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.lifelog.utils.AnimUtils;

/**
 * A view holder for the {@link com.velnenor.lifelog.ui.recyclerview.AdapterItemsAdapter
 * AdapterItemsAdapter}.
 */
public class AdapterViewHolder extends RecyclerView.ViewHolder
                               implements View.OnClickListener, View.OnLongClickListener {
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    /**
     * Create a new instance of {@link AdapterViewHolder AdapterViewHolder}.
     *
     * @param itemView the {@link View View} which this {@link AdapterViewHolder
     *                 AdapterViewHolder} holds
     */
    public AdapterViewHolder(View itemView) {
        super(itemView);
        // The item view always reports clicks to this holder, which forwards them to whatever
        // listener is set at that moment, so rebinding only swaps a field and never touches the
        // view.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    /**
     * Set the {@link View.OnClickListener OnClickListener} for this {@link View View}.
     *
     * @param listener the {@link View.OnClickListener OnClickListener} to set
     */
    public final void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Set the {@link View.OnLongClickListener OnLongClickListener} for this {@link View View}.
     *
     * @param listener the {@link View.OnLongClickListener OnLongClickListener} to set
     */
    public final void setOnLongClickListener(View.OnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    @Override
    public final void onClick(View view) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        // With no long-click listener the event counts as not consumed, so the view falls back to
        // its default long-click handling.
        return mOnLongClickListener != null && mOnLongClickListener.onLongClick(view);
    }

    /**
     * Clears any running animation on the item view and resets it.
     */
    public void onDetach() {
        itemView.clearAnimation();
        AnimUtils.reset(itemView);
    }

    /**
     * Called when this holder is recycled.
     */
    public void onRecycled() {
        // Dropping both listeners on recycle keeps a reused holder from firing callbacks that
        // belong to the item it showed before.
        setOnClickListener(null);
        setOnLongClickListener(null);
    }

    /**
     * Finds a view within the item view tree.
     *
     * @param id the ID of the child to find
     *
     * @return v the View with the given ID if this View has one within itself
     * @see View#findViewById(int)
     */
    protected <T extends View> T findView(int id) {
        return itemView.findViewById(id);
    }
}
