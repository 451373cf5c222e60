/*
 * Renders session cards on the location board. isForViewType claims an item when its model is a
 * SessionCard. onBindViewHolder then casts to SessionCard and SessionViewHolder, takes the icon
 * and colors from the card's style and the title from the session start time. Taps go to the
 * item's own onClick, and the model's selected flag decides whether the header pointer shows.
 */
package com.velnenor.lifelog.ui.location.delegate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.SessionCard;
import com.velnenor.lifelog.ui.location.Session;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.TimeUtils;
import com.velnenor.lifelog.utils.TintUtils;

public class SessionCardDelegate extends BaseAdapterDelegate {

    private static final int LAYOUT_RESOURCE_ID = R.layout.locations_session_card_layout;

    public SessionCardDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(AdapterContent adapterContent, int adapterPosition) {
        return adapterContent.getItem(adapterPosition).getModel() instanceof SessionCard;
    }

    @Override
    public int getColumnSpan(int numberOfColumns) {
        // Each card takes one column whatever the grid width.
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SessionViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent boardContent, final int adapterPosition,
            AdapterViewHolder viewHolder) {
        final AdapterItem item = boardContent.getItem(adapterPosition);
        SessionCard sessionCard = (SessionCard)item.getModel();
        final SessionViewHolder vh = (SessionViewHolder)viewHolder;
        // A new listener is set on every bind, so a recycled holder forwards clicks to the item
        // now bound to it, not an earlier one.
        vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick(vh);
            }
        });

        Session session = sessionCard.getSession();
        SessionCard.Style style = sessionCard.getStyle();

        long start = session.getStartTime();
        String startTimeString = TimeUtils.getTime(start);
        int bg = style.getLightColor();

        vh.mSessionHeaderIcon.setImageResource(style.getIconResId());
        vh.mSessionHeaderContainer.setBackgroundColor(bg);
        vh.mSessionHeaderTitle.setText(startTimeString);

        // The pointer is tinted with the same light color as the header background.
        TintUtils.tintImageWithActivityColor(vh.mSessionHeaderPointer, bg);

        // INVISIBLE rather than GONE keeps the pointer's space, so the card's layout does not
        // shift when the selection moves.
        if (sessionCard.isSelected()) {
            vh.mSessionHeaderPointer.setVisibility(View.VISIBLE);
        } else {
            vh.mSessionHeaderPointer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the four header views once when the holder is created, so binding only sets their
     * content.
     */
    private static class SessionViewHolder extends AdapterViewHolder {

        public final ImageView mSessionHeaderPointer;

        public final View mSessionHeaderContainer;

        public final ImageView mSessionHeaderIcon;

        public final TextView mSessionHeaderTitle;

        public SessionViewHolder(View itemView) {
            super(itemView);
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);

            mSessionHeaderPointer = (ImageView)findView(R.id.session_header_pointer);
            mSessionHeaderContainer = findView(R.id.session_header_container);
            mSessionHeaderIcon = (ImageView)findView(R.id.session_header_icon);
            mSessionHeaderTitle = (TextView)findView(R.id.session_header_title);
        }
    }
}
