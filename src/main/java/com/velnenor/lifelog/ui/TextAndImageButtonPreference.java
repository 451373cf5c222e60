package com.velnenor.lifelog.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.lifelog.R;

/**
 * Preference with a text area and an image button, each reporting clicks to a listener.
 */
public class TextAndImageButtonPreference extends Preference {
    /**
     * An interface which can be used to handle click events.
     */
    public interface OnMultiPreferenceClickListener {
        /**
         * Called when a click to the text area happens.
         *
         * @param dialogType The picker dialog type derived from the title resource id, or -1.
         * @return Indicates whether the event is consumed,
         *         if true no further processing will be done.
         */
        boolean onTextAreaClick(int dialogType);

        /**
         * Called when a click to the image area happens.
         *
         * @param button The clicked button.
         * @return Indicates whether the event is consumed,
         *         if true no further processing will be done.
         */
        boolean onImageAreaClick(View button);
    }

    /**
     * May be null. Clicks then do nothing except disable the help button.
     */
    private OnMultiPreferenceClickListener mMultiListener;

    public TextAndImageButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This layout must contain btn_help and setting_dialog, which onBindView looks up without
        // null checks.
        setLayoutResource(R.layout.preference_textandimage);
    }

    /**
     * Sets the listener interface of the class.
     *
     * @param listener Pass the listener to set.
     */
    public void setMultiPreferenceListener(OnMultiPreferenceClickListener listener) {
        mMultiListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final View button = view.findViewById(R.id.btn_help);
        // Listeners are set again on every bind because the row view may be reused.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before the callback so repeated taps do nothing. The listener receives
                // the button, and nothing in this class enables it again.
                button.setEnabled(false);
                if (mMultiListener != null) {
                    mMultiListener.onImageAreaClick(button);
                }
            }
        });

        final View dialog = view.findViewById(R.id.setting_dialog);
        dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMultiListener != null) {
                    int dialogType;
                    // These codes must match the types handled by
                    // SettingsActivity.onValueSelected. Any other title sends -1, and the
                    // listener's return value is ignored.
                    switch (getTitleRes()) {
                        case R.string.stride_length_list_item:
                            dialogType = 3;
                            break;
                        case R.string.running_stride_length_list_item:
                            dialogType = 2;
                            break;
                        default:
                            dialogType = -1;
                            break;
                    }

                    mMultiListener.onTextAreaClick(dialogType);
                }
            }
        });
    }
}
