/*
 * Adapter delegate that inflates and binds the session card layout for any item whose model is a
 * SessionCard. Binding forwards clicks to the item's onClick along with the holder. It fills the
 * header with the style's icon, the background color and the segment's start time, and it shows
 * the pointer only on the selected card.
 */
package com.velnenor.lifelog.ui.location;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.ActivitySegment;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.TintUtils;

class SessionCardDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.locations_session_card_layout;

    SessionCardDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent items, int position) {
        return items.getItem(position).getModel() instanceof SessionCard;
    }

    /**
     * Each card takes a single column, whatever the column count.
     */
    @Override
    public int getColumnSpan(int columns) {
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SessionViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent items, int position, AdapterViewHolder viewHolder) {
        final AdapterItem item = items.getItem(position);
        SessionCard sessionCard = (SessionCard) item.getModel();
        final SessionViewHolder vh = (SessionViewHolder) viewHolder;

        // Set on every bind because holders are recycled; the item's onClick reads the holder's
        // adapter position at click time.
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick(vh);
            }
        });
        ActivitySegment activitySegment = sessionCard.getItem();
        SessionCard.Style style = sessionCard.getStyle();

        long start = activitySegment.getFromTime();
        String startTimeString = TimeUtils.getTime(start);
        // The style's light color serves as both the header background and the pointer tint, so
        // the two always match.
        int bg = style.getLightColor();


        vh.mSessionHeaderIcon.setImageResource(style.getIconResId());
        vh.mSessionHeaderContainer.setBackgroundColor(bg);
        vh.mSessionHeaderTitle.setText(startTimeString);
        TintUtils.tintImageWithActivityColor(vh.mSessionHeaderPointer, bg);

        if (sessionCard.isSelected()) {
            vh.mSessionHeaderPointer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the pointer's space, so cards keep the same size
            // when the selection moves.
            vh.mSessionHeaderPointer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the header views, which the constructor looks up once after applying AnimUtils' reset
     * and raise-on-touch behavior to the card view.
     */
    private static class SessionViewHolder extends AdapterViewHolder {
        final ImageView mSessionHeaderPointer;
        final View mSessionHeaderContainer;
        final ImageView mSessionHeaderIcon;
        final TextView mSessionHeaderTitle;

        SessionViewHolder(View itemView) {
            super(itemView);
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);
            mSessionHeaderPointer = findView(R.id.session_header_pointer);
            mSessionHeaderContainer = findView(R.id.session_header_container);
            mSessionHeaderIcon = findView(R.id.session_header_icon);
            mSessionHeaderTitle = findView(R.id.session_header_title);
        }
    }
}
