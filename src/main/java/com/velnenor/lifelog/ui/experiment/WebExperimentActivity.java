/*
 * Hosts a web experiment page in a WebView. Unless the user earlier opted out, a disclaimer dialog
 * comes first: OK logs analytics events and loads the page, and Cancel logs an event and closes
 * the screen. The page URL carries any stored weight as a query parameter. The page can call back
 * through a JavaScript bridge registered as "Android" to store a new weight or report an event via
 * the two static methods. Back and up both finish with RESULT_OK.
 */
package com.velnenor.lifelog.ui.experiment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.activityengine.analytics.AnalyticsAccountType;
import com.velnenor.lifelog.activityengine.analytics.Event;
import com.velnenor.lifelog.activityengine.analytics.EventAction;
import com.velnenor.lifelog.activityengine.analytics.EventCategory;
import com.velnenor.lifelog.activityengine.analytics.EventFactory;
import com.velnenor.lifelog.activityengine.analytics.EventLabel;
import com.velnenor.lifelog.activityengine.analytics.GoogleAnalyticsFactory;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.utils.SharedPreferencesHelper;
import com.velnenor.lifelog.utils.UserSharedPreferencesHelper;

public class WebExperimentActivity extends AppCompatActivity {

    private static final String EXPERIMENT_URL_WEIGHT =
            "https://experiments.example/weight";

    /**
     * Name of the query parameter that carries the stored weight into the page URL.
     */
    private static final String QUERY_PARAM_EXPERIMENT_WEIGHT_IN_KG = "weight";
    /**
     * Assigned only inside showDisclaimer, so it stays null when the dialog is skipped.
     */
    private CheckBox mdontAskCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the views inflated
        // afterwards.
        setTheme(ActivityType.WEB_EXPERIMENT.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_experiment_view);

        // When the preference says to ask again, the page loads only after the user presses OK in
        // the dialog.
        if (SharedPreferencesHelper.getExperimentDisclaimerDialogAskAgain(this)) {
            showDisclaimer();
        } else {
            loadWebView();
        }

        // The toolbar is set up in both branches, since the dialog is asynchronous and loadWebView
        // does not touch it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.experiment_toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.web_experiment_primary_color));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            hideActionBarElevation(actionBar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes through the same path as back, returning RESULT_OK.
                finishWithResult();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
        // finishWithResult has already called finish, and super.onBackPressed then runs its
        // default back handling.
        super.onBackPressed();
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @SuppressLint("InflateParams")
    private void showDisclaimer() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog supplies its own container.
        View dialogLayout = inflater.inflate(R.layout.dialog_checkbox, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        mdontAskCheckBox = (CheckBox) dialogLayout.findViewById(R.id.feedback_dont_ask);
        builder.setTitle(R.string.web_experiment_disclaimer_title);
        builder.setMessage(R.string.web_experiment_disclaimer_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context appContext = getApplicationContext();
                // The opt-out setter and its extra analytics event run only when the checkbox is
                // ticked; the OK event below is logged in every case.
                if (mdontAskCheckBox != null && mdontAskCheckBox.isChecked()) {
                    SharedPreferencesHelper.setExperimentDisclaimerDialogAskAgain(appContext);
                    Event event = EventFactory.createEvent(
                            EventCategory.INTERACTABLE,
                            EventAction.CLICK,
                            EventLabel.EXPERIMENT_DISCLAIMER_SELECTION_DONT_ASK);
                    GoogleAnalyticsFactory.getManager(appContext, AnalyticsAccountType.CLIENT).pushEvent(event);
                }
                Event event = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.EXPERIMENT_DISCLAIMER_SELECTION_OK);
                GoogleAnalyticsFactory.getManager(appContext, AnalyticsAccountType.CLIENT).pushEvent(event);
                loadWebView();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Event event = EventFactory.createEvent(
                        EventCategory.INTERACTABLE,
                        EventAction.CLICK,
                        EventLabel.EXPERIMENT_DISCLAIMER_SELECTION_CANCEL);
                GoogleAnalyticsFactory.getManager(getApplicationContext(), AnalyticsAccountType.CLIENT)
                        .pushEvent(event);
                // Cancel closes the screen without loading the page and without setting a result.
                finish();
            }
        });
        builder.show();
    }

    private String getExperimentUrl() {
        Uri uri = Uri.parse(EXPERIMENT_URL_WEIGHT);
        Uri.Builder uriBuilder = uri.buildUpon();
        String userWeight = UserSharedPreferencesHelper.getExperimentUserWeight(this);
        // The parameter is appended only for a non-empty stored weight. For example, a stored
        // "72.5" adds weight=72.5 to the base URL, and an empty value leaves the URL unchanged.
        if (!TextUtils.isEmpty(userWeight)) {
            uriBuilder.appendQueryParameter(QUERY_PARAM_EXPERIMENT_WEIGHT_IN_KG, userWeight);
        }
        return uriBuilder.toString();
    }

    @TargetApi(21)
    private void hideActionBarElevation(ActionBar actionBar) {
        // setElevation is only called from Lollipop on, matching the @TargetApi(21) annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView() {
        WebView webView = (WebView) findViewById(R.id.webView);
        // The page reaches the bridge under the name "Android", and only methods marked
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The URL is built at load time, so it reflects the weight stored just before the page
        // opens.
        webView.loadUrl(getExperimentUrl());
    }

    public static void setExperimentUserWeight(Context context, String weightInKgString) {
        // Null or empty strings from the page are ignored, keeping any previously stored weight.
        if (!TextUtils.isEmpty(weightInKgString)) {
            UserSharedPreferencesHelper.setExperimentUserWeight(context, weightInKgString);
        }
    }

    public static void reportExperimentGAEvent(Context context, String label) {
        // Logged under the EXPERIMENT category with the label supplied by the page; the manager is
        // fetched with the application context.
        Event event = EventFactory.createEvent(EventCategory.EXPERIMENT, EventAction.CLICK, label);
        GoogleAnalyticsFactory.getManager(context.getApplicationContext(), AnalyticsAccountType.CLIENT)
                .pushEvent(event);
    }
}
