package com.velnenor.lifelog.login;

import android.content.res.Resources;
import android.widget.EditText;

/**
 * Container class for data needed to properly set up a the edit text view for profile information.
 *
 */
public class EditData {
    /**
     * Value not used or set.
     */
    protected static final int NOT_USED = -1;
    private final int mMin;
    private final int mMax;
    /**
     * Each resource ID may be NOT_USED; the string getters then return an empty string and do not
     * call Resources.getString.
     */
    private final int mUnitStringResLocalized;
    private final int mUnitStringRes;
    private final int mHintStringRes;
    private final int mUnitViewId;
    private final int mValueViewId;
    /**
     * The only non-final field; it stays null until setEditTextView is called.
     */
    private EditText mEditText;

    /**
     * Protected, so instances come from subclasses or this package. min and max are stored as
     * given and are not checked against each other.
     */
    protected EditData(int min, int max, int unitLocalizedResId, int unitResId,
             int hintResId, int unitViewId, int valueViewId) {
        mMin = min;
        mMax = max;
        mUnitStringResLocalized = unitLocalizedResId;
        mUnitStringRes = unitResId;
        mHintStringRes = hintResId;
        mUnitViewId = unitViewId;
        mValueViewId = valueViewId;
    }

    /**
     * @return the corresponding edit text view.
     */
    public EditText getEditTextView() {
        return mEditText;
    }

    /**
     * Sets the edit text view
     */
    public void setEditTextView(EditText editview) {
        mEditText = editview;
    }

    /**
     * Gets the data from the edit text view if exists.
     *
     * @return the value from the edit text view.
     */
    public String getValueFromEditTextView() {
        // Null when no view is set, which is distinct from an empty field that returns "".
        String value = null;
        if (mEditText != null) {
            value = mEditText.getText().toString();
        }
        return value;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Gets the localized unit string.
     *
     * @param res the resource
     * @return the localized unit string, or an empty string if not used.
     */
    public String getUnitLocalized(Resources res) {
        return mUnitStringResLocalized != NOT_USED ? res.getString(mUnitStringResLocalized) :
                "";
    }

    /**
     * Gets the standard unit string.
     *
     * @param res the resource
     * @return the standard unit string, or an empty string if not used.
     */
    public String getUnitString(Resources res) {
        return  mUnitStringRes != NOT_USED ? res.getString(mUnitStringRes) :
                "";
    }

    /**
     * Gets the corresponding hint string for the edit text field.
     *
     * @param res the resource
     * @return the corresponding hint string, or an empty string if not used.
     */
    public String getHint(Resources res) {
        return   mHintStringRes != NOT_USED ? res.getString(mHintStringRes) :
                "";
    }

    public int getUnitViewId() {
        return mUnitViewId;
    }

    public int getValueViewId() {
        return mValueViewId;
    }
}
