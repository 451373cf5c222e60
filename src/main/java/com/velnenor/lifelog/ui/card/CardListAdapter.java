/*
 * Supplies card views to the RecyclerView from an in-memory list ordered newest first. addCards
 * keeps only the two supported card types, and getItemViewType maps each card to a step or sleep
 * layout. onBindViewHolder parses the card's JSON data into chart series, labels and a summary
 * sentence. removeCard and restoreCard back the activity's swipe and undo, and restoreCard puts a
 * card back by timestamp. Each created card gets a share button that captures the card as a bitmap
 * with its action row hidden, then shares it directly or through ShareImageActivity.
 */
package com.velnenor.lifelog.ui.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.logging.LogcatCategory;
import com.velnenor.lifelog.activityengine.logging.Logger;
import com.velnenor.lifelog.logger.util.RuntimePermissionsUtils;
import com.velnenor.lifelog.model.cards.CardItem;
import com.velnenor.lifelog.model.cards.chart.DataEntry;
import com.velnenor.lifelog.model.cards.chart.Series;
import com.velnenor.lifelog.ui.card.chart.local.LocalBarChart;
import com.velnenor.lifelog.ui.card.chart.local.LocalLineChart;
import com.velnenor.lifelog.ui.share.ShareImageActivity;
import com.velnenor.lifelog.utils.BitmapUtils;
import com.velnenor.lifelog.utils.SharingUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Marks that no card has been added yet. It is the value getEarliestCardTimestamp returns
     * before the first non-empty addCards.
     */
    public static final int NOT_SET = -1;
    private static final String TAG = CardListAdapter.class.getSimpleName();

    /**
     * View type ids returned by getItemViewType. TYPE_UNKNOWN has no layout, and
     * onCreateViewHolder throws for it.
     */
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_STEP_SUMMARY = 0;
    private static final int TYPE_SLEEP_COMPARISION = 1;
    /**
     * Milliseconds between a share tap and hiding the action row for the capture.
     */
    private static final long DELAY = 300;
    /**
     * Width-to-height ratio for charts. For example, a width of 1600 px gives a height of 1000 px.
     */
    private static final float DEFAULT_RATIO = 1.6f;
    private static final String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";
    private static final Uri GOOGLE_PLAY_URI = Uri.parse("https://play.google.com/store/apps/" +
            "details?id=com.velnenor.lifelog");
    /**
     * Bar color for the sleep bucket that matches the user's own sleep value.
     */
    private static final String MY_SLEEP_COLOR = "#b9b8e4";

    /**
     * Adapter positions are indexes into this list. getPosition assumes it is ordered by
     * descending timestamp.
     */
    private final List<CardItem> mData = new ArrayList<>();
    private final Context mContext;

    /**
     * Timestamp of the last card from the latest batch that had at least one supported card.
     */
    private long mEarliestCardTimestamp = NOT_SET;

    CardListAdapter(final Context context) {
        mContext = context;
    }

    /**
     * Appends a batch after the existing cards. For example, with 5 cards already shown and 3
     * arriving of which 2 are supported, it inserts the 2 and notifies positions 5 to 6. An empty
     * batch, or one with no supported cards, changes nothing, not even the earliest timestamp.
     */
    void addCards(List<CardItem> cards) {
        if (cards.size() != 0) {
            final int sizeBefore = mData.size();

            List<CardItem> filteredCardList = new ArrayList<>();

            for (CardItem card : cards) {

                if (checkIfCardTypeIsSupported(card)) {
                    filteredCardList.add(card);
                }
            }

            if (filteredCardList.size() != 0) {
                mData.addAll(filteredCardList);
                int sizeAfter = mData.size();
                notifyItemRangeInserted(sizeBefore, sizeAfter - sizeBefore);
                // The last kept card is taken as the earliest, which relies on each batch arriving
                // newest first.
                CardItem card = filteredCardList.get(filteredCardList.size() - 1);
                mEarliestCardTimestamp = card.getTimestamp();
            }
        }
    }

    /**
     * Accepts exactly the card types that getItemViewType maps to a real layout, so filtered cards
     * never reach the throwing branch of onCreateViewHolder.
     */
    private boolean checkIfCardTypeIsSupported(CardItem card) {
        boolean supported;

        switch (card.getType()) {
            case WEEKLY_STEP_SUMMARY:
            case MONTHLY_SLEEP_COMPARISION:
                supported = true;
                break;
            default:
                Log.i(TAG, "Unknown view type");
                supported = false;
                break;

        }

        return  supported;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final ViewGroup v;

        // Both layouts get the share button wiring here, once per holder, so recycled holders keep
        // it across binds.
        switch (viewType) {
            case TYPE_STEP_SUMMARY:
                v = (ViewGroup) inflater.inflate(R.layout.steps_card_layout, parent, false);
                makeCardSharable(v);
                break;
            case TYPE_SLEEP_COMPARISION:
                v = (ViewGroup) inflater.inflate(R.layout.sleep_card_layout, parent, false);
                makeCardSharable(v);
                break;
            default:
                throw new IllegalStateException("Unknown view type");
        }

        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each bind sets the date interval text and then fills the chart and summary for the card
        // type at this position.
        final CardItem card = mData.get(position);

        final ViewGroup contentView = ((CardViewHolder) holder).getContentView();

        switch (getItemViewType(position)) {
            case TYPE_STEP_SUMMARY:
                final TextView v1 = (TextView) contentView.findViewById(R.id.card_step_interval);
                v1.setText(createDateInterval(card));
                populateStepsCard(contentView, card);
                break;
            case TYPE_SLEEP_COMPARISION:
                final TextView v2 = (TextView) contentView.findViewById(R.id.card_sleep_interval);
                v2.setText(createDateInterval(card));
                populateSleepCard(contentView, card);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final CardItem cardItem = mData.get(position);

        final int type;

        // Must stay in step with checkIfCardTypeIsSupported. A type added there without a case
        // here would end in the IllegalStateException of onCreateViewHolder.
        switch (cardItem.getType()) {
            case WEEKLY_STEP_SUMMARY:
                type = TYPE_STEP_SUMMARY;
                break;
            case MONTHLY_SLEEP_COMPARISION:
                type = TYPE_SLEEP_COMPARISION;
                break;
            default:
                type = TYPE_UNKNOWN;
                break;
        }

        return type;
    }

    long getEarliestCardTimestamp() {
        return mEarliestCardTimestamp;
    }

    /**
     * Inserts the card at its timestamp position and returns that position so the activity can
     * scroll to it.
     */
    int restoreCard(final CardItem card) {
        final int position = getPosition(card);
        mData.add(position, card);
        notifyItemInserted(position);

        return position;
    }

    /**
     * Positions at or past the end return null and send no notification, which the activity treats
     * as nothing removed.
     */
    CardItem removeCard(final int position) {
        CardItem card = null;
        if (position < mData.size()) {
            card = mData.remove(position);
            notifyItemRemoved(position);
        }

        return card;
    }

    /**
     * Reads the "data_interval" text from the card's JSON. It returns an empty string when the
     * card has no data or the parse fails.
     */
    private String createDateInterval(CardItem cardItem) {
        final String data = cardItem.getData();
        if (data != null) {
            try {
                final JSONObject jsonObject = new JSONObject(data);
                return jsonObject.getString("data_interval");
            } catch (JSONException e) {
                Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to parse time interval", e);
            }
        }

        return "";
    }

    /**
     * Draws last week as a PREVIOUS series and this week as a STEPS series, then a sentence
     * comparing the weekly totals. If parsing fails partway, whatever was read so far is still
     * drawn, and totals not reached stay 0.
     */
    private void populateStepsCard(ViewGroup contentView, CardItem cardItem) {
        String data = cardItem.getData();
        if (data != null) {
            List<DataEntry> currentWeek, lastWeek;
            currentWeek = new ArrayList<>();
            lastWeek = new ArrayList<>();
            int totalSteps = 0;
            int lastTotalSteps = 0;
            List<String> labels = new ArrayList<>();

            try {
                JSONObject jsonObject = new JSONObject(data);

                JSONArray lastWeekJson = jsonObject.getJSONArray("steps_previous_week");

                for (int i = 0; i < lastWeekJson.length(); i++) {
                    lastWeek.add(new DataEntry(lastWeekJson.getInt(i), null));
                }

                JSONArray currentWeekJson = jsonObject.getJSONArray("steps_this_week");
                JSONArray labelsJson = jsonObject.getJSONArray("steps_labels");

                // Labels are read by the current week's index, so "steps_labels" needs at least as
                // many entries as "steps_this_week", or a JSONException ends the loop.
                for (int i = 0; i < currentWeekJson.length(); i++) {
                    currentWeek.add(new DataEntry(currentWeekJson.getInt(i), null));
                    labels.add(labelsJson.getString(i));
                }

                totalSteps = jsonObject.getInt("steps_total");
                lastTotalSteps = jsonObject.getInt("steps_previous_total");
            } catch (JSONException e) {
                Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to parse steps insight", e);
            }

            List<Series> series = new ArrayList<>();
            series.add(new Series(Series.Style.PREVIOUS, false, lastWeek));
            series.add(new Series(Series.Style.STEPS, true, currentWeek));

            LocalLineChart lineChart = (LocalLineChart) contentView.findViewById(R.id.card_step_chart);
            TextView textView = (TextView) contentView.findViewById(R.id.card_step_bottom_text);

            // For example, a total of 5000 against a previous total of 7000 gives a diff of -2000,
            // so the "less" text is filled with 5000 and 2000. A diff of 0 uses the "more" text.
            int diff = totalSteps - lastTotalSteps;
            if (diff < 0) {
                textView.setText(mContext.getString(R.string.insight_card_summary_bodytext_steps_less,
                        String.valueOf(totalSteps), String.valueOf(-diff)));
            } else {
                textView.setText(mContext.getString(R.string.insight_card_summary_bodytext_steps_more,
                        String.valueOf(totalSteps), String.valueOf(diff)));
            }

            lineChart.setSeries(series);
            lineChart.setLabels(labels);
            configureAspectRatio(lineChart);
        }
    }

    /**
     * Draws one bar series from "sleep_others" with matching labels, then a sentence giving the
     * user's value next to the others' average.
     */
    private void populateSleepCard(ViewGroup contentView, CardItem cardItem) {
        String data = cardItem.getData();
        if (data != null) {
            List<DataEntry> otherSleep = new ArrayList<>();
            int mySleep = 0;
            int otherSleepAverage = 0;
            List<String> labels = new ArrayList<>();

            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray otherSleepJson = jsonObject.getJSONArray("sleep_others");
                JSONArray labelsJson = jsonObject.getJSONArray("sleep_labels");
                mySleep = jsonObject.getInt("sleep_my");
                otherSleepAverage = jsonObject.getInt("sleep_others_average");

                for (int i = 2; i < otherSleepJson.length(); i++) {
                    int number = otherSleepJson.getInt(i);
                    DataEntry entry;
                    // "sleep_my" is compared against the array index, so the bar whose index
                    // equals the user's value gets MY_SLEEP_COLOR and the rest keep the default
                    // color.
                    if (i == mySleep) {
                        entry = new DataEntry(number, MY_SLEEP_COLOR);
                    } else {
                        entry = new DataEntry(number, null);
                    }
                    otherSleep.add(entry);
                    labels.add(labelsJson.getString(i));
                }

            } catch (JSONException e) {
                Logger.d(LogcatCategory.LOCAL_INSIGHTS, "Failed to parse sleep insight", e);
            }

            List<Series> series = new ArrayList<>();
            series.add(new Series(Series.Style.SLEEP, true, otherSleep));

            LocalBarChart barChart = (LocalBarChart) contentView.findViewById(R.id.card_sleep_chart);
            TextView textView = (TextView) contentView.findViewById(R.id.card_sleep_bottom_text);

            textView.setText(mContext.getString(R.string.insight_card_you_vs_others_bodytext_sleep,
                    String.valueOf(mySleep), String.valueOf(otherSleepAverage)));
            barChart.setSeries(series);
            barChart.setLabels(labels);
            configureAspectRatio(barChart);
        }
    }

    /**
     * Returns the index of the first card with an older timestamp, or the end of the list. For
     * example, with timestamps [300, 200, 100], a card at 250 goes to 1 and a card at 50 goes to
     * 3. A tie places the card after the existing equal ones.
     */
    private int getPosition(CardItem newCard) {
        final int cardCount = mData.size();

        int position = cardCount;

        for (int i = 0; i < cardCount; i++) {
            if (newCard.getTimestamp() > mData.get(i).getTimestamp()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Sets full width with wrap height first, then fixes the height on the next pre-draw, when the
     * real width is known.
     */
    private void configureAspectRatio(final ViewGroup chart) {
        final LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        chart.setLayoutParams(lp);

        final ViewTreeObserver vto = chart.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final ViewGroup.LayoutParams lp = chart.getLayoutParams();
                    // For example, a width of 1080 px gives (int) (1080 / 1.6) = 675 px.
                    lp.height = (int) (chart.getWidth() / DEFAULT_RATIO);
                    chart.setLayoutParams(lp);

                    // The listener removes itself, so the height is set once per call and later
                    // draws keep it.
                    chart.getViewTreeObserver().removeOnPreDrawListener(this);

                    return true;
                }
            });
        }
    }

    /**
     * Wires the card's button to share an image of the whole card that leaves out the action row.
     */
    private static void makeCardSharable(final ViewGroup parent) {
        final View actionContainer = parent.findViewById(R.id.card_share_container);
        final Button button = (Button) parent.findViewById(R.id.card_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabled until the share is started, so repeated taps cannot queue more
                // captures.
                view.setEnabled(false);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is registered before the row is hidden, so the layout pass
                        // caused by GONE is the one that captures the card.
                        parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                                // Captured while the action row is GONE, and then the row is shown
                                // again.
                                final Bitmap bitmap = BitmapUtils.getBitmapFromView(parent);

                                actionContainer.setVisibility(View.VISIBLE);

                                final Context context = view.getContext();

                                // With the storage permission, the bitmap goes straight to the
                                // share helper. Without it, the bitmap is passed as PNG bytes to
                                // ShareImageActivity.
                                if (RuntimePermissionsUtils
                                        .isAllPermissionsGranted(context.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
                                    SharingUtils.shareImage(view.getContext(), bitmap);
                                    button.setEnabled(true);
                                } else {
                                    new AsyncTask<Void, Void, byte[]>() {
                                        @Override
                                        protected byte[] doInBackground(final Void... params) {
                                            final ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                                            // PNG is lossless, so the quality value of 100 has no
                                            // effect on the output. Compression runs in the
                                            // background task.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);

                                            return bitmapStream.toByteArray();
                                        }

                                        @Override
                                        protected void onPostExecute(final byte[] bitmapBytes) {
                                            final Intent shareCardIntent = new Intent(context.getApplicationContext(), ShareImageActivity.class);
                                            shareCardIntent.putExtra("bitmapBytes", bitmapBytes);
                                            context.startActivity(shareCardIntent);
                                            button.setEnabled(true);
                                        }
                                    }.execute();
                                }

                                // The listener removes itself after one capture, so later layouts
                                // of the card do not share it again.
                                parent.removeOnLayoutChangeListener(this);
                            }
                        });

                        // Hiding the row triggers the layout that the listener above waits for.
                        actionContainer.setVisibility(View.GONE);
                    }
                }, DELAY);
            }
        });
    }
}
