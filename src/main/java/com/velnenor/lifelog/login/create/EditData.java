/*
 * Describes one numeric input field. The constructor fixes its range, the string ids for its
 * localized unit, plain unit and hint, and the view ids of its unit label and value field. The
 * only mutable part is the EditText attached later with setEditTextView. Each string getter
 * resolves its id against the given Resources, or returns "" when the id is NOT_USED.
 */
package com.velnenor.lifelog.login.create;

import android.content.res.Resources;
import android.widget.EditText;

public class EditData {
    /**
     * -1 is never an id generated for Android resources, so it works as a sentinel for the string
     * ids.
     */
    protected static final int NOT_USED = -1;

    private final int mMin;
    private final int mMax;
    private final int mUnitStringResLocalized;
    private final int mUnitStringRes;
    private final int mHintStringRes;
    private final int mUnitViewId;
    private final int mValueViewId;
    /**
     * Null until setEditTextView is called, and the value getter depends on it.
     */
    private EditText mEditText;

    /**
     * Constructor.
     *
     * @param min - minimum value.
     * @param max - maximum value.
     * @param unitResLocalized - localized unit resource id's.
     * @param unitRes - unit string resource id's.
     * @param hintRes - hint resource id's.
     * @param unitViewId - unit view layout id's.
     * @param valueViewId - value view layout id's.
     */
    protected EditData(int min, int max, int unitResLocalized, int unitRes, int hintRes,
            int unitViewId, int valueViewId) {

        mMin = min;
        mMax = max;
        mUnitStringResLocalized = unitResLocalized;
        mUnitStringRes = unitRes;
        mHintStringRes = hintRes;
        mUnitViewId = unitViewId;
        mValueViewId = valueViewId;
    }

    public EditText getEditTextView() {
        return mEditText;
    }

    public void setEditTextView(EditText editText) {
        mEditText = editText;
    }

    /**
     * Returns null while no EditText is attached, and otherwise the current text, which may be "".
     */
    public String getValueFromEditTextView() {
        String value = null;
        if (mEditText != null) {
            value = mEditText.getText().toString();
        }

        return value;
    }

    /**
     * Min and max are stored as given and not checked against each other here.
     */
    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public String getUnitLocalized(Resources res) {
        // For example, the feet entry passes NOT_USED as its hint, so getHint returns "" for it.
        return mUnitStringResLocalized != NOT_USED ? res.getString(mUnitStringResLocalized) : "";
    }

    public String getUnitString(Resources res) {
        return mUnitStringRes != NOT_USED ? res.getString(mUnitStringRes) : "";
    }

    public String getHint(Resources res) {
        return mHintStringRes != NOT_USED ? res.getString(mHintStringRes) : "";
    }

    public int getUnitViewId() {
        return mUnitViewId;
    }

    public int getValueViewId() {
        return mValueViewId;
    }
}
