/*
 * Collects one or two integer profile values, for example a length or a weight, in either metric
 * or imperial units. Each keystroke is checked against the range of its unit. Callers use the
 * protected setters to fill in the title, description and starting values, and addToList to fill
 * two EditData lists, one per unit system, before the views are set up. setUpViews binds the list
 * chosen by mIsImperial to the input fields and unit spinners. Picking the other unit converts the
 * typed text through ImperialUnitHelpers into mValue, flips mIsImperial and rebinds. The Done key
 * or the next button checks the primary field, then either moves focus to the next field or sends
 * the joined "value unit" string, along with the ARG_STATE argument, to the host's
 * LoginFragmentListener.
 */
package com.velnenor.lifelog.login;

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
import com.velnenor.lifelog.utils.ImperialUnitHelpers;

import java.util.ArrayList;
import java.util.List;

public class LoginProfileBaseFragment extends Fragment {

    static final String ARG_TEXT = "input_value_unit";

    /**
     * Key of the int argument read in handleDone and passed back with the result.
     */
    static final String ARG_STATE = "input_state";

    /**
     * mValue holds text for at most two fields, which matches the cap of two entries per list in
     * addToList.
     */
    private static final int VALUES_SIZE = 2;

    /**
     * Metric entries. Index 0 is the primary field and index 1 the optional secondary field, in
     * the order addToList received them.
     */
    private final List<EditData> mEditDataList = new ArrayList<>();

    private final List<EditData> mEditDataListImperial = new ArrayList<>();

    private String mTitle;

    private String mDescription;

    /**
     * Text placed into field i of the current list on the next setUpViews. It is written by the
     * setters, by onConfigurationChanged and by the unit conversion in the spinner listener.
     */
    private final String[] mValue = new String[VALUES_SIZE];

    private LoginFragmentListener mLoginFragmentListener;

    /**
     * Decides which list getList(true) returns. It is toggled whenever the alternative unit is
     * picked.
     */
    private boolean mIsImperial;

    private InputMethodManager mInputMethodManager;

    /**
     * Kept and reused, so repeated invalid input replaces the shown message instead of queueing
     * new toasts.
     */
    private Toast mToast = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_profilebasefragment_layout, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates into the existing root and rebinds everything. The text on screen is first
        // stored in mValue, from which the fields are refilled.
        List<EditData> editDataListCurrent = getList(true);
        // The current list has at most two entries, so the index stays inside mValue.
        for (int i = 0; i < editDataListCurrent.size(); i++) {
            mValue[i] = editDataListCurrent.get(i).getValueFromEditTextView();
        }
        ViewGroup root = getView().findViewById(R.id.login_profilecommon_root);
        root.removeAllViews();
        getActivity().getLayoutInflater().
                inflate(R.layout.login_profilebasefragment_layout, root);
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host activity does not implement LoginFragmentListener.
        mLoginFragmentListener = (LoginFragmentListener) context;
    }

    /**
     * Set the title.
     *
     * @param title The title to be set.
     */
    protected void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the description.
     *
     * @param description The description to be set.
     */
    protected void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Set primary value.
     *
     * @param primaryValue The primary value for the fragment.
     */
    protected void setPrimaryValue(String primaryValue) {
        mValue[0] = primaryValue;
    }

    /**
     * Set secondary value.
     *
     * @param secondaryValue The secondary value for the fragment.
     */
    protected void setSecondaryValue(String secondaryValue) {
        mValue[1] = secondaryValue;
    }

    /**
     * Set if the view is imperial or not.
     *
     * @param isImperial If the view is imperial or not.
     */
    protected void setImperial(boolean isImperial) {
        mIsImperial = isImperial;
    }

    /**
     * Add the information to a list.
     *
     * @param editData   The information to be added.
     * @param isImperial If the information is imperial or not.
     */
    protected void addToList(EditData editData, boolean isImperial) {
        // Entries past the second one for a unit system are silently dropped.
        if (isImperial) {
            if (mEditDataListImperial.size() < 2) {
                mEditDataListImperial.add(editData);
            }
        } else {
            if (mEditDataList.size() < 2) {
                mEditDataList.add(editData);
            }
        }
    }

    /**
     * @param currentUnits true if values should be displayed in the current units,
     *                     false if values should be displayed in the alternative units
     * @return mEditDataList if currentUnits is true and imperial is false,
     * mEditDataListImperial if currentUnits is true and imperial is true,
     * mEditDataList if currentUnits is false and imperial is true,
     * mEditDataListImperial if currentUnits is false and imperial is false
     */
    private List<EditData> getList(boolean currentUnits) {
        if (mIsImperial) {
            return currentUnits ? mEditDataListImperial : mEditDataList;
        } else {
            return currentUnits ? mEditDataList : mEditDataListImperial;
        }
    }

    /**
     * Binds the current unit list to the layout and can be called again to rebuild. It needs at
     * least one entry in each list, because it reads element 0 of the alternative list and of the
     * current list. It runs after view creation, after a configuration change and after every unit
     * switch.
     */
    private void setUpViews() {

        View view = getView();

        if (view != null) {

            //Set body description text
            TextView description = view.findViewById(R.id.login_profilecommon_body_description);
            description.setText(mDescription);

            //Set header title text
            TextView title = view.findViewById(R.id.login_profilecommon_header_title);
            title.setText(mTitle);

            // Only one input and one unit spinner
            view.findViewById(R.id.login_profilecommon_body_input2_text).setVisibility(View.GONE);
            view.findViewById(R.id.login_profilecommon_body_input2_unit).setVisibility(View.GONE);

            // Retrieve the strings
            Resources res = getResources();

            List<EditData> editDataListCurrent = getList(true);

            // Only the first alternative entry's unit is used, as the second spinner choice for
            // every field.
            EditData altEditData = getList(false).get(0);
            String unitLocalizedAlt = altEditData.getUnitLocalized(res);

            // Using final here in order to keep reference inside the unit spinner listener
            final int listSize = editDataListCurrent.size();

            for (int i = 0; i < listSize; i++) {
                EditData editData = editDataListCurrent.get(i);
                String unitLocalized = editData.getUnitLocalized(res);
                int min = editData.getMin();
                final int max = editData.getMax();
                EditText input = view.findViewById(editData.getValueViewId());
                // The index lets Done on field i either move focus to field i+1 or submit.
                input.setOnEditorActionListener(new ProfileEditorActionListener(i));
                // Passing true makes the filter also accept 1..max while typing. With min 100 and
                // max 250, the first keystroke "1" passes, and the strict range is enforced only
                // in handleDone.
                InputFilterMinMax inputFilterMinMax =
                        new InputFilterMinMax(min, max, unitLocalized, true);
                input.setFilters(new InputFilter[]{inputFilterMinMax});
                // mValue[i] may be null, for example after a conversion to a single value, and the
                // field is then empty.
                input.setText(mValue[i]);
                input.setHint(editData.getHint(res));
                input.setVisibility(View.VISIBLE);
                // The EditText is stored so that getValueFromEditTextView, handleDone and
                // getValuesAndUnits can read it later.
                editData.setEditTextView(input);

                Spinner unitSpinner = view.findViewById(editData.getUnitViewId());
                // Position 0 is the unit shown now and position 1 the alternative. The drop-down
                // colours the current unit with the accent colour.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.profile_unit_spinner_item, new String[]{
                        unitLocalized, unitLocalizedAlt}) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        if (position == 0) {
                            int color = ContextCompat.getColor(getActivity(),
                                    R.color.default_accent_color);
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

                /*
                 * Set the color of the spinner background to make it match the background of the
                 * text fields. Do not change the background directly because that changes ALL
                 * spinner backgrounds in the library.
                 */
                Drawable spinnerDrawable = unitSpinner.getBackground().getConstantState().
                        newDrawable();
                int color = ContextCompat.getColor(getActivity(), R.color.login_text_color);
                spinnerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                unitSpinner.setBackground(spinnerDrawable);

                // setAdapter selects position 0. The listener ignores that selection through the
                // position > 0 check.
                unitSpinner.setAdapter(adapter);
                unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        // Only the alternative unit starts a conversion. The spinner is rebuilt by
                        // setUpViews, so the newly active unit returns to position 0.
                        if (position > 0) {
                            // The joined string decides the conversion. For example, "180 cm"
                            // matches the SI length check, its digits become 180, and the feet and
                            // inches that come back fill both fields.
                            String valueWithUnit = getValuesAndUnits();
                            if (ImperialUnitHelpers.isSILengthMeasurement(valueWithUnit)) {
                                String lengthValueAsString =
                                        valueWithUnit.replace("cm", "").trim();
                                int lengthValue = Integer.parseInt(lengthValueAsString);
                                String lenghtImperialValue =
                                        ImperialUnitHelpers.convertSiLengthToImperial(lengthValue);
                                Pair<Integer, Integer> values =
                                        ImperialUnitHelpers.parseFeetAndInches(lenghtImperialValue);
                                setPrimaryValue(String.valueOf(values.first));
                                setSecondaryValue(String.valueOf(values.second));
                            } else if (ImperialUnitHelpers.isImperialLengthMeasurement(
                                    valueWithUnit)) {
                                // An imperial length is folded into one metric value, and the
                                // secondary value is cleared so the single metric field holds it.
                                int metricValue =
                                        ImperialUnitHelpers.convertImperialLengthToSIUnit(
                                                valueWithUnit);
                                setPrimaryValue(String.valueOf(metricValue));
                                setSecondaryValue(null);
                            } else if (ImperialUnitHelpers.isSIWeightMeasurement(valueWithUnit)) {
                                String weightValueAsString =
                                        valueWithUnit.replace("kg", "").trim();
                                int weightValue = Integer.parseInt(weightValueAsString);
                                setPrimaryValue(String.valueOf(
                                        ImperialUnitHelpers.convertKilogramsToPounds(weightValue)));
                                setSecondaryValue(null);
                            } else if (ImperialUnitHelpers.isImperialWeightMeasurement(
                                    valueWithUnit)) {
                                setPrimaryValue(String.valueOf(
                                        ImperialUnitHelpers.getWeightInKilograms(valueWithUnit)));
                                setSecondaryValue(null);
                            }
                            // Toggled only after mValue holds the converted text, so the rebuild
                            // binds the other list and fills it with the new values.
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
            //Show keyboard when the add profile field appears.
            mInputMethodManager = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is forced on each time the views are set up.
            mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            getPrimaryEditData().getEditTextView().requestFocus();

            View navigationView = view.findViewById(R.id.navigation_include);
            Button button =
                    (Button) navigationView.findViewById(R.id.next_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passing the last index makes handleDone submit instead of moving to another
                    // field.
                    handleDone(listSize - 1);
                }
            });
            Button previousButton =
                    (Button) navigationView.findViewById(R.id.previous_button);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mLoginFragmentListener.onPrevious();
                }
            });
        }
    }

    /**
     * Checks only the primary field, using the strict range (isMaxValidation false). If it is
     * empty or out of range, focus returns to it and a toast shows the allowed range. Otherwise
     * the last index hides the keyboard and reports the result, and any earlier index moves focus
     * to the next field.
     */
    private void handleDone(int currentInputIndex) {
        EditData primaryEditData = getPrimaryEditData();
        if (primaryEditData != null) {
            Activity activity = getActivity();
            // Returns early when the activity is gone or closing, so no toast or listener call is
            // made then.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }

            // Retrieve the strings
            Resources res = activity.getResources();

            String unitLocalized = primaryEditData.getUnitLocalized(res);
            int min = primaryEditData.getMin();
            int max = primaryEditData.getMax();

            InputFilterMinMax filterMinMax =
                    new InputFilterMinMax(min, max, unitLocalized, false);

            String primaryVal = primaryEditData.getValueFromEditTextView();
            // The emptiness check comes first, so parseInt never gets an empty string.
            if (TextUtils.isEmpty(primaryVal)
                    || !filterMinMax.isValid(Integer.parseInt(primaryVal))) {

                primaryEditData.getEditTextView().requestFocus();

                showToast(primaryEditData.getMin(), primaryEditData.getMax(), unitLocalized);
            } else {
                String result = getValuesAndUnits();
                int listSize = getList(true).size();
                if (currentInputIndex == listSize - 1) {
                    View view = activity.getCurrentFocus();
                    // The result is reported only while some view in the activity has focus,
                    // because its window token is needed to hide the keyboard.
                    if (view != null) {
                        mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        mLoginFragmentListener.onFragmentResult(getArguments().getInt(ARG_STATE),
                                result);
                    }
                } else {
                    EditData editData = getList(true).get(currentInputIndex + 1);
                    editData.getEditTextView().requestFocus();
                }
            }
        }
    }

    /**
     * Joins every field of the current list as value, space, unit, with a single space between
     * fields, and counts an empty field as "0". For example, values "5" and empty give "5", its
     * unit, "0" and the second unit, separated by spaces.
     */
    private String getValuesAndUnits() {
        Resources res = getResources();
        StringBuilder result = new StringBuilder();

        int listSize = getList(true).size();
        for (int i = 0; i < listSize; i++) {
            EditData editData = getList(true).get(i);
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

    private EditData getPrimaryEditData() {
        // Reads element 0 of the current list, so it throws if that list is empty.
        return getList(true).get(0);
    }

    private void showToast(int min, int max, String unitLocalized) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            // With min 100, max 250 and unit "cm", the message is "100-250 cm".
            String message = String.valueOf(min) + "-" + String.valueOf(max) + " "
                    + unitLocalized;
            if (mToast == null) {
                mToast = Toast.makeText(fragmentActivity, message, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(message);
            }
            mToast.show();
        }

    }

    /**
     * Consumes only IME_ACTION_DONE. Any other action returns false, so the default editor
     * handling continues.
     */
    private class ProfileEditorActionListener implements TextView.OnEditorActionListener {

        private final int mIndex;

        public ProfileEditorActionListener(int index) {
            mIndex = index;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean ret = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleDone(mIndex);
                ret = true;
            }
            return ret;
        }
    }

    /**
     * A filter that can validate the value (block if not allowed).
     */
    private class InputFilterMinMax implements InputFilter {

        private final int mMin;

        private final int mMax;

        private final String mUnitLocalized;

        /**
         * When enabled, values from 1 up to the maximum are also accepted
         */
        private final boolean mIsMaxValidation;

        public InputFilterMinMax(
                int min, int max, String unitLocalized, boolean isMaxValidation) {
            this.mMin = min;
            this.mMax = max;
            this.mUnitLocalized = unitLocalized;
            this.mIsMaxValidation = isMaxValidation;
        }

        /**
         * Builds the text that would result by splicing source[start,end) into dest in place of
         * [dstart,dend). Returning null keeps the edit and returning "" drops it. For example,
         * dest "18" with "0" typed at the end gives "180". An edit that leaves no digits fails
         * parseInt and is dropped with the range toast, just like an out-of-range value.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            boolean valueIsValid = true;
            try {
                // Remove the string out of destination that is to be replaced
                String newValString = dest.toString().substring(0, dstart)
                        + source.toString().substring(start, end) +
                        dest.toString().substring(dend, dest.toString().length());
                int value = Integer.parseInt(newValString);
                if (isValid(value)) {
                    return null;
                } else {
                    valueIsValid = false;
                }

            } catch (NumberFormatException nfe) {
                valueIsValid = false;
            }
            if (!valueIsValid) {
                showToast(mMin, mMax, mUnitLocalized);
            }
            return "";
        }

        /**
         * @return true if value is within bounds, false otherwise
         */
        private boolean isValid(int value) {
            // With min 100 and max 250, the value 50 fails the first range. It passes the second
            // only when mIsMaxValidation is set.
            return isInRange(mMin, mMax, value)
                    || (mIsMaxValidation && isInRange(1, mMax, value));
        }

        /**
         * @param a source interval
         * @param b source interval
         * @param c target value in question
         * @return true if a <= c <= b, or b <= c <= a, false otherwise
         */
        private boolean isInRange(int a, int b, int c) {
            // Both bounds are inclusive and may come in either order, so isInRange(250, 100, 180)
            // is true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

}
