/*
 * Builds a debug screen in code: a vertical column of three label-and-button pairs that reset
 * card-related shared preferences through SharedPreferencesHelper. The first two buttons write
 * immediately and then finish the hosting activity. The third finishes at once and writes five
 * seconds later from a handler callback, using the application context so that the write and its
 * toast still happen after the activity is gone.
 */
package com.velnenor.lifelog.debug.cards;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.utils.SharedPreferencesHelper;

public class CardUtilsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are built in code with no layout resource; this LinearLayout is the fragment's
        // root view, and the order of the addView calls below fixes the on-screen order of the
        // label/button pairs.
        LinearLayout rlmain = new LinearLayout(getActivity());
        rlmain.setOrientation(LinearLayout.VERTICAL);

        TextView etagLabel = createTextView();
        etagLabel.setText("Clear the etag to force the card server to send the card feed again");
        Button etagButton = new Button(getActivity());
        etagButton.setText("Clear Etag");
        etagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the stored card etag with an empty string, as the label above
                // describes, then finishes the activity so the screen closes right after the
                // write.
                SharedPreferencesHelper.setCardsEtag(getContext(), "");
                showToast(getContext(), "Etag cleared");
                getActivity().finish();
            }
        });
        rlmain.addView(etagLabel);
        rlmain.addView(etagButton);

        TextView dismissedLabel = createTextView();
        dismissedLabel.setText("Clear the shared pref holding the timestamp of the last dismissed"
                               + " summary card "
                               + "to make it show up again");
        Button dismissedButton = new Button(getActivity());
        dismissedButton.setText("Restore Dismissed Summary Card");
        dismissedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes through setLastDismissedCardId, the same setter the delayed button below
                // uses, so both buttons reset the same preference and differ only in timing.
                SharedPreferencesHelper.setLastDismissedCardId(getContext(), "");
                showToast(getContext(), "Cleared the last dismissed summary card timestamp");
                getActivity().finish();
            }
        });
        rlmain.addView(dismissedLabel);
        rlmain.addView(dismissedButton);

        TextView delayedDismissedLabel = createTextView();
        delayedDismissedLabel.setText("Same as above but delayed for 5 seconds."
                                      + "If not delayed, the card will appear immediately when "
                                      + "reentering TimelineActivity,"
                                      + "making it hard to see the addCard animation");
        // The application context outlives this fragment and its activity, which the delayed click
        // handler finishes before its callback runs, so the later preference write and toast do
        // not depend on a finished activity.
        final Context appContext = container.getContext().getApplicationContext();
        Button delayedDismissedButton = new Button(getActivity());
        delayedDismissedButton.setText("Restore Summary Card After 5sec");
        delayedDismissedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(appContext, "The bomb has been planted...");

                // The Handler is bound to the looper of the thread running onClick, which is the
                // main thread, so the write runs there 5000 ms later; the finish() call that
                // follows does not cancel it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferencesHelper.setLastDismissedCardId(appContext, "");
                        showToast(appContext, "Booooooom!");
                    }
                }, 5000);
                getActivity().finish();
            }
        });
        rlmain.addView(delayedDismissedLabel);
        rlmain.addView(delayedDismissedButton);

        return rlmain;
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each label gets LinearLayout params with wrap-content width and height, which match the
     * column the labels are added to.
     */
    private TextView createTextView() {
        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        return tv;
    }
}
