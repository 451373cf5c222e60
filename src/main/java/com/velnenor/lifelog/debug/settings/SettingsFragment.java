/*
 * Builds a debug settings screen in code, with no layout resource: a vertical LinearLayout inside
 * a ScrollView that holds labels, checkboxes, edit fields and buttons. Each control starts from a
 * stored debug value read through DebugUtils or an OutOfBoxConfiguration. Each checkbox listener
 * writes the new value back at once, while the two text fields are stored only when their button
 * is pressed. Changes to the out-of-box options show a toast asking for a reboot. The nested Mcc
 * enum maps the numeric mobile country code from the device configuration to a few named values,
 * with UNDEFINED as the fallback.
 */
package com.velnenor.lifelog.debug.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.debug.DebugUtils;
import com.velnenor.lifelog.logger.outofbox.OutOfBoxConfiguration;
import com.velnenor.lifelog.logger.outofbox.OutOfBoxService;

public class SettingsFragment extends Fragment {
    /**
     * The whole view tree is built afresh on every call and nothing is kept in fields, so each
     * control's state is read back from storage whenever the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        ScrollView mainView = new ScrollView(getActivity());

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tvYourMcc = new TextView(getActivity());
        // This one params object is shared by both mcc labels below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvYourMcc.setLayoutParams(params);
        // Configuration.mcc is 0 when the code is undefined. The label prints the enum's own code
        // rather than the raw value, so an unlisted raw code such as 262 translates to UNDEFINED
        // and is shown as "Your mcc 0 ( UNDEFINED )".
        final int simMccCode = getActivity().getResources().getConfiguration().mcc;
        Mcc simMcc = Mcc.translateCode(simMccCode);
        tvYourMcc.setText("Your mcc " + simMcc.mCode + " ( " + simMcc.name() + " )");
        ll.addView(tvYourMcc);

        // The label shows the override as it was when the view was built; tapping it opens the
        // DebugUtils dialog that changes it.
        Mcc overriddenMcc = DebugUtils.getOverridenSimMCC(getActivity());
        TextView tvOverriddenMcc = new TextView(getActivity());
        tvOverriddenMcc.setLayoutParams(params);
        tvOverriddenMcc.setText("Overridden mcc " + overriddenMcc.mCode + " ( "
                + overriddenMcc.name() + " )");
        ll.addView(tvOverriddenMcc);
        tvOverriddenMcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtils.showSetMccDialog(getActivity());
            }
        });

        CheckBox alwaysShowFeedbackDialog = new CheckBox(getActivity());
        alwaysShowFeedbackDialog.setText("Always show Feedback dialog");
        // The stored value is applied with setChecked before the listener is attached, so
        // initialising the box does not write the value back. The same order is kept for every
        // checkbox below.
        boolean alwaysShow = DebugUtils.shouldShowFeedbackDialog(getActivity());
        alwaysShowFeedbackDialog.setChecked(alwaysShow);
        alwaysShowFeedbackDialog
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        DebugUtils.setShowFeedbackDialog(getActivity(), isChecked);
                    }
                });
        ll.addView(alwaysShowFeedbackDialog);

        // This single configuration object, built on the application context, is captured by all
        // the OOB listeners and the regex button below, so it has to be final.
        final OutOfBoxConfiguration outOfBoxConfiguration = new OutOfBoxConfiguration(
                getActivity().getApplicationContext());
        CheckBox oobStepsAlwaysEnabed = new CheckBox(getActivity());
        oobStepsAlwaysEnabed.setText("OOB Always Enabled (ignoring regex:es)");
        boolean oobStepsAlwaysEnabled = outOfBoxConfiguration.getDebugAlwaysEnabled();
        oobStepsAlwaysEnabed.setChecked(oobStepsAlwaysEnabled);
        oobStepsAlwaysEnabed
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        outOfBoxConfiguration.setDebugAlwaysEnabled(isChecked);
                        // The new flag is stored at once, and then the reboot toast is shown. The
                        // next three OOB checkboxes follow the same pattern with their own getter
                        // and setter.
                        showMustRebootDevice();
                    }
                });
        ll.addView(oobStepsAlwaysEnabed);

        CheckBox oobStepsDebugMode = new CheckBox(getActivity());
        oobStepsDebugMode.setText("OOB Steps test mode");
        boolean oobStepsDebugModeEnabled = outOfBoxConfiguration.getDebugTestModeEnabled();
        oobStepsDebugMode.setChecked(oobStepsDebugModeEnabled);
        oobStepsDebugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                outOfBoxConfiguration.setDebugTestModeEnabled(isChecked);
                showMustRebootDevice();
            }
        });
        ll.addView(oobStepsDebugMode);

        CheckBox oobStepsOverrideGracePeriodCheckbox = new CheckBox(getActivity());
        oobStepsOverrideGracePeriodCheckbox.setText("OOB Steps override grace period");
        boolean oobStepsOverrideGracePeriodEnabled = outOfBoxConfiguration
                .getDebugOverrideGracePeriod();
        oobStepsOverrideGracePeriodCheckbox.setChecked(oobStepsOverrideGracePeriodEnabled);
        oobStepsOverrideGracePeriodCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        outOfBoxConfiguration.setDebugOverrideGracePeriod(isChecked);
                        showMustRebootDevice();
                    }
                });
        ll.addView(oobStepsOverrideGracePeriodCheckbox);

        CheckBox oobStepsOverrideDayBetweenCheckbox = new CheckBox(getActivity());
        oobStepsOverrideDayBetweenCheckbox.setText("OOB Steps override days between notifications");
        boolean oobStepsOverrideDaysBetweenEnabled = outOfBoxConfiguration
                .getDebugOverrideDaysBetween();
        oobStepsOverrideDayBetweenCheckbox.setChecked(oobStepsOverrideDaysBetweenEnabled);
        oobStepsOverrideDayBetweenCheckbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        outOfBoxConfiguration.setDebugOverrideDaysBetween(isChecked);
                        showMustRebootDevice();
                    }
                });
        ll.addView(oobStepsOverrideDayBetweenCheckbox);

        TextView oobAndroidIDLabel = new TextView(getActivity());
        // The Settings.Secure ANDROID_ID is shown above the regex field so the device's ID is
        // visible while that field is edited.
        oobAndroidIDLabel.setText("Your ANDROID_ID is: "
                + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        ll.addView(oobAndroidIDLabel);

        TextView oobLabel = new TextView(getActivity());
        oobLabel.setText("Input OOB enabled regex: ");
        ll.addView(oobLabel);

        // The field is prefilled with the stored regex. Edits are stored only when the button
        // below is pressed.
        String oobEnabledRegex = outOfBoxConfiguration.getDebugOverrideEnabledRegex();
        final EditText oobEnabledRegExEditText = new EditText(getActivity());
        oobEnabledRegExEditText.setText(oobEnabledRegex);
        ll.addView(oobEnabledRegExEditText);

        Button storeOobRegExButton = new Button(getActivity());
        storeOobRegExButton.setText("Store OOB regex");
        storeOobRegExButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored exactly as typed, including an empty string, since nothing
                // checks it here. OutOfBoxService is then started with 0L, and the reboot toast is
                // shown.
                outOfBoxConfiguration.setDebugOverrideEnabledRegex(oobEnabledRegExEditText
                        .getText().toString());
                OutOfBoxService.startService(getActivity(), 0L);
                showMustRebootDevice();
            }
        });
        ll.addView(storeOobRegExButton);

        TextView tryItOutAndroidIDLabel = new TextView(getActivity());
        // The same ID is shown again at the head of the second override section.
        tryItOutAndroidIDLabel.setText("Your ANDROID_ID is: "
                + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        ll.addView(tryItOutAndroidIDLabel);

        TextView tryItOutLabel = new TextView(getActivity());
        tryItOutLabel
                .setText("Override this below to change onboarding experience. If the string starts with e = TRY IT OUT; d = NO INTRO; c = ALWAYS INTRO, all others INTRO ONCE (normal)");
        ll.addView(tryItOutLabel);

        // This stored override string is kept separately from the OOB configuration and is read
        // and written only through DebugUtils.
        String tryItOUtRegex = DebugUtils.getOverrideLoggedOutAndroidID(getActivity());
        final EditText tryItOutRegExEditText = new EditText(getActivity());
        tryItOutRegExEditText.setText(tryItOUtRegex);
        ll.addView(tryItOutRegExEditText);

        Button storeTryItOutRegExButton = new Button(getActivity());
        storeTryItOutRegExButton.setText("Store overridden Android_ID");
        storeTryItOutRegExButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is saved as it stands. Unlike the OOB controls, this button
                // starts no service and shows no reboot toast.
                DebugUtils.setOverrideLoggedOutAndroidID(getActivity(), tryItOutRegExEditText
                        .getText().toString());
            }
        });
        ll.addView(storeTryItOutRegExButton);

        // A ScrollView accepts only one direct child, so every control sits in the LinearLayout
        // and only that layout is added here.
        mainView.addView(ll);
        return mainView;
    }

    /**
     * Shows a short toast on the current activity. It is called after each OOB checkbox change and
     * after the regex is stored.
     */
    private void showMustRebootDevice() {
        Toast toast = Toast.makeText(getActivity(),
                "The device must be rebooted to ensure this change will have effect",
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * UNDEFINED's code of 0 matches the 0 that Configuration.mcc reports when no code is known,
     * and every unlisted code also translates to UNDEFINED.
     */
    public enum Mcc {
        /**
         * Sweden
         */
        SWEDEN(240),
        /**
         * Denmark
         */
        DENMARK(238),
        /**
         * USA
         */
        USA(310),

        /**
         * An undefined/undetectable MCC.
         */
        UNDEFINED(0);

        private final int mCode;

        Mcc(int code) {
            mCode = code;
        }

        /**
         * Does a linear search over values(); for example, 238 returns DENMARK and 999 returns
         * UNDEFINED. The method is private, but the enclosing fragment can still call it.
         */
        private static Mcc translateCode(int mccCode) {
            for (Mcc mcc : Mcc.values()) {
                if (mcc.mCode == mccCode) {
                    return mcc;
                }
            }
            return UNDEFINED;
        }

        /**
         * Public accessor for the code; the fragment itself reads mCode directly.
         */
        public int getCode() {
            return mCode;
        }
    }

}
