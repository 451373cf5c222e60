/*
 * Binds header rows. Positions holding a HeaderItem get the header layout, the item's string model
 * as text, and a fixed tag on the item view. Like bookmark rows, a header takes the full span
 * count as its column span.
 */
package com.velnenor.lifelog.ui.bookmarks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

public class HeaderDelegate extends BaseAdapterDelegate {
    private static class ViewHolder extends AdapterViewHolder {
        private final TextView mText = (TextView) findView(R.id.header_item_text);

        public ViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Set as the tag of every bound header view, so a header row's view can be recognised by
     * comparing its tag with this constant.
     */
    public static final String TAG = "header_item_tag";

    private static final int LAYOUT_RESOURCE_ID = R.layout.bookmarks_header_item;

    public HeaderDelegate(final int viewTypeId) {
        super(viewTypeId);
    }

    @Override
    public boolean isForViewType(final AdapterContent content, final int
            position) {
        return content.getItem(position) instanceof HeaderItem;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(final ViewGroup parent) {
        return new ViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(final AdapterContent content, final int
            position, final AdapterViewHolder holder) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // The cast relies on isForViewType having matched this position to a HeaderItem.
        final HeaderItem headerItem = (HeaderItem) content.getItem(position);
        final String text = headerItem.getModel();

        viewHolder.mText.setText(text);
        // The tag is set on each bind rather than once at creation, so every bound header view
        // carries it.
        viewHolder.itemView.setTag(TAG);
    }

    @Override
    public int getColumnSpan(final int spanCount) {
        return spanCount;
    }
}
