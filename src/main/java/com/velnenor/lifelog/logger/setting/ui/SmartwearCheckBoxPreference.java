/*
 * Preference row with two separate touch targets. Tapping the device name forwards to the listener
 * stored by setOnPreferenceClickListener. Toggling the checkbox stores the smartwear setting
 * through SettingsManager and starts or stops the smartwear log through LogManagerUtils.
 * mIsChecked holds the state between binds, so setCheckboxChecked can run before any view exists
 * and onBindView applies the value later.
 */
package com.velnenor.lifelog.logger.setting.ui;

import android.content.Context;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.setting.util.LogManagerUtils;
import com.velnenor.lifelog.logger.setting.util.SettingsManager;

/**
 * Smartwear CheckBox view on Smartwear logging setting screen.
 * It contains the Smartwear name and a check box which indicates
 * whether Smartwear data logging is enabled or not.
 */
public class SmartwearCheckBoxPreference extends Preference implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private OnPreferenceClickListener mPrefClickListener;
    private Context mContext;
    private CheckBox mCheckBox;
    private boolean mIsChecked = false;

    /**
     * Constructor.
     *
     * @param context The context
     * @param attrs The attribute
     */
    public SmartwearCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setLayoutResource(R.layout.smartwear_checkbox_view);
    }

    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        View deviceNameView = view.findViewById(R.id.smartwear_device_name);
        deviceNameView.setOnClickListener(this);

        mCheckBox = (CheckBox)view.findViewById(R.id.smartwear_device_checkbox);
        // The saved state is applied before the listener is attached, so on a new view restoring
        // it does not count as a toggle.
        mCheckBox.setChecked(mIsChecked);
        mCheckBox.setOnCheckedChangeListener(this);

    }

    @Override
    public void onClick(View view) {
        if (mPrefClickListener != null) {
            mPrefClickListener.onPreferenceClick(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This also runs when setCheckboxChecked changes the box from code, which then writes that
        // same value back through switchSmartwearSetting.
        mIsChecked = isChecked;
        mCheckBox.playSoundEffect(SoundEffectConstants.CLICK);

        // Acts only when the key matches, which LoggerSettingsFragment sets explicitly in
        // onCreate.
        if ("pref_key_smartwear_logger".equals(getKey())) {
            switchSmartwearSetting(isChecked);
        }

    }

    /**
     * The listener is kept here rather than passed to the base class, so it fires only from
     * onClick on the device name view.
     */
    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        mPrefClickListener = onPreferenceClickListener;
    }

    private void switchSmartwearSetting(boolean isEnabled) {
        SettingsManager.getInstance(mContext).setSmartWearEnabled(isEnabled, true);
        if (isEnabled) {
            LogManagerUtils.enableSmartWearLog(mContext);
        } else {
            LogManagerUtils.disableSmartWearLog(mContext);
        }
    }

    /**
     * Set the checkbox status.
     * @param newState true when it is checked, false otherwise.
     */
    public void setCheckboxChecked(boolean newState) {
        mIsChecked = newState;

        // Before the first bind there is no checkbox; onBindView then applies mIsChecked.
        if (mCheckBox != null) {
            mCheckBox.setChecked(newState);
        }
    }

}
