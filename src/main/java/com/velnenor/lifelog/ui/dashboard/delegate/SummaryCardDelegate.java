/*
 * Adapter delegate that shows CardItem models as full-width summary cards in the dashboard. On
 * bind it empties the card holder's content container, sets the click to forward to the item, then
 * builds content by card type: monthly sleep comparison and weekly step summary each read one
 * integer from the card's JSON data and fill a header, body text and image. Any other type leaves
 * the container empty. If the holder has no content container, the bind only logs and nothing else
 * is set.
 */
package com.velnenor.lifelog.ui.dashboard.delegate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.ui.card.CardViewHolder;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterItem;
import com.velnenor.lifelog.ui.recyclerview.base.AdapterViewHolder;
import com.velnenor.lifelog.ui.recyclerview.content.AdapterContent;
import com.velnenor.lifelog.ui.recyclerview.delegate.BaseAdapterDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate for showing {@link com.velnenor.lifelog.model.cards.CardItem CardItem}s as cards
 * in the dashboard. During the creation of the card's content a {@link CardType} will be used
 * as a "marker" to render the correct content according to what's supposed to be shown.
 *
 * @see {@link com.velnenor.lifelog.model.cards.CardItem CardItem},
 *      {@link CardType}.
 */
public class SummaryCardDelegate extends BaseAdapterDelegate {

    /**
     * Outer card layout; the per-type content is inflated into its content container on each bind.
     */
    private static final int CARD_BASE_LAYOUT_RESOURCE_ID = R.layout.summary_card_layout;

    public SummaryCardDelegate(int type) {
        super(type);
    }

    @Override
    public boolean isForViewType(AdapterContent content, int position) {
        // Claims any position whose model is a CardItem, whatever its type.
        AdapterItem item = content.getItem(position);
        return item.getModel() instanceof CardItem;
    }

    @Override
    public int getColumnSpan(int defaultColumnsCount) {
        // Spans every column, so a card fills a whole row.
        return defaultColumnsCount;
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        // The bind casts to CardViewHolder, so holders for this delegate must come from here.
        return new CardViewHolder(inflate(parent, CARD_BASE_LAYOUT_RESOURCE_ID));
    }

    @Override
    public void onBindViewHolder(AdapterContent content, int position, AdapterViewHolder viewHolder) {

        final AdapterItem item = content.getItem(position);
        final CardItem summary = (CardItem) item.getModel();

        CardViewHolder vh = (CardViewHolder) viewHolder;
        ViewGroup container = vh.getContentView();

        // Without a container no listener is set and the old content stays untouched.
        if (container == null) {
            Logger.d(LogcatCategory.LOCAL_INSIGHTS, "No summary to display.");
        } else {
            // Cleared first so a recycled holder does not show a previous card's content next to
            // the new one.
            container.removeAllViews();

            vh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.onClick(viewHolder);
                }
            });

            final String data = summary.getData();
            final Context context = getContext(viewHolder);

            final View view;
            // Each known type inflates the same content layout and differs only in texts, JSON key
            // and image.
            switch (summary.getType()) {
                case MONTHLY_SLEEP_COMPARISION:
                    view = inflate(container,R.layout.summary_card_content_layout);
                    final TextView sleepHeadText = ((TextView)view.findViewById(R.id.entry_header));
                    sleepHeadText.setText(R.string.insight_card_you_vs_others_title_sleep);
                    // Stays 0 when the data isn't valid JSON or lacks the key, so the card still
                    // shows a number.
                    int sleepVal = 0;
                    try {
                        // Example: data {"sleep_my": 7} gives 7, which is put into the body string
                        // as "7".
                        sleepVal = new JSONObject(data).getInt("sleep_my");
                    } catch (JSONException e) {
                        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to parse sleep insight", e);
                    }

                    final TextView sleepBodyText = ((TextView)view.findViewById(R.id.entry_body));
                    // The number goes into the format string as text through String.valueOf.
                    sleepBodyText.setText(
                        context.getString(
                            R.string.insight_card_you_vs_others_bodytext_sleep_small_card,
                            String.valueOf(sleepVal)
                        )
                    );
                    final ImageView sleepImage = ((ImageView)view.findViewById(R.id.entry_image));
                    sleepImage.setImageResource(R.drawable.report_sleep);

                    break;
                case WEEKLY_STEP_SUMMARY:
                    view = inflate(container,R.layout.summary_card_content_layout);
                    final TextView stepHeadText = ((TextView)view.findViewById(R.id.entry_header));
                    stepHeadText.setText(R.string.insight_card_summary_title_steps);

                    // Same fallback as the sleep card: 0 is shown if parsing fails.
                    int stepsVal = 0;
                    try {
                         // Example: data {"steps_total": 42000} gives 42000 for the body text.
                         stepsVal = new JSONObject(data).getInt("steps_total");
                    } catch (JSONException e) {
                        Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to parse steps insight", e);
                    }

                    final TextView stepBodyText = ((TextView)view.findViewById(R.id.entry_body));
                    stepBodyText.setText(
                        context.getString(
                            R.string.insight_card_summary_bodytext_steps_small_card,
                            String.valueOf(stepsVal)
                        )
                    );
                    final ImageView stepImage = ((ImageView)view.findViewById(R.id.entry_image));
                    stepImage.setImageResource(R.drawable.report);
                    break;
                default:
                    // Types with no case build no view, so the container stays empty after the
                    // clear above.
                    view = null;
            }

            // Only a built view is added, keeping the container empty for unknown types.
            if (view != null) {
                container.addView(view);
            }
        }
    }
}
