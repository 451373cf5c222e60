package com.velnenor.lifelog.ui.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A switch that allows you to change checked state with or without notifying the listener.
 */
public class MutableSwitch extends SwitchCompat {
    /**
     * A copy of the listener, because the one held by the base class is cleared temporarily.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public MutableSwitch(final Context context) {
        super(context);
    }

    public MutableSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MutableSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Change the checked state of this button.
     *
     * @param checked        The checked state of this button
     * @param notifyListener True if the registered listener will be notified, false otherwise
     */
    public void setChecked(final boolean checked, final boolean notifyListener) {
        if (notifyListener) {
            setChecked(checked);
        } else {
            // The base setter is used so the stored copy is not overwritten with null. With no
            // listener attached, the change is not reported, and the listener is reattached
            // afterwards.
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    @Override
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // Stored so setChecked(checked, false) can restore it.
        mOnCheckedChangeListener = listener;
    }
}
