/*
 * Renders a session card that is selected in a board adapter. isForViewType claims only positions
 * whose model is a SessionCard and whose item is selected, so the casts in onBindViewHolder depend
 * on that check having passed. Each holder looks up its header views once when it is created. Each
 * bind then sets the click handling and fills the header from the card's session: the activity
 * type's color and icon, and the start time as text.
 */
package com.velnenor.lifelog.ui.location.delegate;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.model.SessionCard;
import com.velnenor.lifelog.ui.location.Session;
import com.velnenor.lifelog.ui.location.content.SessionBoardContent;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;
import com.velnenor.lifelog.utils.AnimUtils;
import com.velnenor.lifelog.utils.TimeUtils;

/**
 * This is the view that is used when a card has a session and is selected.
 */
public class SessionCardSelectedDelegate extends BaseAdapterDelegate<SessionBoardContent> {

    /**
     * The layout resource to use for the view.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.locations_session_card_layout;

    /**
     * Creates an instance of SessionCardSelectedDelegate.
     *
     * @param viewType A view type to uniquely identify this delegate from others.
     */
    public SessionCardSelectedDelegate(int viewType) {
        super(viewType);
    }

    @Override
    public boolean isForViewType(@NonNull SessionBoardContent items, int position) {
        // Both conditions must hold, so a SessionCard that is not selected is left for another
        // delegate to claim.
        return items.getItem(position).getModel() instanceof SessionCard &&
                items.isItemSelected(position);
    }

    @Override
    public int getColumnSpan(int columns) {
        // The card always takes exactly one column, whatever column count the grid passes in.
        return 1;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SessionViewHolder(inflate(parent, LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(@NonNull SessionBoardContent items, int position,
            @NonNull AdapterViewHolder vh) {
        final AdapterItem item = items.getItem(position);
        final SessionCard sessionCard = (SessionCard) item.getModel();
        final SessionViewHolder viewHolder = (SessionViewHolder) vh;
        // The listener is set again on every bind because holders are reused across positions.
        // Each click passes the holder and the model of the item captured for this position.
        viewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.onClick(viewHolder, item.getModel());
            }
        });

        Session session = sessionCard.getSession();

        long start = session.getStartTime();
        // The header title shows only the session's start time, formatted by TimeUtils.
        String startTimeString = TimeUtils.getTime(start);

        // The same activity type supplies both the header color and the icon below.
        viewHolder.mSessionHeaderContainer.setBackgroundColor(session.getActivityType().getPrimaryColor());
        viewHolder.mSessionHeaderTitle.setText(startTimeString);
        viewHolder.mSessionHeaderIcon.setImageResource(session.getActivityType().getIconResourceId(false));
    }

    /**
     * Custom view holder for the SessionCard.
     */
    private static class SessionViewHolder extends AdapterViewHolder {
        public RelativeLayout mSessionHeaderContainer;
        public TextView mSessionHeaderTitle;
        public ImageView mSessionHeaderIcon;

        /**
         * Create an instance of SessionViewHolder with a View.
         *
         * @param itemView The View that will be extracted from.
         */
        public SessionViewHolder(View itemView) {
            super(itemView);
            // These touch effects run once per holder when it is created, not on each bind.
            AnimUtils.reset(itemView);
            AnimUtils.makeViewRaiseOnTouch(itemView);

            mSessionHeaderContainer =
                    (RelativeLayout) findView(R.id.session_header_container);
            mSessionHeaderTitle = (TextView) findView(R.id.session_header_title);
            mSessionHeaderIcon = (ImageView) findView(R.id.session_header_icon);

            // The holder registers itself as the header's click listener, so header taps go
            // through the holder's own click handling.
            mSessionHeaderContainer.setOnClickListener(this);
        }
    }
}
