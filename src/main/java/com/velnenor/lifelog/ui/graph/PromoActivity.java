/*
 * Shows a promotion screen for the activity type named in the launching intent's extra, and
 * finishes at once when that extra is missing or empty. The type chooses the theme and toolbar
 * title, and initView uses it to choose the image, texts and read-more action. Opening the screen
 * reports a promotion-shown event. The read-more button reports a click event carrying the link,
 * then opens the link in a browser. The toolbar's up arrow simply finishes the activity.
 */
package com.velnenor.lifelog.ui.graph;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.ActivityType;

/**
 * The PromoActivity provides inspiration of different measurement tools to get a more
 * complete log of your activities during the day.
 */
public class PromoActivity extends AppCompatActivity {

    private static final String SMARTBAND_PROMOTION_URL =
            "http://shop.example/promo/wristband";

    /**
     * Intent extra holding the activity type string; it is passed to ActivityType.getActivityType,
     * and an absent or empty value closes the screen.
     */
    public static final String EXTRA_ACTIVITY_TYPE = "extra_activity_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String type = getIntent().getStringExtra(EXTRA_ACTIVITY_TYPE);

        if (TextUtils.isEmpty(type)) {
            // Android requires super.onCreate even from an activity that closes at once.
            super.onCreate(savedInstanceState);
            finish();
        } else {
            ActivityType activityType = ActivityType.getActivityType(type);
            // The theme is set before super.onCreate so the window and the views inflated
            // afterwards use the activity type's theme.
            setTheme(activityType.getTheme());

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_promo);

            Toolbar toolbar = (Toolbar) findViewById(R.id.promo_toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(activityType.getTitleResId());
            }

            // Called after setContentView, since initView looks its views up in the inflated
            // layout.
            initView(activityType);

            // The shown event carries the activity type string as its label.
            Event event = EventFactory.createEvent(EventCategory.PROMOTION, EventAction.SHOWN,
                    activityType.getType());

            Analytics.createBuilder(AnalyticService.GOOGLE)
                    .setAccountType(AccountType.CLIENT)
                    .addUserEvent(event)
                    .reportEvents();
        }
    }

    private void initView(ActivityType activityType) {
        ViewGroup componentLayout = (ViewGroup) findViewById(R.id.promo_content);

        ImageView promoImage = (ImageView) componentLayout.findViewById(R.id.promo_image);
        TextView promoTitle = (TextView) componentLayout.findViewById(R.id.promo_title);
        TextView promoText = (TextView) componentLayout.findViewById(R.id.promo_text);
        Button readMoreButton = (Button) componentLayout.findViewById(R.id.promo_read_more_button);

        // Only BODYEFFORT fills in the image, texts and button action; any other type keeps the
        // layout's own content and leaves the button without a click listener.
        switch (activityType) {
            case BODYEFFORT:
                promoImage.setImageResource(R.drawable.promo_swr12_bm);

                promoTitle.setText(R.string.hint_card_title_hrv);

                promoText.setText(R.string.hint_card_body_hrv);

                readMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchBrowserWithUrl(SMARTBAND_PROMOTION_URL);
                    }
                });

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home (up) arrow finishes this activity rather than navigating to a declared
            // parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void launchBrowserWithUrl(String url) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK starts the browser in its own task.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The click event label joins the promotion-card label and the URL with " : ", and it is
        // reported before the browser is started.
        Event event = EventFactory.createEvent(EventCategory.INTERACTABLE, EventAction.CLICK,
                EventLabel.PROMOTION_CARD_URL + " : " + url);

        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .addUserEvent(event)
                .reportEvents();

        startActivity(browserIntent);
    }
}
