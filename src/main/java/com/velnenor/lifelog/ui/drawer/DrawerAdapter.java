/*
 * Feeds a list of drawer items into a RecyclerView, showing each clickable item as a row with an
 * icon, name, details and badge, and each non-clickable item as a plain label. A click first
 * reports to the ItemClickCallback, which DrawerHandler uses to close the drawer, and then runs
 * the item's own action after a delay. Each ItemViewHolder keeps one permanent click listener on
 * its view and forwards to a replaceable delegate that binding sets and recycling clears, so a
 * reused row does not run the previous item's action.
 */
package com.velnenor.lifelog.ui.drawer;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.drawer.DrawerItem;

import java.util.List;

/**
 * Drawer adapter for holding content in the drawer.
 */
class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type is chosen by getItemViewType from the item's clickability, and
     * onCreateViewHolder and onBindViewHolder switch on these same two values.
     */
    private static final int TYPE_ITEM =  0;
    private static final int TYPE_LABEL = 1;

    private final ItemClickCallback mCallback;
    private final List<DrawerItem> mDrawerItems;
    private final Handler mMainThreadHandler = new Handler();

    /**
     * Creates a new DrawerAdapter.
     * @param drawerItems The items to insert into this drawer.
     * @param callback    Callback for when an item is clicked.
     */
    public DrawerAdapter(List<DrawerItem> drawerItems, ItemClickCallback callback) {
        mDrawerItems = drawerItems;
        mCallback = callback;
        // Ids come from getItemId, and DrawerHandler passes hasStableIds() on to swapAdapter.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case TYPE_ITEM:
                View itemView = inflater.inflate(R.layout.drawer_content_item_layout, parent, false);
                holder = new ItemViewHolder(itemView);
                break;
            case TYPE_LABEL:
                View labelView = inflater.inflate(R.layout.drawer_content_label_layout, parent, false);
                holder = new LabelViewHolder(labelView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final DrawerItem item = mDrawerItems.get(position);
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_ITEM:
                final ItemViewHolder itemVH = (ItemViewHolder) holder;
                DrawerUtils.setText(itemVH.mName, item.getLabel());
                DrawerUtils.setText(itemVH.mDetails, item.getSubLabel());
                DrawerUtils.setImage(itemVH.mIcon, item.getIconResourceId());
                DrawerUtils.setText(itemVH.mBadge, item.hasBadge() ? item.getBadge() : "");
                // A new listener is built on every bind so that the closure captures this
                // position's item and holder.
                itemVH.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallback.onItemClicked();

                        // The item action runs 350 ms after the click on the main thread, after
                        // the callback has already asked for the drawer to close. The item view's
                        // context is cast to Activity, so the list has to be shown inside an
                        // Activity.
                        mMainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                item.onClick((Activity) holder.itemView.getContext());
                            }
                        }, 350);
                    }
                });
                // Enabled state only feeds setGrayedOut here, and the click listener above is set
                // whatever that state is.
                DrawerUtils.setGrayedOut(itemVH.itemView, !item.isEnabled());
                break;
            case TYPE_LABEL:
                final LabelViewHolder labelVH = (LabelViewHolder) holder;
                DrawerUtils.setText(labelVH.mName, item.getLabel());
                DrawerUtils.setGrayedOut(labelVH.itemView, !item.isEnabled());
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // The item's hashCode is widened to long, so an id stays the same across rebinds only as
        // long as the item's hashCode does.
        return mDrawerItems.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDrawerItems != null ? mDrawerItems.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        final DrawerItem item = mDrawerItems.get(position);
        return item.isClickable() ? TYPE_ITEM : TYPE_LABEL;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Any running animation is cleared when the row leaves the window.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the delegate on recycle stops a recycled row from running the click action of
        // the item it last showed.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).setOnClickListener(null);
        }
    }

    interface ItemClickCallback {
        void onItemClicked();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mIcon;
        public final TextView mName;
        public final TextView mDetails;
        public final TextView mBadge;

        private View.OnClickListener mOnClickListener;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The holder registers itself here once. setOnClickListener only swaps the delegate
            // that onClick forwards to, and a null delegate makes clicks do nothing.
            itemView.setOnClickListener(this);
            mIcon = (ImageView) itemView.findViewById(R.id.content_item_icon);
            mName = (TextView) itemView.findViewById(R.id.content_item_name);
            mDetails = (TextView) itemView.findViewById(R.id.content_item_details);
            mBadge = (TextView) itemView.findViewById(R.id.content_item_badge);
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            mOnClickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(view);
            }
        }
    }

    static class LabelViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;

        public LabelViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.content_label_name);
        }
    }
}
