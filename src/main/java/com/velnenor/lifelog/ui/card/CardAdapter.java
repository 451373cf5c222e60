/*
 * Turns batches of cards into a RecyclerView list grouped by day. addCards walks each batch,
 * placing a CardHeader before the first card and before any card whose day differs from the card
 * that began the current header, then appends the result to mData. getItemViewType tells cards
 * from headers, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a card
 * with its component views or labels a header as today, yesterday or a date. mPreviousCardTimeCal
 * is kept across addCards calls, so a later batch that continues the same day gets no new header.
 */
package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.CardItem;
import com.velnenor.lifelog.model.cards.Card;
import com.velnenor.lifelog.model.cards.CardHeader;
import com.velnenor.lifelog.model.cards.Component;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter for card view.
 */
public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_CARD = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    /**
     * getEarliestCardTimestamp returns this until a non-empty batch has been added.
     */
    public static final int NOT_SET = -1;

    private final Context mContext;
    private final List<CardItem> mData = new ArrayList<CardItem>();
    private long mEarliestCardTimestamp = NOT_SET;

    /**
     * Day of the card that began the current header; null until the first card ever is added,
     * which is what forces a header before that card.
     */
    private Calendar mPreviousCardTimeCal;

    /**
     * constructor.
     * @param context the application context
     */
    public CardAdapter(Context context) {
        mContext = context;
    }

    /**
     * Initialize card adapter before using it.
     * @param context the application context
     * @param list List<Card>
     */
    public CardAdapter(Context context, List<Card> list) {
        mContext = context;
        addCards(list);
    }

    /**
     * Add a list of Card to display.
     * @param list the list with card items
     */
    public void addCards(List<Card> list) {
        // An empty batch returns here, before list.get(list.size() - 1) below could throw.
        if (list.size() == 0) return;

        List<CardItem> resList = new ArrayList<CardItem>();

        for (Card c : list) {
            if (mPreviousCardTimeCal == null) {
                String ts = c.getItemTime();

                // add header
                CardHeader header = new CardHeader(ts);
                resList.add(header);
                resList.add(c);

                Calendar cal = Calendar.getInstance();
                // getItemTime must be epoch milliseconds as decimal text; a NumberFormatException
                // from parseLong is not caught in addCards.
                cal.setTimeInMillis(Long.parseLong(ts));
                mPreviousCardTimeCal = cal;

                continue;
            }

            String ts = c.getItemTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(ts));
            // Cards are compared with the card that started the current header, not with the
            // immediately preceding card; for cards on days A, A, B the result is header, A, A,
            // header, B.
            if (TimeUtils.isSameDay(cal, mPreviousCardTimeCal)) { // same day
                resList.add(c);
            } else { // new day, add header
                CardHeader header = new CardHeader(ts);
                resList.add(header);
                resList.add(c);

                // The reference day moves only when a header is inserted, so the next cards are
                // compared with this one.
                mPreviousCardTimeCal = cal;
            }
        }
        // New items go after those from earlier batches, so headers already shown are never
        // revisited.
        mData.addAll(resList);

        Card lastCard = list.get(list.size() - 1);
        // The stored value is the last card of this batch, parsed the same way as above; for a
        // batch ending in a card with time 1500 it becomes 1500.
        mEarliestCardTimestamp = Long.parseLong(lastCard.getItemTime());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                View headerView = inflater.inflate(R.layout.card_header_layout,
                        parent,
                        false);
                vh = new CardComponentUtils.HeaderViewHolder(headerView);
                break;
            case VIEW_TYPE_CARD:
            default:
                View v = inflater.inflate(R.layout.card_layout, parent, false);
                vh = new CardComponentUtils.CardViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        CardItem item = mData.get(position);
        // Every non-Card item, which addCards only ever creates as CardHeader, maps to the header
        // type.
        return (item instanceof Card) ? VIEW_TYPE_CARD : VIEW_TYPE_HEADER;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_CARD:
                Card card = (Card) mData.get(position);

                CardComponentUtils.CardViewHolder cardHolder = (CardComponentUtils.CardViewHolder) holder;
                cardHolder.setTheme(card.getTheme());
                // Holders are recycled, so the previous card's component views must be cleared
                // before adding this card's.
                cardHolder.getContentView().removeAllViews();

                final Component[] components = card.getItems();
                for(int i = 0; i < components.length;  i++) {
                    final Component component = components[i];
                    // A component with no view yields null and is left out of the card.
                    final View v = CardComponentUtils.getViewForComponent(component, cardHolder);
                    if(v != null) {
                        cardHolder.getContentView().addView(v);
                    }
                }
                break;
            case VIEW_TYPE_HEADER:
                CardComponentUtils.HeaderViewHolder headerHolder = (CardComponentUtils.HeaderViewHolder) holder;
                TextView tv = headerHolder.getContentView();

                long time;

                try {
                    CardHeader item = (CardHeader) mData.get(position);
                    time = Long.parseLong(item.getItemTime());
                } catch (NumberFormatException e) {
                    Logger.d("parse time failed: " + e);
                    // With an unparseable timestamp the header text is not set here.
                    break;
                }

                Calendar cardCal = Calendar.getInstance();
                cardCal.setTimeInMillis(time);

                if (TimeUtils.isToday(cardCal)) {
                    tv.setText(R.string.today_title);
                } else {
                    Calendar yesterdayCal = Calendar.getInstance();
                    // Start of today minus one minute always falls on the previous day, for
                    // example midnight minus 60000 ms gives 23:59 yesterday, so isSameDay tests
                    // whether the card belongs to yesterday.
                    long yesterdayTs = TimeUtils.getStartOfDay(
                            System.currentTimeMillis()) - 60000L;
                    yesterdayCal.setTimeInMillis(yesterdayTs);

                    if (TimeUtils.isSameDay(yesterdayCal, cardCal)) {
                        tv.setText(R.string.yesterday_atitle);
                    } else {
                        // Cards older than yesterday show a long date without the year.
                        tv.setText(TimeUtils.getDayLongNoYearDisplayDate(mContext, time));
                    }
                }
                break;
            default:
                Logger.d("invalid view type : " + holder.getItemViewType());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * get earliest card time stamp.
     * @return ts
     */
    public long getEarliestCardTimestamp() {
        return mEarliestCardTimestamp;
    }
}
