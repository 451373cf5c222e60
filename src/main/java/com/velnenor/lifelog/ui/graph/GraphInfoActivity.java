/*
 * Help screen for a graph. It reads an activity type name from the intent extras, themes itself by
 * that type, then fills the image, title and paragraphs with stress or heart-rate help text.
 * Without extras it finishes at once. The toolbar's up button also finishes it, and each resume
 * reports the info screen to analytics.
 */
package com.velnenor.lifelog.ui.graph;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticService;
import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.Screen;
import com.velnenor.lifelog.activityengine.analytics.google.AccountType;
import com.velnenor.lifelog.model.ActivityType;

public class GraphInfoActivity extends AppCompatActivity {

    public static final String INTENT_EXTRA_ACTIVITY_TYPE = "activityType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is still called before finishing, as the activity lifecycle requires.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            ActivityType activityType = ActivityType.getActivityType(
                    extras.getString(INTENT_EXTRA_ACTIVITY_TYPE));
            // Heart rate, stress and body effort share one info theme; other types use their own.
            // The theme is set before super.onCreate and setContentView so the inflated layout
            // picks it up.
            switch (activityType) {
                case HEARTRATE:
                case STRESS:
                case BODYEFFORT:
                    setTheme(R.style.BodyEffort_Info);
                    break;
                default:
                    setTheme(activityType.getTheme());
                    break;
            }
            super.onCreate(savedInstanceState);
            setContentView(R.layout.graph_info_view);

            ImageView infoImage = (ImageView) findViewById(R.id.graph_info_view_image);
            TextView title = (TextView) findViewById(R.id.graph_info_view_title_id);
            TextView paragraph1 = (TextView) findViewById(R.id.graph_info_view_paragraph1_id);
            TextView paragraph2 = (TextView) findViewById(R.id.graph_info_view_paragraph2_id);
            TextView paragraph3 = (TextView) findViewById(R.id.graph_info_view_paragraph3_id);
            TextView paragraph4 = (TextView) findViewById(R.id.graph_info_view_paragraph4_id);

            TextView paragraph5 = (TextView) findViewById(R.id.graph_info_view_paragraph5_id);

            TextView paragraph6 = (TextView) findViewById(R.id.graph_info_view_paragraph6_id);

            TextView paragraphTitle2 = (TextView) findViewById(
                    R.id.graph_info_view_paragraph2_title_id);

            TextView paragraphTitle4 = (TextView) findViewById(
                    R.id.graph_info_view_paragraph4_title_id);

            TextView paragraphTitle5 = (TextView) findViewById(
                    R.id.graph_info_view_paragraph5_title_id);

            TextView paragraphTitle6 = (TextView) findViewById(
                    R.id.graph_info_view_paragraph6_title_id);

            // Stress shows all six paragraphs and the titles for paragraphs 2, 4, 5 and 6.
            if (ActivityType.STRESS.equals(activityType)) {
                infoImage.setImageResource(R.drawable.info_hrv);

                title.setText(R.string.hrv_title);
                paragraph1.setText(R.string.hrv_help_text_paragraph1);
                paragraph2.setText(R.string.hrv_help_text_paragraph2);

                paragraph3.setText(R.string.hrv_help_text_paragraph3);
                paragraph4.setText(R.string.hrv_help_text_paragraph4);

                paragraph5.setText(R.string.hrv_help_text_paragraph5);
                paragraph6.setText(R.string.hrv_help_text_paragraph6);
                paragraph5.setVisibility(View.VISIBLE);
                paragraph6.setVisibility(View.VISIBLE);

                paragraphTitle2.setText(R.string.hrv_help_text_paragraph2_title);
                paragraphTitle4.setText(R.string.hrv_help_text_paragraph4_title);
                paragraphTitle5.setText(R.string.hrv_help_text_paragraph5_title);
                paragraphTitle6.setText(R.string.hrv_help_text_paragraph6_title);

                paragraphTitle2.setVisibility(View.VISIBLE);
                paragraphTitle4.setVisibility(View.VISIBLE);
                paragraphTitle5.setVisibility(View.VISIBLE);
                paragraphTitle6.setVisibility(View.VISIBLE);

             } else if (ActivityType.HEARTRATE.equals(activityType)) {
                infoImage.setImageResource(R.drawable.info_pulse);

                title.setText(R.string.heartrate_pulse_header);
                paragraph1.setText(R.string.pulse_help_text_rhytmic);
                paragraph2.setText(R.string.pulse_help_text_lifelog);
                paragraph3.setText(R.string.pulse_help_text_max);
                paragraph4.setText(R.string.pulse_help_text_resting);

                paragraph5.setVisibility(View.GONE);
                paragraph6.setVisibility(View.GONE);

                paragraphTitle2.setVisibility(View.GONE);
                paragraphTitle4.setVisibility(View.GONE);
                paragraphTitle5.setVisibility(View.GONE);
                paragraphTitle6.setVisibility(View.GONE);
            }

            // Set toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The same action bar title is used for every type.
                actionBar.setTitle(getResources()
                        .getString(R.string.bodyeffort_help_text_actionbar_title)
                );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.createBuilder(AnalyticService.GOOGLE)
                .setAccountType(AccountType.CLIENT)
                .setScreen(Screen.GRAPHVIEW_INFO)
                .reportEvents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // Up navigation closes this screen instead of starting a parent activity.
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

}
