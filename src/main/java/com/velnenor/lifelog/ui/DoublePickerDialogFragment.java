/*
 * Lets the user pick a height, weight or stride length in metric or imperial units, then hands the
 * chosen text back through OnValueSelectedListener. newInstance packs the inputs into the fragment
 * arguments. onCreateDialog reads them, wires three NumberPickers and a checkbox, sets ranges for
 * the measurement type and then moves the pickers to the initial value. The unit picker index (0
 * for SI, 1 for imperial) drives mLocalUnitType, and onValueChange converts the current value into
 * the other value picker, which is the only one shown. The positive button reads whichever picker
 * matches mLocalUnitType.
 */
package com.velnenor.lifelog.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.logger.smartwear.UserProfileContract;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

 /**
 * Dialog showing two NumberPickers, one with decimal numbers and one with imperial values,
 * from which the user can choose values for height, weight and stride length.
 */
public class DoublePickerDialogFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {

    /**
     * Measurement type codes stored under KEY_TYPE, compared with == throughout and passed back
     * unchanged as the type argument of onValueSelected.
     */
    public static final int HEIGHT = 0;
    public static final int WEIGHT = 1;
    public static final int RUN_STRIDE = 2;
    public static final int WALK_STRIDE = 3;
    public static final String MEASUREMENTS_DIALOG_TAG = "measurements_dialog";

    /**
     * Argument bundle keys written by newInstance and read back in onCreateDialog, so the dialog's
     * inputs live in the fragment arguments.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_DEFAULT_VALUE = "default_value";
    private static final String KEY_INITIAL_VALUE = "initial_value";
    private static final String KEY_UNITS = "units";
    private static final String KEY_AUTOMATIC = "automatic";

    /**
     * Default stride text from the arguments, pushed into the pickers each time the default-stride
     * checkbox becomes checked.
     */
    private String mDefaultValue;
    /**
     * Texts shown by the imperial picker for height and stride; that picker's value is an index
     * into this array. It stays null for WEIGHT, where the imperial picker holds pounds directly.
     */
    private String[] mImperialValuePickerValues;
    private int mMeasurementType;
    /**
     * Ordinal of UserProfileContract.UnitSystem for the units currently shown. It is -1 until
     * onCreateDialog reads KEY_UNITS, then replaced by setupUnitPickerAndUnits when a value
     * carries a recognised unit, and by every unit picker change.
     */
    private int mLocalUnitType = -1;

    private NumberPicker mDecimalValuePicker;
    private NumberPicker mImperialValuePicker;
    private NumberPicker mUnitPicker;
    private CheckBox mDefaultStrideCheckBox;

    /**
     * Listener for the chosen value, held only in this field and not in the arguments.
     */
    private OnValueSelectedListener mCallback;

    /**
     * Create a new DoublePickerDialogFragment.
     *
     * @param initialValue present value which will be used as initial value in the number picker
     * @param defaultValue default value used for the default stride length setting
     * @param type measurement type, that is WEIGHT, HEIGHT etc
     * @param units the current unit system the user is using, SI or IMPERIAL
     * @param automatic if the stride length is automatically determined
     * @param callback listener notified when a value is set
     * @return the instantiated object
     */
    public static DoublePickerDialogFragment newInstance(String initialValue, String defaultValue, int type, int units, boolean automatic,
            OnValueSelectedListener callback) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putInt(KEY_UNITS, units);
        args.putString(KEY_INITIAL_VALUE, initialValue);
        args.putString(KEY_DEFAULT_VALUE, defaultValue);
        args.putBoolean(KEY_AUTOMATIC, automatic);
        DoublePickerDialogFragment instance = new DoublePickerDialogFragment();
        instance.setArguments(args);
        // The callback goes on the instance rather than into the bundle. A fragment rebuilt by the
        // system through the no-argument constructor therefore has it null, and the positive
        // button falls back to the activity.
        instance.mCallback = callback;
        return instance;
    }

    /**
     * Creates and configures the dialog.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog pickerDialog = null;
        if (activity != null) {
            // KEY_UNITS gives the starting unit system, but setupUnitPickerAndUnits below may
            // replace it with the system implied by the initial value's unit text.
            mMeasurementType = getArguments().getInt(KEY_TYPE);
            mLocalUnitType = getArguments().getInt(KEY_UNITS);
            String mInitialValue = getArguments().getString(KEY_INITIAL_VALUE);
            mDefaultValue = getArguments().getString(KEY_DEFAULT_VALUE);

            View mView = activity.getLayoutInflater().inflate(R.layout.double_picker, null);
            mDecimalValuePicker = (NumberPicker) mView.findViewById(R.id.decimalValuePicker);
            mDecimalValuePicker.setOnValueChangedListener(this);
            mImperialValuePicker = (NumberPicker) mView.findViewById(R.id.imperialValuePicker);
            mImperialValuePicker.setOnValueChangedListener(this);
            mUnitPicker = (NumberPicker) mView.findViewById(R.id.unitPicker);
            mUnitPicker.setOnValueChangedListener(this);
            mDefaultStrideCheckBox = (CheckBox) mView.findViewById(R.id.useDefaultStrideSetting);
            // While the box is checked, the default stride is forced in and all three pickers are
            // disabled. Unchecking only re-enables them and leaves the shown value as it is.
            mDefaultStrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDecimalValuePicker.setEnabled(!isChecked);
                    mImperialValuePicker.setEnabled(!isChecked);
                    mUnitPicker.setEnabled(!isChecked);
                    if (isChecked) {
                        setupUnitPickerAndUnits(mDefaultValue);
                        setupNumberPicker(mDefaultValue, mMeasurementType);
                    }
                }
            });
            // The listener is attached first, so a stored true flag runs it right here, before the
            // ranges for the measurement type are set below.
            mDefaultStrideCheckBox.setChecked(getArguments().getBoolean(KEY_AUTOMATIC));
            // This must run before the switch because it decides mLocalUnitType, picks which value
            // picker is visible and fills the unit picker.
            setupUnitPickerAndUnits(mInitialValue);

            // HEIGHT and both stride types share the centimetre range and the imperial text list.
            // Any other type leaves the value pickers unconfigured.
            switch (mMeasurementType) {
                case HEIGHT:
                case RUN_STRIDE:
                case WALK_STRIDE:
                    setupHeightAndStridePicker();
                    break;
                case WEIGHT:
                    setupWeightPicker();
                    break;
            }
            // The initial position is applied only after the ranges are set. With a null initial
            // value the pickers keep the defaults from the setup methods.
            setupNumberPicker(mInitialValue, mMeasurementType);

            AlertDialog.Builder pickerDialogBuilder = new AlertDialog.Builder(activity);
            pickerDialogBuilder.setPositiveButton(getResources().getString(R.string.set_goal_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads from the picker matching the unit system. Imperial length
                            // gives the displayed text at the picker's index, imperial weight
                            // gives the pound count, and SI gives the centimetre or kilogram
                            // count, e.g. the metric picker at 70 gives "70".
                            String value;
                            if (mLocalUnitType == UserProfileContract.UnitSystem.IMPERIAL.ordinal()) {
                                if (mMeasurementType == HEIGHT || mMeasurementType == WALK_STRIDE || mMeasurementType == RUN_STRIDE) {
                                    value = mImperialValuePickerValues[mImperialValuePicker.getValue()];
                                } else {
                                    value = Integer.toString(mImperialValuePicker.getValue());
                                }
                            } else {
                                value = Integer.toString(mDecimalValuePicker.getValue());
                            }
                            // Falls back to the hosting activity when no callback was supplied. If
                            // neither is available, nothing is notified.
                            if (mCallback == null && getActivity() instanceof OnValueSelectedListener) {
                                mCallback = (OnValueSelectedListener) getActivity();
                            }
                            if (mCallback != null) {
                                // confirmed is always true here because this runs only from the
                                // positive button. automatic reports the checkbox state at the
                                // moment of confirmation.
                                mCallback.onValueSelected(value, mMeasurementType, mLocalUnitType, true, mDefaultStrideCheckBox.isChecked());
                            }
                        }
                    });
            // A null listener means cancel only dismisses the dialog and notifies no one.
            pickerDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
            pickerDialogBuilder.setTitle(getTitle());
            pickerDialogBuilder.setView(mView);
            pickerDialog = pickerDialogBuilder.create();
        }
        // This is null when the fragment is not attached to an activity.
        return pickerDialog;
    }

    /**
     * Puts the value pickers at the position derived from the value text. For HEIGHT the imperial
     * picker is re-initialised over the text list from index 0. For other types both pickers get
     * the same number, which for weight is kilograms or pounds depending on mLocalUnitType. A null
     * value leaves both pickers unchanged.
     */
    private void setupNumberPicker(String value, int type) {
        if (value != null) {
            int initialValuePosition = getInitialPickerValuePosition(value);
            mDecimalValuePicker.setValue(initialValuePosition);
            if (type == HEIGHT) {
                initializeNumPicker(mImperialValuePicker, mImperialValuePickerValues, initialValuePosition);
            } else {
                mImperialValuePicker.setValue(initialValuePosition);
            }
        }
    }
    /**
     * Helper method to reduce number of necessary operations.
     * @param np picker to initialize
     * @param values String array of values to display
     * @param value initial value to be displayed in picker
     */
    private void initializeNumPicker(NumberPicker np, String[] values, int value) {
        // A null or empty array leaves the picker untouched, keeping its previous range and
        // displayed values.
        if (values != null && values.length != 0) {
            np.setDisplayedValues(values);
            np.setMinValue(0);
            np.setMaxValue(values.length - 1);
            np.setValue(value);
        }
    }

    /**
     * Method to get the actual position of a String value in an String array.
     * @param value the value to find in in the array
     * @param numberPickerValues the array to search in
     * @return index of found value, the array length if value is not found, or -1 if the array is null
     */
    private int getPositionForValue(String value, String[] numberPickerValues) {
        // Returns the first match by equals, so duplicate entries resolve to the lowest index.
        int currentPosition;
        if (numberPickerValues != null) {
            currentPosition = 0;
            while (currentPosition < numberPickerValues.length
                    && !value.equals(numberPickerValues[currentPosition])) {
                currentPosition++;
            }
        } else {
            currentPosition = -1;
        }
        return currentPosition;
    }

    /**
     * Sets up both value pickers for length types. The metric picker spans the centimetre range
     * from integer resources. The imperial picker becomes an index over the text list, with its
     * maximum fixed by the list length. Each starts at its default. Stride types reuse the height
     * ranges.
     */
    private void setupHeightAndStridePicker() {
        mDecimalValuePicker.setMinValue(getResources().getInteger(R.integer.profile_min_height_cm_unit));
        mDecimalValuePicker.setMaxValue(getResources().getInteger(R.integer.profile_max_height_cm_unit));
        mDecimalValuePicker.setValue(getResources().getInteger(R.integer.profile_default_height_cm_unit));

        mImperialValuePickerValues = getResources().getStringArray(R.array.np_height_imperial_internal_values);
        mImperialValuePicker.setDisplayedValues(mImperialValuePickerValues);
        mImperialValuePicker.setMaxValue(mImperialValuePickerValues.length - 1);
        mImperialValuePicker.setValue(getResources().getInteger(R.integer.profile_default_height_imperial));

        // Only stride types reveal the checkbox; for height it keeps the visibility the layout
        // gives it.
        if (mMeasurementType == WALK_STRIDE || mMeasurementType == RUN_STRIDE) {
            mDefaultStrideCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For WEIGHT both pickers hold plain numbers, kilograms and pounds, so each picker's value is
     * the weight itself. Ranges and defaults come from integer resources.
     */
    private void setupWeightPicker() {
        mDecimalValuePicker.setMinValue(getResources().getInteger(R.integer.profile_min_weight_kg_unit));
        mDecimalValuePicker.setMaxValue(getResources().getInteger(R.integer.profile_max_weight_kg_unit));
        mDecimalValuePicker.setValue(getResources().getInteger(R.integer.profile_default_weight_kg_unit));

        mImperialValuePicker.setMinValue(getResources().getInteger(R.integer.profile_min_weight_lbs_unit));
        mImperialValuePicker.setMaxValue(getResources().getInteger(R.integer.profile_max_weight_lbs_unit));
        mImperialValuePicker.setValue(getResources().getInteger(R.integer.profile_default_weight_lbs_unit));
    }

    /**
     * Method which select the current saved unit and fills the unit picker
     * with the correct units, also selects the correct unitPicker.
     */
    private void setupUnitPickerAndUnits(String mInitialValue) {
        String[] unitPickerValues;
        // The unit system follows the unit text in the string. A string that matches none of the
        // four checks keeps the earlier mLocalUnitType, whether it came from KEY_UNITS or from an
        // earlier call.
        if (ImperialUnitHelpers.isImperialLengthMeasurement(mInitialValue)
                || ImperialUnitHelpers.isImperialWeightMeasurement(mInitialValue)) {
            mLocalUnitType = UserProfileContract.UnitSystem.IMPERIAL.ordinal();
        } else if (ImperialUnitHelpers.isSILengthMeasurement(mInitialValue)
                || ImperialUnitHelpers.isSIWeightMeasurement(mInitialValue)) {
            mLocalUnitType = UserProfileContract.UnitSystem.SI.ordinal();
        }
        if (mMeasurementType == HEIGHT || mMeasurementType == WALK_STRIDE || mMeasurementType == RUN_STRIDE) {
            unitPickerValues = getResources().getStringArray(R.array.np_height_units_values);
        } else {
            unitPickerValues = getResources().getStringArray(R.array.np_weight_units_values);
        }

        // Only the picker for the active system is shown, and INVISIBLE keeps the hidden one's
        // space in the layout. The unit picker index uses 1 for imperial and 0 for SI, the same
        // mapping onValueChange relies on.
        if (mLocalUnitType == UserProfileContract.UnitSystem.IMPERIAL.ordinal()) {
            mImperialValuePicker.setVisibility(View.VISIBLE);
            mDecimalValuePicker.setVisibility(View.INVISIBLE);
            initializeNumPicker(mUnitPicker, unitPickerValues, 1);
        } else {
            mDecimalValuePicker.setVisibility(View.VISIBLE);
            mImperialValuePicker.setVisibility(View.INVISIBLE);
            initializeNumPicker(mUnitPicker, unitPickerValues, 0);
        }
        // Stops the two-entry unit wheel from wrapping from its last entry back to its first.
        mUnitPicker.setWrapSelectorWheel(false);
    }

    /**
     * Helper method to extract numbers from a value and unit.
     * This is for example useful to extract the integer value without the unit.
     * @param text value with unit
     * @return value without unit
     */
    private String parseValueWithoutUnit(String text) {
        // Keeps the leading run of digits and dots after trimming, so " 72.5 kg" becomes "72.5"
        // and text that starts with a letter gives an empty result. Null or empty input returns
        // null.
        String s = null;
        if (!TextUtils.isEmpty(text)) {
            s = text.trim();
            int pos = s.length();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (!Character.isDigit(c) && c != '.') {
                    pos = i;
                    break;
                }
            }
            s = s.substring(0, pos);
        }
        return s;
    }

    /**
     * Turns a value text into the picker value for the active unit system and type, or 0 when the
     * text is null or empty. Imperial lengths are looked up in the text list, and SI height
     * becomes whole centimetres through ImperialUnitHelpers. Weights and SI strides use the
     * rounded number, e.g. "72.5 kg" gives 73.
     */
    private int getInitialPickerValuePosition(String initialValueString) {
        int initialValuePosition = 0;
        if (initialValueString != null) {
            String valueWithoutUnits = parseValueWithoutUnit(initialValueString);
            if (valueWithoutUnits != null) {
                float temp = Float.parseFloat(valueWithoutUnits);
                if (mLocalUnitType == UserProfileContract.UnitSystem.IMPERIAL.ordinal()) {
                    if (mMeasurementType == HEIGHT || mMeasurementType == RUN_STRIDE || mMeasurementType == WALK_STRIDE) {
                        // ImperialUnitHelpers turns the full text, unit included, into the text
                        // form that is then searched for in mImperialValuePickerValues.
                        String measureInInches = ImperialUnitHelpers.parseFeetAndInchesToString(initialValueString);
                        initialValuePosition = getPositionForValue(measureInInches, mImperialValuePickerValues);
                    } else {
                        initialValuePosition = Math.round(temp);
                    }
                } else {
                    if (mMeasurementType == HEIGHT) {
                        initialValuePosition = ImperialUnitHelpers.getDistanceInCentimetersRounded(initialValueString);
                    } else {
                        initialValuePosition = Math.round(temp);
                    }
                }
            }
        }
        return initialValuePosition;
    }

    /**
     * Method which sets the current title of the dialog.
     * @return title as resourceId
     */
    private int getTitle() {
        // Stays 0 for an unrecognised type, and that 0 is then passed to setTitle as a resource
        // id.
        int titleId = 0;
        switch (mMeasurementType) {
            case HEIGHT:
                titleId = R.string.lifelog_setup_profile_height_txt;
                break;
            case WEIGHT:
                titleId = R.string.lifelog_setup_profile_weight_txt;
                break;
            case WALK_STRIDE:
                titleId = R.string.stride_length_list_item;
                break;
            case RUN_STRIDE:
                titleId = R.string.running_stride_length_list_item;
                break;
        }
        return titleId;
    }

    /**
     * Method which does not allow wrapping selection wheel and also sets the unit type
     * when selecting a new Value in the UnitPicker.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only the unit picker triggers a conversion. Value picker changes are read later by the
        // positive button.
        if (picker.equals(mUnitPicker)) {
            int newValuePickerPosition;
            // Index 0 of the unit list is SI, matching setupUnitPickerAndUnits.
            if (newVal == 0) { // SI-units are selected
                mLocalUnitType = UserProfileContract.UnitSystem.SI.ordinal();
                if (mMeasurementType == HEIGHT || mMeasurementType == WALK_STRIDE || mMeasurementType == RUN_STRIDE) {
                    // The metric value comes from the text under the imperial picker's current
                    // index. The -1 check below skips setValue for a -1 result, which the final
                    // else branch also produces.
                    newValuePickerPosition = ImperialUnitHelpers
                            .convertImperialLengthToSIUnit(mImperialValuePickerValues[mImperialValuePicker.getValue()]);
                } else if (mMeasurementType == WEIGHT) {
                    newValuePickerPosition = ImperialUnitHelpers.convertPoundsToKilograms(mImperialValuePicker.getValue());
                } else {
                    newValuePickerPosition = -1;
                }
                if (newValuePickerPosition != -1) {
                    mDecimalValuePicker.setValue(newValuePickerPosition);
                }
                mDecimalValuePicker.setWrapSelectorWheel(false);
                mImperialValuePicker.setVisibility(View.INVISIBLE);
                mDecimalValuePicker.setVisibility(View.VISIBLE);
            } else { // Imperial units are selected
                // Any index other than 0 counts as imperial.
                mLocalUnitType = UserProfileContract.UnitSystem.IMPERIAL.ordinal();
                if (mMeasurementType == HEIGHT || mMeasurementType == WALK_STRIDE || mMeasurementType == RUN_STRIDE) {
                    String imperialValue = ImperialUnitHelpers.convertSiLengthToImperial(mDecimalValuePicker.getValue());
                    // Converts the centimetre count to imperial text and finds its index in the
                    // list. getPositionForValue gives the list length when there is no match, and
                    // -1 when the list is null.
                    newValuePickerPosition = getPositionForValue(imperialValue, mImperialValuePickerValues);
                } else if (mMeasurementType == WEIGHT) {
                    newValuePickerPosition = ImperialUnitHelpers.convertKilogramsToPounds(mDecimalValuePicker.getValue());
                } else {
                    newValuePickerPosition = -1;
                }
                if (newValuePickerPosition != -1) {
                    mImperialValuePicker.setValue(newValuePickerPosition);
                }
                mDecimalValuePicker.setWrapSelectorWheel(false);
                mDecimalValuePicker.setVisibility(View.INVISIBLE);
                mImperialValuePicker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the chosen value as text, the measurement type constant, the UnitSystem ordinal, a
     * confirmation flag and whether the default stride was in use.
     */
    public interface OnValueSelectedListener {
        void onValueSelected(String value, int type, int unit, boolean confirmed, boolean automatic);
    }
}
