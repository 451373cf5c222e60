/*
 * Builds a debug screen for the promotion feature in code, with no layout file. It shows the
 * device's real MCC and the promotion regex and tag read from the analytics container. Below them
 * are three fields prefilled from the DebugUtils overrides. One button writes the fields back
 * through DebugUtils, and another starts LocalInsightsService with the "action_insights" action so
 * the stored overrides take effect. The fields are final locals so that the store button's
 * listener can read them.
 */
package com.velnenor.lifelog.debug.promotion;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.activityengine.analytics.Analytics;
import com.velnenor.lifelog.activityengine.analytics.google.CollectionKey;
import com.velnenor.lifelog.activityengine.model.IntentUtils;
import com.velnenor.lifelog.logger.debug.DebugUtils;
import com.velnenor.lifelog.service.LocalInsightsService;

public class DebugPromotionFragment extends Fragment {
    @SuppressLint("HardwareIds")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // A ScrollView takes a single child, so every row goes into the vertical LinearLayout,
        // which is attached at the end.
        ScrollView mainView = new ScrollView(getActivity());
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        ll.addView(createTextView(getActivity(), "Your Real MCC is: " +
                getActivity().getResources().getConfiguration().mcc));

        // These values are read once, when the view is built, so they are not refreshed after new
        // overrides are stored.
        Analytics.Container container = new Analytics.Container();
        ll.addView(createTextView(getActivity(), "Container regex is: " +
                container.getCollectionValue(CollectionKey.PROMOTION_MCC_REGEX)));

        ll.addView(createTextView(getActivity(), "Container tag is: " +
                container.getCollectionValue(CollectionKey.PROMOTION_TAG)));

        View separator = new View(getActivity());
        // setMinimumHeight takes pixels, so the divider is 5 px thick whatever the screen density.
        separator.setMinimumHeight(5);
        separator.setBackgroundColor(Color.BLACK);
        ll.addView(separator);

        ll.addView(createTextView(getActivity(), "Enter a custom MCC number below to override " +
                "the real MCC for the Promotion feature"));
        final EditText overrideMccEditText = new EditText(getActivity());
        // A raw input type only picks the keyboard and does not filter the characters typed.
        // Invalid text is therefore caught by the NumberFormatException handler below.
        overrideMccEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        int overriddenMcc = DebugUtils.getOverrideMcc(getActivity());
        // -1 means no override, and the field is then left empty. Storing an empty field writes -1
        // back, so the value round-trips.
        if (overriddenMcc != -1) {
            overrideMccEditText.setText(String.valueOf(overriddenMcc));
        }
        ll.addView(overrideMccEditText);

        ll.addView(createTextView(getActivity(), "Enter a custom regex that should be match to " +
                "the MCC to test the Promotion feature"));
        final EditText overridePromotionMccRegexEditText = new EditText(getActivity());
        String overriddenPromotionMccRegex = DebugUtils.getOverridePromotionMccRegex(getActivity());
        overridePromotionMccRegexEditText.setText(overriddenPromotionMccRegex);
        ll.addView(overridePromotionMccRegexEditText);

        ll.addView(createTextView(getActivity(), "Enter a custom tag. " +
                "One promotion card should be generated for each tag entered"));
        final EditText overridePromotionTagEditText = new EditText(getActivity());
        String overriddenPromotionTag = DebugUtils.getOverridePromotionTag(getActivity());
        overridePromotionTagEditText.setText(overriddenPromotionTag);
        ll.addView(overridePromotionTagEditText);

        Button storeAll = new Button(getActivity());
        storeAll.setText("Store overridden values");
        storeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mcc = overrideMccEditText.getText().toString();
                // For example, "310" stores 310 and an empty field clears the override.
                // "99999999999" overflows int, so it shows a toast and leaves the previous MCC
                // untouched. The regex and tag below are still stored, because the catch does not
                // return.
                if (!TextUtils.isEmpty(mcc)) {
                    try {
                        int value = Integer.valueOf(mcc);
                        DebugUtils.setOverrideMcc(getActivity(), value);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Failed to parse to mcc: " + mcc, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    DebugUtils.setOverrideMcc(getActivity(), -1);
                }

                String regex = overridePromotionMccRegexEditText.getText().toString();
                // The regex is stored exactly as typed, including an empty string. The tag below
                // maps empty text to null instead.
                DebugUtils.setOverridePromotionMccRegex(getActivity(), regex);

                String tag = overridePromotionTagEditText.getText().toString();
                DebugUtils.setOverridePromotionTag(getActivity(), TextUtils.isEmpty(tag) ? null : tag);
            }
        });
        ll.addView(storeAll);

        Button trigger = new Button(getActivity());
        trigger.setText("Trigger insights creation");
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent naming the service class, with the action set separately.
                Intent intent = new Intent(getActivity(), LocalInsightsService.class);
                intent.setAction("action_insights");
                IntentUtils.startServiceWithExceptionHandling(getActivity(), intent);
                // The toast is shown once startServiceWithExceptionHandling returns, not when the
                // service confirms any insights were created.
                Toast.makeText(getActivity(), "Insights creation triggered",
                        Toast.LENGTH_SHORT).show();
            }
        });
        ll.addView(trigger);

        mainView.addView(ll);
        return mainView;
    }

    private static TextView createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        return textView;
    }
}
