/*
 * Shows one or two numeric inputs for a profile measurement, each with a unit spinner, and lets
 * the user switch between a metric and an imperial set of inputs. Subclasses register EditData
 * entries for both unit systems through addToList, and supply the title, description, starting
 * values and unit system through the protected setters. setUpViews then binds whichever list
 * matches mIsImperial to the inflated views. Values are copied into mValue when views are rebuilt
 * or units are converted, so mValue is the state that survives re-inflation. Confirming the last
 * input validates the primary value and hands a combined value-and-unit string to the hosting
 * LoginFragmentListener.
 */
package com.velnenor.lifelog.login.create;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.lifelog.R;
import com.velnenor.lifelog.login.LoginFragmentListener;
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Fragment that we can use for profile items like: weight, height etc.
 *
 */
public class CreateAccountBaseFragment extends Fragment {
    /**
     * Argument key whose int value is passed back as the first argument of onFragmentResult,
     * identifying which page produced the result.
     */
    static final String ARG_STATE = "input_state";
    static final String ARG_UNIT_SYSTEM = "unit_system";

    /**
     * Caps each EditData list and sizes mValue, so each unit system has at most a primary and a
     * secondary input.
     */
    private static final int VALUES_SIZE = 2;

    /**
     * Entries for metric units, selected by getList when mIsImperial is false; addToList drops any
     * beyond VALUES_SIZE.
     */
    private final List<EditData> mEditDataList = new ArrayList<>();
    /**
     * Entries for imperial units, selected by getList when mIsImperial is true.
     */
    private final List<EditData> mEditDataListImperial = new ArrayList<>();
    private String mTitle;
    private String mDescription;
    private LoginFragmentListener mLoginFragmentListener;
    private InputMethodManager mInputMethodManager;
    /**
     * Picks which of the two lists is on screen; the unit spinner flips it before the views are
     * rebuilt.
     */
    private boolean mIsImperial;
    /**
     * Single Toast reused by showToast, so repeated invalid input replaces the message instead of
     * queueing new toasts.
     */
    private Toast mToast = null;

    /**
     * Text for each input by index: index 0 is the primary value and index 1 the secondary. It
     * seeds the EditTexts in setUpViews and carries values across view rebuilds; a null entry
     * leaves its input empty.
     */
    private final String[] mValue = new String[VALUES_SIZE];

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The same layout is inflated again into the root view in onConfigurationChanged.
        return inflater.inflate(R.layout.frag_create_account_weight_height, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Values are read from the current EditTexts before the views are removed, because
        // setUpViews refills the new inputs from mValue; without this step the typed text would be
        // lost.
        final List<EditData> editDataListCurrent = getList(true);
        for (int i = 0; i < editDataListCurrent.size(); i++) {
            mValue[i] = editDataListCurrent.get(i).getValueFromEditTextView();
        }
        // Only the children of this root are replaced, so getView still returns the view that
        // setUpViews looks up from.
        ViewGroup root = (ViewGroup) getView().findViewById(R.id.login_profilecommon_root);
        root.removeAllViews();
        getActivity().getLayoutInflater().inflate(R.layout.frag_create_account_weight_height,
                                                  root);
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LoginFragmentListener; any other context fails here with a
        // ClassCastException.
        mLoginFragmentListener = (LoginFragmentListener) context;
    }

    protected void setTitle(String title) {
        mTitle = title;
    }

    protected void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Only stored for the next setUpViews; an input already on screen is not updated.
     */
    protected void setPrimaryValue(String primaryValue) {
        mValue[0] = primaryValue;
    }

    protected void setSecondaryValue(String secondaryValue) {
        mValue[1] = secondaryValue;
    }

    protected void setImperial(boolean isImperial) {
        mIsImperial = isImperial;
    }

    /**
     * Adds an input to the imperial list when imperial is true, otherwise to the metric list.
     * Entries past VALUES_SIZE are ignored because mValue has only that many slots. The first
     * entry added to a list is the primary one that handleDone validates.
     */
    protected void addToList(EditData editData, boolean imperial) {
        if (imperial) {
            if (mEditDataListImperial.size() < VALUES_SIZE) {
                mEditDataListImperial.add(editData);
            }
        } else {
            if (mEditDataList.size() < VALUES_SIZE) {
                mEditDataList.add(editData);
            }
        }
    }

    /**
     * currentUnits true gives the list for the active unit system and false gives the other one;
     * for example, with mIsImperial true, getList(true) is the imperial list and getList(false)
     * the metric list.
     */
    private List<EditData> getList(boolean currentUnits) {
        return mIsImperial
               ? (currentUnits ? mEditDataListImperial : mEditDataList)
               : currentUnits ? mEditDataList : mEditDataListImperial;
    }

    /**
     * Returns early until onViewCreated has supplied a view. Both lists need at least one entry,
     * because the first entry of each is read. Runs again after every unit switch and
     * configuration change.
     */
    private void setUpViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView description = (TextView) view
                .findViewById(R.id.login_profilecommon_body_description);
        description.setText(mDescription);


        TextView title = (TextView) view
                .findViewById(R.id.login_profilecommon_header_title);
        title.setText(mTitle);

        // hide the second value views
        view.findViewById(R.id.login_profilecommon_body_input2_text).setVisibility(View.GONE);
        view.findViewById(R.id.login_profilecommon_body_input2_unit).setVisibility(View.GONE);

        final Resources res = getResources();
        final List<EditData> editDataListCurrent = getList(true);
        // Label of the other system's primary entry, offered as the second spinner choice; picking
        // it starts a conversion.
        String unitLocalizedAlt = getList(false).get(0).getUnitLocalized(res);
        final int listSize = editDataListCurrent.size();

        for (int i = 0; i < listSize; i++) {
            final EditData editData = editDataListCurrent.get(i);
            String unitLocalized = editData.getUnitLocalized(res);
            int min = editData.getMin();
            int max = editData.getMax();
            EditText input = (EditText) view.findViewById(editData.getValueViewId());
            input.setOnEditorActionListener(new ProfileEditorActionListener(i));
            // The filter is built with isMaxValidation true, so partial numbers below the minimum
            // are still accepted while typing; the strict range check is in handleDone.
            input.setFilters(new InputFilter[]{new InputFilterMinMax(min, max, unitLocalized, true)});
            input.setText(mValue[i]);
            input.setHint(editData.getHint(res));
            input.setVisibility(View.VISIBLE);
            // The EditData keeps this view, so getValueFromEditTextView and handleDone read the
            // live text.
            editData.setEditTextView(input);

            Spinner unitSpinner = (Spinner) view.findViewById(editData.getUnitViewId());
            // Position 0 is the active unit and position 1 the alternate, so after each rebuild
            // the spinner shows the active unit.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                                R.layout.profile_unit_spinner_item,
                                                new String[]{unitLocalized, unitLocalizedAlt}) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    // The active unit is drawn in the accent color and the alternate in the plain
                    // spinner color.
                    if (position == 0) {
                        int color = ContextCompat.getColor(getActivity(), R.color.default_accent_color);
                        ((TextView) v).setTextColor(color);
                    } else {
                        int color = ContextCompat.getColor(getActivity(),
                                                           R.color.login_text_spinner_color);
                        ((TextView) v).setTextColor(color);
                    }
                    return v;
                }
            };
            adapter.setDropDownViewResource(R.layout.profile_unit_spinner_item);

            // newDrawable gives a separate drawable, so the color filter tints only this spinner
            // and not other views sharing the same constant state.
            Drawable spinnerDrawable = unitSpinner.getBackground().getConstantState().newDrawable();
            int color = ContextCompat.getColor(getActivity(), R.color.login_text_color);
            spinnerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            unitSpinner.setBackground(spinnerDrawable);
            unitSpinner.setAdapter(adapter);
            unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {

                    // Position 0 is the unit already in use, including a selection reported right
                    // after setAdapter, so only the alternate entry starts a conversion.
                    if (position > 0) {
                        // The combined text, e.g. "180 cm", tells which measurement and unit are
                        // in use; the helper checks below pick the conversion from it.
                        String unitValue = getValuesAndUnits();
                        if (ImperialUnitHelpers.isSILengthMeasurement(unitValue)) {
                            // Strips the unit so "180 cm" becomes "180" for parsing; an empty
                            // input was already turned into "0" by getValuesAndUnits.
                            String unitReducedValue = unitValue.replace("cm", "").trim();
                            int metricValue = Integer.parseInt(unitReducedValue);
                            String imperialValue = ImperialUnitHelpers
                                    .convertSiLengthToImperial(metricValue);
                            Pair<Integer, Integer> feetAndInches = ImperialUnitHelpers
                                    .parseFeetAndInches(imperialValue);
                            // Feet go to the primary slot and inches to the secondary.
                            setPrimaryValue(String.valueOf(feetAndInches.first));
                            setSecondaryValue(String.valueOf(feetAndInches.second));
                        } else if (ImperialUnitHelpers.isImperialLengthMeasurement(unitValue)) {
                            int siValue = ImperialUnitHelpers.convertImperialLengthToSIUnit(unitValue);
                            setPrimaryValue(String.valueOf(siValue));
                            // null clears a leftover second value, since the result fits in the
                            // primary input.
                            setSecondaryValue(null);
                        } else if (ImperialUnitHelpers.isSIWeightMeasurement(unitValue)) {
                            String weightValue = unitValue.replace("kg", "").trim();
                            int metricValue = Integer.parseInt(weightValue);
                            setPrimaryValue(String.valueOf(
                                    ImperialUnitHelpers.convertKilogramsToPounds(metricValue)));
                            setSecondaryValue(null);
                        } else if (ImperialUnitHelpers.isImperialWeightMeasurement(unitValue)) {
                            setPrimaryValue(String.valueOf(
                                    ImperialUnitHelpers.getWeightInKilograms(unitValue)));
                            setSecondaryValue(null);
                        }

                        // The flag flips only after the values are converted; setUpViews then
                        // binds the other list, reloads the inputs from mValue and builds a new
                        // adapter with the new unit at position 0.
                        mIsImperial = !mIsImperial;
                        setUpViews();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            unitSpinner.setVisibility(View.VISIBLE);
        }

        // Stored here because handleDone uses it to hide the keyboard, so handleDone depends on
        // setUpViews having run.
        mInputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Forces the keyboard open on every rebuild, including after a unit switch.
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        getPrimaryEditData().getEditTextView().requestFocus();

        View navigationView = view.findViewById(R.id.navigation_include);
        Button nextButton = (Button) navigationView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next acts like Done on the last input, so it validates and submits whichever
                // input has focus.
                handleDone(listSize - 1);
            }
        });

        Button previousButton = (Button) navigationView.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginFragmentListener.onPrevious();
            }
        });
    }

    /**
     * Routes the keyboard Done action of the input at mIndex to handleDone.
     */
    private class ProfileEditorActionListener implements TextView.OnEditorActionListener {
        private final int mIndex;

        ProfileEditorActionListener(int index) {
            mIndex = index;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleDone(mIndex);
                handled = true;
            }
            // Returning false for other actions leaves them to the default editor handling.
            return handled;
        }
    }

    /**
     * Validates the primary input against the strict range, then moves focus to the next input or,
     * for the last index, hides the keyboard and reports the combined string. The secondary value
     * is not range-checked here, only by its typing filter. Does nothing when the activity is gone
     * or finishing.
     */
    private void handleDone(int currentInputIndex) {
        EditData primaryEditData = getPrimaryEditData();
        if (primaryEditData != null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                Resources res = activity.getResources();
                String unitLocalized = primaryEditData.getUnitLocalized(res);
                int min = primaryEditData.getMin();
                int max = primaryEditData.getMax();
                // isMaxValidation false lets only values between min and max pass; with a range of
                // 30 to 250, a typed 3 passes the input filter but fails here.
                InputFilterMinMax filterMinMax = new InputFilterMinMax(min, max, unitLocalized, false);
                String primaryVal = primaryEditData.getValueFromEditTextView();
                if (TextUtils.isEmpty(primaryVal) || !filterMinMax.isValid(Integer.parseInt(primaryVal))) {
                    primaryEditData.getEditTextView().requestFocus();
                    showToast(primaryEditData.getMin(), primaryEditData.getMax(), unitLocalized);
                } else {
                    String valueUnit = getValuesAndUnits();
                    final int listSize = getList(true).size();
                    if (currentInputIndex == listSize - 1) {
                        // The result is reported only while some view in the activity holds focus,
                        // since its window token is used to hide the keyboard.
                        View view = activity.getCurrentFocus();
                        if (view != null) {
                            mInputMethodManager
                                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
                            mLoginFragmentListener.onFragmentResult(getArguments()
                                                                            .getInt(ARG_STATE), valueUnit);
                        }
                    } else {
                        // Any index before the last moves focus to the next input, e.g. from index
                        // 0 to index 1.
                        getList(true).get(currentInputIndex + 1).getEditTextView()
                                .requestFocus();
                    }
                }
            }
        }
    }



    /**
     * Joins each current input as its value, a space and its unit string, with a space between
     * entries; with values 5 and 11 and unit strings ft and in, the result would be "5 ft 11 in".
     * Empty inputs count as "0", so every entry contributes a number.
     */
    private String getValuesAndUnits() {
        Resources res = getResources();
        StringBuilder result = new StringBuilder();
        final int listSize = getList(true).size();
        for (int i = 0; i < listSize; i++) {
            EditData editData = getList(true).get(i);
            //If this isn't the first, add space before to separate from the previous
            if (i > 0) {
                result.append(" ");
            }
            String value = editData.getValueFromEditTextView();
            if (TextUtils.isEmpty(value)) {
                value = "0";
            }
            result.append(value).append(" ").append(editData.getUnitString(res));
        }
        return result.toString();
    }

    /**
     * The active list must not be empty, or get throws.
     */
    private EditData getPrimaryEditData() {
        return getList(true).get(0);
    }

    private void showToast(int min, int max, String unitLocalized) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            // The message is the allowed range with its unit; min 30, max 250 and unit kg give
            // "30-250 kg".
            String range = String.valueOf(min) + "-" + String.valueOf(max) + " " + unitLocalized;
            if (mToast == null) {
                mToast = Toast.makeText(fragmentActivity, range, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(range);
            }
            mToast.show();
        }
    }

    /**
     * Checks the text an edit would produce and rejects insertions that leave it out of range.
     * With isMaxValidation true it also accepts anything from 1 up to max, so the leading digits
     * of a valid number can be typed.
     */
    private class InputFilterMinMax implements InputFilter {
        private final int mMin;
        private final int mMax;
        private final String mUnitLocalized;
        private final boolean mIsMaxValidation;

        InputFilterMinMax(int min, int max, String unitLocalized, boolean isMaxValidation) {
            mMin = min;
            mMax = max;
            mUnitLocalized = unitLocalized;
            mIsMaxValidation = isMaxValidation;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            try {
                // Builds the text as it would be after the edit: dest before dstart, the inserted
                // slice of source, then dest after dend. For dest "18" with "0" typed at the end
                // (dstart = dend = 2), this gives "180".
                String evalString = dest.toString().substring(0, dstart)
                                    + source.toString().substring(start, end)
                                    + dest.toString().substring(dend, dest.toString().length());
                int val = Integer.parseInt(evalString);
                if (isValid(val)) {
                    // null keeps the edit as typed.
                    return null;
                }
            } catch (NumberFormatException ignored) {
            }
            // Empty or non-numeric results also end up here. Returning "" drops inserted
            // characters; a deletion already has an empty source, so it still goes through and
            // only the toast is shown.
            showToast(mMin, mMax, mUnitLocalized);
            return "";
        }

        private boolean isValid(int value) {
            // For a range of 30 to 250 with mIsMaxValidation, 3 passes through the 1-to-max check,
            // while 0 and 251 fail.
            return isInRange(mMin, mMax, value)
                   || (mIsMaxValidation && isInRange(1, mMax, value));
        }

        /**
         * Checks whether a value lies between the given limits (inclusive).
         * The limits may be given in either order.
         *
         * @param a one limit of the range
         * @param b the other limit of the range
         * @param value the value to check
         * @return true if value is in range
         */
        private boolean isInRange(int a, int b, int value) {
            // When a equals b, only that one value passes.
            return b > a ? a <= value && value <= b
                         : b <= value && value <= a;
        }

    }
}
